package com.calmevex.DatastoreBackup.restore;

import com.google.appengine.api.datastore.Entity;

/**
 * Process already deserialized entities
 */
public interface IEntityProcessor {

    /**
     * Process already deserialized entity
     * @param entity Deserialized entity
     * @return True if processing is successful, else processing will be aborted
     */
    boolean process(Entity entity);
}
