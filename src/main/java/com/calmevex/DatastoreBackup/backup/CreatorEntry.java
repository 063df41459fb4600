/*
 * Servlet that turns request parameters into a new backup job and reports it as plain text; GET
 * and POST behave the same. createBackup reads every option with its default and builds sort and
 * filter predicates from numbered parameter groups. It then constructs a Creator, whose BackupJob
 * base constructor validates the options, saves the backup record and may queue workers. Any
 * exception from parsing or validation propagates out before anything is written to the response.
 * The summary shows the backup key and, when completion addresses parse, the sender and the
 * receivers.
 */
package com.calmevex.DatastoreBackup.backup;

import com.calmevex.DatastoreBackup.backup.FREE.Creator;
import com.calmevex.DatastoreBackup.common.BackupOptions;
import com.calmevex.DatastoreBackup.common.BackupRecord;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.datastore.Query.FilterOperator;
import com.google.appengine.api.datastore.Query.FilterPredicate;
import com.google.appengine.api.datastore.Query.SortDirection;
import com.google.appengine.api.datastore.Query.SortPredicate;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.Deflater;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringUtils;

public final class CreatorEntry extends HttpServlet {

	@Override public final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		createBackup(request, response);
	}
	
	@Override public final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		createBackup(request, response);
	}

	private static void createBackup(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/plain");

		String backupName = BackupOptions.getStringParam(request, "backup_name", null);
		String completionEmail = BackupOptions.getStringParam(request, "completion_email_address", null);
		int workerTimeOut = BackupOptions.getIntParam(request, "worker_time_out", 540000);
		int numberOfWorkers = BackupOptions.getIntParam(request, "number_of_workers", 1);
		@SuppressWarnings("unused") String workerExtensionClassName = BackupOptions.getStringParam(request, "worker_extension_class_name", null);
		String taskQueueName = BackupOptions.getStringParam(request, "task_queue_name", null);
		String creatorWorkerEntryUrl = BackupOptions.getStringParam(request, "creator_worker_entry_url", null);
		String backendName;
		// The backend name is read only when use_backend is exactly "on". Any other value leaves
		// it null, and the summary then shows the task queue instead.
		boolean useBackend = BackupOptions.getStringParam(request, "use_backend", "").equals("on");
		if (useBackend)
			backendName = BackupOptions.getStringParam(request, "backend_name", null);
		else
			backendName = null;
		int shardSize = BackupOptions.getIntParam(request, "shard_size", 0);
		int memoryBufferSize = BackupOptions.getIntParam(request, "memory_buffer_size", 0);
		// Without this parameter, compression is Deflater.BEST_COMPRESSION, which is level 9.
		int compressionLevel = BackupOptions.getIntParam(request, "compression_level", Deflater.BEST_COMPRESSION);
		int entitiesPerQuery = BackupOptions.getIntParam(request, "entities_per_query", 0);
		int entitiesPerShard = BackupOptions.getIntParam(request, "entities_per_shard", 0);
		String namespace = BackupOptions.getStringParam(request, "namespace", null);
		String ancestorKey = BackupOptions.getStringParam(request, "ancestor_key", null);
		String kindFilter = BackupOptions.getStringParam(request, "kind_filter", null);
		String propertyFilter = BackupOptions.getStringParam(request, "property_filter", null);
		String dateFormat = BackupOptions.getStringParam(request, "date_format", "EEE MMM dd HH:mm:ss zzz yyyy");

		// read sort_N_property / sort_N_direction pairs until the first missing property
		List<SortPredicate> sortList = new ArrayList<SortPredicate>();
		// Example: sort_0_property=name with sort_0_direction=desc gives name DESCENDING. The loop
		// stops at the first missing or empty sort_N_property, so a sort_2 after a missing sort_1
		// is ignored. An unknown direction makes SortDirection.valueOf throw
		// IllegalArgumentException.
		for (int i = 0;; ++i) {
			String sortProperty = BackupOptions.getStringParam(request, String.format("sort_%d_property", i), null);
			if (StringUtils.isEmpty(sortProperty))
				break;
			SortDirection sortDirection = SortDirection.valueOf(BackupOptions.getStringParam(request, String.format("sort_%d_direction", i), "ASCENDING").toUpperCase(Locale.ENGLISH));
			sortList.add(new SortPredicate(sortProperty, sortDirection));
		}
		SortPredicate sorts[] = sortList.toArray(new SortPredicate[0]);
		FilterPredicate filters[] = parseFilters(request, dateFormat);

		BackupJob backupTask;
			// Constructing the job runs the BackupJob constructor, which saves the record and
			// queues workers when a worker URL is given.
			backupTask = new Creator(backupName, completionEmail, workerTimeOut, numberOfWorkers,
					taskQueueName, creatorWorkerEntryUrl, shardSize, memoryBufferSize,
					compressionLevel, entitiesPerQuery, entitiesPerShard, namespace,
					ancestorKey, kindFilter, propertyFilter, sorts, filters);
		
		// write the result to the web browser
		PrintWriter writer = response.getWriter();
		writer.write(String.format("Created new backup\n"));
		writer.write(String.format("\tBackup name: %s\n", backupName));
		// The key is printed in KeyFactory's string form, the same encoding that WorkerEntry
		// decodes from the backup_key parameter.
		writer.write(String.format("\tBackup key: %s\n", KeyFactory.keyToString(backupTask.get_backup_key())));
		writer.write(String.format("\n"));
		writer.write(String.format("\tNamespace: %s\n", namespace));
		writer.write(String.format("\tBackup name: %s\n", backupName));
		if (useBackend)
			writer.write(String.format("\tBackend: %s\n", backendName));
		else
			writer.write(String.format("\tTask Queue: %s\n", taskQueueName));
		
		// A non-null result holds the sender first and at least one receiver after it. A null
		// result skips this section.
		String addresses[] = WorkerJob.parseAddresses(completionEmail);
		if (addresses != null) {
			assert(addresses.length >= 2);
			String senderAddress = addresses[0];
			String receiverAddress[] = Arrays.copyOfRange(addresses, 1, addresses.length);
			writer.write(String.format("\tCompletion mail (FROM): %s\n", senderAddress));
			writer.write(String.format("\tCompletion mail (TO):\n"));
			for (String address : receiverAddress)
				writer.write(String.format("\t\t%s\n", address));
		}
	}
	
	/**
	 * Reads filter_N_property, filter_N_operator (default EQUAL) and filter_N_value groups, using
	 * the same stop-at-first-gap rule as the sorts.
	 */
	private static FilterPredicate[] parseFilters(HttpServletRequest request, String dateFormat) {
		List<FilterPredicate> filters = new ArrayList<FilterPredicate>();
		for (int i = 0;; ++i) {
			String filterProperty = BackupOptions.getStringParam(request, String.format("filter_%d_property", i), null);
			if (StringUtils.isEmpty(filterProperty))
				break;
			FilterOperator filterOperator = FilterOperator.valueOf(BackupOptions.getStringParam(request, String.format("filter_%d_operator", i), "EQUAL").toUpperCase(Locale.ENGLISH));
			String filterText = BackupOptions.getStringParam(request, String.format("filter_%d_value", i), null);
			Object filterValue = filterText;

			// try parse as number
			try {
				filterValue = Long.parseLong(filterText);
			} catch (NumberFormatException e) {
			}
			
			// try parse as date
			Date typedValue = BackupRecord.parseDate(Locale.ENGLISH, dateFormat, filterText);
			if (typedValue != null)
				filterValue = typedValue;
			
			filters.add(new FilterPredicate(filterProperty, filterOperator, filterValue));
		}
		return filters.toArray(new FilterPredicate[0]);
	}

}
