/*
 * Tests three plugin parts by what they visibly do: which intents count as notification data, how
 * the pending-result registry answers each method-channel result once, and how the BLE device
 * scanner reports a hit. Every reply and scan hit is recorded as a string in replies, so each test
 * compares one ordered list. The registry test gives the registry a queue as its executor and runs
 * that queue by hand, so the test decides when each answer is delivered.
 */
package com.jalderio.jpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import io.flutter.plugin.common.MethodChannel;
import ota.OtaCallback;
import ota.OtaDeviceScanner;

/**
 * The plugin parts: the notification intent rule, the one-reply registry and the BLE scanner.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginPartsTest {
    /**
     * Filled by the fake results and the scan callback. JUnit builds a new instance for each test,
     * so each test starts with an empty list.
     */
    private final List<String> replies = new ArrayList<>();

    @Test
    public void onlyAJsonRouteWithTheMessageExtraIsNotificationData() {
        // Both are needed: data that starts with a brace after leading spaces, and the message
        // extra. Each of the checks below drops one of them.
        Intent json = new Intent().setData(Uri.parse("  {\"n_title\":\"hi\"}")).putExtra("JMessageExtra", "{}");
        assertTrue(JPushNotificationIntent.isJPushNotificationData(json));
        assertFalse(JPushNotificationIntent.isJPushNotificationData(null));
        assertFalse(JPushNotificationIntent.isJPushNotificationData(new Intent().setData(Uri.parse("{\"a\":1}"))));
        assertFalse(JPushNotificationIntent.isJPushNotificationData(new Intent().setData(Uri.parse("/home")).putExtra("JMessageExtra", "{}")));
        assertFalse(JPushNotificationIntent.isJPushNotificationData(new Intent().putExtra("JMessageExtra", "{}")));
    }

    /**
     * Records each answer under the result's name, so the order of delivery can be compared.
     */
    private MethodChannel.Result result(String name) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                replies.add(name + " success " + value);
            }

            @Override
            public void error(String code, String message, Object details) {
                replies.add(name + " error " + code);
            }

            @Override
            public void notImplemented() {
                replies.add(name + " notImplemented");
            }
        };
    }

    @Test
    public void eachResultIsAnsweredOnceAndDetachingAnswersThoseLeft() {
        List<Runnable> queue = new ArrayList<>();
        // The registry posts each answer through queue::add, so nothing reaches replies until
        // drain runs the queue.
        PendingResultRegistry registry = new PendingResultRegistry(queue::add);
        Runnable drain = () -> {
            while (!queue.isEmpty()) {
                queue.remove(0).run();
            }
        };
        // Started before attach, so success(1) is dropped and the result is answered with
        // PLUGIN_DETACHED.
        registry.start(result("early")).success(1);
        drain.run();
        registry.attach();
        PendingResultRegistry.Pending first = registry.start(result("first"));
        first.success(2);
        // A second answer to the same result is ignored; only success 2 is recorded.
        first.error("LATE", "too late");
        registry.start(result("failed")).error("BAD", "bad");
        drain.run();
        PendingResultRegistry.Pending open = registry.start(result("open"));
        // Answered, but delivered only after the plugin was detached and attached again.
        registry.start(result("earlier")).success(4);
        registry.detach();
        registry.attach();
        drain.run();
        // Already answered at detach, so this later success adds nothing to replies.
        open.success(3);
        drain.run();
        assertEquals(List.of("early error PLUGIN_DETACHED", "first success 2", "failed error BAD",
                "earlier error PLUGIN_DETACHED", "open error PLUGIN_DETACHED"), replies);
    }

    @Test
    public void theScannerPassesAHitOnAndStopsItsScan() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Enables the shadow adapter, as Bluetooth would be switched on on a phone.
        shadowOf(adapter).setEnabled(true);
        OtaDeviceScanner scanner = new OtaDeviceScanner(context, new OtaCallback() {
            @Override
            public void onDeviceSearch(BluetoothDevice device, int rssi, byte[] scanRecord) {
                replies.add(device.getAddress() + " " + rssi + " " + scanRecord.length);
            }

            @Override
            public void onGattStatus(BluetoothGatt gatt, int gattStatus, int newStatus, int otaDeviceType) {
            }

            @Override
            public void onReady() {
            }

            @Override
            public void onStartSecurityData() {
            }

            @Override
            public void onWriteResult(boolean writeState) {
            }

            @Override
            public void onResourceFinish() {
            }

            @Override
            public void onProcess(float process) {
            }

            @Override
            public void onOTAFinish() {
            }

            @Override
            public void onError(int errorCode) {
            }
        });
        // Stopping before any scan has started must not throw.
        scanner.stopScan2();
        scanner.startScan2();
        // Copied so the list stays fixed while the callback runs; exactly one entry shows that
        // startScan2 registered one scan.
        List<ScanCallback> callbacks = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
        assertEquals(1, callbacks.size());
        // Two advertising structures, flags and a complete local name, nine bytes in all; the
        // callback reports that length.
        byte[] advertisement = {0x02, 0x01, 0x06, 0x05, 0x09, 'C', 'a', 's', 'e'};
        BluetoothDevice device = adapter.getRemoteDevice("11:22:33:44:55:66");
        callbacks.get(0).onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -58, 0));
        // The address, signal strength and record length arrive as they were given.
        assertEquals(List.of("11:22:33:44:55:66 -58 9"), replies);
        scanner.stopScan2();
        // Stopping removes the scan's callback from the scanner.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
