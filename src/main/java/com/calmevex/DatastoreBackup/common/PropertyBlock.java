/*
 * Serializes a versioned map of named byte arrays in the layout described below. write and read
 * mirror each other exactly, and the put helpers turn strings and single bytes into the stored
 * byte arrays.
 */
package com.calmevex.DatastoreBackup.common;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import unnamed.DataReader;
import unnamed.DataWriter;

/*
[PropertyBlock]
    [Version]
    [# of Properties]
    [Property]

[Property]
    [String Length]
    [String Data]
    [Data Length]
    [Data Data]
 */
public class PropertyBlock {

    private final byte version;
    private Map<String, byte[]> entries = null;

    public PropertyBlock(byte version) {

        this.version = version;
        this.entries = new HashMap<String, byte[]>();
    }

    public final void write(DataWriter dataWriter) throws IOException {

        dataWriter.writeByte(version);
        // The count is one byte, so a block holds at most 255 entries. Entries are written in
        // HashMap order, which is unspecified, so readers must match by key.
        dataWriter.writeByte((byte)entries.size());
        for (String key : entries.keySet()) {

            byte[] data = entries.get(key);
            dataWriter.writeString(key);
            dataWriter.writeInt(data.length);
            dataWriter.write(data);
        }
    }

    public static PropertyBlock read(DataReader dataReader) throws IOException {

        // Read unsigned, then cast back to byte: a stored 200 returns from getVersion as -56, the
        // same bits that were written.
        int version = dataReader.readUnsignedByte();
        PropertyBlock propertyBlock = new PropertyBlock((byte)version);

        int entryCount = dataReader.readUnsignedByte();
        for (int i = 0; i < entryCount; i++) {

            String key = dataReader.readString();
            byte[] value = dataReader.readBytes(dataReader.readInt());
            propertyBlock.put(key, value);
        }

        return propertyBlock;
    }

    public final byte getVersion() {
        return this.version;
    }

    public final void putString(String key, String value) throws UnsupportedEncodingException {

        byte[] valueBytes = value.getBytes("UTF-8");
        put(key, valueBytes);
    }

    public final void putByte(String key, byte value) {

        byte[] valueBytes  = new byte[1];
        valueBytes[0] = value;
        put(key, valueBytes);
    }

    /**
     * A repeated key replaces the earlier value; the size assert runs only when assertions are
     * enabled.
     */
    public final void put(String key, byte[] value) {

        this.entries.put(key, value);

        assert(entries.size() < 0xFF);
    }

    public final Map<String, byte[]> getEntries() { return entries; }
}
