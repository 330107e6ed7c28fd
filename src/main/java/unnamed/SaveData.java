/*
 * Keeps one record of the store in memory. A key that names a different record id loads that
 * record first, and unflushed writes to the record held before are dropped.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * A key such as 0x10010000 names record id (key >> 16) & 0xFFF and byte offset key & 0xFFFF in
 * the one record store "save". The record last read or written is kept until flush stores it.
 */
public class SaveData {

    private RecordStore store;
    private int recordId;
    private byte[] data;

    public SaveData() {
        try {
            store = RecordStore.openRecordStore("save", true);
        } catch (Exception ex) {
        }
    }

    private byte[] record(int key) {
        int id = (key >> 16) & 0xFFF;
        if (id != recordId) {
            recordId = id;
            try {
                data = store.getRecord(id);
            } catch (Exception ex) {
                // A record that can't be read starts as 16 zero bytes, so offsets 0 to 15 can be
                // used before anything is saved.
                data = new byte[16];
            }
        }
        return data;
    }

    public byte read(int key) {
        return record(key)[key & 0xFFFF];
    }

    public void write(byte value, int key) {
        record(key)[key & 0xFFFF] = value;
    }

    public void flush() {
        try {
            // setRecord needs the id to exist already, so empty records are added until the
            // store's ids reach recordId.
            while (store.getNextRecordID() <= recordId) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(recordId, data, 0, data.length);
        } catch (Exception ex) {
        }
    }
}
