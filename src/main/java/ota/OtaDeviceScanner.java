/*
 * Runs a Bluetooth LE scan and passes each device found to the OtaCallback given at construction.
 * startScan2 stops any earlier scan, makes a new BleScanCallback and starts scanning with it;
 * stopScan2 stops the scan tied to that stored instance. Both return without touching the scanner
 * when there is no adapter or Bluetooth is off. The inner callbacks read the outer callback field
 * on every result.
 */
package ota;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

public class OtaDeviceScanner {

    private Context context;
    private OtaCallback callback;
    private LegacyScanCallback legacyCallback;
    /**
     * Null until the first startScan2; after that it holds the instance the running scan was
     * started with.
     */
    private BleScanCallback scanCallback;

    public OtaDeviceScanner(Context context, OtaCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void stopScan2() {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return;
        }
        // Before any start both fields are null, so there is no scan to stop and the scanner is
        // not asked.
        if (legacyCallback == null && scanCallback == null) return;
        // The field is not cleared here, so a second stop passes the same instance again.
        bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);

    }

    public void startScan2() {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        // As in stopScan2, no adapter or Bluetooth switched off leaves the scanner untouched.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return;
        }
        // A new callback on every start, once the previous scan is stopped; stopScan2 must hand
        // this same instance to the scanner to end the scan.
        stopScan2();
        scanCallback = new BleScanCallback();
        bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
    }

    class LegacyScanCallback implements BluetoothAdapter.LeScanCallback {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (callback == null) {
                throw new RuntimeException("otaUtilsCallBack is null");
            } else {
                callback.onDeviceSearch(device, rssi, scanRecord);
            }
        }
    }

    class BleScanCallback extends ScanCallback {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (callback == null) {
                throw new RuntimeException("otaUtilsCallBack is null");
            } else {
                // Unpacks the result into device, signal strength and raw advertisement bytes, the
                // same three values onLeScan passes, so OtaCallback receives one shape from either
                // callback type.
                callback.onDeviceSearch(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
            }
        }
    }
}
