package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * One int[] kept as record 1 of the named record store, written as DataOutputStream ints. read
 * and write open the store themselves when it is not open yet.
 */
public final class RankStore {
    private final String name;
    private RecordStore store;

    public RankStore(final String name) {
        this.name = name;
    }

    /**
     * Opens the store, creating it when missing. An open store is kept.
     */
    public final void open() {
        if (this.store != null) {
            return;
        }
        try {
            this.store = RecordStore.openRecordStore(this.name, true);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * null while nothing is stored.
     */
    public final int[] read() {
        this.open();
        try {
            if (this.store.getNumRecords() == 0) {
                return null;
            }
            final byte[] data = this.store.getRecord(1);
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            final int[] values = new int[data.length / 4];
            for (int i = 0; i < values.length; ++i) {
                values[i] = in.readInt();
            }
            return values;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * The first write adds record 1, later ones replace it.
     */
    public final void write(final int[] values) {
        this.open();
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < values.length; ++i) {
                out.writeInt(values[i]);
            }
            final byte[] data = bytes.toByteArray();
            if (this.store.getNumRecords() == 0) {
                this.store.addRecord(data, 0, data.length);
            }
            else {
                this.store.setRecord(1, data, 0, data.length);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void close() {
        if (this.store == null) {
            return;
        }
        try {
            this.store.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        this.store = null;
    }

    public final void commit() {
        this.close();
    }
}
