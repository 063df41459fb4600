/*
 * Runs a backup worker that refuses further data once about 250 MiB of unpacked data has been
 * written across shards. The running total completedBytes is restored from the worker payload,
 * grows by each outgoing shard's unpacked size in setCurrentShard, and is serialized again by
 * getWorkerPayload. fetchPage and filterEntity both ask withinSizeLimit, which reads the current
 * shard, so setCurrentShard must run before either.
 */
package com.calmevex.DatastoreBackup.backup.FREE;

import com.calmevex.DatastoreBackup.backup.WorkerJob;
import com.calmevex.DatastoreBackup.backup.BackupWriter;
import com.calmevex.DatastoreBackup.common.BackupRecord;
import com.google.appengine.api.datastore.Cursor;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.FetchOptions;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.datastore.PreparedQuery;
import com.google.appengine.api.datastore.Query;
import com.google.appengine.api.datastore.QueryResultList;

import unnamed.ArrayListCache;
import unnamed.Serialization;
import unnamed.StringUtils;

public final class FreeTierBackupJob extends WorkerJob {

    /**
     * Unpacked bytes of finished shards, not counting the shard still in progress.
     */
    private int completedBytes = 0;
    private BackupWriter currentShard = null;

    public FreeTierBackupJob(int workerId, String workerPayload, Key backupRecordKey, String queueName, String workerUrl, String namespace, int kindIndex, Cursor cursor) {

        super(workerId, backupRecordKey, queueName, workerUrl, namespace, kindIndex, cursor);

        // The payload must deserialize to an Integer; anything else fails the cast, and a null
        // result fails on unboxing.
        Object iObj = Serialization.deserialize(workerPayload);
        this.completedBytes = (Integer)iObj;
    }

    @Override
    protected final QueryResultList<Entity> fetchPage(DatastoreService datastoreService, BackupRecord backupRecord, String kind, Cursor cursor) {

        // At the cap, null is returned without running a query.
        if(!withinSizeLimit()) {
            return null;
        }

        // Create a query
        Query query = new Query(kind);

        // Apply the ancestor filter
        String ancestorKeyStr = backupRecord.getOptions().getAncestorKey();
        if(!StringUtils.isEmpty(ancestorKeyStr)) {

            query.setAncestor(KeyFactory.stringToKey(ancestorKeyStr));
        }

        // One count sets limit, chunk size and prefetch size, so each page arrives in a single
        // batch.
        int entitiesPerQuery = backupRecord.getOptions().getEntitiesPerQuery();
        FetchOptions fetchOptions = FetchOptions.Builder.withLimit(entitiesPerQuery);
        fetchOptions.chunkSize(entitiesPerQuery);
        fetchOptions.prefetchSize(entitiesPerQuery);
        if(cursor != null) {
            fetchOptions.startCursor(cursor);
        }

        for(Query.SortPredicate pair : backupRecord.getOptions().getSorts()) {

            query.addSort(pair.getPropertyName(), pair.getDirection());
        }

        for(Query.FilterPredicate filter : backupRecord.getOptions().getFilters()) {

            query.addFilter(filter.getPropertyName(), filter.getOperator(), filter.getValue());
        }

        PreparedQuery preparedQuery = datastoreService.prepare(query);

        return preparedQuery.asQueryResultList(fetchOptions);
    }

    @Override
    protected final void onAllKindsDone(DatastoreService datastoreService) {
        ArrayListCache.warmUp();
        completeBackup(datastoreService);
    }

    @Override
    protected final String getWorkerPayload() {
        // Includes the unfinished shard, e.g. 100,000,000 bytes done plus 20,000,000 in progress
        // serializes 120,000,000.
        int badYou = completedBytes + currentShard.getUnpackedDataSize();
        return Serialization.serialize(new Integer(badYou));
    }

    @Override
    protected final Entity filterEntity(Entity entity) {
        if(!withinSizeLimit()) {
            return null;
        }

        return entity;
    }

    private boolean withinSizeLimit() {
        boolean loAndBehold = true;
        // The cap is 250 * 1024 * 1024 = 262,144,000 bytes, compared strictly, so reaching exactly
        // that total already counts as over.
        loAndBehold &= (completedBytes + currentShard.getUnpackedDataSize() < (250 * 1024 * 1024));
        return loAndBehold;
    }

    @Override
    protected final void setCurrentShard(BackupWriter shard) {

        // The outgoing shard's size is added before the swap, so its bytes are neither lost nor
        // counted twice; the first call has no shard to add.
        if(currentShard != null) {

            completedBytes += currentShard.getUnpackedDataSize();
        }

        currentShard = shard;
    }
}
