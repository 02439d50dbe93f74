/*
 * Keeps a string-to-string map in memory and persists it as a single record, id 1, of a MIDP
 * record store. open creates the store if needed and loads the record when the store holds exactly
 * one. get and put touch only the in-memory Hashtable, and nothing reaches storage until save
 * rewrites the whole map. The record is a plain run of writeUTF key and value pairs.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordMap {

    private Hashtable entries = new Hashtable();
    private RecordStore store;

    private RecordMap(String recordName) throws RecordStoreException {
        store = RecordStore.openRecordStore(recordName, true);
    }

    /**
     * Returns null when the store cannot be opened or its record cannot be read; an empty store
     * yields an empty map.
     */
    public static RecordMap open(String recordName) {
        RecordMap map;
        if ((map = create(recordName)) != null && !map.load()) {
            map = null;
        }

        return map;
    }

    private static RecordMap create(String recordName) {
        RecordMap map = null;
        try {
            map = new RecordMap(recordName);
        } catch (RecordStoreException err) {
            err.printStackTrace();
        }

        return map;
    }

    /**
     * Only a store with exactly one record is parsed; zero records, or more than one, leave the
     * map empty and still count as success.
     */
    private boolean load() {
        boolean ok = true;
        byte count;
        if ((count = recordCount()) == -1) {
            ok = false;
        } else if (count == 1) {
            ok = loadEntries();
        }

        return ok;
    }

    private byte recordCount() {
        byte count = -1;
        try {
            count = (byte) store.getNumRecords();
        } catch (RecordStoreNotOpenException err) {
            err.printStackTrace();
        }

        return count;
    }

    private boolean loadEntries() {
        byte[] bytes;
        if ((bytes = readRecord()) != null) {
            return parseEntries(bytes);
        } else {
            return false;
        }
    }

    /**
     * Any store error is printed and turned into null, which makes open fail.
     */
    private byte[] readRecord() {
        byte[] bytes = null;
        try {
            bytes = store.getRecord(1);
        } catch (RecordStoreNotOpenException err) {
            err.printStackTrace();
        } catch (InvalidRecordIDException err) {
            err.printStackTrace();
        } catch (RecordStoreException err) {
            err.printStackTrace();
        }

        return bytes;
    }

    private boolean parseEntries(byte[] bytes) {
        // 記録の解析
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        DataInputStream dis = new DataInputStream(bais);
        // i counts the bytes consumed, so the loop ends exactly at the end of the record without
        // relying on end-of-stream.
        int i = 0;
        int length = bytes.length;
        while (i < length) {
            try {
                // キーと値の読み込み
                String key = dis.readUTF();
                String value = dis.readUTF();
                // 読み込み済みバイト数の計算
                i += utfLength(key) + utfLength(value);
                // エントリの更新
                entries.put(key, value);
            } catch (Exception err) {
                err.printStackTrace();
                // 壊れた記録: 読めた分だけで終える
                break;
            }
        }

        // Always true, so a damaged record never makes open fail.
        return true;
    }

    public final void save() {
        // 記録の作成
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // エントリの走査
        Enumeration keys = entries.keys();
        while (keys.hasMoreElements()) {
            try {
                // キーと値の書き出し
                String key = (String) keys.nextElement();
                dos.writeUTF(key);
                dos.writeUTF((String) entries.get(key));
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
        // 記録の保存
        if (recordCount() == 0) {
            addRecord(baos.toByteArray());
        } else {
            updateRecord(baos.toByteArray());
        }
    }

    private void updateRecord(byte[] bytes) {
        try {
            store.setRecord(1, bytes, 0, bytes.length);
        } catch (RecordStoreNotOpenException err) {
            err.printStackTrace();
        } catch (InvalidRecordIDException err) {
            err.printStackTrace();
        } catch (RecordStoreException err) {
            err.printStackTrace();
        }
    }

    private void addRecord(byte[] bytes) {
        try {
            store.addRecord(bytes, 0, bytes.length);
        } catch (RecordStoreNotOpenException err) {
            err.printStackTrace();
        } catch (RecordStoreException err) {
            err.printStackTrace();
        }
    }

    /**
     * Returns null for a key that was never put or loaded.
     */
    public final String get(String key) {
        return (String) entries.get(key);
    }

    public final void put(String key, String value) {
        entries.put(key, value);
    }

    /**
     * Computes the byte count writeUTF emits: 2 length bytes, then 1 byte for each char from
     * 0x0001 to 0x007F, 3 for each char above 0x07FF, and 2 for the rest, including 0. For
     * example, "gold" gives 4 + 2 = 6, and "爆裂" gives 3 + 3 + 2 = 8.
     */
    private static int utfLength(String str) {
        int length = str.length();
        int utfLength = 0;
        char[] chars = new char[length];
        str.getChars(0, length, chars, 0);
        for (int i = 0; i < length; i++) {
            char cur;
            if ((cur = chars[i]) >= 0x0001 && cur <= 0x007f) {
                utfLength++;
            } else if (cur > 0x07ff) {
                utfLength += 3;
            } else {
                utfLength += 2;
            }
        }

        return utfLength + 2;
    }
}
