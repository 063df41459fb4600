/*
 * Validates backup settings, saves a backup job record in the Datastore and can start one worker
 * task per kind. The constructor sets the namespace first, because both the kind metadata query
 * and the saved record run under it. It then lists the kinds whose names fully match the kind
 * filter regex. A subclass supplies the kinds actually given to workers through getKinds, and
 * their count is stored in the record next to the queried kinds. Workers are queued only after the
 * record is saved, because each task carries its key.
 */
package com.calmevex.DatastoreBackup.backup;

import com.calmevex.DatastoreBackup.common.BackupRecord;
import com.google.appengine.api.NamespaceManager;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.PreparedQuery;
import com.google.appengine.api.datastore.Query;
import com.google.appengine.api.datastore.Query.FilterPredicate;
import com.google.appengine.api.datastore.Query.SortPredicate;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

import unnamed.StringUtils;

public abstract class BackupJob {
	
	private Key backupKey;
	private String kinds[];
	
	public BackupJob(String backupName, String completionEmail, int workerTimeOut, int numberOfWorkers,
			String taskQueueName, String creatorWorkerEntryUrl, int shardSize, int memoryBufferSize,
			int compressionLevel, int entitiesPerQuery, int entitiesPerShard, String namespace, String ancestorKey, String kindFilter,
			String propertyFilter, SortPredicate[] sorts, FilterPredicate[] filters) {
		
		if (numberOfWorkers <= 0)
			throw new IllegalArgumentException("At least one worker is required.");
		
		// The level must lie in Deflater's 0 to 9 range, so for example 10 or -1
		// (DEFAULT_COMPRESSION) is rejected.
		if (!(compressionLevel >= Deflater.NO_COMPRESSION && compressionLevel <= Deflater.BEST_COMPRESSION))
			throw new IllegalArgumentException("Invalid compression level.");
		
		if (entitiesPerQuery <= 0)
			throw new IllegalArgumentException("At least one entity per query is required.");
		
		// set the default namespace
		NamespaceManager.set(namespace);

		// query the available kinds
		DatastoreService datastoreService = DatastoreServiceFactory.getDatastoreService();
		String queryKinds[] = queryKinds(datastoreService, kindFilter);
		if (queryKinds.length == 0)
			throw new IllegalArgumentException("Zero kinds to backup, no work to do.");
		
		kinds = getKinds();
		assert (kinds != null);
		assert (kinds.length > 0);
		
		backupKey = new BackupRecord(backupName, completionEmail, workerTimeOut, kinds.length, shardSize,
				memoryBufferSize, compressionLevel, entitiesPerQuery, entitiesPerShard, namespace,
				ancestorKey, kindFilter, propertyFilter, sorts, filters, queryKinds).save(datastoreService);
		
		// start creator
		if (!StringUtils.isEmpty(creatorWorkerEntryUrl))
			enqueueWorkers(kinds, backupKey, taskQueueName, creatorWorkerEntryUrl, namespace);
	}
	
	public Key get_backup_key() {
		return backupKey;
	}
	
	protected abstract String[] getKinds();

	/**
	 * Queries the "__kind__" metadata kind, whose entity key names are kind names. String.matches
	 * needs the whole name to match, so the filter "User" keeps User but not UserLog.
	 */
	private static String[] queryKinds(DatastoreService datastoreService, String kindFilter) {
		Query query = new Query("__kind__");
		PreparedQuery preparedQuery = datastoreService.prepare(query);
		List<String> kinds = new ArrayList<String>();
		for (Entity entity : preparedQuery.asIterable()) {
			String kindName = entity.getKey().getName();
			if (kindName.matches(kindFilter))
				kinds.add(kindName);
		}
		return kinds.toArray(new String[0]);
	}
	
	/**
	 * The worker id is the kind's array position and the payload is the kind name. Each task
	 * starts at kind index 0 with no cursor.
	 */
	private static void enqueueWorkers(String kinds[], Key backupKey, String taskQueueName, String creatorWorkerEntryUrl, String namespace) {
		for (int index = 0; index < kinds.length; ++index) {
			String kindName = kinds[index];
			WorkerQueue.enqueueWorker(index, kindName, backupKey, taskQueueName, creatorWorkerEntryUrl, namespace, 0, null);
		}
	}	
}
