/*
 * Keeps a list of scanned Bluetooth LE devices with no repeats and shows each one as a list row.
 * addDevice adds a device it has not seen to the ordered list and maps it to its scan record; for
 * a device it has seen, it copies the newer fields onto the stored record. getView takes the
 * device at a row's position, looks up its record in the map, and fills six text views through a
 * cached holder. The list and the map must stay in step, because every row reads the map entry for
 * the device at its position.
 */
package kr.co.privevio.hyconnscanner.adapter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import kr.co.privevio.hyconnscanner.DiscoveredDevice;
import kr.co.privevio.hyconnscanner.R;

public class LeDeviceListAdapter extends BaseAdapter {
    private static final String TAG = "LeDeviceListAdapter";
    /**
     * Sets the display order: list-view position i is index i here.
     */
    private ArrayList<BluetoothDevice> mLeDevices;
    private LayoutInflater mInflater;
    private Activity mActivity;
    /**
     * Scan record per device, holding the latest name, UUID, major, minor and RSSI shown in its
     * row.
     */
    private HashMap<BluetoothDevice, DiscoveredDevice> mDeviceHashMap = new HashMap<>();

    public LeDeviceListAdapter(Context context){
        super();
        // The context must be an Activity or this cast throws ClassCastException; getView uses it
        // to read the label strings.
        mActivity = (Activity)context;
        mLeDevices = new ArrayList();
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addDevice(DiscoveredDevice discoveredDevice) {
        // BluetoothDevice equality compares addresses, so a repeat scan of the same device updates
        // its record instead of adding a second row.
        if(!mLeDevices.contains(discoveredDevice.getDevice())) {
            mLeDevices.add(discoveredDevice.getDevice());
            mDeviceHashMap.put(discoveredDevice.getDevice(), discoveredDevice);
        }else{
            // The stored record is changed in place and keeps its MAC address; nothing here calls
            // notifyDataSetChanged, so visible rows change only when the list next refreshes.
            mDeviceHashMap.get(discoveredDevice.getDevice()).setDeviceName(discoveredDevice.getDeviceName());
            mDeviceHashMap.get(discoveredDevice.getDevice()).setUuid(discoveredDevice.getUuid());
            mDeviceHashMap.get(discoveredDevice.getDevice()).setMajor(discoveredDevice.getMajor());
            mDeviceHashMap.get(discoveredDevice.getDevice()).setMinor(discoveredDevice.getMinor());
            mDeviceHashMap.get(discoveredDevice.getDevice()).setRssi(discoveredDevice.getRssi());

        }
    }

    public BluetoothDevice getDevice(int position) {
        return mLeDevices.get(position);
    }

    /**
     * Both collections are cleared together so no row can look up a missing entry, and the list
     * is told so that it drops its rows at once.
     */
    public void clear() {
        mLeDevices.clear();
        mDeviceHashMap.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mLeDevices.size();
    }

    @Override
    public Object getItem(int i) {
        return mLeDevices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so an id names a slot, not a device.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // Only new rows inflate the layout and look up the six views; recycled rows reuse the
        // holder kept in the view's tag.
        if(view == null) {
            view = mInflater.inflate(R.layout.list_row_item, null);
            viewHolder = new ViewHolder();
            viewHolder.deviceName = view.findViewById(R.id.id_name);
            viewHolder.address = view.findViewById(R.id.id_address);
            viewHolder.uuid = view.findViewById(R.id.id_uuid);
            viewHolder.major = view.findViewById(R.id.id_major);
            viewHolder.minor = view.findViewById(R.id.id_minor);
            viewHolder.rssi = view.findViewById(R.id.id_rssi);
            // A TextView must be selected before it can scroll marquee text.
            viewHolder.deviceName.setSelected(true);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)view.getTag();
        }

        final BluetoothDevice device = mLeDevices.get(i);
        DiscoveredDevice discoveredDevice = mDeviceHashMap.get(device);
        // One builder is reused for all six texts and reset with setLength(0) before each, so each
        // text is a label followed by a value: an RSSI of -67 gives the RSSI label then "-67".
        StringBuilder stringBuilder = new StringBuilder();
        if(null != device){
            stringBuilder.append(mActivity.getString(R.string.row_item_name));
            stringBuilder.append(discoveredDevice.getDeviceName());
            viewHolder.deviceName.setText(stringBuilder.toString());

            stringBuilder.setLength(0);
            stringBuilder.append(mActivity.getString(R.string.row_item_mac));
            stringBuilder.append(discoveredDevice.getMacAddress());
            viewHolder.address.setText(stringBuilder.toString());

            stringBuilder.setLength(0);
            stringBuilder.append(mActivity.getString(R.string.row_item_uuid));
            stringBuilder.append(discoveredDevice.getUuid());
            viewHolder.uuid.setText(stringBuilder.toString());

            stringBuilder.setLength(0);
            stringBuilder.append(mActivity.getString(R.string.row_item_major));
            stringBuilder.append(discoveredDevice.getMajor());
            viewHolder.major.setText(stringBuilder.toString());

            stringBuilder.setLength(0);
            stringBuilder.append(mActivity.getString(R.string.row_item_minor));
            stringBuilder.append(discoveredDevice.getMinor());
            viewHolder.minor.setText(stringBuilder.toString());

            stringBuilder.setLength(0);
            stringBuilder.append(mActivity.getString(R.string.row_item_rssi));
            stringBuilder.append(discoveredDevice.getRssi());
            viewHolder.rssi.setText(stringBuilder.toString());


        }else{
            Log.e(TAG, "[getView] device is null !!");
        }
        return view;
    }

}
