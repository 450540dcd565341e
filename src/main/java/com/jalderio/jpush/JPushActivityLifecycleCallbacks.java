package com.jalderio.jpush;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Strips JPush notification JSON from a Flutter activity's intent as soon as the activity is
 * created, so Flutter does not read it as a route.
 */
final class JPushActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    static void register(Application application) {
        application.registerActivityLifecycleCallbacks(new JPushActivityLifecycleCallbacks());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        JPushNotificationIntent.sanitize(activity, activity.getIntent());
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
