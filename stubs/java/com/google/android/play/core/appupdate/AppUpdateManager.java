// Stand-in for Play In-App Updates' AppUpdateManager (com.google.android.play.core.appupdate). A plain stand-in, not the library: no store is asked, so there is no update unless
// a test says so through setUpdateAvailability, and the update-info request fails only when a test
// sets setUpdateInfoFailure. Starting the update flow opens the app's store
// page for a result with the caller's request code. The stand-in downloads nothing, so it reports
// no install state.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateManager {
    private static int updateAvailability = UpdateAvailability.UPDATE_NOT_AVAILABLE;
    private static boolean updateInfoFailure = false;

    AppUpdateManager() {
    }

    /** Test hook: what getAppUpdateInfo() reports (an UpdateAvailability code). */
    public static void setUpdateAvailability(int availability) {
        updateAvailability = availability;
    }

    /** Test hook: whether getAppUpdateInfo() fails, as it does when the store can't be asked. */
    public static void setUpdateInfoFailure(boolean fail) {
        updateInfoFailure = fail;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        if (updateInfoFailure) {
            return Tasks.forException(new Exception("update info request failed"));
        }
        return Tasks.forResult(new AppUpdateInfo(updateAvailability));
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo info, int appUpdateType, Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (!info.isUpdateTypeAllowed(appUpdateType))
            return false;
        // The caller's onActivityResult then hears about the store page, not the library's in-app
        // update screen, under requestCode.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        intent.setPackage("com.android.vending");
        // On a device without that store package this throws ActivityNotFoundException.
        activity.startActivityForResult(intent, requestCode);
        return true;
    }

    /** Nothing was downloaded, so there is nothing to install. */
    public Task<Void> completeUpdate() {
        return Tasks.forResult(null);
    }

    /** No install state ever comes (see the top of the file). */
    public void registerListener(InstallStateUpdatedListener listener) {
    }

    public void unregisterListener(InstallStateUpdatedListener listener) {
    }
}
