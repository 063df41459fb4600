/*
 * A BackupJob subclass that passes every setting unchanged to the BackupJob constructor. It
 * overrides getKinds to return one string, the serialized form of the Integer 0, rather than a
 * list of entity kind names.
 */
package com.calmevex.DatastoreBackup.backup.FREE;

import com.calmevex.DatastoreBackup.backup.BackupJob;
import com.google.appengine.api.datastore.Query;

import unnamed.Serialization;

public final class Creator extends BackupJob {

    /**
     * Arguments must stay in exactly BackupJob's parameter order; many neighbours share a type
     * (int or String), so a swapped pair still compiles.
     */
    public Creator(String backup_name,
                   String completion_email_address,
                   int worker_time_out,
                   int number_of_workers,
                   String task_queue_name,
                   String creator_worker_entry_url,
                   int shard_size,
                   int memory_buffer_size,
                   int compression_level,
                   int entities_per_query,
                   int entities_per_shard,
                   String namespace,
                   String ancestor_key,
                   String kind_filter,
                   String property_filter,
                   Query.SortPredicate[] sorts,
                   Query.FilterPredicate[] filters) {

        super(backup_name,
                completion_email_address,
                worker_time_out,
                number_of_workers,
                task_queue_name,
                creator_worker_entry_url,
                shard_size,
                memory_buffer_size,
                compression_level,
                entities_per_query,
                entities_per_shard,
                namespace,
                ancestor_key,
                kind_filter,
                property_filter,
                sorts,
                filters);
    }

    /**
     * Serialization.serialize turns Integer 0 into a String, the same Integer-in-a-String form
     * that FreeTierBackupJob's constructor deserializes into completedBytes, where 0 means nothing
     * counted yet.
     */
    @Override
    protected final String[] getKinds() {
        String initBytes = Serialization.serialize(new Integer(0));
        return new String[]{ initBytes };
    }

}
