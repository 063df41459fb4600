/*
 * Decodes a worker task's parameters and runs a FreeTierBackupJob for them in the request thread.
 * The parameter names mirror those WorkerQueue sends. Any parameter it omits falls back to a
 * default here: null for strings, 0 for worker and kind index, and no cursor.
 */
package com.calmevex.DatastoreBackup.backup;

import com.calmevex.DatastoreBackup.backup.FREE.FreeTierBackupJob;
import com.calmevex.DatastoreBackup.common.BackupOptions;
import com.google.appengine.api.datastore.Cursor;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringUtils;

/*
 * This is entry point to the backup worker, set up as a servlet.
 */
public final class WorkerEntry extends HttpServlet {

	@Override public final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		runWorker(request);
	}
	
	@Override public final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		runWorker(request);
	}

	private static void runWorker(HttpServletRequest request) throws ServletException, IOException {
		int workerId = BackupOptions.getIntParam(request, "worker_id", 0);
		String workerPayload = BackupOptions.getStringParam(request, "worker_payload", null);
		// The key string is the KeyFactory encoding that WorkerQueue produced.
		Key backupKey = KeyFactory.stringToKey(BackupOptions.getStringParam(request, "backup_key", null));
		String taskQueueName = BackupOptions.getStringParam(request, "task_queue_name", null);
		String creatorWorkerEntryUrl = BackupOptions.getStringParam(request, "creator_worker_entry_url", null);
		String namespace = BackupOptions.getStringParam(request, "namespace", null);
		int kindIndex = BackupOptions.getIntParam(request, "kind_index", 0);
		Cursor queryCursor;
		{
			String encodedQueryCursor = BackupOptions.getStringParam(request, "query_cursor", null);
			// An empty or absent cursor becomes null; otherwise the web-safe form from WorkerQueue
			// is decoded back into a Cursor.
			queryCursor = StringUtils.isEmpty(encodedQueryCursor) ? null : Cursor.fromWebSafeString(encodedQueryCursor);
		}
		
		// do backup
		new FreeTierBackupJob(workerId, workerPayload, backupKey, taskQueueName, creatorWorkerEntryUrl, namespace, kindIndex, queryCursor).run();
	}
}
