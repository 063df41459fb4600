/*
 * Writes a backup stream of records: a 4-byte format version, then property table changes and
 * serialized entities. It keeps a table that maps each property name to a numeric index and a type
 * code. updateProperties must run for each entity before writeBackup, so the table holds every
 * property the entity record serializes. Table changes are appended as records at the moment they
 * happen, so a reader replaying the stream in order sees each index defined before entities use
 * it. The writer also acts as the name registry that entity records use to turn property names
 * into indexes.
 */
package com.calmevex.DatastoreBackup.backup;

import com.calmevex.DatastoreBackup.common.BackupException;
import com.calmevex.DatastoreBackup.common.NameRegistry;
import com.calmevex.DatastoreBackup.common.PropertyBlock;
import com.google.appengine.api.datastore.Entity;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import unnamed.ArrayListCache;
import unnamed.BlobGzipWriter;
import unnamed.ByteUtils;
import unnamed.DataWriter;
import unnamed.EntityRecord;
import unnamed.ValueCodecs;

public class BackupWriter extends BlobGzipWriter implements NameRegistry {
	// Property filter
	private final String propertyFilter;

	/**
	 * These map name to index and index to type code. An index is never reused, because nextIndex
	 * only grows.
	 */
	private final Map<String, Integer> propertyIndexes;
	private final Map<Integer, Byte> propertyTypes;
	private int nextIndex;
	private final int maxEntities;
	private int entityCount;

	public BackupWriter(int blockSize, int compressLevel, int sizeLimit, int maxEntities, String propertyFilter) throws IOException {
		super(blockSize, compressLevel, sizeLimit);
		this.nextIndex = 0;
		this.entityCount = 0;
		this.maxEntities = maxEntities;
		this.propertyFilter = propertyFilter;
		propertyIndexes = new HashMap<String, Integer>();
		propertyTypes = new HashMap<Integer, Byte>();
		
		// write file version
		if (writeToBlob(ByteUtils.toBytes(1), 4) != 4)
			throw new BackupException(BackupException.ErrorCode.WRITE_FILE_VERSION);
	}
	
	/**
	 * A maxEntities of zero or less means only the superclass limit applies. With 500, this
	 * returns false once 500 entities have been written.
	 */
	@Override
	public final boolean hasRoom() {
		boolean hasRoom = super.hasRoom();
		if (maxEntities > 0)
			hasRoom &= (entityCount < maxEntities);
		return hasRoom;
	}
	
	public final Set<String> getPropertyNames() {
		return propertyIndexes.keySet();
	}
	
	public final int getEntityCount() {
		return entityCount;
	}

	/**
	 * Detects property changes in entities and updates entity property table in backup file.
	 *  
	 * @param entity Entity to take entity table properties from.
	 * @throws IOException Failed to write to backup file.
	 */
	public final void updateProperties(Entity entity) throws IOException {
		Map<String, Object> propertyMap = entity.getProperties();
		
		// convert property set type to set of names
		Set<String> propertyNames = new HashSet<String>();
		for (String propertyKey : propertyMap.keySet())
			if (propertyKey.matches(propertyFilter))
				propertyNames.add(propertyKey);
		
		// sets of property names this method will use
		HashSet<String> common = new HashSet<String>(propertyNames);
		common.retainAll(propertyIndexes.keySet());
		HashSet<String> added = new HashSet<String>(propertyNames);
		added.removeAll(propertyIndexes.keySet());
		HashSet<String> removed = new HashSet<String>(propertyIndexes.keySet());
		removed.removeAll(propertyNames);
		
		// re-add property if type has been changed
		for (String propertyName : common) {
			Object value = entity.getProperty(propertyName);
			byte typeCode = ValueCodecs.typeCodeOfValueClass((value == null) ? null : value.getClass());
			if (lookupCode(propertyIndexes.get(propertyName)) != typeCode) {
				removeProperty(propertyName);
				addProperty(propertyName, value);
			}
		}
		for (String propertyName : added)
			addProperty(propertyName, entity.getProperty(propertyName));
		for (String propertyName : removed)
			removeProperty(propertyName);
	}
	
	private void addProperty(String propertyName, Object value) throws IOException {
		Class<? extends Object> clazz = ValueCodecs.codecClassOf(value);
		ArrayListCache.warmUp();
		byte typeCode = ValueCodecs.typeCodeOf(clazz);
		// Pre-increment makes the first index 1. Reaching Integer.MAX_VALUE is refused.
		int index = ++nextIndex;
		if (index == Integer.MAX_VALUE)
			throw new IllegalStateException("Property index is unreasonably high!");
		propertyIndexes.put(propertyName, index);
		propertyTypes.put(index, typeCode);
		
		// save in file
		PropertyBlock block = new PropertyBlock((byte) 17);
		block.putString("name", propertyName);
		block.putByte("type", typeCode);
		block.put("index", ByteUtils.toBytes(index));
		writeRecord(block);
	}
	
	private void removeProperty(String propertyName) throws IOException {
		int index = propertyIndexes.get(propertyName);
		propertyTypes.remove(index);
		propertyIndexes.remove(propertyName);
		
		// save in file
		PropertyBlock block = new PropertyBlock((byte) 18);
		block.put("index", ByteUtils.toBytes(index));
		writeRecord(block);
	}
	
	public final void writeBackup(DataWriter buffer, EntityRecord entityRecord) throws IOException {
		// The entity is counted before it is serialized, so a failed write still counts toward
		// maxEntities.
		++entityCount;
		byte serialEntity[] = entityRecord.serialize(buffer, this);
		PropertyBlock block = new PropertyBlock((byte) 33);
		block.put("entity", serialEntity);
		writeRecord(block);
	}
	
	private void writeRecord(PropertyBlock block) throws IOException {
		// Auto-flush is held off while the block writes itself, so a flush is considered only
		// once, after the whole record is written.
		autoFlush = false;
		block.write(this);
		autoFlush = true;
		flushIfFull();
	}
	
	@Override
	public final int lookupId(String name) {
		// Returns -1 for an unregistered name when assertions are disabled.
		int index = -1;
		if (propertyIndexes.containsKey(name))
			index = propertyIndexes.get(name);
		assert (index != -1);
		return index;
	}
	
	@Override
	public final String lookupName(int id) {
		throw new IllegalAccessError();
	}

	@Override
	public final byte lookupCode(int id) {
		return propertyTypes.get(id);
	}

}
