/*
 * Tests the app's screens under Robolectric: the splash countdown and its two ways out, the web
 * view screen and the video player. Each test builds an activity through an ActivityController and
 * moves the paused main looper's clock with idleFor so that posted delays run. It then reads the
 * intents the activity sent through its shadow. SplashActivity also serves as the host context for
 * the static start helpers, and the intent a helper sends is used to build the next screen, so a
 * test checks both the helper and the screen.
 */
package com.example.phonecase.phonecase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.phonecase.phonecase.web.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void splashOpensMainAfterItsDelay() {
        long start = SystemClock.uptimeMillis();
        // setup() idles until the countdown ring has run, as a user would wait.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The paused looper moves SystemClock forward as it runs delayed messages, so at least
        // 2000 ms of uptime shows that the start came from the countdown and not from create.
        assertTrue(SystemClock.uptimeMillis() - start >= 2000);
        // getNextStartedActivity removes the intent it returns from the shadow's queue, so each
        // start can be read only once.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void tappingTheRingOpensMainAtOnceAndOnlyOnce() {
        // The controller stops before resume, and the ring is clicked with no time idled, so the
        // start seen below comes from the click.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).create().start();
        SplashActivity splash = controller.get();
        splash.findViewById(R.id.cpb_progress).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Resuming after the click and idling past the countdown must not queue a second start;
        // the first one was already taken off the queue above.
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void backDuringTheWaitOpensNothing() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().start().resume().get();
        // Half a second in, the countdown has not yet finished, so back arrives during the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        splash.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void webViewActivityShowsTheGivenTitleAndUrl() {
        SplashActivity host = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The static start helper builds the intent from the URL and title, and the host only
        // sends it; the intent is then fed to a fresh WebViewActivity.
        WebViewActivity.start(host, "https://example.org/help", "Help");
        Intent intent = shadowOf(host).getNextStartedActivity();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("Help", ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("https://example.org/help", shadowOf((android.webkit.WebView) web.findViewById(R.id.fullWebView)).getLastLoadedUrl());
        // A key other than back is passed in first, to show that onKeyDown finishes the screen
        // only for back.
        web.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(web.isFinishing());
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(web.isFinishing());
    }

    @Test
    public void videoPlayerStartsWithTheGivenUrl() {
        SplashActivity host = Robolectric.buildActivity(SplashActivity.class).setup().get();
        VideoPlayerActivity.start(host, "file:///android_asset/none.mp4", true);
        Intent intent = shadowOf(host).getNextStartedActivity();
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        // The player field is read directly, so this test must stay in the activity's package.
        assertNotNull(player.player);
        assertEquals("file:///android_asset/none.mp4", player.player.getCurrentMediaItem().localConfiguration.uri.toString());
        // Finishing the player ends the activity this test created.
        player.finish();
    }

    @Test
    public void closingThePlayerAfterASeekEndsItsPolling() throws InterruptedException {
        // Threads that already exist are noted first, so that only threads started during this
        // test are checked below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        SplashActivity host = Robolectric.buildActivity(SplashActivity.class).setup().get();
        VideoPlayerActivity.start(host, "file:///android_asset/none.mp4", true);
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        SeekBar bar = controller.get().findViewById(R.id.seek_bar);
        // The listener the activity set on the seek bar is taken from the shadow and called by
        // hand, so a drag needs no touch events.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        drag.onStopTrackingTouch(bar);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer gives its thread a name beginning with "Timer-", so any such new
            // thread still alive two seconds after destroy means polling outlived the screen.
            if (!before.contains(thread) && thread.getName().startsWith("Timer-")) {
                thread.join(2000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }
}
