/*
 * Counts down a free-time budget in milliseconds with a Runnable that posts itself again on a
 * main-thread Handler. Each run subtracts the elapsedRealtime that passed since the last run.
 * create() restores a saved remainder, setDuration only seeds it on a first start, resume() starts
 * the ticks, and pause()/cancel() take off the partial interval before stopping. Every tick writes
 * the remainder to the prefs and the on-screen clock. At zero the ticks stop and the profile list
 * is asked to disconnect.
 */
package ads;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.belderio.activities.MainActivity;

import java.util.Locale;

import app.picker.ProfileListFragment;

/**
 * The free VPN time. remainingMillis counts down on the main looper while resumed (MainActivity
 * resumes it when the VPN connects and pauses it when the VPN disconnects). The time left shows in
 * MainActivity.freeTimeText as HH:mm:ss and is kept in the prefs (MainActivity.prefs), so a new
 * start goes on from it. At zero the VPN is disconnected.
 */
public class FreeTimeManager {
    private static final String PREF_KEY = "freeTimeRemainingMillis";

    /**
     * Static, so every instance reads and writes one shared remainder; a tick can take it below
     * zero before it is clamped.
     */
    public static long remainingMillis;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set only when a saved value was found, so setDuration cannot overwrite a restored remainder.
     */
    private boolean restored;
    /**
     * Stops resume from posting a second tick chain, and makes cancel a no-op when nothing is
     * counting.
     */
    private boolean running;
    /**
     * elapsedRealtime of the last time the remainder was reduced; this clock keeps running in deep
     * sleep, so time asleep while resumed is counted too.
     */
    private long lastTick;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            count();
            // Stopping here without posting again ends the chain; running is cleared so a later
            // resume can start a new one.
            if (remainingMillis <= 0) {
                remainingMillis = 0;
                running = false;
                save();
                if (ProfileListFragment.instance != null)
                    ProfileListFragment.instance.disconnect("freeTimeOver");
                return;
            }
            save();
            // the next tick falls on the next whole second left, the last one on zero
            long next = remainingMillis % 1000;
            // With 3400 ms left the next tick waits 400 ms, leaving 3000; then 3000 % 1000 is 0,
            // so the wait is a full 1000 ms.
            handler.postDelayed(this, next == 0 ? 1000 : next);
        }
    };

    private FreeTimeManager() {
    }

    /** Reads back the time left that an earlier start saved. */
    public static FreeTimeManager create() {
        FreeTimeManager manager = new FreeTimeManager();
        // Any stored value wins, even zero, so once the time has run out a new start stays at
        // zero.
        if (MainActivity.prefs.contains(PREF_KEY)) {
            remainingMillis = MainActivity.prefs.getLong(PREF_KEY, 0);
            manager.restored = true;
        }
        return manager;
    }

    /** The free time a first start begins with; the time left saved by an earlier start wins. */
    public void setDuration(long duration) {
        if (!restored)
            remainingMillis = duration;
    }

    /** Keeps the time left in the prefs and shows it. */
    public void save() {
        MainActivity.prefs.edit().putLong(PREF_KEY, remainingMillis).apply();
        if (MainActivity.freeTimeText != null) {
            // Rounds up to whole seconds, so 3400 ms shows 00:00:04 and only zero shows 00:00:00;
            // 3661000 ms is 3661 s, shown as 01:01:01.
            long seconds = (Math.max(remainingMillis, 0) + 999) / 1000;
            MainActivity.freeTimeText.setText(String.format(Locale.US, "%02d:%02d:%02d",
                    seconds / 3600, seconds / 60 % 60, seconds % 60));
        }
    }

    /** Starts counting down (the first tick runs on the main looper at once). */
    public void resume() {
        if (running)
            return;
        running = true;
        // Set before the first post so that the first tick subtracts almost nothing.
        lastTick = SystemClock.elapsedRealtime();
        handler.post(tick);
    }

    /** Stops counting down and saves the time left. */
    public void pause() {
        cancel();
        save();
    }

    /** Stops counting down; the time left stays. */
    public void cancel() {
        if (running) {
            handler.removeCallbacks(tick);
            // Subtracts the time since the last tick before stopping, so a partial second is not
            // lost when the counter is paused.
            count();
            running = false;
        }
    }

    private void count() {
        long now = SystemClock.elapsedRealtime();
        remainingMillis -= now - lastTick;
        lastTick = now;
    }
}
