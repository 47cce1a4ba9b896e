// Stand-in for the sofa: its Bluetooth LE controller, a device these machines lack. It plays the sofa's end of the
// link through Robolectric's Bluetooth shadows: made with a name and an address, it is in range and advertises to
// every LE scan the app runs; it accepts the app's GATT connection with one service holding one characteristic that
// can be written and notifies; it keeps every byte array the app writes, in order; it holds its own state (seats,
// each still or moving, Bluetooth audio, AUX, left and right lamp), and notifies its frame on each status request
// and on each change its driver makes. The app's other writes stay as hidden as the code keeps them: it gives them
// no meaning.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Answers the app's LE scans, GATT connection, writes and status requests from one object whose
 * switch methods change the state it reports, with all timed work posted to the main looper.
 */
public class Sofa {
    public static final byte[] STATUS_REQUEST = {0, 0, 0, 1, 1, 0, 0};
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long ADVERTISING_INTERVAL_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final BluetoothGattService service =
            new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic characteristic =
            new BluetoothGattCharacteristic(
                    UUID.randomUUID(),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final List<byte[]> received = new CopyOnWriteArrayList<>();
    private final int seats;
    private final boolean[] seatMoving = new boolean[5];
    private boolean bluetoothAudio;
    private boolean aux;
    private boolean leftLamp;
    private boolean rightLamp;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    /** A sofa with 1 to 5 seats, in range from now on. */
    public Sofa(String name, String address, int seats) {
        this.seats = seats;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        characteristic.addDescriptor(
                new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        advertise();
    }

    /** Every byte array the app has written, in order. */
    public List<byte[]> received() {
        return received;
    }

    public void switchSeat(int seat, boolean moving) {
        seatMoving[seat - 1] = moving;
        notifyFrame();
    }

    public void switchBluetoothAudio(boolean on) {
        bluetoothAudio = on;
        notifyFrame();
    }

    public void switchAux(boolean on) {
        aux = on;
        notifyFrame();
    }

    public void switchLeftLamp(boolean on) {
        leftLamp = on;
        notifyFrame();
    }

    public void switchRightLamp(boolean on) {
        rightLamp = on;
        notifyFrame();
    }

    /** The sofa drops the link. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
        gatt = null;
    }

    // While not connected, the sofa advertises: each running LE scan sees it.
    private void advertise() {
        if (gatt != null) {
            return;
        }
        for (BluetoothAdapter.LeScanCallback scan :
                shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            // Each scan result carries a fixed signal strength of -60 and an empty advertisement
            // record, repeated every 100 ms; a real LE scan reports the advertising packet's bytes
            // and the measured signal strength.
            scan.onLeScan(device, -60, new byte[0]);
        }
        handler.postDelayed(this::advertise, ADVERTISING_INTERVAL_MS);
    }

    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(
                new BluetoothGattCallback() {
                    @Override
                    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                        app.onConnectionStateChange(g, status, newState);
                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt g, int status) {
                        app.onServicesDiscovered(g, status);
                    }

                    @Override
                    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                        app.onDescriptorWrite(g, d, status);
                    }

                    @Override
                    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                        write(c.getValue().clone());
                        app.onCharacteristicWrite(g, c, status);
                    }
                });
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        handler.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private void write(byte[] bytes) {
        received.add(bytes);
        if (Arrays.equals(bytes, STATUS_REQUEST)) {
            handler.post(this::notifyFrame);
        }
    }

    private void notifyFrame() {
        // Frames go out as soon as a connection exists, whether or not the app has written the
        // client characteristic configuration descriptor; under the Bluetooth GATT rules, a
        // peripheral sends notifications only after the client has enabled them through that
        // descriptor.
        if (gatt == null) {
            return;
        }
        byte[] frame = frame();
        characteristic.setValue(frame);
        app.onCharacteristicChanged(gatt, characteristic, frame);
    }

    // 14 bytes: 0-2 zero, 3 '1', 4-8 the seats ('0' none, '1' still, '2' moving), 9 Bluetooth audio, 10 AUX,
    // 11 left lamp, 12 right lamp ('1' off, '2' on), 13 '1'.
    private byte[] frame() {
        byte[] frame = new byte[14];
        frame[3] = '1';
        for (int seat = 0; seat < 5; seat++) {
            frame[4 + seat] = seat >= seats ? (byte) '0' : onOff(seatMoving[seat]);
        }
        frame[9] = onOff(bluetoothAudio);
        frame[10] = onOff(aux);
        frame[11] = onOff(leftLamp);
        frame[12] = onOff(rightLamp);
        frame[13] = '1';
        return frame;
    }

    private static byte onOff(boolean on) {
        return on ? (byte) '2' : (byte) '1';
    }
}
