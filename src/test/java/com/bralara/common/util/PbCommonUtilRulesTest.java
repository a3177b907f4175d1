/*
 * Pins rules of shared helpers that other code depends on: hex formatting of shorts and bytes,
 * spoken duration text, removal from a long-keyed sparse array, insertion into a sorted list, and
 * web address normalisation. Each test compares exact strings or values, so any change of
 * formatting or ordering fails an equality check.
 */
package com.bralara.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.bralara.common.collections.PbLongSparseArray;
import com.bralara.common.collections.PbSortedLinkedList;
import com.bralara.common.network.PbWebAddress;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Rules of the common helpers that the bluetooth, actions and hive code rely on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PbCommonUtilRulesTest {

    @Test
    public void hexStringsMatchMacAddressPrefixesAndTruncate() {
        // PbBleDeviceParser stores Short.reverseBytes(0x0A0E) and compares with "0E:0A:.." lower-cased, minus colons.
        assertEquals("0e0a", PbStringUtils.bytesToHexString(Short.reverseBytes((short) 0x0A0E), 2, true));
        // The boolean picks the byte order: the short 0x0E0A prints as "0e0a" with true (high byte
        // first) and as "0a0e" with false.
        assertEquals("0a0e", PbStringUtils.bytesToHexString((short) 0x0E0A, 2, false));
        // The helper pads to the given digit count, 15 becoming "0f", and adds no prefix of its
        // own.
        assertEquals("0x0f", "0x" + PbStringUtils.toHexString(15, 2));
        // Three of the four bytes are printed, starting at offset 0: 0 as "00", -1 as "ff"
        // (unsigned), 1 as "01", followed by "..." because the fourth byte is left out.
        assertEquals("00ff01...", PbStringUtils.toHexString(new byte[] { 0, -1, 1, 2 }, 0, 3, true));
    }

    @Test
    public void durationTextDropsZeroPartsAndRoundsOnlyWhenAsked() {
        final Context context = RuntimeEnvironment.getApplication();
        // 90 500 ms truncated to whole seconds is 1 minute 30 seconds; the half second is dropped.
        assertEquals("1 minute 30 seconds", PbStringUtils.getTimeDurationString(context, 90_500, TimeUnit.SECONDS));
        // With minutes as the smallest unit, 90 s truncates to 1 minute, and the zero seconds part
        // is not spoken.
        assertEquals("1 minute", PbStringUtils.getTimeDurationString(context, 90_000, TimeUnit.MINUTES));
        // With rounding on, 1.5 minutes rounds up to 2.
        assertEquals("2 minutes", PbStringUtils.getTimeDurationString(context, 90_000, true, TimeUnit.MINUTES));
        // Under one second of the smallest unit, the text is "0 seconds", not empty.
        assertEquals("0 seconds", PbStringUtils.getTimeDurationString(context, 400, TimeUnit.SECONDS));
    }

    @Test
    public void longSparseArrayRemovesReturnValuesAndIteratorRemoves() {
        final PbLongSparseArray<String> array = new PbLongSparseArray<>();
        array.put(3, "c");
        array.put(1, "a");
        array.put(2, "b");
        assertEquals("b", array.remove(2));
        // Removing a key that is absent returns null.
        assertNull(array.remove(2));
        array.put(2, "b");

        final StringBuilder seen = new StringBuilder();
        for (Iterator<String> iterator = array.iterateValues(); iterator.hasNext(); ) {
            final String value = iterator.next();
            seen.append(value);
            if (!value.equals("b")) {
                iterator.remove();
            }
        }
        // The keys were put as 3, 1, 2, but values come back in key order.
        assertEquals("abc", seen.toString());
        assertEquals(1, array.size());
        // removeAt takes an index, not a key, and returns the value it removed.
        assertEquals("b", array.removeAt(0));
    }

    @Test
    public void sortedListAndWebAddressNormalise() {
        final List<String> list = new PbSortedLinkedList<>();
        list.add("Location");
        list.add("Camera");
        list.add("Phone");
        // Elements are kept in natural order as they are added.
        assertEquals(Arrays.asList("Camera", "Location", "Phone"), list);

        // The host is lower-cased, the http scheme is added, and an empty path becomes "/".
        assertEquals("http://example.com/", new PbWebAddress("Example.COM").toString());
        // The scheme is lower-cased and a non-default port is kept.
        assertEquals("https://example.com:8443/a?b=1", new PbWebAddress("HTTPS://example.com:8443/a?b=1").toString());
        // The default port 80 is dropped for http, and "/" is put in before the query.
        assertEquals("http://example.com/?q=1", new PbWebAddress("example.com:80?q=1").toString());
    }
}
