/*
 * Checks BluetoothHandler under Robolectric, with Sofa objects as the devices in range and
 * Phone.runClock advancing the main looper's time. One test covers scanning: one row per address,
 * the order found and the fixed scan period. The other covers when sendData actually reaches the
 * sofa.
 */
package com.torsadex.divaniliving.divaniliving2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.Phone;
import standin.Sofa;

@RunWith(RobolectricTestRunner.class)
public class BluetoothHandlerTest {

    private static final String FIRST = "00:11:22:33:44:01";
    private static final String SECOND = "00:11:22:33:44:02";

    /**
     * The scan listener fills this with each reported address and with "finished" at the end of a
     * scan, in call order.
     */
    private final List<String> scanned = new ArrayList<>();

    private BluetoothHandler handler() {
        BluetoothHandler handler = new BluetoothHandler(RuntimeEnvironment.getApplication());
        handler.setOnScanListener(new BluetoothHandler.OnScanListener() {
            @Override
            public void onScanFinished() {
                scanned.add("finished");
            }

            @Override
            public void onScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                scanned.add(device.getAddress());
            }
        });
        return handler;
    }

    @Test
    public void scanListsEachDeviceOnceInTheOrderFoundAndStopsAfterItsPeriod() {
        new Sofa("First", FIRST, 5);
        new Sofa("Second", SECOND, 3);
        BluetoothHandler handler = handler();
        handler.scanLeDevice(true);
        // At 5000 ms a second start must be ignored. After another 4990 ms the total is 9990 ms,
        // just short of SCAN_PERIOD, so "finished" has not been reported yet.
        Phone.runClock(BluetoothHandler.SCAN_PERIOD / 2);
        handler.scanLeDevice(true);
        Phone.runClock(BluetoothHandler.SCAN_PERIOD / 2 - 10);

        BLEDeviceListAdapter devices = handler.getDeviceListAdapter();
        assertEquals(2, devices.getCount());
        assertEquals(FIRST, devices.getItem(0).device.getAddress());
        assertEquals(SECOND, devices.getItem(1).device.getAddress());
        // More than two reports for two devices shows that advertisements repeat while the adapter
        // keeps two rows.
        assertTrue(scanned.size() > 2);
        assertFalse(scanned.contains("finished"));

        // The last 10 ms reach 10000 ms and fire the timeout, which also unregisters the scan
        // callback.
        Phone.runClock(10);
        assertEquals("finished", scanned.get(scanned.size() - 1));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void sendDataWritesOnlyWhileConnected() {
        Sofa sofa = new Sofa("First", FIRST, 5);
        BluetoothHandler handler = handler();
        List<Boolean> connected = new ArrayList<>();
        handler.setOnConnectedListener(connected::add);

        // With no characteristic yet this write is dropped; runClock(0) then runs the GATT
        // callbacks and the posted connected event.
        handler.sendData(new byte[]{1});
        handler.connect(FIRST);
        Phone.runClock(0);
        handler.sendData(new byte[]{});
        handler.sendData(new byte[]{2});
        // After onDestroy the closing link reports no false and the write of 3 is dropped, leaving
        // exactly the empty array and 2.
        handler.onDestroy();
        Phone.runClock(0);
        handler.sendData(new byte[]{3});

        assertEquals(Arrays.asList(true), connected);
        assertEquals(2, sofa.received().size());
        assertArrayEquals(new byte[]{}, sofa.received().get(0));
        assertArrayEquals(new byte[]{2}, sofa.received().get(1));
    }
}
