// Stand-in for androidx.lifecycle.ProcessLifecycleOwner (androidx.lifecycle:lifecycle-process). A
// plain stand-in, not the library, as the other androidx stand-ins here; the lifecycle types
// themselves come from the real lifecycle-common jar. The process lifecycle: ON_CREATE once when started (startup.AppStarter), ON_START when the
// first activity starts, ON_STOP when the last one stops (not while an activity is only being
// recreated for a configuration change), so coming back to the foreground gives ON_START again. An
// observer added gets ON_CREATE at once when the process is created, and ON_START only with the
// next activity start (so an Application adding itself in onCreate is never told ON_START before
// any of its activities started). Observers are called through Lifecycling, so @OnLifecycleEvent
// methods work (also protected ones).
package androidx.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class ProcessLifecycleOwner implements LifecycleOwner {
    private static final ProcessLifecycleOwner INSTANCE = new ProcessLifecycleOwner();

    private final ProcessLifecycle lifecycle = new ProcessLifecycle();
    private Application application;
    private int startedCount;

    private final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            startedCount++;
            // Only STARTED is ever reached: ON_RESUME and ON_PAUSE are never sent here, unlike the
            // library, which follows the first resumed activity and the last paused one.
            if (startedCount == 1 && !lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED))
                lifecycle.moveTo(Lifecycle.State.STARTED);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (startedCount > 0)
                startedCount--;
            // ON_STOP comes as soon as the last activity stops, while the library sends ON_PAUSE
            // and ON_STOP only after a short delay and so also skips them across a configuration
            // change.
            if (startedCount == 0 && !activity.isChangingConfigurations())
                lifecycle.moveTo(Lifecycle.State.CREATED);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    private ProcessLifecycleOwner() {
    }

    public static LifecycleOwner get() {
        return INSTANCE;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    /**
     * Sets it going for the application of this context (called by startup.AppStarter). A later
     * call with another Application (a new one in the same process, as Robolectric makes one per
     * test) moves the tracking to it; observers added before the previous call go with the old one.
     */
    public static void init(Context context) {
        Application app = (Application) context.getApplicationContext();
        ProcessLifecycleOwner owner = INSTANCE;
        if (owner.application == app)
            return;
        if (owner.application != null) {
            owner.application.unregisterActivityLifecycleCallbacks(owner.callbacks);
            owner.lifecycle.dropObserversOfLastInit();
            owner.startedCount = 0;
            owner.lifecycle.moveTo(Lifecycle.State.CREATED);
        }
        owner.application = app;
        owner.lifecycle.markInit();
        app.registerActivityLifecycleCallbacks(owner.callbacks);
        owner.lifecycle.moveTo(Lifecycle.State.CREATED);
    }

    private static class Entry {
        final LifecycleObserver observer;
        final LifecycleEventObserver eventObserver;
        Lifecycle.State state = Lifecycle.State.INITIALIZED;

        Entry(LifecycleObserver observer) {
            this.observer = observer;
            this.eventObserver = Lifecycling.lifecycleEventObserver(observer);
        }
    }

    private static class ProcessLifecycle extends Lifecycle {
        private Lifecycle.State state = Lifecycle.State.INITIALIZED;
        private final List<Entry> entries = new ArrayList<Entry>();
        /** Number of observers added before the last init. */
        private int observersBeforeInit;

        @Override
        public void addObserver(LifecycleObserver observer) {
            for (Entry entry : entries)
                if (entry.observer == observer)
                    return;
            Entry entry = new Entry(observer);
            entries.add(entry);
            sync(entry, state.isAtLeast(Lifecycle.State.CREATED) ? Lifecycle.State.CREATED : state);
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).observer == observer) {
                    entries.remove(i);
                    return;
                }
            }
        }

        @Override
        public Lifecycle.State getCurrentState() {
            return state;
        }

        void moveTo(Lifecycle.State newState) {
            state = newState;
            for (Entry entry : new ArrayList<Entry>(entries))
                if (entries.contains(entry))
                    sync(entry, state);
        }

        void markInit() {
            observersBeforeInit = entries.size();
        }

        void dropObserversOfLastInit() {
            entries.subList(0, Math.min(observersBeforeInit, entries.size())).clear();
        }

        /** Brings one observer to the target state, one event at a time. */
        private void sync(Entry entry, Lifecycle.State target) {
            while (entry.state.compareTo(target) < 0) {
                Lifecycle.Event event = Lifecycle.Event.upFrom(entry.state);
                entry.state = event.getTargetState();
                entry.eventObserver.onStateChanged(INSTANCE, event);
            }
            while (entry.state.compareTo(target) > 0) {
                Lifecycle.Event event = Lifecycle.Event.downFrom(entry.state);
                entry.state = event.getTargetState();
                entry.eventObserver.onStateChanged(INSTANCE, event);
            }
        }
    }
}
