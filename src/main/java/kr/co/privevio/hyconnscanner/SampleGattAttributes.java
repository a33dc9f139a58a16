/*
 * Maps GATT service and characteristic UUID strings to display names through a static table filled
 * once when the class loads, and lookup returns the mapped name or the caller's default.
 */
package kr.co.privevio.hyconnscanner;

import java.util.HashMap;

public class SampleGattAttributes {
    /**
     * Keys are the lowercase strings below, and HashMap lookup is an exact, case-sensitive string
     * match, so an uppercase form of the same UUID falls back to the default.
     */
    private static HashMap<String, String> attributes = new HashMap<>();
    /**
     * This and the firmware version UUID are never put in the table, so lookup returns the default
     * for both.
     */
    public static String DEVICE_INFORMATION_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";

    public static String DEVICE_INFORMATION_FIRMWARE_VERSION = "00002a26-0000-1000-8000-00805f9b34fb";

    //Service UUID
    public static String HYCONN_SERVICE = "106de347-4327-d999-4349-5cca9c5c90f7";
    public static String HYCONN_CONTROL_POINT = "0d5a1045-9185-4428-b808-3e266c821797";

    public static String HYCONN_UUID = "9a2d62c8-d53f-4c80-a74d-4b8b5d24089e";
    public static String HYCONN_MAJOR = "45f1845b-07a3-21b0-3348-993646eb9bdf";
    public static String HYCONN_MINOR = "9e38128c-ff9f-3e94-b64d-ad22a194ab84";
    public static String HYCONN_INTERVAL = "5d0d5abc-dffd-5a8a-804f-da64f75eff27";
    public static String HYCONN_PINCODE = "fe9d206d-f51a-c1a5-ca48-43fb1128a40e";
    public static String HYCONN_BATTERY_LEVEL = "6730baee-5ac2-b48a-6540-523404091a7d";
    public static String HYCONN_GET_ALL_DATA = "0269ef74-17dc-4c92-9b28-a17e5bdafc12";
    public static String HYCONN_SET_DATA = "f308d00b-94bc-4cec-b638-eb6a5ec333b6";
    public static String HYCONN_VERIFY_PINCODE = "3d26393a-e990-4cfa-9d77-2c89e2d17e8c";

    static {
        // Services.
        attributes.put(HYCONN_SERVICE, "HyconN");

        // Characteristics.
        attributes.put(HYCONN_CONTROL_POINT, "Control Point");

        // These entries use the field values as they are at class load; reassigning a public field
        // later does not change the table's keys.
        attributes.put(HYCONN_UUID, "UUID");
        attributes.put(HYCONN_MAJOR, "Major");
        attributes.put(HYCONN_MINOR, "Minor");
        attributes.put(HYCONN_INTERVAL, "Interval");
        attributes.put(HYCONN_PINCODE, "Pin Code");
        attributes.put(HYCONN_BATTERY_LEVEL, "Battery Level");
        attributes.put(HYCONN_GET_ALL_DATA, "Get All Data");
        attributes.put(HYCONN_SET_DATA, "Set Data");
        attributes.put(HYCONN_VERIFY_PINCODE, "Verify Pincode");
    }

    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        // A null from the map, for an unknown or null uuid, selects defaultName;
        // lookup(HYCONN_MAJOR, "x") gives "Major".
        return name == null ? defaultName : name;
    }
}
