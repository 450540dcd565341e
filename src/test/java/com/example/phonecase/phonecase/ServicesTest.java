/*
 * Checks through Robolectric that the app's manifest declares its background service and its
 * content provider, and that each starts. It then builds MainActivity and SplashActivity from
 * intents that carry the same JSON-looking data URI and message extra. After create, only
 * MainActivity's intent has lost that data URI.
 */
package com.example.phonecase.phonecase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.example.phonecase.phonecase.service.JMService;
import com.jalderio.jpush.JPushInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    @Test
    public void jmServiceIsDeclaredAndStarts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getServiceInfo throws NameNotFoundException when the manifest lacks the service, which
        // fails the test; its result is not needed.
        context.getPackageManager().getServiceInfo(new ComponentName(context, JMService.class), 0);
        // Arguments are the flags (0) and the start id (1); a null from onBind means the service
        // cannot be bound.
        JMService service = Robolectric.buildService(JMService.class).create().startCommand(0, 1).get();
        assertNull(service.onBind(new Intent()));
    }

    @Test
    public void jpushInitProviderStartsAndStripsNotificationJsonFromFlutterActivities() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The authority is read from the manifest entry, so the provider is created just as the
        // declared one would be.
        ProviderInfo info = context.getPackageManager().getProviderInfo(new ComponentName(context, JPushInitProvider.class), PackageManager.GET_META_DATA);
        JPushInitProvider provider = Robolectric.buildContentProvider(JPushInitProvider.class).create(info.authority).get();
        assertNotNull(provider);

        Intent intent = new Intent(context, MainActivity.class)
                .setDataAndType(Uri.parse("{\"n_title\":\"hi\"}"), "text/plain")
                .putExtra("JMessageExtra", "{}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).create().get();
        // The data URI is removed while the MIME type set with it stays, so the removal clears
        // only the data.
        assertNull(main.getIntent().getData());
        assertEquals("text/plain", main.getIntent().getType());

        Intent splashIntent = new Intent(context, SplashActivity.class)
                .setData(Uri.parse("{\"n_title\":\"hi\"}"))
                .putExtra("JMessageExtra", "{}");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).create().get();
        // SplashActivity keeps the same data, so the removal applies to MainActivity and not to
        // every activity.
        assertTrue(splash.getIntent().getData() != null);
    }
}
