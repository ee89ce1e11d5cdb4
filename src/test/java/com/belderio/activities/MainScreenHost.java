/*
 * Drives MainActivity under Robolectric for the main-screen tests. A test calls resetStatics
 * first, then seed to put the server records into the shared prefs, then start, which builds the
 * activity, sets it up and drains the main looper. Activities that MainActivity starts for a
 * result are taken one at a time by awaitStarted. run builds each one from its own intent and
 * hands its result code and intent back through the shadow, and importOne chains two such rounds
 * between a pause and a resume. await polls a condition while advancing the looper clock.
 */
package com.belderio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.belderio.core.ProfileManager;
import com.belderio.core.VpnStateManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.picker.ProfileListFragment;

/**
 * Test host for the main screen: resets the process statics the screen keeps, seeds the prefs as
 * loading leaves them, starts MainActivity and feeds the started activities' results back.
 */
public final class MainScreenHost {
    /**
     * Set by start; run, awaitStarted and importOne read main, so they throw a
     * NullPointerException if start was not called first.
     */
    public ActivityController<MainActivity> controller;
    public MainActivity main;

    /** Clears what a previous test of the class left in the process. */
    public static void resetStatics() throws Exception {
        MainActivity.currentActivity = null;
        MainActivity.currentStatus = "Not connected";
        MainActivity.sshHost = "";
        MainActivity.localPort = "";
        MainActivity.stateReady = false;
        MainActivity.disconnecting = false;
        MainActivity.connectionHandled = false;
        MainActivity.connectNotified = false;
        ProfileListFragment.serverEntries = null;
        ProfileListFragment.configLoaded = false;
        ProfileListFragment.profilesDirty = false;
        ProfileListFragment.allowImport = true;
        ProfileListFragment.reloadPending = false;
        ProfileListFragment.selectedIndex = -1;
        ProfileListFragment.vpnService = null;
        ProfileListFragment.instance = null;
        FileSelect.templateIndex = -1;
        // The singleton field is private, so it is reached by reflection; passing null as the
        // target works because the field is static.
        Field pm = ProfileManager.class.getDeclaredField("instance");
        pm.setAccessible(true);
        pm.set(null, null);
        // The listener list is emptied in place rather than replaced, so the list object
        // VpnStateManager holds stays the same; listeners left by an earlier test's activities
        // would otherwise keep receiving state changes.
        Field listeners = VpnStateManager.class.getDeclaredField("stateListeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
        VpnStateManager.lastState = "NOPROCESS";
    }

    /** Writes the prefs ("MyPrefsVPN") as the loading steps leave them. */
    public static void seed(String proto, String udpMode, String serverIPUDP) {
        // commit writes synchronously, so the values are stored before start creates MainActivity
        // and reads them; for example seed("P5", "true", RECORDS) gives two records to import.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsVPN", Context.MODE_PRIVATE).edit()
                .putString("currentProto", proto)
                .putString("udpMode", udpMode)
                .putString("serverIPUDP", serverIPUDP)
                .commit();
    }

    public MainActivity start() {
        // setup runs create, start, post-create, resume and visible in order; idle then runs
        // whatever those steps posted to the main looper.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
        return main;
    }

    public ProfileListFragment list() {
        return ProfileListFragment.instance;
    }

    /**
     * One import round as the host plays it: the fragment's load starts FileSelect, MainActivity
     * pauses, FileSelect's result goes back, ConfigConverter runs and its result goes back, then
     * MainActivity resumes.
     */
    public void importOne() {
        // FileSelect's start is taken from the queue before the pause, so MainActivity is paused
        // while both results come back and resumes only after ConfigConverter's result is in.
        IntentForResult select = awaitStarted(FileSelect.class);
        controller.pause();
        run(select);
        run(awaitStarted(ConfigConverter.class));
        controller.resume();
    }

    /** Runs the started activity and hands its result to MainActivity. */
    public Activity run(IntentForResult started) {
        Activity child;
        try {
            // The child gets the very intent MainActivity sent, so its extras reach it; only
            // create is run, so a child that sets no result in onCreate reports RESULT_CANCELED
            // and a null intent.
            child = Robolectric.buildActivity(
                    Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class),
                    started.intent).create().get();
        } catch (ClassNotFoundException e) {
            // A class name in the intent that is not on the test classpath fails the test instead
            // of being skipped.
            throw new AssertionError(e);
        }
        // receiveResult looks up the request code recorded for this intent and delivers the
        // child's result to MainActivity's onActivityResult.
        shadowOf(main).receiveResult(started.intent, shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        return child;
    }

    /** The next activity started for a result, of this class (fails after a deadline). */
    public IntentForResult awaitStarted(Class<? extends Activity> cls) {
        // A one-element array lets the lambda keep the polled value; each poll removes the next
        // start from the queue, so a start of the wrong class fails the assertEquals instead of
        // being passed over.
        final IntentForResult[] found = new IntentForResult[1];
        await(() -> (found[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        assertEquals(cls.getName(), found[0].intent.getComponent().getClassName());
        return found[0];
    }

    /** Idles the main looper (running delayed tasks) until the condition holds. */
    public static void await(BooleanSupplier condition) {
        // The deadline is real time. Each round advances the looper clock by 100 ms and sleeps 20
        // ms so background threads can progress; a condition that becomes true after 3 s of looper
        // time takes 30 rounds.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met in time; status " + MainActivity.currentStatus + ", log "
                        + VpnStateManager.getLogLines());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the tasks that fall due within the given millis of looper time, unlike idle, which runs
     * only those due now.
     */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Intent nonNull(Intent intent) {
        assertNotNull(intent);
        return intent;
    }
}
