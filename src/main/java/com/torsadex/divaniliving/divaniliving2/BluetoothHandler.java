/*
 * Runs one BLE scan at a time, passing each reported device to its BLEDeviceListAdapter and to the
 * scan listener. It then connects over GATT to a chosen address, picks the first characteristic
 * that is both writable and notifying, and carries bytes both ways through it. Connection results
 * and received bytes are posted to the main thread through handler, while scan callbacks reach the
 * listener directly. bluetoothGatt and characteristic are the shared connection state: connect
 * sets the first, service discovery sets the second, and onDestroy clears both. After onDestroy,
 * sendData writes nothing and the closing link reports no disconnect.
 */
package com.torsadex.divaniliving.divaniliving2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

//Scansione BLE, connessione GATT al divano e scambio dei dati con la sua caratteristica
public class BluetoothHandler {

    public interface OnScanListener {
        void onScanFinished();

        void onScan(BluetoothDevice device, int rssi, byte[] scanRecord);
    }

    public interface OnConnectedListener {
        void onConnected(boolean isConnected);
    }

    public interface OnReceivedDataListener {
        void onReceivedData(byte[] data);
    }

    //Durata di una scansione in millisecondi
    static final long SCAN_PERIOD = 10000;
    //Descrittore standard BLE che accende le notifiche di una caratteristica
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    //I listener vengono chiamati sul thread principale
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter bluetoothAdapter;
    private final BLEDeviceListAdapter deviceListAdapter;
    private OnScanListener onScanListener;
    private OnConnectedListener onConnectedListener;
    private OnReceivedDataListener onReceivedDataListener;
    /**
     * True from a start until the period ends or scanLeDevice(false) is called; while it is true,
     * a further start does nothing.
     */
    private boolean scanning;
    private BluetoothGatt bluetoothGatt;
    /**
     * Null until services are discovered, and null again after onDestroy; sendData tests it to
     * know whether a link is ready.
     */
    private BluetoothGattCharacteristic characteristic;

    public BluetoothHandler(Context context) {
        this.context = context;
        bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        deviceListAdapter = new BLEDeviceListAdapter(context);
    }

    public BLEDeviceListAdapter getDeviceListAdapter() {
        return deviceListAdapter;
    }

    public void setOnScanListener(OnScanListener onScanListener) {
        this.onScanListener = onScanListener;
    }

    public void setOnConnectedListener(OnConnectedListener onConnectedListener) {
        this.onConnectedListener = onConnectedListener;
    }

    public void setOnReceivedDataListener(OnReceivedDataListener onReceivedDataListener) {
        this.onReceivedDataListener = onReceivedDataListener;
    }

    //true avvia una scansione, che si ferma da sola dopo SCAN_PERIOD; false la ferma
    public void scanLeDevice(boolean enable) {
        if (enable) {
            // A start while scanning neither restarts the scan nor moves the timeout: started at 0
            // ms and again at 5000 ms, the scan still ends at 10000 ms, as BluetoothHandlerTest
            // checks.
            if (scanning) {
                return;
            }
            scanning = true;
            handler.postDelayed(scanPeriodOver, SCAN_PERIOD);
            bluetoothAdapter.startLeScan(leScanCallback);
        } else if (scanning) {
            scanning = false;
            // Removing the pending timeout keeps a manual stop from reporting onScanFinished
            // later, so only the timeout ever reports it.
            handler.removeCallbacks(scanPeriodOver);
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    private final Runnable scanPeriodOver = new Runnable() {
        @Override
        public void run() {
            // The stop comes before the listener call, so scanning is already false and the
            // listener can start a new scan from onScanFinished.
            scanLeDevice(false);
            onScanListener.onScanFinished();
        }
    };

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Every advertisement reaches the listener, duplicates included, while the adapter
            // keeps one entry per address.
            deviceListAdapter.addDevice(device);
            onScanListener.onScan(device, rssi, scanRecord);
        }
    };

    public void connect(String address) {
        // Any running scan and its pending timeout end here, so onScanFinished is not reported
        // once a connection has been asked for.
        scanLeDevice(false);
        // With autoConnect false this is a direct connection attempt, and its progress arrives in
        // gattCallback.
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(context, false, gattCallback);
    }

    //Scrive i byte sulla caratteristica del divano; chiamata anche dal Timer di MainActivity
    public synchronized void sendData(byte[] data) {
        // Before discovery has picked a characteristic, or after onDestroy, the bytes are dropped
        // without error. An empty array is still written.
        if (characteristic == null) {
            return;
        }
        characteristic.setValue(data);
        bluetoothGatt.writeCharacteristic(characteristic);
    }

    public void onPause() {
        scanLeDevice(false);
    }

    public synchronized void onDestroy() {
        if (bluetoothGatt == null) {
            return;
        }
        // The fields are cleared before disconnect, so the STATE_DISCONNECTED callback that
        // follows finds bluetoothGatt no longer equal to its gatt and reports nothing. Being
        // synchronized like sendData, no write can run between the clearing and the close.
        BluetoothGatt gatt = bluetoothGatt;
        bluetoothGatt = null;
        characteristic = null;
        gatt.disconnect();
        gatt.close();
    }

    private void postConnected(final boolean isConnected) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener runs on the main thread, after the GATT callback that posted it has
                // returned.
                onConnectedListener.onConnected(isConnected);
            }
        });
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            //Una connessione chiusa da onDestroy non notifica più nulla
            if (gatt != bluetoothGatt) {
                return;
            }
            // Connecting only starts discovery. The connected state itself is reported later, from
            // onServicesDiscovered, once a characteristic is ready.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                postConnected(false);
            }
        }

        //Il divano parla attraverso la prima caratteristica scrivibile che notifica
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic found : service.getCharacteristics()) {
                    int properties = found.getProperties();
                    // A characteristic with WRITE_NO_RESPONSE and NOTIFY (0x04 | 0x10) qualifies,
                    // while one with WRITE and READ but no NOTIFY is skipped. The status argument
                    // is not checked, and when nothing qualifies postConnected(true) is never
                    // called.
                    if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0
                            && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        gatt.setCharacteristicNotification(found, true);
                        // Turning notifications on takes both the local
                        // setCharacteristicNotification call and writing ENABLE_NOTIFICATION_VALUE
                        // into the device's configuration descriptor.
                        BluetoothGattDescriptor descriptor = found.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                        characteristic = found;
                        postConnected(true);
                        return;
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic changed) {
            // The bytes are taken inside the callback and handed to the main thread afterwards.
            final byte[] data = changed.getValue();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onReceivedDataListener.onReceivedData(data);
                }
            });
        }
    };
}
