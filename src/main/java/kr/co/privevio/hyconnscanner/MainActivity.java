/*
 * Scans for Bluetooth LE advertisements that carry manufacturer id 76 data. Each one is parsed
 * into a DiscoveredDevice with a dashed UUID string, major, minor, RSSI and a connectable bit, and
 * handed to LeDeviceListAdapter on the main thread. Scanning is gated by isScannable, which the
 * location permission check or its result sets. It is started and stopped through scanLeDevice by
 * onResume, onPause, onDestroy and the action bar items, and its isScanning flag decides which
 * menu item shows. A receiver registered for the whole activity life turns Bluetooth back on
 * whenever it goes off and restarts scanning once it is on, while tapping a device stops scanning
 * and opens DeviceControlActivity.
 */
package kr.co.privevio.hyconnscanner;

import android.Manifest;
import android.arch.lifecycle.Lifecycle;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import kr.co.privevio.hyconnscanner.adapter.LeDeviceListAdapter;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 1;

    DiscoveredDevice mDiscoveredDevice;

    private ActionBar mActionBar;
    private ListView mScanListView;
    private SwipeRefreshLayout mSwipeRefresh;
    private LeDeviceListAdapter mLeDeviceListAdapter;

    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mScanner;
    private ScanSettings mSettings;
    private BluetoothDevice mDevice;
    private BroadcastReceiver mBluetoothStateBR;

    private Toolbar mToolBar;

    private int mRssi;
    /**
     * Tracks whether startScan was last called without a matching stopScan; onCreateOptionsMenu,
     * onResume, onPause, onDestroy and the item click listener all read it.
     */
    private boolean isScanning = false;
    /**
     * Becomes true only once coarse location is known to be granted, and nothing in this class
     * sets it back to false.
     */
    private boolean isScannable = false;

    /**
     * Receives results from the scan started in scanLeDevice; only onScanResult and onScanFailed
     * do any work.
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            ScanRecord record = result.getScanRecord();
            String deviceName = record.getDeviceName();
            mRssi = result.getRssi();
            mDevice = result.getDevice();

            // The payload is looked up by the same manufacturer id 76 that the scan filter in
            // scanLeDevice is built with.
            byte[] bytes = record.getManufacturerSpecificData(76);

            // Bytes 2..17 hold the UUID and bytes 18..21 the major and minor, so a missing or
            // shorter payload is dropped before any of that indexing.
            if (bytes == null || bytes.length < 22) {
                Log.d(TAG, "Not HyconN !!!!");
                return;
            }

            // for UUID
            String hexString;
            int[] uuidGroupLengths = {8, 4, 4, 4, 12};

            // Each byte becomes two uppercase hex digits, so a 22-byte payload gives a
            // 44-character string.
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                builder.append(String.format("%02X", bytes[i]));
            }

            hexString = builder.toString();

            // Characters 4..35 are the hex of bytes 2..17, the 32 digits of the UUID.
            StringBuilder sb = new StringBuilder(hexString.substring(4, 36));

            int sum = 0;
            // Each dash goes after the next group, shifted by the dashes already inserted, so it
            // lands at 8, 13, 18 and 23 and turns 32 digits into a 36-character 8-4-4-4-12 string.
            for (int i = 0; i < 4; i++) {
                sum += uuidGroupLengths[i];
                sb.insert(sum + i, "-");
            }
            String uuid = sb.toString();

            // for major, minor
            byte[] majorBytes = new byte[4];
            byte[] minorBytes = new byte[4];

            // Big-endian bytes 18-19 and 20-21 go into the low two slots of four-byte buffers,
            // leaving the high two slots zero.
            System.arraycopy(bytes, 18, majorBytes, 2, 2);
            System.arraycopy(bytes, 20, minorBytes, 2, 2);

            // Each low byte is read unsigned and the mask keeps the value within 0..65535; for example
            // bytes 0x00 0x2A give 42 and 0x01 0x80 give 384.
            int major = (((majorBytes[0] << 24) | (majorBytes[1] << 16) | (majorBytes[2] << 8) | majorBytes[3] & 0xFF) & 0xFFFF);
            int minor = (((minorBytes[0] << 24) | (minorBytes[1] << 16) | (minorBytes[2] << 8) | minorBytes[3] & 0xFF) & 0xFFFF);

            mDiscoveredDevice = new DiscoveredDevice();
            mDiscoveredDevice.setDevice(mDevice);
            mDiscoveredDevice.setFlag(record.getAdvertiseFlags());
            mDiscoveredDevice.setDeviceName(deviceName);
            mDiscoveredDevice.setMacAddress(mDevice.getAddress());
            mDiscoveredDevice.setUuid(uuid);
            mDiscoveredDevice.setMajor(major);
            mDiscoveredDevice.setMinor(minor);
            mDiscoveredDevice.setRssi(mRssi);
            mDiscoveredDevice.setConnectable(isConnectable(mDiscoveredDevice.getFlag()));

            // The adapter update is posted with runOnUiThread, so it runs on the main thread
            // whatever thread delivers the callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLeDeviceListAdapter.addDevice(mDiscoveredDevice);
                    mLeDeviceListAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.v(TAG, "onScanFailed   errorCode = " + errorCode);

            // Each listed error code only shows its constant's name as a toast, and any other code
            // shows nothing.
            switch (errorCode) {
                case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                    Toast.makeText(mContext, "SCAN_FAILED_ALREADY_STARTED", Toast.LENGTH_SHORT).show();
                    break;
                case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    Toast.makeText(mContext, "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED", Toast.LENGTH_SHORT).show();
                    break;
                case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                    Toast.makeText(mContext, "SCAN_FAILED_FEATURE_UNSUPPORTED", Toast.LENGTH_SHORT).show();
                    break;
                case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                    Toast.makeText(mContext, "SCAN_FAILED_INTERNAL_ERROR", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }

            // Disabling the adapter triggers the STATE_OFF branch of mBluetoothStateBR, which
            // enables it again, and its STATE_ON branch restarts the scan, so a failed scan leads
            // to a full Bluetooth restart.
            BluetoothAdapter.getDefaultAdapter().disable();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        mToolBar = findViewById(R.id.my_toolbar);
        setSupportActionBar(mToolBar);
        // 기존 툴바가 액션바의 역할을 하기 위함

        // 액션바
        mActionBar = getSupportActionBar();
        mActionBar.setTitle(getString(R.string.app_name));

        mContext = MainActivity.this;

        mSwipeRefresh = findViewById(R.id.refresh_list);
        mScanListView = findViewById(R.id.scan_list);
        mScanListView.setOnItemClickListener(mOnItemClickListener);

        // Pulling to refresh empties the list and stops the spinner at once without restarting the
        // scan, so the list refills only while a scan is already running.
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSwipeRefresh.setRefreshing(false);
                mLeDeviceListAdapter.clear();
            }
        });

        mLeDeviceListAdapter = new LeDeviceListAdapter(this);
        mScanListView.setAdapter(mLeDeviceListAdapter);

        // The scanner taken here is replaced in the receiver's STATE_ON branch, because the
        // adapter may not have been on when onCreate ran.
        BluetoothManager bManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bManager.getAdapter();
        mScanner = mBluetoothAdapter.getBluetoothLeScanner();
        // Low-latency mode applies to every scan this activity starts.
        mSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        //Bluetooth power on/off check
        mBluetoothStateBR = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // Any switch to off, whether by the user or by onScanFailed, is answered by
                    // turning Bluetooth back on.
                    if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                        Log.v(TAG, "Bluetooth OFF");

                        BluetoothAdapter.getDefaultAdapter().enable();

                    } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_TURNING_ON) {
                        Log.v(TAG, "Bluetooth Turning on");

                        Toast.makeText(mContext, getString(R.string.bluetooth_turning_on), Toast.LENGTH_SHORT).show();
                    } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                        Log.v(TAG, "Bluetooth On");

                        // Fetched again so that scanLeDevice uses a scanner from the adapter's
                        // current on state.
                        mScanner = mBluetoothAdapter.getBluetoothLeScanner();

                        // Only the toast waits two seconds; the scan below starts at once, but only
                        // while the activity is resumed and permitted to scan, as onResume would.
                        new Handler().postDelayed(new Runnable() {

                            @Override

                            public void run() {
                                Toast.makeText(mContext, getString(R.string.bluetooth_ready_to_scan), Toast.LENGTH_LONG).show();
                            }

                        }, 2000);

                        if (isScannable && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                            scanLeDevice(true);
                        }
                    }
                }
            }

        };

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBluetoothStateBR, filter);

        // Only sets isScannable or asks for the permission; the first scan comes from onResume.
        permissionCheck();
    }

    /**
     * Sets isScannable at once when coarse location is already granted. Otherwise it asks for it,
     * through an explanatory dialog first if the user has denied it before, and leaves
     * onRequestPermissionsResult to set the flag.
     */
    protected void permissionCheck() {

        //퍼미션 상태 확인
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            //사용자가 임의로 퍼미션 허용을 취소한 경우
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("권한 설정 요청")
                        .setMessage("권한을 허용해주세요")
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // mContext was set to this activity in onCreate, so the cast
                                // holds.
                                ActivityCompat.requestPermissions((Activity) mContext,
                                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                        MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
                            }
                        });
                builder.create().show();

            } else {
                //최초 실행시(퍼미션을 한번도 물어본적 없는 경우)
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
            }
            //이미 권한이 있는 경우
        } else {
            isScannable = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION: {
                // If request is cancelled, the result arrays are empty and nothing is granted.
                boolean success = grantResults.length > 0;
                // A single denial fails the whole request; with one permission asked, this is
                // simply its result.
                for (int i = 0; i < permissions.length; ++i) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        success = false;
                        break;
                    }
                }
                // A denial leaves isScannable false, so onResume will not scan until
                // permissionCheck runs again in a new onCreate.
                if (success) {
                    isScannable = true;
                }
            }
        }
    }

    /**
     * Starts or stops the scan and refreshes the menu. If the adapter is not on, it only requests
     * enabling and returns with isScanning unchanged; the scan then starts from the STATE_ON
     * broadcast if the activity is resumed and permitted to scan.
     */
    private void scanLeDevice(final boolean enable) {
        Log.d(TAG, "scanLeDevice  enable = " + enable + ", state = " + BluetoothAdapter.getDefaultAdapter().getState());

        if (BluetoothAdapter.getDefaultAdapter().getState() != BluetoothAdapter.STATE_ON) {
            BluetoothAdapter.getDefaultAdapter().enable();
            return;
        }

        if (enable) {
            byte[] manufacturerData = {0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0,
                    0, 0, 0, 0,
                    0, 0, 0, 0, 0,
                    0, 0, 0};

            // Keyed on manufacturer id 76, the same id that onScanResult reads the payload with.
            ScanFilter filter = new ScanFilter.Builder()
                    .setManufacturerData(76,
                            manufacturerData,
                            manufacturerData).build();


            List<ScanFilter> scanFilterList = new ArrayList<>();
            scanFilterList.add(filter);

            // startScan is called whenever enable is true, even if isScanning is already set.
            mScanner.startScan(scanFilterList, mSettings, mScanCallback);
            isScanning = true;

        } else {
            mScanner.stopScan(mScanCallback);
            isScanning = false;
        }
        // Rebuilds the menu so that onCreateOptionsMenu swaps the scan and stop items to match
        // isScanning.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_menu, menu);

        // Only the action opposite the current state is shown, and while scanning the refresh
        // item's view becomes a progress indicator.
        if (!isScanning) {
            menu.findItem(R.id.menu_stop).setVisible(false);
            menu.findItem(R.id.menu_scan).setVisible(true);
            menu.findItem(R.id.menu_refresh).setActionView(null);
        } else {
            menu.findItem(R.id.menu_stop).setVisible(true);
            menu.findItem(R.id.menu_scan).setVisible(false);
            menu.findItem(R.id.menu_refresh).setActionView(
                    R.layout.actionbar_indeterminate_progress);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {

            case R.id.menu_scan:
                // The list is emptied first so that devices from an earlier scan do not stay
                // listed.
                mLeDeviceListAdapter.clear();
                scanLeDevice(true);
                break;

            case R.id.menu_stop:
                scanLeDevice(false);
                break;

        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Once permission is granted, a resume starts a scan when isScanning is false and stops
        // one that is still marked as running.
        if (isScannable) {
            if (isScanning) {
                scanLeDevice(false);
            } else {
                scanLeDevice(true);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stopping here keeps the scan from running while the activity is paused; onResume starts
        // it again.
        if (isScanning) {
            scanLeDevice(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (isScanning) {
            scanLeDevice(false);
        }

        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(mBluetoothStateBR);
    }

    /**
     * Tests bit value 2 of the advertised flags: flags 0x06 give true and 0x04 give false. If the
     * record has no flags and reports -1, every bit is set, so the result is true.
     */
    private boolean isConnectable(int flag) {
        return (flag & 2) == 2;
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The position indexes the adapter's list, and a null device leaves the click without
            // effect.
            final BluetoothDevice device = mLeDeviceListAdapter.getDevice(position);
            if (device == null) return;

            if (isScanning == true) {
                scanLeDevice(false);
            }

            // Only the name and the address are passed, under plain string keys that the receiving
            // activity has to match. finish() then closes this scanner, so going back does not
            // return to it.
            final Intent intent = new Intent(mContext, DeviceControlActivity.class);
            intent.putExtra("DEVICE_NAME", device.getName());
            intent.putExtra("DEVICE_ADDRESS", device.getAddress());

            startActivity(intent);
            finish();
        }
    };
}
