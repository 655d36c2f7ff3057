package cloud.torviria.younessouilas;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Network and storage checks for callers that hold no Context. The network checks look at the
 * host's network interfaces (java.net.NetworkInterface) rather than ConnectivityManager. The
 * loopback interface counts as a network on purpose: the app's episode host may be a server on
 * this machine (127.0.0.1, as in the tests), and it is reachable whenever loopback is up.
 */
public final class ConnectivityUtil
{
    private ConnectivityUtil()
    {
    }

    /**
     * True when some network interface, loopback included, is up.
     */
    public static boolean isAvailable()
    {
        return hasInterfaceUp(false);
    }

    /**
     * True when some network interface, loopback included, is up and has an address assigned.
     */
    public static boolean isConnected()
    {
        return hasInterfaceUp(true);
    }

    /**
     * True when external storage is mounted read-write.
     */
    public static boolean isExternalStorageWritable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static boolean hasInterfaceUp(boolean needAddress)
    {
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if(interfaces == null)
            {
                return false;
            }
            for(NetworkInterface networkInterface : Collections.list(interfaces))
            {
                if(networkInterface.isUp()
                        && (!needAddress || networkInterface.getInetAddresses().hasMoreElements()))
                {
                    return true;
                }
            }
        }
        catch(SocketException exception)
        {
            // no interface can be read: treated as no network
        }
        return false;
    }
}
