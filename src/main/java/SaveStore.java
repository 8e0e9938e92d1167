/*
 * Holds game progress in static in-memory slots and moves serialized bytes to and from a single
 * record in a named RecordStore. openReader loads record 1 of an existing store into memory and
 * returns a stream over it, or null on any failure. openWriter only starts an in-memory buffer.
 * Nothing is written to the store until closeStreams runs, so callers must open a writer, write,
 * and then call closeStreams. Errors are swallowed throughout.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveStore {

    public static int selection = 0;

    public static int[] slots;

    public static boolean dirty;

    /**
     * Fixed sizes: indices 0..9 for int slots, 0..8 for extra slots and only index 0 for strings.
     * Any other index throws.
     */
    private static int[] intSlots = new int[10];

    private static int[] extraSlots = new int[9];

    private static String[] stringSlots = new String[1];

    private static int stage = 0;
    /**
     * Starts at 5 until setSceneId changes it.
     */
    private static int sceneId = 5;

    public static final void setIntSlot(int idx, int val) {
        intSlots[idx] = val;
    }

    public static final int getIntSlot(int idx) {
        return intSlots[idx];
    }

    public static final void setExtraSlot(int idx, int val) {
        extraSlots[idx] = val;
    }

    public static final int getExtraSlot(int idx) {
        return extraSlots[idx];
    }

    public static final void setStringSlot(int idx, String val) {
        stringSlots[idx] = val;
    }

    public static final String getStringSlot(int idx) {
        return stringSlots[idx];
    }

    public static final void setStage(int val) {
        stage = val;
    }

    public static final int getStage() {
        return stage;
    }

    public static final void setSceneId(int val) {
        sceneId = val;
    }

    public static final int getSceneId() {
        return sceneId;
    }

    private static String storeName = null;

    private static ByteArrayOutputStream writeBuffer = null;
    private static DataOutputStream writer = null;
    private static DataInputStream reader = null;

    public static final DataInputStream openReader(String name) {
        try {
            // Passing false means a missing store throws instead of being created, and openReader
            // then returns null.
            RecordStore records = RecordStore.openRecordStore(name, false);
            try {
                // The record is copied into memory before the store is closed, so the returned
                // stream stays readable afterward.
                reader = new DataInputStream(
                        new ByteArrayInputStream(records.getRecord(1)));
            } finally {
                records.closeRecordStore();
            }
        } catch (Exception e) {
            reader = null;
        }
        return reader;
    }

    public static final DataOutputStream openWriter(String name) {
        try {
            // The name is remembered here because saveRecord reads it later, when closeStreams
            // runs.
            storeName = name;
            writeBuffer = new ByteArrayOutputStream();
            writer = new DataOutputStream(writeBuffer);
        } catch (Exception e) {
        }
        return writer;
    }

    public static final void closeStreams() {
        try {
            if (writeBuffer != null) {
                // The buffer is saved before the writer is closed, so bytes the DataOutputStream
                // passed straight to the buffer are included.
                saveRecord();
            }
            if (writer != null) {
                writer.close();
                writer = null;
            }
            if (reader != null) {
                reader.close();
                reader = null;
            }
        } catch (Exception e) {
        }
    }

    // Save buffered data to RecordStore
    private static void saveRecord() {
        try {
            byte[] data = writeBuffer.toByteArray();
            writeBuffer.close();
            // Clearing the buffer means a second closeStreams call does not save the same data
            // again.
            writeBuffer = null;
            RecordStore records = RecordStore.openRecordStore(storeName, true);
            try {
                // An existing store has its record 1 replaced. A new store gets addRecord, which
                // is id 1 for the first record, the id openReader reads.
                if (records.getNumRecords() > 0) {
                    records.setRecord(1, data, 0, data.length);
                } else {
                    records.addRecord(data, 0, data.length);
                }
            } finally {
                records.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
