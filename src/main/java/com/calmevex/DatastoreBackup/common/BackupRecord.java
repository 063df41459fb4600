/*
 * Represents one backup run as a BACKUP_FILE entity plus one BACKUP_SHARD_FILE child entity per
 * written shard. A new record takes its start time at construction and has no key. save writes
 * start time, finish time, kinds and all options in one put and keeps the resulting key, while
 * load rebuilds a record from a stored entity. saveShard and markFinished both need that key, so
 * they must follow save or load.
 */
package com.calmevex.DatastoreBackup.common;

import com.google.appengine.api.blobstore.BlobKey;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.EntityNotFoundException;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.Query;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class BackupRecord {

    private Key key;
    private Date startTime;
    private Date finishTime;
    private BackupOptions options;
    private String[] kinds;

    public BackupRecord(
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
            Query.FilterPredicate[] filters,
            String[] kinds) {

        this.key = null;
        this.finishTime = null;

        // Start time is taken when the object is built, not when save runs.
        this.startTime = new Date();
        this.options = new BackupOptions(
                backupName, completionEmailAddress, workerTimeOut, numberOfWorkers,
                shardSize, memoryBufferSize, compressionLevel, entitiesPerQuery, entitiesPerShard,
                namespace, ancestorKey,
                kindFilter, propertyFilter,
                sorts, filters);

        this.kinds = kinds;
    }

    private BackupRecord(Entity backupFileEntity) {

        this.key = null;
        this.finishTime = null;

        this.key = backupFileEntity.getKey();
        this.startTime = (Date)backupFileEntity.getProperty("start_time");
        this.finishTime = (Date)backupFileEntity.getProperty("finish_time");

        // Kinds come back as a list property and are copied into an array.
        ArrayList<String> kindsList = (ArrayList<String>)backupFileEntity.getProperty("kinds");
        this.kinds = kindsList.toArray(new String[0]);

        this.options = new BackupOptions(backupFileEntity);
    }

    public final Key save(DatastoreService datastoreService) {

        // Trimming first keeps leading and trailing spaces from becoming underscores: " my run "
        // becomes "my_run", giving the key name backup_my_run_ followed by the current epoch
        // milliseconds. Two saves with the same name in the same millisecond would share a key,
        // and the second put would replace the first.
        String backupName = this.options.getBackupName().trim().replaceAll(" ", "_");
        String backupDate = Long.toString(new Date().getTime());
        String backupKeyName = String.format("backup_%s_%s", backupName, backupDate);

        Entity backupFileEntity = new Entity(EntityKinds.BACKUP_FILE_ENTITY_KIND, backupKeyName);
        backupFileEntity.setProperty("start_time", this.startTime);
        backupFileEntity.setProperty("finish_time", this.finishTime);

        // Kinds are copied into an ArrayList because a multi-valued Datastore property is stored
        // from a Collection, not an array.
        ArrayList<String> kindsList = new ArrayList<String>();
        for (String kind : this.kinds) {

            kindsList.add(kind);
        }

        backupFileEntity.setProperty("kinds", kindsList);
        this.options.writeTo(backupFileEntity);

        datastoreService.put(backupFileEntity);
        // The key is kept so saveShard and markFinished can address this entity afterwards.
        this.key = backupFileEntity.getKey();
        return this.key;
    }

    public static BackupRecord load(DatastoreService datastoreService, Key backupRecordKey) throws EntityNotFoundException {

        Entity backupFileEntity = datastoreService.get(backupRecordKey);
        return new BackupRecord(backupFileEntity);
    }

    public final Key getKey() {
        return key;
    }

    public final BackupOptions getOptions() {
        return this.options;
    }

    public final String[] getKinds() { return this.kinds; }

    public final void saveShard(DatastoreService datastoreService, BlobKey blobKey, int shardSize, long crc32Value, int dataSize, int entityCount) {

        // Each shard becomes a child of the record's entity with a Datastore-assigned id, so the
        // shards of one backup can be found by an ancestor query on the record key.
        Entity shardEntity = new Entity(EntityKinds.BACKUP_SHARD_FILE_ENTITY_KIND, this.key);
        shardEntity.setProperty(        "shard_key",            blobKey);
        shardEntity.setProperty(        "shard_file_size",      shardSize);
        shardEntity.setProperty(        "crc32_value",          crc32Value);
        shardEntity.setProperty(        "unpacked_data_size",   dataSize);
        shardEntity.setProperty(        "number_of_entities",   entityCount);

        datastoreService.put(shardEntity);
    }

    /**
     * Reads the stored entity again and changes only finish_time, leaving its other properties as
     * stored; a missing entity is rethrown unchecked after its stack trace is printed.
     */
    public final void markFinished(DatastoreService datastoreService) {
        this.finishTime = new Date();

        try {
            Entity backupFileEntity = datastoreService.get(this.key);
            backupFileEntity.setProperty("finish_time", this.finishTime);
            datastoreService.put(backupFileEntity);
        }

        catch (EntityNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null instead of throwing when the text does not match format. SimpleDateFormat is
     * not thread-safe, so a fresh instance per call keeps concurrent callers apart.
     */
    static public Date parseDate(Locale locale, String format, String dateAsString) {

        Date date = null;
        SimpleDateFormat sf = new SimpleDateFormat(format, locale);

        try {
            date = sf.parse(dateAsString);
        } catch (ParseException e) {
            // text could not be parsed.
        }
        return date;
    }

    public BackupRecord() { }
}
