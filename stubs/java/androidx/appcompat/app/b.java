// Stand-in for androidx.appcompat.app.AlertDialog, known to the app by its obfuscated name b, with
// its Builder (b.a) (androidx.appcompat). It is a stand-in because the real AAR does not hold the
// obfuscated names the app calls; the builder wraps the platform's android.app.AlertDialog.Builder.
package androidx.appcompat.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class b {
    private b() {
    }

    /** Alert dialog builder. */
    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** Title. */
        public a q(int titleRes) {
            builder.setTitle(titleRes);
            return this;
        }

        /** Message. */
        public a h(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** Positive button. */
        public a m(int textRes, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textRes, listener);
            return this;
        }

        /** Builds and shows the dialog. */
        public AlertDialog t() {
            return builder.show();
        }
    }
}
