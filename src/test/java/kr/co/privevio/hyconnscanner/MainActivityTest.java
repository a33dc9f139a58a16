/*
 * Runs MainActivity under Robolectric with a shadowed Bluetooth adapter and checks its scanning
 * behaviour from outside: permission handling, Bluetooth state broadcasts, the scan filter, the
 * menu and pull-to-refresh controls, the list rows and the hand-off to DeviceControlActivity. Each
 * test builds the activity through launch or launchScanning. It then drives the activity by
 * calling the registered ScanCallback directly, sending state-change broadcasts and running the
 * main looper. The adapter is reported on before every test, so a test that needs it off overrides
 * that first. Fake advertisements come from beacon, which builds raw bytes and turns them into a
 * ScanResult through ScanRecord.parseFromBytes.
 */
package kr.co.privevio.hyconnscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String MAC = "00:11:22:33:AA:BB";
    /**
     * The permission the tests grant, or expect MainActivity to request; in these tests a scan
     * starts only once it is granted.
     */
    static final String LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;

    Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests change its shadow state and enabled flag, and read isEnabled to see what MainActivity
     * did to it.
     */
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void bluetoothOn() {
        // Every test starts with the adapter reported on; tests that need it off set the state
        // again before launching.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
    }

    /** Builds MainActivity from the launcher's intent, as the system starts it, up to resumed. */
    @SuppressWarnings("unchecked")
    void launch() throws Exception {
        // Taking the class from the launcher intent also checks that MainActivity is the app's
        // launch entry; any other launcher class would fail the cast when controller.get() is
        // assigned below.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        controller = (ActivityController<MainActivity>) Robolectric.buildActivity(main, intent).setup();
        activity = controller.get();
    }

    void launchScanning() throws Exception {
        // Granting coarse location before launch lets the first resume start a scan at once.
        shadowOf(app).grantPermissions(LOCATION);
        launch();
    }

    ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    ScanCallback callback() {
        // Takes the first registered callback and throws NoSuchElementException when no scan is
        // running, so callers must already have started one.
        return scanner().getScanCallbacks().iterator().next();
    }

    /** An advertisement named name, with manufacturer data under identifier 76 that ends with major and minor. */
    static ScanResult beacon(String mac, String name, int rssi, int dataLength, int... majorMinor) {
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        // A flags structure of length 2, type 0x01, value 0x06, then the complete local name as
        // type 0x09, whose length byte includes the type byte.
        ad.write(2); ad.write(0x01); ad.write(0x06);
        ad.write(name.length() + 1); ad.write(0x09); ad.write(name.getBytes(), 0, name.length());
        byte[] data = new byte[dataLength];
        // The prefix 0x02 0x15, then UUID bytes A0 to AF in order, which MainActivity shows as
        // A0A1A2A3-A4A5-A6A7-A8A9-AAABACADAEAF.
        data[0] = 0x02; data[1] = 0x15;
        for (int i = 0; i < 16; i++) data[2 + i] = (byte) (0xA0 + i);
        // Bytes 18 and 19 hold major and bytes 20 and 21 hold minor, high byte first; positions
        // not given stay zero. For example, 0x01 0x80 gives a major of 0x0180 = 384.
        for (int i = 0; i < majorMinor.length; i++) data[18 + i] = (byte) majorMinor[i];
        // The manufacturer structure's length counts the type byte and the two identifier bytes as
        // well as the data; identifier 76 is written low byte first.
        ad.write(dataLength + 3); ad.write(0xFF); ad.write(76); ad.write(0);
        ad.write(data, 0, dataLength);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        // The name is set on the shadow device as well as in the record, so getName on the device
        // returns it too.
        shadowOf(device).setName(name);
        return new ScanResult(device, ScanRecord.parseFromBytes(ad.toByteArray()), rssi, 0L);
    }

    ListView list() {
        return activity.findViewById(R.id.scan_list);
    }

    /** Lets the next frames lay the screen out and returns the number of rows the list then shows. */
    int shownRows() {
        // Idling 100 ms lets the adapter's change notice and the next layout pass run.
        // getChildCount counts rows actually laid out, not adapter items.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list().getChildCount();
    }

    void listOneRow() {
        // A 23-byte record with major 0x0001 and minor 0x0002, at RSSI -60.
        callback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, beacon(MAC, "Beacon1", -60, 23, 0, 1, 0, 2));
        assertEquals(1, shownRows());
    }

    Menu menu() {
        // Idles first so that a pending menu invalidation rebuilds the items before their
        // visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();
    }

    void bluetoothState(int state) {
        // Only the broadcast is sent and the adapter's own state is left alone, so a test that
        // needs getState to agree sets it on the shadow as well.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherStartsMainActivityWithTitledToolbarAndEmptyList() throws Exception {
        // Launches without the permission grant, so no scan runs and both the adapter and the
        // screen stay empty.
        launch();

        assertEquals(app.getString(R.string.app_name), ((Toolbar) activity.findViewById(R.id.my_toolbar)).getTitle());
        assertEquals(0, list().getAdapter().getCount());
        assertEquals(0, shownRows());
    }

    @Test
    public void tapOnDeviceStopsScanAndOpensDeviceControlWithItsNameAndAddress() throws Exception {
        launchScanning();
        listOneRow();

        // Clicks row 0 through the ListView, as a tap would, so MainActivity's item click listener
        // runs.
        list().performItemClick(list().getChildAt(0), 0, 0);

        assertTrue(scanner().getScanCallbacks().isEmpty());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceControlActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The started intent is fed to a fresh DeviceControlActivity to check that its extras
        // carry the name and the full address.
        DeviceControlActivity control = Robolectric.buildActivity(DeviceControlActivity.class, started).setup().get();
        assertEquals("Name : Beacon1", text(control.getWindow().getDecorView(), R.id.device_name));
        assertEquals("MAC : " + MAC, text(control.getWindow().getDecorView(), R.id.device_address));
    }

    @Test
    public void scanResultsListOneRowPerDeviceWithUnsignedMajorMinorAndDropShortRecords() throws Exception {
        launchScanning();
        // Major bytes 0x01 0x80 and minor bytes 0x00 0xC8 have their high bits set, so the row
        // shows 384 and 200 only if each byte is read unsigned.
        callback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, beacon(MAC, "Beacon1", -60, 23, 0x01, 0x80, 0x00, 0xC8));

        assertEquals(1, shownRows());
        View row = list().getChildAt(0);
        assertEquals("Name : Beacon1", text(row, R.id.id_name));
        assertEquals("MAC : " + MAC, text(row, R.id.id_address));
        assertEquals("UUID : A0A1A2A3-A4A5-A6A7-A8A9-AAABACADAEAF", text(row, R.id.id_uuid));
        assertEquals("Major : 384", text(row, R.id.id_major));
        assertEquals("Minor : 200", text(row, R.id.id_minor));
        assertEquals("RSSI : -60", text(row, R.id.id_rssi));

        // The same address with a new RSSI updates the existing row instead of adding a second
        // one.
        callback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, beacon(MAC, "Beacon1", -75, 23, 0x01, 0x80, 0x00, 0xC8));
        assertEquals(1, shownRows());
        assertEquals("RSSI : -75", text(list().getChildAt(0), R.id.id_rssi));

        // A 21-byte manufacturer block ends before the second minor byte, so no row is added.
        callback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, beacon("00:11:22:33:44:55", "Short", -50, 21));
        assertEquals(1, shownRows());
    }

    @Test
    public void withoutPermissionAppAsksAtStartAndOnlyAGrantLetsTheNextResumeScan() throws Exception {
        launch();
        // With no grant and no rationale, launch asks for coarse location at once and starts no
        // scan.
        assertEquals(LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(scanner().getScanCallbacks().isEmpty());

        // A denial followed by a resume and an on broadcast must still leave scanning off; only
        // the later grant lets the next resume start one scan. The test answers with request code
        // 1.
        activity.onRequestPermissionsResult(1, new String[]{LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        bluetoothState(BluetoothAdapter.STATE_ON);
        assertTrue(scanner().getScanCallbacks().isEmpty());

        activity.onRequestPermissionsResult(1, new String[]{LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        controller.pause().resume();
        assertEquals(1, scanner().getActiveScans().size());
    }

    @Test
    public void rationaleDialogButtonAsksForPermission() throws Exception {
        // When a rationale should be shown, the activity shows a dialog instead of requesting the
        // permission.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
        launch();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so that the work queued by the click runs before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void resumeScansForIdentifier76AndMenuStopsAndRestartsWithEmptyList() throws Exception {
        launchScanning();
        assertEquals(1, scanner().getActiveScans().size());
        // The running scan filters on manufacturer identifier 76, the same value that beacon
        // writes.
        assertEquals(76, scanner().getActiveScans().get(0).scanFilters().get(0).getManufacturerId());
        // While scanning, stop is shown, scan is hidden and refresh carries an action view;
        // stopping reverses all three.
        assertTrue(menu().findItem(R.id.menu_stop).isVisible());
        assertFalse(menu().findItem(R.id.menu_scan).isVisible());
        assertNotNull(menu().findItem(R.id.menu_refresh).getActionView());
        listOneRow();

        menu().performIdentifierAction(R.id.menu_stop, 0);
        assertTrue(scanner().getScanCallbacks().isEmpty());
        assertTrue(menu().findItem(R.id.menu_scan).isVisible());
        assertFalse(menu().findItem(R.id.menu_stop).isVisible());
        assertNull(menu().findItem(R.id.menu_refresh).getActionView());

        // Starting again clears the earlier row before the new scan begins, so zero rows show.
        menu().performIdentifierAction(R.id.menu_scan, 0);
        assertEquals(0, shownRows());
        assertEquals(1, scanner().getActiveScans().size());

        // Pausing stops the scan and unregisters its callback.
        controller.pause();
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void pullToRefreshEmptiesShownListAndHidesIndicator() throws Exception {
        launchScanning();
        listOneRow();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh_list);
        // A pull shows the indicator and then calls the listener that MainActivity registered.
        refresh.setRefreshing(true);
        // SwipeRefreshLayout keeps its listener in the private field mListener with no getter, so
        // the test reads it by reflection and depends on that field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();

        // Handling the refresh turns the indicator off and empties the adapter.
        assertFalse(refresh.isRefreshing());
        assertEquals(0, list().getAdapter().getCount());
        assertEquals(0, shownRows());
    }

    @Test
    public void bluetoothOffAtStartIsEnabledAndStateOnStartsScanAtOnceAndToastsLater() throws Exception {
        // State and enabled flag are set separately on the shadow, so both are turned off.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        shadowOf(adapter).setEnabled(false);
        launchScanning();
        // Launch enables the adapter but leaves scanning off while the state still reads off.
        assertTrue(adapter.isEnabled());
        assertTrue(scanner().getScanCallbacks().isEmpty());

        bluetoothState(BluetoothAdapter.STATE_TURNING_ON);
        // The turning-on broadcast shows its toast straight away.
        assertEquals(app.getString(R.string.bluetooth_turning_on), ShadowToast.getTextOfLatestToast());

        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        bluetoothState(BluetoothAdapter.STATE_ON);
        // The on broadcast starts the scan at once, but the ready toast appears only within two
        // seconds of main-looper time, so the turning-on text is still the latest toast here.
        assertEquals(1, scanner().getActiveScans().size());
        assertEquals(app.getString(R.string.bluetooth_turning_on), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(app.getString(R.string.bluetooth_ready_to_scan), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothTurnedOffWhilePausedIsSwitchedOnAgainAndScansOnlyOnResume() throws Exception {
        launchScanning();
        // While paused, an off broadcast makes the activity enable the adapter again, and a later
        // on broadcast must not start a scan before resume.
        controller.pause();
        shadowOf(adapter).setEnabled(false);
        bluetoothState(BluetoothAdapter.STATE_OFF);
        assertTrue(adapter.isEnabled());

        bluetoothState(BluetoothAdapter.STATE_ON);
        assertTrue(scanner().getScanCallbacks().isEmpty());
        controller.resume();
        assertEquals(1, scanner().getActiveScans().size());
    }

    @Test
    public void scanFailureShowsItsNameAndSwitchesBluetoothOff() throws Exception {
        launchScanning();
        // The adapter is reported enabled first, so that the failure switching it off can be seen.
        shadowOf(adapter).setEnabled(true);
        callback().onScanFailed(ScanCallback.SCAN_FAILED_ALREADY_STARTED);
        // The toast shows the failure constant's name.
        assertEquals("SCAN_FAILED_ALREADY_STARTED", ShadowToast.getTextOfLatestToast());
        assertFalse(adapter.isEnabled());
    }
}
