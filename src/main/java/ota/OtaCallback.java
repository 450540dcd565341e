package ota;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

/**
 * Receives scan hits, connection status, progress and completion or error events while devices are
 * found and updated.
 */
public interface OtaCallback {
    /**
     * after find Bluetooth device
     */
    void onDeviceSearch(BluetoothDevice device, int rssi, byte[] scanRecord);

    /**
     * after Gatt Connect Status
     */
    void onGattStatus(BluetoothGatt gatt, int gattStatus, int newStatus, int otaDeviceType);

    /**
     * after OTA ready
     */
    void onReady();

    void onStartSecurityData();

    /**
     * after write data
     */
    void onWriteResult(boolean writeState);

    void onResourceFinish();

    void onProcess(float process);

    void onOTAFinish();

    /**
     * after failed
     */
    void onError(int errorCode);
}
