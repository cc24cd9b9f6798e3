/*
 * Provides static console logging, reading of JAR resources either whole or by pak entry, images
 * built from either, and a single save record in the record store "save". Both pak readers walk
 * the entries in order: listEntries skips each data block, while readEntry reads each block and
 * compares names, so a lookup costs a pass up to its entry. Failures are logged to stderr and come
 * back as null or an empty array rather than being thrown. readRecord and writeRecord both treat
 * record id 1 as the save.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Logging, resource loading and the save record. A pak is a big-endian short entry count, then
 * for each entry its name (writeUTF), an int length and that many bytes.
 */
public final class Debug {
    /**
     * Created on the first read or write, because both open it with createIfNecessary set to true.
     */
    private static final String RECORD_STORE = "save";

    public static final void log(final String s) {
        System.out.println(s);
    }

    public static final void print(final String s) {
        System.out.print(s);
    }

    public static final void logDivider() {
        System.out.println("----------------------------------------");
    }

    /**
     * Prints signed byte values separated by commas, without a newline; for example {1, -2} prints
     * "1,-2".
     */
    public static final void dump(final byte[] array) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < array.length; ++i) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(array[i]);
        }
        System.out.print(sb.toString());
    }

    public static final void error(final String s) {
        System.err.println(s);
    }

    public static final void collectGarbage() {
        System.gc();
    }

    /**
     * Reads a resource whole; null when it is missing.
     */
    public static final byte[] loadFile(final String path) {
        final InputStream in = Debug.class.getResourceAsStream(path);
        if (in == null) {
            error(new StringBuffer("Resource not found : ").append(path).toString());
            return null;
        }
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int n;
            // Copies in 1024-byte chunks until read reports the end of the stream with -1.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        }
        catch (IOException e) {
            error(new StringBuffer("Read failed : ").append(path).append(" ").append(e).toString());
            return null;
        }
    }

    /**
     * Throws rather than returning null, so each caller's single IOException catch also covers a
     * missing pak.
     */
    private static DataInputStream openPak(final String path) throws IOException {
        final InputStream in = Debug.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(new StringBuffer("Pak not found : ").append(path).toString());
        }
        return new DataInputStream(in);
    }

    public static final String[] listEntries(final String path) {
        try {
            final DataInputStream in = openPak(path);
            // The entry count is the big-endian short at the head of the pak.
            final String[] names = new String[in.readShort()];
            for (int i = 0; i < names.length; ++i) {
                names[i] = in.readUTF();
                // Only the name is kept; the int-length-prefixed data is skipped over.
                in.skipBytes(in.readInt());
            }
            in.close();
            return names;
        }
        catch (IOException e) {
            error(e.toString());
            // An empty array makes a caller's loop over the names, such as PakFile.load, load
            // nothing.
            return new String[0];
        }
    }

    /**
     * The bytes of one entry of a pak; null when the pak or the entry is missing.
     */
    public static final byte[] readEntry(final String path, final String name) {
        try {
            final DataInputStream in = openPak(path);
            final int count = in.readShort();
            // Each entry is read in full before its name is compared, and the first matching name
            // is returned if names repeat.
            for (int i = 0; i < count; ++i) {
                final String entry = in.readUTF();
                final byte[] data = new byte[in.readInt()];
                in.readFully(data);
                if (entry.equals(name)) {
                    in.close();
                    return data;
                }
            }
            in.close();
            // Reached only after every entry has been passed without a match.
            error(new StringBuffer("Entry not found : ").append(path).append(":").append(name).toString());
        }
        catch (IOException e) {
            error(e.toString());
        }
        return null;
    }

    public static final Image loadPakImage(final String path, final String name) {
        final byte[] data = readEntry(path, name);
        return Image.createImage(data, 0, data.length);
    }

    public static final Image loadImage(final String path) {
        try {
            return Image.createImage(path);
        }
        catch (IOException e) {
            error(new StringBuffer("Image not found : ").append(path).toString());
            return null;
        }
    }

    /**
     * The save record, or null when none has been written yet.
     */
    public static final byte[] readRecord() {
        try {
            // A first run gets a new, empty store, so the method returns null there.
            final RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
            byte[] data = null;
            if (store.getNumRecords() > 0) {
                data = store.getRecord(1);
            }
            store.closeRecordStore();
            return data;
        }
        catch (RecordStoreException e) {
            error(new StringBuffer("RMS read failed : ").append(e).toString());
            return null;
        }
    }

    public static final void writeRecord(final byte[] data) {
        try {
            final RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
            // The first save adds the record, which takes id 1 in a new store; later saves
            // overwrite id 1 in place.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            }
            else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (RecordStoreException e) {
            error(new StringBuffer("RMS write failed : ").append(e).toString());
        }
    }
}
