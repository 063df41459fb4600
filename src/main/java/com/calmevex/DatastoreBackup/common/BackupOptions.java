/*
 * Holds every setting of one backup and moves it between constructor arguments and the properties
 * of a BACKUP_FILE entity. writeTo stores each field under its own snake_case property, and the
 * Entity constructor reads the same names back. putProperty and getProperty wrap and unwrap
 * Strings as Text, and the sort and filter arrays travel as serialized strings. getStringParam and
 * getIntParam are standalone helpers that read request parameters with defaults.
 */
package com.calmevex.DatastoreBackup.common;

import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.Query;
import com.google.appengine.api.datastore.Text;

import javax.servlet.http.HttpServletRequest;

import unnamed.ByteUtils;
import unnamed.Serialization;

/**
 * To stash these in a BACKUP_FILE entity
 * Each property is stored under its own key
 **/
public final class BackupOptions {

    private String      backupName;
    private String      completionEmailAddress;
    private int         workerTimeOut;
    private int         numberOfWorkers;
    /**
     * Null when built from arguments; only an entity carrying worker_extension_class_name restores
     * a value.
     */
    private String      workerExtensionClassName;
    private int         shardSize;
    private int         memoryBufferSize;
    private int         compressionLevel;
    private int         entitiesPerQuery;
    private int         entitiesPerShard;
    private String      namespace;
    private String      ancestorKey;
    private String      kindFilter;
    private String      propertyFilter;
    private Query.SortPredicate[]     sorts;
    private Query.FilterPredicate[]   filters;

    /**
     * The sort and filter arrays are kept by reference, so later changes by the caller show
     * through getSorts and getFilters.
     */
    public BackupOptions(
            String backupName,
            String completionEmailAddress,
            int workerTimeOut,
            int numberOfWorkers,
            int shardSize,
            int memoryBufferSize,
            int compressionLevel,
            int entitiesPerQuery,
            int entitiesPerShard,
            String namespace,
            String ancestorKey,
            String kindFilter,
            String propertyFilter,
            Query.SortPredicate[] sorts,
            Query.FilterPredicate[] filters) {

        this.backupName = backupName;
        this.completionEmailAddress = completionEmailAddress;
        this.workerTimeOut = workerTimeOut;
        this.numberOfWorkers = numberOfWorkers;
        this.workerExtensionClassName = null;
        this.shardSize = shardSize;
        this.memoryBufferSize = memoryBufferSize;
        this.compressionLevel = compressionLevel;
        this.entitiesPerQuery = entitiesPerQuery;
        this.entitiesPerShard = entitiesPerShard;
        this.namespace = namespace;
        this.ancestorKey = ancestorKey;
        this.kindFilter = kindFilter;
        this.propertyFilter = propertyFilter;

        this.sorts = sorts;
        this.filters = filters;
    }

    /**
     * Reverses writeTo. The Datastore returns integer properties as Long, hence the Long cast and
     * intValue(). Every int key must be present, since a missing one gives null and intValue()
     * then throws NullPointerException.
     */
    public BackupOptions(Entity backupFileEntity) {

        this.backupName = (String)getProperty(backupFileEntity, "backup_name");
        this.completionEmailAddress = (String)getProperty(backupFileEntity, "completion_email_address");
        this.workerTimeOut = ((Long)getProperty(backupFileEntity, "worker_time_out")).intValue();
        this.numberOfWorkers = ((Long)getProperty(backupFileEntity, "number_of_workers")).intValue();
        this.workerExtensionClassName = (String)getProperty(backupFileEntity, "worker_extension_class_name");
        this.shardSize = ((Long)getProperty(backupFileEntity, "shard_size")).intValue();
        this.memoryBufferSize = ((Long)getProperty(backupFileEntity, "memory_buffer_size")).intValue();
        this.compressionLevel = ((Long)getProperty(backupFileEntity, "compression_level")).intValue();
        this.entitiesPerQuery = ((Long)getProperty(backupFileEntity, "entities_per_query")).intValue();
        this.entitiesPerShard = ((Long)getProperty(backupFileEntity, "entities_per_shard")).intValue();
        this.namespace = (String)getProperty(backupFileEntity, "namespace");
        this.ancestorKey = (String)getProperty(backupFileEntity, "ancestor_key");
        this.kindFilter = (String)getProperty(backupFileEntity, "kind_filter");
        this.propertyFilter = (String)getProperty(backupFileEntity, "property_filter");

        // writeTo saved these as serialized Strings, so they are deserialized and cast back to
        // array types; a different stored type fails with ClassCastException.
        this.sorts = (Query.SortPredicate[])Serialization.deserialize((String)getProperty(backupFileEntity, "sorts"));
        this.filters = (Query.FilterPredicate[])Serialization.deserialize((String)getProperty(backupFileEntity, "filters"));
    }

    /**
     * Property names here must match those read in the Entity constructor one for one; renaming
     * only one side leaves that field null or unreadable on load.
     */
    public final void writeTo(Entity backupFileEntity) {

        putProperty(backupFileEntity,"backup_name", this.backupName);
        putProperty(backupFileEntity,"completion_email_address", this.completionEmailAddress);
        putProperty(backupFileEntity,"worker_time_out", this.workerTimeOut);
        putProperty(backupFileEntity,"number_of_workers", this.numberOfWorkers);
        putProperty(backupFileEntity,"worker_extension_class_name", this.workerExtensionClassName);
        putProperty(backupFileEntity,"shard_size", this.shardSize);
        putProperty(backupFileEntity,"memory_buffer_size", this.memoryBufferSize);
        putProperty(backupFileEntity,"compression_level", this.compressionLevel);
        putProperty(backupFileEntity,"entities_per_query", this.entitiesPerQuery);
        putProperty(backupFileEntity,"entities_per_shard", this.entitiesPerShard);
        putProperty(backupFileEntity,"namespace", this.namespace);
        putProperty(backupFileEntity,"ancestor_key", this.ancestorKey);
        putProperty(backupFileEntity,"kind_filter", this.kindFilter);
        putProperty(backupFileEntity,"property_filter", this.propertyFilter);
        // The predicate arrays are serialized to a String, which putProperty then wraps in Text
        // like any other String.
        putProperty(backupFileEntity,"sorts", Serialization.serialize(this.sorts));
        putProperty(backupFileEntity,"filters", Serialization.serialize(this.filters));
    }

    /**
     * Every String goes in as Text, which the Datastore does not index and which is not bound by
     * the 1500-byte limit of plain String properties; ints and nulls are stored as given.
     */
    private static void putProperty(Entity entity, String key, Object value) {

        // Strings are stored wrapped in Text
        Object obj = value;
        if (value != null && value instanceof String) {

            obj = new Text((String)value);
        }

        entity.setProperty(key, obj);
    }

    /**
     * Unwraps Text back to String so callers can cast to String; any other type, including Long
     * and null, passes through unchanged.
     */
    private static Object getProperty(Entity entity, String key) {

        Object obj = entity.getProperty(key);

        if(obj != null && obj instanceof Text) {

            obj = ((Text)obj).getValue();
        }

        return obj;
    }

    public final String getBackupName() {
        return backupName;
    }
    public final String getCompletionEmailAddress() {return completionEmailAddress;}
    public final int getWorkerTimeOut() { return workerTimeOut; }
    public final int getShardSize() { return this.shardSize; }
    public final int getMemoryBufferSize() { return this.memoryBufferSize; }
    public final int getCompressionLevel() { return this.compressionLevel; }
    public final int getEntitiesPerQuery() { return this.entitiesPerQuery; }
    public final int getEntitiesPerShard() { return this.entitiesPerShard; }
    public final String getAncestorKey() { return this.ancestorKey; }
    public final String getPropertyFilter() { return this.propertyFilter; }

    public final Query.SortPredicate[] getSorts() { return this.sorts; }
    public final Query.FilterPredicate[] getFilters() { return this.filters; }

    /**
     * Leaves every field at its default: null for references, zero for ints.
     */
    public BackupOptions() { }

    /**
     * defaultValue is returned only when the parameter is absent; a present but empty value comes
     * back as the empty string.
     */
    public static String getStringParam(HttpServletRequest req, String key, String defaultValue) {

        String val = req.getParameter(key);
        if (val == null)
            return defaultValue;
        return val;
    }

    /**
     * The default applies only to an absent parameter; any present text, even empty, goes to
     * ByteUtils.parseSize instead of Integer.parseInt, and its result is returned as is.
     */
    public static int getIntParam(HttpServletRequest req, String key, int defaultValue) {

        String val = req.getParameter(key);
        if (val == null)
            return defaultValue;
        return ByteUtils.parseSize(val);
    }
}
