/*
 * Resolves the launcher activity from the package manager's launch intent and builds it with that
 * intent. It prints the visible texts of its window and the latest alert dialog to standard
 * output, then checks that the dialog refuses the install. No installer package is recorded here,
 * so the launcher meets an install that did not come from the store.
 */
package com.belderio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** Starts the manifest's launcher activity under Robolectric and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherRefusesAnInstallNotFromTheStore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent names the manifest's launcher component; its class is loaded by name,
        // so the test needs no compile-time reference to it.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() brings the activity to resumed before the screen is read.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("Screen: " + launcher.getSimpleName() + " \"" + activity.getTitle() + "\"");
        printText(activity.getWindow().getDecorView());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a missing title or message into the text null instead of throwing.
        String title = String.valueOf(shadowOf(dialog).getTitle());
        String message = String.valueOf(shadowOf(dialog).getMessage());
        // Both buttons are read, so the dialog must have a positive and a negative button.
        System.out.println("Dialog: " + title + "\n  " + message + "\n  ["
                + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] ["
                + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");

        assertEquals("Failed!", title);
        assertTrue(message.contains("must be reinstalled from the Google Play Store"));
    }

    private static void printText(View view) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels are printed; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Walks depth-first, in child order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
