/*
 * Queues an HTTP task that calls the worker URL with a worker's id, payload, backup key,
 * namespace, kind index and optional cursor.
 */
package com.calmevex.DatastoreBackup.backup;

import com.google.appengine.api.datastore.Cursor;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.taskqueue.Queue;
import com.google.appengine.api.taskqueue.QueueFactory;
import com.google.appengine.api.taskqueue.TaskOptions;

import unnamed.StringUtils;

public final class WorkerQueue {

	public static void enqueueWorker(int workerId, String workerPayload, Key backupKey,
			String taskQueueName, String creatorWorkerEntryUrl, String namespace, int kindIndex, Cursor queryCursor) {
		// An empty queue name uses the default queue. A non-empty name is also forwarded in the
		// task, so WorkerEntry gets it back.
		Queue queue = (StringUtils.isEmpty(taskQueueName)) ? QueueFactory.getDefaultQueue() : QueueFactory.getQueue(taskQueueName);
		TaskOptions taskOptions = TaskOptions.Builder.withUrl(creatorWorkerEntryUrl);
		taskOptions.param("worker_id", Integer.toString(workerId));
		// Empty optional values are left out rather than sent blank, so WorkerEntry uses its
		// defaults for them.
		if (!StringUtils.isEmpty(workerPayload))
			taskOptions.param("worker_payload", workerPayload);
		taskOptions.param("backup_key", KeyFactory.keyToString(backupKey));
		if (!StringUtils.isEmpty(taskQueueName))
			taskOptions.param("task_queue_name", taskQueueName);
		taskOptions.param("creator_worker_entry_url", creatorWorkerEntryUrl);
		if (!StringUtils.isEmpty(namespace))
			taskOptions.param("namespace", namespace);
		taskOptions.param("kind_index", Integer.toString(kindIndex));
		if (queryCursor != null)
			taskOptions.param("query_cursor", queryCursor.toWebSafeString());
		queue.add(taskOptions);
	}
}
