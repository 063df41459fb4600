package com.calmevex.DatastoreBackup.restore;

import com.google.appengine.api.datastore.Entity;

import java.io.IOException;
import java.io.InputStream;

/**
 * Backup file reader
 */
public class Extractor {

    /**
     * Reads the entities from the backup stream
     */
    private final EntityReader reader;

    /**
     * Process already deserialized entities
     */
    private final IEntityProcessor processor;

    /**
     * Create from archive stream and delegate for handling entities
     * @param in File archive input stream
     * @param processor Entity handler
     * @throws IOException Error occurs only if header can't be read
     */
    public Extractor(InputStream in, IEntityProcessor processor) throws IOException {
        reader = new EntityReader(in);
        this.processor = processor;
    }

    /**
     * Read all entities from backup file given by the constructor
     * and pass them to the processor interface
     * @throws IOException If the backup file is corrupted or can't be read
     */
    public void extract() throws IOException {

        while (reader.readNextBlock()) {
            Entity entity = null;
            do {
                if ((entity = reader.readEntity()) != null) {
                    if (!processor.process(entity)) return;
                }
            } while (null != entity);
        }
    }
}
