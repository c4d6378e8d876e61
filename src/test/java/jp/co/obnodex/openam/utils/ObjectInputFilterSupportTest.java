/*
 * Checks that a Filter installed through ObjectInputFilterSupport is consulted for each class read
 * from a stream. The test asserts depth, array length, reference count and byte count. A REJECTED
 * status must surface as InvalidClassException. getObjectInputFilter returns null on a fresh
 * stream, and after a set it returns a Filter that still applies the installed one. That returned
 * Filter accepts only FilterInfo objects handed over by the JVM. The bytes() and read() helpers
 * serialize LIST anew for each read.
 */
package jp.co.obnodex.openam.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.co.obnodex.openam.utils.ObjectInputFilterSupport.Filter;
import jp.co.obnodex.openam.utils.ObjectInputFilterSupport.FilterInfo;
import jp.co.obnodex.openam.utils.ObjectInputFilterSupport.Status;
import org.junit.Test;

public class ObjectInputFilterSupportTest {
    /**
     * A fixed Date keeps LIST equal to what is read back, which the assertEquals after the read
     * relies on.
     */
    private static final ArrayList<Object> LIST = new ArrayList<Object>(Arrays.asList("text", new Date(0)));
    private static final Filter REJECT_DATE = info -> info.serialClass() == Date.class ? Status.REJECTED : Status.UNDECIDED;

    @Test
    public void isAvailableOnThisJvm() {
        assertTrue(ObjectInputFilterSupport.isAvailable());
    }

    @Test
    public void installedFilterSeesEachClassAndDecides() throws Exception {
        List<String> seen = new ArrayList<String>();
        Object read = read(info -> {
            // Some callbacks carry no class; skipping them keeps only the per-class checks in the
            // list.
            if (info.serialClass() != null) {
                seen.add(info.serialClass().getSimpleName() + " depth " + info.depth() + " length " + info.arrayLength());
            }
            assertTrue(info.references() > 0 && info.streamBytes() > 0);
            return Status.UNDECIDED;
        });
        // ArrayList checks its element array too.
        assertEquals(Arrays.asList("ArrayList depth 1 length -1", "Object[] depth 1 length 2", "Date depth 2 length -1"), seen);
        assertEquals(LIST, read);
        assertRejected(REJECT_DATE);
    }

    @Test
    public void streamFilterIsReadAndChained() throws Exception {
        ObjectInputStream first = new ObjectInputStream(new ByteArrayInputStream(bytes()));
        // A fresh stream has no filter installed, so null is returned.
        assertNull(ObjectInputFilterSupport.getObjectInputFilter(first));
        ObjectInputFilterSupport.setObjectInputFilter(first, REJECT_DATE);
        Filter existing = ObjectInputFilterSupport.getObjectInputFilter(first);
        // Wrapping the returned Filter again still rejects the Date, so it delegates to the filter
        // installed above.
        assertRejected(existing::checkInput);
        try {
            // An anonymous FilterInfo must be refused with IllegalArgumentException rather than
            // checked.
            existing.checkInput(new FilterInfo() {
                public Class<?> serialClass() { return Date.class; }
                public long arrayLength() { return -1; }
                public long depth() { return 1; }
                public long references() { return 1; }
                public long streamBytes() { return 1; }
            });
            fail("a FilterInfo not from the JVM was checked");
        } catch (IllegalArgumentException expected) {
        }
    }

    private static byte[] bytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(LIST);
        }
        return bytes.toByteArray();
    }

    private static Object read(Filter filter) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes()))) {
            // The filter is set before readObject, and the assertion requires the setter to report
            // success.
            assertTrue(ObjectInputFilterSupport.setObjectInputFilter(in, filter));
            return in.readObject();
        }
    }

    /**
     * Passes only when reading LIST through the filter throws InvalidClassException.
     */
    private static void assertRejected(Filter filter) throws Exception {
        try {
            read(filter);
            fail("the Date was not rejected");
        } catch (InvalidClassException expected) {
        }
    }
}
