package kr.co.privevio.hyconnscanner;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the name and address of the device tapped in MainActivity, which passes them as the
 * DEVICE_NAME and DEVICE_ADDRESS extras.
 */
public class DeviceControlActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_control);

        ((TextView) findViewById(R.id.device_name)).setText(
                getString(R.string.row_item_name) + getIntent().getStringExtra("DEVICE_NAME"));
        ((TextView) findViewById(R.id.device_address)).setText(
                getString(R.string.row_item_mac) + getIntent().getStringExtra("DEVICE_ADDRESS"));
    }
}
