/*
 * Turns one Datastore entity at a time into an entity record and hands it to a BackupWriter,
 * reusing one byte buffer across entities.
 */
package com.calmevex.DatastoreBackup.backup;

import com.google.appengine.api.datastore.Entity;

import java.io.IOException;

import unnamed.ByteArrayDataWriter;
import unnamed.DataWriter;
import unnamed.EntityRecord;
import unnamed.ValueCodecs;
import unnamed.ValueCodecs.ValueCodec;

public final class EntityBackup {
	private BackupWriter writer;
	private DataWriter buffer;
	
	public EntityBackup(BackupWriter writer) throws IOException {
		this.writer = writer;
		this.buffer = new ByteArrayDataWriter();
	}

	/**
	 * Writes entity as record in backup file and updates backup file property set if necessary.
	 * 
	 * @param entity
	 * @throws IOException
	 */
	public final void writeEntity(Entity entity) throws IOException {
		// The table is updated first, so the loop below covers exactly the entity's filtered
		// properties and each name already has an index. The buffer is reset before every entity.
		writer.updateProperties(entity);
		EntityRecord record = new EntityRecord(entity.getKey());
		for (String propertyName : writer.getPropertyNames()) {
			Object value = entity.getProperty(propertyName);
			ValueCodec codec = ValueCodecs.codecOf(value);
			codec.setValue(value);
			record.putProperty(propertyName, codec);
		}
		buffer.reset();
		writer.writeBackup(buffer, record);
	}

	public EntityBackup() {}
}
