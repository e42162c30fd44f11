package io.openim.android.ouicore.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Stack;

/**
 * The app's activities, oldest first, as the Application's lifecycle callbacks report them. Each
 * new activity gets the tap feedback and, for the picture picker's screens, the system-bar insets.
 */
public class ActivityManager {
    private static final Stack<Activity> ACTIVITIES = new Stack<>();
    private static WeakReference<Activity> resumed = new WeakReference<>(null);
    private static WeakReference<Application> installedOn = new WeakReference<>(null);

    /** Starts tracking the application's activities; the Application calls this from onCreate. */
    public static synchronized void install(Application application) {
        if (installedOn.get() == application) return;
        installedOn = new WeakReference<>(application);
        ACTIVITIES.clear();
        resumed = new WeakReference<>(null);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ACTIVITIES.remove(activity);
                ACTIVITIES.push(activity);
                GlobalTapFeedback.install(activity);
                MediaPickerInsets.install(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                resumed = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (resumed.get() == activity) resumed = new WeakReference<>(null);
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ACTIVITIES.remove(activity);
                if (resumed.get() == activity) resumed = new WeakReference<>(null);
            }
        });
    }

    /** The live stack itself, newest on top. */
    public static Stack<Activity> getActivityStack() {
        return ACTIVITIES;
    }

    /** The newest activity not yet destroyed, or null. */
    public static Activity currentActivity() {
        synchronized (ACTIVITIES) {
            return ACTIVITIES.isEmpty() ? null : ACTIVITIES.peek();
        }
    }

    /** The activity in the resumed state, or null while none is (the app is in the background). */
    public static Activity currentResumedActivity() {
        Activity activity = resumed.get();
        return activity == null || activity.isFinishing() || activity.isDestroyed() ? null : activity;
    }

    /** Finishes every activity of the class or of a subclass. */
    public static void finishActivity(Class<?> activityClass) {
        ArrayList<Activity> activities;
        synchronized (ACTIVITIES) {
            activities = new ArrayList<>(ACTIVITIES);
        }
        for (Activity activity : activities) {
            if (activityClass.isInstance(activity) && !activity.isFinishing()) activity.finish();
        }
    }
}
