package cloud.torviria.younessouilas;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves out (see ANDROID.md): the bound services are created and
 * registered for bindService, started intents are handed to their services, background tasks run
 * in order, and every data source the MediaPlayer is given plays for a minute.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, Service> services = new HashMap<>();
    private int startId;

    AppHost() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        bindable(AudioService.class, "cloud.torviria.younessouilas.audio.action.START");
        bindable(AudioCacheService.class, "cloud.torviria.younessouilas.AudioCache.action.START");
    }

    /** Both screens bind each service with its START intent. */
    private void bindable(Class<? extends Service> type, String startAction) {
        Intent intent = new Intent(startAction, null, app, type);
        Service service = service(type.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName());
    }

    private Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class))
                        .create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return service;
    }

    <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        pump();
        return controller;
    }

    /** Runs the main looper and hands each started intent to its service until nothing is left. */
    void pump() {
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
        throw new IllegalStateException("the app keeps starting services");
    }

    private void deliver(Intent intent) {
        String className = intent.getComponent().getClassName();
        Service service = service(className);
        if (destroyIfStopped(className, service)) {
            // It stopped itself after its last intent (from a callback it posted): a new one starts.
            service = service(className);
        }
        String action = intent.getAction();
        // A cancel goes through onStartCommand, where it reaches work already running; any other
        // intent of an IntentService is the worker thread's part, run here in order.
        if (service instanceof IntentService && (action == null || !action.endsWith(".action.CANCEL"))) {
            try {
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
            }
        } else {
            service.onStartCommand(intent, 0, ++startId);
            destroyIfStopped(className, service);
        }
    }

    /** A service that stopped itself is destroyed; the next intent creates a new one. */
    private boolean destroyIfStopped(String className, Service service) {
        if (!shadowOf(service).isStoppedBySelf() || service instanceof AudioService
                || service instanceof AudioCacheService) {
            return false;
        }
        service.onDestroy();
        services.remove(className);
        return true;
    }
}
