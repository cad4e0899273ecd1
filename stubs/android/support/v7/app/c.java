package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stands in for the support library's alert dialog under its shrunk name android.support.v7.app.c,
 * which no served package holds. Its builder c.a hands everything on to the framework's
 * AlertDialog.Builder.
 */
public final class c {
    private c() {
    }

    /** What the dialog is built from; a is the Context and f the title, as the callers read them. */
    public static final class Params {
        public final Context a;
        public CharSequence f;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positive;
        DialogInterface.OnClickListener negative;
        DialogInterface.OnCancelListener cancel;

        Params(Context context) {
            a = context;
        }
    }

    /** The dialog builder. */
    public static final class a {
        public final Params a;

        public a(Context context) {
            a = new Params(context);
        }

        /** The message. */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** The positive (OK) button. */
        public a a(DialogInterface.OnClickListener listener) {
            a.positive = listener;
            return this;
        }

        /** The negative (Cancel) button. */
        public a b(DialogInterface.OnClickListener listener) {
            a.negative = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancel = listener;
            return this;
        }

        /** The content view. */
        public a a(View view) {
            a.view = view;
            return this;
        }

        /** Builds the dialog; buttons are shown only for the listeners that were given. */
        public AlertDialog a() {
            AlertDialog.Builder builder = new AlertDialog.Builder(a.a)
                    .setTitle(a.f)
                    .setMessage(a.message)
                    .setView(a.view)
                    .setOnCancelListener(a.cancel);
            if (a.positive != null) {
                builder.setPositiveButton(android.R.string.ok, a.positive);
            }
            if (a.negative != null) {
                builder.setNegativeButton(android.R.string.cancel, a.negative);
            }
            return builder.create();
        }
    }
}
