/*
 * Names the kinds this backup writes for its own bookkeeping and builds a regex alternation of
 * them plus the Datastore's reserved kinds.
 */
package com.calmevex.DatastoreBackup.common;

public class EntityKinds {

    /**
     * Reluctant pattern matching names wrapped in double underscores, such as __kind__.
     */
    public static final String GENERAL_KINDS_TO_IGNORE =            "__.+?__";

    public static final String BACKUP_FILE_ENTITY_KIND =          "BACKUP_FILE";
    public static final String BACKUP_SHARD_FILE_ENTITY_KIND =    "BACKUP_SHARD_FILE";
    public static final String BACKUP_WORKER_STATUS_ENTITY_KIND = "BACKUP_WORKER_STATUS";

    public static String get_default_kinds_to_filter() {

        return String.format("%s|%s|%s|%s", BACKUP_FILE_ENTITY_KIND, BACKUP_SHARD_FILE_ENTITY_KIND, BACKUP_WORKER_STATUS_ENTITY_KIND, GENERAL_KINDS_TO_IGNORE);
    }
}
