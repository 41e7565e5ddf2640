// Stand-in: the support library's AlertDialog and its Builder under the obfuscated names that the app calls; hands on to android.support.v7.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    /** The builder: a sets the title, a view, the positive button or the cancel listener; b the message or the negative button; c creates. */
    public static class a {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public a(Context context) {
            this.context = context;
        }

        public a a(CharSequence title) {
            this.title = title;
            return this;
        }

        public a a(int titleId) {
            return a(context.getText(titleId));
        }

        public a a(View view) {
            this.view = view;
            return this;
        }

        public a a(CharSequence text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            return a(context.getText(android.R.string.ok), listener);
        }

        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        public a b(CharSequence text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public a b(DialogInterface.OnClickListener listener) {
            return b(context.getText(android.R.string.cancel), listener);
        }

        public c c() {
            c dialog = new c(context);
            if (title != null) dialog.setTitle(title);
            if (message != null) dialog.setMessage(message);
            if (view != null) dialog.setView(view);
            if (positiveText != null) dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            if (negativeText != null) dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            if (cancelListener != null) dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
