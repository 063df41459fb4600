/*
 * Pairs an entity key with its properties, held as value codecs, and converts between that record,
 * a byte form and a datastore Entity. The byte form is the key written through KeyCodec, then for
 * each property an int id from a NameRegistry and the codec's payload with no type code. The
 * reader must therefore learn names and types from an equivalent registry.
 */
package unnamed;

import com.calmevex.DatastoreBackup.common.NameRegistry;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.Key;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class EntityRecord {

    private final Key key;

    private final Map<String, ValueCodecs.ValueCodec> properties;

    public EntityRecord(final Key aKey) {

        key = aKey;
        properties = new HashMap<String, ValueCodecs.ValueCodec>();
    }

    @Override
    public final String toString() {

        return String.format("%s", key.toString());
    }

    public final void putProperty(final String aKey,
                                  final ValueCodecs.ValueCodec aValue) {
        properties.put(aKey, aValue);
    }

    /**
     * Properties are written in HashMap order; order does not matter on read because each property
     * is led by its id.
     */
    public final byte[] serialize(DataWriter aWriter, NameRegistry aRegistry)
            throws IOException {

        ValueCodecs.KeyCodec codec = new ValueCodecs.KeyCodec();

        codec.setValue(key);
        codec.write(aWriter);

        for (String name : properties.keySet()) {
            aWriter.writeInt(aRegistry.lookupId(name));
            properties.get(name).write(aWriter);
        }

        return aWriter.toByteArray();
    }

    /**
     * The stream holds no property count, so aPropertyCount must match the number that was
     * written; EntityReader passes its current column count. Two ids that resolve to one name keep
     * only the later value.
     */
    static public EntityRecord deserialize(final DataReader aReader,
                                           final NameRegistry aRegistry,
                                           final int aPropertyCount) throws IOException {

        ValueCodecs.KeyCodec codec = new ValueCodecs.KeyCodec();
        codec.read(aReader);

        EntityRecord record = new EntityRecord((Key) (codec.getValue()));

        for (int i = 0 ; i < aPropertyCount ; i ++) {

            byte code;
            int id = aReader.readInt();

            code = aRegistry.lookupCode(id);
            String name = aRegistry.lookupName(id);

            ValueCodecs.ValueCodec valueCodec = ValueCodecs.codecForType(code);
            valueCodec.read(aReader);

            record.properties.put(name, valueCodec);
        }

        return record;
    }

    /**
     * Each codec's value becomes the property value, e.g. a LongCodec yields a Long.
     */
    public final Entity toEntity() {

        Entity entity = new Entity(key);

        for (String name : properties.keySet()) {
            entity.setProperty(name, properties.get(name).getValue());
        }

        return entity;
    }
}
