/*
 * Recognises launch intents that carry the JPush message extra together with JSON-looking data.
 * For Flutter activities it strips that data so it is not read as a route, while leaving every
 * other intent untouched.
 */
package com.jalderio.jpush;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterFragmentActivity;

public final class JPushNotificationIntent {

    private static final String TAG = "JPushNotificationIntent";
    private static final String MESSAGE_EXTRA = "JMessageExtra";

    private JPushNotificationIntent() {
    }

    public static boolean isJPushNotificationData(Intent intent) {
        if (intent == null) {
            return false;
        }

        try {
            // Both conditions are needed: the extra must be present, and the data string must look
            // like JSON.
            if (!intent.hasExtra(MESSAGE_EXTRA)) {
                return false;
            }

            String dataString = intent.getDataString();
            return !TextUtils.isEmpty(dataString) && dataString.trim().startsWith("{");
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static boolean sanitize(Activity activity, Intent intent) {
        boolean flutterActivity = activity instanceof FlutterActivity
                || activity instanceof FlutterFragmentActivity;
        if (!flutterActivity || !isJPushNotificationData(intent)) {
            return false;
        }

        // setData alone would also clear the type, so the current MIME type is passed back in and
        // only the data is removed.
        intent.setDataAndType(null, intent.getType());
        Log.d(TAG, "Removed JPush notification JSON from Flutter route data");
        return true;
    }
}
