/*
 * Caches a row's six text views so recycled rows skip lookups.
 */
package kr.co.privevio.hyconnscanner.adapter;

import android.widget.TextView;

class ViewHolder {
    TextView deviceName;
    TextView address;
    TextView uuid;
    TextView major;
    TextView minor;
    TextView rssi;

}
