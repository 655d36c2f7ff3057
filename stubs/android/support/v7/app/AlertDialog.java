package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's AlertDialog and its Builder: only the builder calls this app
 * makes, on the framework's android.app.AlertDialog. Buttons are OK (positive) and Cancel (negative).
 */
public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private boolean hasPositive;
        private boolean hasNegative;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        /** setTitle from a string resource. */
        public Builder a(int titleRes) {
            title = context.getText(titleRes);
            return this;
        }

        /** setView: the dialog's content. */
        public Builder a(View view) {
            this.view = view;
            return this;
        }

        /** The positive (OK) button; listener may be null, the button still closes the dialog. */
        public Builder a(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            hasPositive = true;
            return this;
        }

        /** setMessage. */
        public Builder b(String message) {
            this.message = message;
            return this;
        }

        /** The negative (Cancel) button; listener may be null, the button still closes the dialog. */
        public Builder b(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            hasNegative = true;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** create: the dialog, not yet shown. */
        public AlertDialog c() {
            AlertDialog dialog = new AlertDialog(context);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (hasPositive) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok),
                        positiveListener);
            }
            if (hasNegative) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel),
                        negativeListener);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
