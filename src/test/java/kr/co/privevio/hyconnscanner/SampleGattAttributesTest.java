/*
 * Checks that lookup maps HYCONN_MAJOR to "Major", while an unlisted characteristic UUID and
 * DEVICE_INFORMATION_SERVICE both return the default passed in.
 */
package kr.co.privevio.hyconnscanner;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SampleGattAttributesTest {
    @Test
    public void lookupNamesKnownCharacteristicsAndGivesDefaultOtherwise() {
        assertEquals("Major", SampleGattAttributes.lookup(SampleGattAttributes.HYCONN_MAJOR, "Unknown"));
        assertEquals("Unknown", SampleGattAttributes.lookup("00002a00-0000-1000-8000-00805f9b34fb", "Unknown"));
        assertEquals("Unknown", SampleGattAttributes.lookup(SampleGattAttributes.DEVICE_INFORMATION_SERVICE, "Unknown"));
    }
}
