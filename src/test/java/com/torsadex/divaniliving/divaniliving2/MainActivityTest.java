/*
 * Walks MainActivity through its stages: splash and location request, finding and connecting, the
 * sofa's status, commands, and closing. Each test puts Sofa objects in range and either launches
 * through Phone.launch, with location granted, or builds the activity directly, without it. It
 * then advances time with Phone.runClock and reads the outcome from Robolectric shadows: toasts,
 * dialogs, started intents, recorded GATT connections, scan callbacks and the bytes each Sofa
 * received. Times count from launch: a sofa is connected between 2500 and 2700 ms, and the first
 * status request follows 2000 ms later.
 */
package com.torsadex.divaniliving.divaniliving2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import standin.Phone;
import standin.Sofa;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String BYTE_NAME = "Sofa 4D";

    // As in Phone.launch(), for the starts without location
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    // 1. Start
    @Test
    public void startShowsTheSplashOverHiddenControlsAndAsksForLocation() {
        // Built without Phone.launch, so location is not granted and the activity has to ask for
        // it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        for (View splash : new View[]{activity.sfondoinizio, activity.logo, activity.scritta, activity.entra}) {
            assertTrue(Phone.shows(splash));
        }
        // Every seat, lamp, audio and connect control starts both hidden (not visible, or faded to
        // zero) and disabled.
        for (View control : new View[]{activity.d41, activity.d42, activity.d42S, activity.d43, activity.d43S,
                activity.d44, activity.d45, activity.lucesx, activity.lucedx, activity.blt, activity.connect}) {
            assertFalse(Phone.shows(control));
            assertFalse(control.isEnabled());
        }
        assertEquals(View.VISIBLE, activity.spinnerConnect.getVisibility());
        // The connect button already carries an animation while the spinner is visible.
        assertTrue(activity.connect.getAnimation() != null);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void refusingLocationClosesTheAppAfterThreeSeconds() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The refusal is passed straight to the callback with the activity's own request code, as
        // the system would pass it.
        activity.onRequestPermissionsResult(MainActivity.PERMPOS,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});

        // Nothing may close the app before 2900 ms, and the exit must come by 3000 ms.
        assertClosesAfter(activity, 3000);
    }

    // 2. Enter
    @Test
    public void enterHidesTheSplash() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity.entra);

        for (View splash : new View[]{activity.sfondoinizio, activity.logo, activity.scritta, activity.entra}) {
            assertEquals(View.GONE, splash.getVisibility());
        }
    }

    // 3. Find and connect
    @Test
    public void connectsToTheSofaInRangeByItsNameRules() {
        new Sofa(BYTE_NAME, ADDRESS, 5);
        MainActivity activity = Phone.launch();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // At 2500 ms nothing has been connected yet, and by 2700 ms exactly one GATT connection to
        // the sofa exists.
        Phone.runClock(2500);
        assertEquals("Disconnected", scanText(activity));
        assertEquals(0, gattsTo(ADDRESS));

        Phone.runClock(200);
        assertEquals(1, gattsTo(ADDRESS));
        // A sofa named like BYTE_NAME stores "1" under quale and sets nuovoDivaniLiving; one named
        // "Living Room" stores "2" and leaves it false.
        assertEquals("1", quale());
        assertTrue(activity.nuovoDivaniLiving);

        new Sofa("Living Room", "00:11:22:33:44:66", 5);
        // This second launch runs with both sofas in range, and only checks that the Living Room
        // one gets its own GATT connection.
        MainActivity living = Phone.launch();
        Phone.runClock(2700);
        assertEquals(1, gattsTo("00:11:22:33:44:66"));
        assertEquals("2", quale());
        assertFalse(living.nuovoDivaniLiving);
    }

    @Test
    public void withNoSofaInRangeItKeepsScanningUntilOneIs() {
        MainActivity activity = Phone.launch();
        // 11500 ms is past the 10000 ms scan period, so the scan has stopped without a connection
        // and scanTV can be clicked.
        Phone.runClock(11500);
        assertEquals(0, gattsTo(ADDRESS));
        assertTrue(scanCallbacks().isEmpty());
        assertTrue(activity.findViewById(R.id.scanTV).isEnabled());

        // Clicking scanTV starts a new scan, and a sofa that appears after that is connected
        // within 2000 ms.
        activity.findViewById(R.id.scanTV).performClick();
        assertFalse(scanCallbacks().isEmpty());
        new Sofa(BYTE_NAME, ADDRESS, 5);
        Phone.runClock(2000);
        assertEquals(1, gattsTo(ADDRESS));
    }

    // 4. Connected
    @Test
    public void connectedShowsItThenAsksForStatusTwoSecondsLater() {
        Sofa sofa = new Sofa(BYTE_NAME, ADDRESS, 5);
        MainActivity activity = Phone.launch();
        // At 2700 ms the sofa is connected but nothing has been written yet; the status request is
        // due 2000 ms later, at 4700 ms.
        Phone.runClock(2700);

        assertTrue(ShadowToast.showedToast("Connection successful"));
        assertEquals("Connected", scanText(activity));
        for (View control : new View[]{activity.lucesx, activity.lucedx, activity.blt, activity.connect}) {
            assertTrue(Phone.shows(control));
        }
        assertEquals(R.mipmap.disconnect, picture(activity.connect));
        assertTrue(sofa.received().isEmpty());

        Phone.runClock(2000);
        assertArrayEquals(Sofa.STATUS_REQUEST, sofa.received().get(0));
        assertTrue(activity.lucesx.isEnabled() && activity.aux.isEnabled() && activity.blt.isEnabled());
    }

    @Test
    public void stringProtocolRunsItsNineStepsThenEnablesTheControls() throws InterruptedException {
        // "Living Room" selects the string protocol, whose exchange takes nine writes in all
        // before the controls are enabled.
        Sofa sofa = new Sofa("Living Room", ADDRESS, 5);
        MainActivity activity = Phone.launch();
        Phone.runClock(4700);
        // Waits in real time, at most 100 rounds of 100 ms, because some steps are not paced by
        // the looper's clock. Each runClock(0) runs whatever those steps have posted meanwhile.
        for (int waited = 0; !activity.lucesx.isEnabled() && waited < 100; waited++) {
            Thread.sleep(100);
            Phone.runClock(0);
        }

        assertEquals(9, sofa.received().size());
        assertTrue(activity.lucesx.isEnabled() && activity.aux.isEnabled() && activity.blt.isEnabled());
    }

    // 5. Seat layout and status
    @Test
    public void firstFrameLaysOutTheSeats() {
        // The table is indexed by seat count: a 3-seat sofa shows d42 d43 d44, while a 4-seat one
        // uses the S variants of d42 and d43. Index 0 is unused.
        String[] layouts = {"", "d43", "d42 d44", "d42 d43 d44", "d41 d42S d43S d45", "d41 d42 d43 d44 d45"};
        for (int seats = 5; seats >= 1; seats--) {
            // Each round gets its own address, ending in its seat count, and a fresh activity.
            new Sofa(BYTE_NAME, "00:11:22:33:44:5" + seats, seats);
            MainActivity activity = connected();
            assertEquals(layouts[seats], seatsShown(activity));
        }
    }

    @Test
    public void laterFramesSwitchEachPictureOnAndOff() {
        Sofa sofa = new Sofa(BYTE_NAME, ADDRESS, 5);
        MainActivity activity = connected();
        assertEquals("d41 d42 d43 d44 d45", seatsShown(activity));

        // A switch on the sofa shows up in the pictures within 100 ms.
        sofa.switchSeat(2, true);
        Phone.runClock(100);
        assertEquals(R.mipmap.sedacc, picture(activity.d42));
        sofa.switchSeat(5, true);
        sofa.switchBluetoothAudio(true);
        sofa.switchAux(true);
        sofa.switchLeftLamp(true);
        sofa.switchRightLamp(true);
        Phone.runClock(100);
        // Only seats 2 and 5 were switched on, so d41 keeps the off picture sed.
        assertPictures(activity, R.mipmap.sedacc, R.mipmap.blt_on1, R.mipmap.aux_on, R.mipmap.lamp_on1);
        assertEquals(R.mipmap.sed, picture(activity.d41));

        sofa.switchSeat(2, false);
        sofa.switchSeat(5, false);
        sofa.switchBluetoothAudio(false);
        sofa.switchAux(false);
        sofa.switchLeftLamp(false);
        sofa.switchRightLamp(false);
        Phone.runClock(100);
        assertPictures(activity, R.mipmap.sed, R.mipmap.blt1, R.mipmap.aux, R.mipmap.lamp1);
        // Switching everything off changes pictures only: all five seats stay shown and enabled.
        assertEquals("d41 d42 d43 d44 d45", seatsShown(activity));
    }

    // 6. Commands
    @Test
    public void commandsReachTheSofaAndSeatsWaitForItsBluetooth() {
        Sofa sofa = new Sofa(BYTE_NAME, ADDRESS, 5);
        MainActivity activity = connected();
        // The number of writes so far, after the status exchange, is the base that each command
        // adds one to.
        int written = sofa.received().size();

        // With the sofa's Bluetooth audio off, a seat tap writes nothing and only shows a toast.
        tap(activity.d42);
        assertEquals(written, sofa.received().size());
        assertEquals("Turn ON Sofa Bluetooth to use the 4D", ShadowToast.getTextOfLatestToast());

        sofa.switchBluetoothAudio(true);
        Phone.runClock(100);
        // Once audio is on, each lamp, aux and seat tap writes exactly one message, and so does a
        // click on invia.
        for (View command : new View[]{activity.lucesx, activity.lucedx, activity.aux, activity.d41, activity.d42,
                activity.d43, activity.d44, activity.d45}) {
            tap(command);
            assertEquals(++written, sofa.received().size());
        }
        activity.findViewById(R.id.invia).performClick();
        assertEquals(++written, sofa.received().size());
    }

    // 7. Sofa Bluetooth audio
    @Test
    public void sofaBluetoothIsAskedBeforeItIsWritten() {
        Sofa sofa = new Sofa(BYTE_NAME, ADDRESS, 5);
        MainActivity activity = connected();
        int written = sofa.received().size();

        // blt writes nothing until the dialog is confirmed: the negative button leaves the count
        // as it was, and the positive one adds one write.
        tap(activity.blt);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enable/Disable Bluetooth?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.runClock(100);
        assertEquals(written, sofa.received().size());

        tap(activity.blt);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.runClock(100);
        assertEquals(written + 1, sofa.received().size());
    }

    // 8. Music and web
    @Test
    public void musicButtonsOpenThePlayerAndWwwTheShop() {
        // No sofa is in range here: these buttons only start other activities through intents.
        MainActivity activity = Phone.launch();
        for (View music : new View[]{activity.play, activity.prev, activity.next}) {
            music.performClick();
            assertEquals(MediaStore.INTENT_ACTION_MUSIC_PLAYER, shadowOf(activity).getNextStartedActivity().getAction());
        }
        tap(activity.www);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("http://www.sofa-shop.example"), web.getData());
    }

    // 9. Disconnect
    @Test
    public void sofaDroppingTheLinkClosesTheApp() {
        Sofa sofa = new Sofa(BYTE_NAME, ADDRESS, 5);
        MainActivity activity = connected();
        // A link dropped by the sofa shows "Disconnected" as both a toast and the scan text, and
        // the app closes 1000 ms later.
        sofa.dropLink();
        Phone.runClock(0);

        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
        assertEquals("Disconnected", scanText(activity));
        assertClosesAfter(activity, 1000);
    }

    @Test
    public void disconnectButtonClosesTheLinkAndTheApp() {
        new Sofa(BYTE_NAME, ADDRESS, 5);
        MainActivity activity = connected();
        // The disconnect button closes the app's first GATT connection itself, then closes the app
        // after 1000 ms.
        tap(activity.connect);

        assertTrue(shadowOf(shadowOf(device(ADDRESS)).getBluetoothGatts().get(0)).isClosed());
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
        assertClosesAfter(activity, 1000);
    }

    // Started with a sofa in range: connected, laid out and with its status
    private static MainActivity connected() {
        // 5000 ms covers connecting by about 2700 ms, the status request 2000 ms after that, and
        // the answer's first effects on screen.
        MainActivity activity = Phone.launch();
        Phone.runClock(5000);
        return activity;
    }

    /**
     * A finger tap as a pair of touch events at (0,0), rather than performClick, so handlers for
     * touches run as well as those for clicks.
     */
    private static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static int picture(View view) {
        // Gives the resource id the background drawable was created from, so pictures are compared
        // by their mipmap id.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * One picture check covers seats d42 and d45, both lamps, blt and aux together.
     */
    private static void assertPictures(MainActivity activity, int seat, int bluetooth, int aux, int lamp) {
        assertEquals(seat, picture(activity.d42));
        assertEquals(seat, picture(activity.d45));
        assertEquals(bluetooth, picture(activity.blt));
        assertEquals(aux, picture(activity.aux));
        assertEquals(lamp, picture(activity.lucesx));
        assertEquals(lamp, picture(activity.lucedx));
    }

    private static String seatsShown(MainActivity activity) {
        List<String> shown = new ArrayList<>();
        for (View seat : new View[]{activity.d41, activity.d42, activity.d42S, activity.d43, activity.d43S,
                activity.d44, activity.d45}) {
            // A seat counts only when both shown and enabled, listed in this fixed order, so the
            // string can be compared with the layouts table.
            if (Phone.shows(seat) && seat.isEnabled()) {
                shown.add(activity.getResources().getResourceEntryName(seat.getId()));
            }
        }
        return String.join(" ", shown);
    }

    private static String scanText(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.scanTV)).getText().toString();
    }

    private static String quale() {
        // The value MainActivity stored under quale in MyPref, or null if it stored none.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE)
                .getString("quale", null);
    }

    private static BluetoothDevice device(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    private static int gattsTo(String address) {
        // How many GATT connections Robolectric recorded to that device; each connectGatt adds
        // one.
        return shadowOf(device(address)).getBluetoothGatts().size();
    }

    private static Set<BluetoothAdapter.LeScanCallback> scanCallbacks() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks();
    }

    // MainActivity closes with finish() and System.exit(0): the exit is trapped, not taken
    private static void assertClosesAfter(MainActivity activity, long millis) {
        // checkPermission is emptied so that installing and removing this manager, and every other
        // check, still pass; only exit is refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        try {
            // For millis 1000, the app must not be finishing after 900 ms, and the exit must be
            // thrown within the next 100 ms.
            Phone.runClock(millis - 100);
            assertFalse(activity.isFinishing());
            assertThrows(SecurityException.class, () -> Phone.runClock(100));
        } finally {
            // Removed in finally, so a failing assertion cannot leave exits blocked for the tests
            // that follow.
            System.setSecurityManager(null);
        }
        // finish() has taken effect by the time the exit was trapped.
        assertTrue(activity.isFinishing());
    }
}
