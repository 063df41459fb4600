package com.calmevex.DatastoreBackup.restore;

import com.calmevex.DatastoreBackup.common.BackupException;
import com.calmevex.DatastoreBackup.common.NameRegistry;
import com.calmevex.DatastoreBackup.common.PropertyBlock;
import com.google.appengine.api.datastore.Entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import unnamed.BufferedBackupInput;
import unnamed.ByteArrayDataReader;
import unnamed.ByteUtils;
import unnamed.EntityRecord;
import unnamed.ValueCodecs;

/**
 * Reads the entities of a backup stream block by block. Column declaration
 * blocks map property ids to their name and codec, entity blocks hold
 * a serialized EntityRecord.
 */
public final class EntityReader extends BufferedBackupInput implements
        NameRegistry {

    /**
     * Holds the Property codec class and name,
     * mapped by its id used inside the EntityRecord
     */
    static final class ColumnInfo {
        public final Class<?> type;
        public final String name;

        public ColumnInfo(Class<?> aType, String aName) {
            type = aType;
            name = aName;
        }
    }

    /**
     * Map between the Property name and codec and the ids used in the EntityRecords
     */
    private final Map<Integer, ColumnInfo> columns = new HashMap<Integer, ColumnInfo>();

    /**
     * Read the backup version
     *
     * @param in Input file
     * @throws IOException Error occurs only if the file is corrupted
     */
    public EntityReader(final InputStream in) throws IOException {

        super(in);

        if (!readFully(buf, 0, 4))
            throw new BackupException(BackupException.ErrorCode.READ_FILE_VERSION);

        if (readInt() > 1)
            throw new BackupException(BackupException.ErrorCode.INCOMPATIBLE_FILE_VERSION);
    }

    /**
     * Read the next entity from the file
     *
     * @return The next entity or null if no entity anymore available
     * @throws IOException The file format is corrupted
     */
    public final Entity readEntity() throws IOException {

        PropertyBlock block = null;
        Entity entity = null;

        while (pos < count && entity == null &&
                (block = PropertyBlock.read(this)) != null) {
            switch (block.getVersion()) {
                case 33: {

                    EntityRecord record;
                    byte[] bytes;

                    bytes = block.getEntries().get("entity");

                    record = EntityRecord.deserialize(
                            new ByteArrayDataReader(bytes), this, columns.size());

                    entity = record.toEntity();
                }
                break;

                case 17: {

                    String name;
                    Class<?> clazz;
                    byte[] property;

                    property = block.getEntries().get("name");

                    name = new String(property, "UTF-8");

                    property = block.getEntries().get("type");

                    clazz = ValueCodecs.codecClassForType(property[0]);
                    property = block.getEntries().get("index");

                    columns.put(ByteUtils.fromBytes(property), new ColumnInfo(clazz, name));
                }
                break;

                case 18: {

                    int index = ByteUtils.fromBytes(
                            block.getEntries().get("index"));

                    columns.remove(index);
                }
                break;
            }
        }

        return entity;
    }

    @Override
    public final int lookupId(String name) {
        throw new IllegalAccessError();
    }

    @Override
    public final String lookupName(int id) {
        return columns.get(id).name;
    }

    @Override
    public final byte lookupCode(int id) {
        return ValueCodecs.typeCodeOf(columns.get(id).type);
    }
}
