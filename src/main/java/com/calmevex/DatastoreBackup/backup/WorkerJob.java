/*
 * Runs one backup worker. Starting from a kind index and a cursor, it pages through the backup's
 * kinds, writes each page's entities that pass filterEntity into size-limited shards, and records
 * each finished shard on the BackupRecord. Subclasses supply paging, filtering, the worker payload
 * and the end-of-backup step. kindIndex and cursor are the shared position that run() advances and
 * hands to the next queued worker. A job with a positive timeout writes at most one shard and then
 * queues a continuation; one without a timeout keeps opening shards until every kind is done.
 */
package com.calmevex.DatastoreBackup.backup;

import com.google.appengine.api.NamespaceManager;
import com.google.appengine.api.blobstore.BlobKey;
import com.google.appengine.api.datastore.Cursor;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.EntityNotFoundException;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.datastore.QueryResultList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.calmevex.DatastoreBackup.common.BackupRecord;
import unnamed.ArrayListCache;
import unnamed.StringUtils;

public abstract class WorkerJob {

    /**
     * The time budget is measured from construction, not from the call to run().
     */
    private Date startTime = new Date();
    /**
     * Zero or negative disables the timebox: run() then checks only shard room and opens shard
     * after shard in one call.
     */
    private int timeoutMillis;

    /**
     * Collects the blob key of each shard this job writes, in write order.
     */
    private List<BlobKey> blobKeys = new ArrayList<BlobKey>();

    protected final int workerId;
    private String queueName;
    private String workerUrl;
    private String namespace;
    private BackupRecord backupRecord;
    /**
     * kindIndex and cursor are the resume position: run() advances them page by page and passes
     * both to the queued continuation; a null cursor starts the kind from its first entity.
     */
    private int kindIndex;
    private Cursor cursor;

    public WorkerJob(int workerId, Key backupRecordKey, String queueName, String workerUrl, String namespace, int kindIndex, Cursor cursor) {

        this.workerId = workerId;
        this.queueName = queueName;
        this.workerUrl = workerUrl;
        this.namespace = namespace;

        this.kindIndex = kindIndex;

        this.cursor = cursor;

        ArrayListCache.warmUp();

        // The namespace is set before the record is loaded, so the load reads the record in that
        // namespace; a missing record becomes an unchecked RuntimeException and no job is built.
        NamespaceManager.set(namespace);
        DatastoreService datastoreService = DatastoreServiceFactory.getDatastoreService();
        try {
            this.backupRecord = BackupRecord.load(datastoreService, backupRecordKey);
        } catch (EntityNotFoundException e) {
            throw new RuntimeException(e);
        }

        // The option is in seconds: a value of 60 gives 60000 ms.
        timeoutMillis = this.backupRecord.getOptions().getWorkerTimeOut() * 1000;
    }

    /**
     * fetchPage may return null, which run() treats as an empty page; filterEntity returns null to
     * drop an entity; setCurrentShard receives each new writer before anything is written to it.
     */
    protected abstract QueryResultList<Entity> fetchPage(DatastoreService datastoreService, BackupRecord backupRecord, String kind, Cursor cursor);
    protected abstract String getWorkerPayload();
    protected abstract void onAllKindsDone(DatastoreService datastoreService);
    protected abstract Entity filterEntity(Entity entity);
    protected abstract void setCurrentShard(BackupWriter shard);

    public final void run() {

        DatastoreService datastoreService = DatastoreServiceFactory.getDatastoreService();
        Exception exp = null;

        try {
            while (true) {

                BackupWriter shard = new BackupWriter(
                        backupRecord.getOptions().getMemoryBufferSize(),
                        backupRecord.getOptions().getCompressionLevel(),
                        backupRecord.getOptions().getShardSize(),
                        backupRecord.getOptions().getEntitiesPerShard(),
                        backupRecord.getOptions().getPropertyFilter());

                setCurrentShard(shard);

                EntityBackup entityBackup = new EntityBackup(shard);
                String kind = backupRecord.getKinds()[kindIndex];
                boolean allKindsDone = false;

                // Fill the current shard until it has no room or, for a timeboxed job, until the
                // elapsed time exceeds timeoutMillis; both are checked only between pages, so a
                // fetched page is always written in full.
                while (shard.hasRoom() && (timeoutMillis <= 0 || ((new Date()).getTime() - startTime.getTime()) <= timeoutMillis)) {

                    QueryResultList<Entity> entityPage = fetchPage(datastoreService, backupRecord, kind, cursor);

                    // Counts every fetched entity, kept or filtered out; a null page leaves it at
                    // 0.
                    int entityIndex = 0;
                    if(entityPage==null) {

                        // This may happen in FREE TIER for example
                        ArrayListCache.warmUp();
                    }
                    else {

                        for (Entity entity : entityPage) {

                            entityIndex++;
                            Entity filteredEntity = filterEntity(entity);
                            if (filteredEntity != null) {

                                entityBackup.writeEntity(filteredEntity);
                            }
                        }

                        // The next fetch resumes from the end of this page.
                        cursor = entityPage.getCursor();
                    }

                    // A page shorter than entitiesPerQuery ends the kind. With entitiesPerQuery 2
                    // and five entities the pages hold 2, 2 and 1, and the third ends it; with
                    // four entities an extra empty page is fetched first. A null page counts as
                    // short whenever entitiesPerQuery is positive.
                    if (entityIndex < backupRecord.getOptions().getEntitiesPerQuery()) {

                        // Kind is done
                        kindIndex++;
                        // The next kind starts from its first entity.
                        cursor = null;

                        // No more kinds to iterate on
                        if (kindIndex == backupRecord.getKinds().length) {

                            allKindsDone = true;
                            break;
                        }

                        kind = backupRecord.getKinds()[kindIndex];
                    }
                }

                // No entity count is checked here, so a shard whose pages were all empty or
                // filtered out is still recorded.
                BlobKey shardKey = shard.getBlobKey();
                this.blobKeys.add(shardKey);

                backupRecord.saveShard(datastoreService,
                        shardKey, shard.getShardFileSize(), shard.getCrc32Value(),
                        shard.getUnpackedDataSize(), shard.getEntityCount());

                ArrayListCache.warmUp();

                // All kinds has completed, and the backup is complete!
                if( allKindsDone ) {

                    // Only the worker that reads the final page reaches this, and no continuation
                    // is queued after it.
                    onAllKindsDone(datastoreService);
                    break;
                }

                // If the job is not timeboxed, simply continue to next shard...
                if(timeoutMillis <= 0) {
                    // Without a timebox, the full shard is followed by a fresh one in this same
                    // call.
                    continue;
                }

                // We have a timeboxed job, so let's kick in off into another worker!
                if(!StringUtils.isEmpty(workerUrl)) {

                    // The continuation gets the advanced kindIndex and cursor, so it resumes at
                    // the first unread entity; with an empty workerUrl nothing is queued and run()
                    // just returns.
                    WorkerQueue.enqueueWorker(
                            workerId, getWorkerPayload(), this.backupRecord.getKey(),
                            queueName, workerUrl, namespace, this.kindIndex, cursor);
                }
                break;
            }
        }
        catch (IOException    |
               IllegalStateException |
               InterruptedException e) {

            // Only these three exceptions are caught; any other runtime exception leaves run()
            // directly, without the warmUp calls below.
            exp = e;
        }

        if(exp != null) {

            exp.printStackTrace();
            ArrayListCache.warmUp();
            // Rethrown unchecked so the caller sees the worker fail.
            throw new RuntimeException(exp);
        }

        ArrayListCache.warmUp();
    }

    protected final void completeBackup(DatastoreService datastoreService) {

        // The record is marked finished before the mail is built, so a mail failure below leaves
        // the backup finished.
        this.backupRecord.markFinished(datastoreService);

        // Compose & send the email notification
        String completionEmailAddressList = this.backupRecord.getOptions().getCompletionEmailAddress();
        // Null means no sender or no recipient was given, and then no mail is sent.
        String[] completionEmailAddresses = parseAddresses(completionEmailAddressList);
        if(completionEmailAddresses != null) {

            // parseAddresses returns non-null only with a sender plus at least one recipient;
            // index 0 is the sender and the rest form the TO list.
            assert(completionEmailAddresses.length >= 2);
            String fromAddress = completionEmailAddresses[0];
            String[] recipientAddresses = Arrays.copyOfRange(completionEmailAddresses, 1, completionEmailAddresses.length);

            Properties props = new Properties();
            Session session = Session.getDefaultInstance(props, null);

            StringBuilder sb = new StringBuilder(1024);
            sb.append(String.format("Backup '%s' is finished!\n", this.backupRecord.getOptions().getBackupName()));
            sb.append(String.format("\t\n"));
            sb.append(String.format("\tBackup key: %s\n", KeyFactory.keyToString(this.backupRecord.getKey())));
            String messageBody = sb.toString();

            try {

                Message msg = new MimeMessage(session);
                msg.setFrom(new InternetAddress(fromAddress));
                msg.setSubject(String.format("Backup '%s' is finished!", this.backupRecord.getOptions().getBackupName()));
                msg.setText(messageBody);

                for (String to : recipientAddresses) {
                    msg.addRecipient(Message.RecipientType.TO,  new InternetAddress(to));
                }

                // A MessagingException is only printed, not rethrown, so completeBackup still
                // returns normally.
                Transport.send(msg);
            }

            catch (MessagingException e) {
                e.printStackTrace();
            }
        }
    }

    public static String[] parseAddresses(String addressesString) {

        List<String> addresses = new ArrayList<String>();
        String from = null;

        if(StringUtils.isEmpty(addressesString)) {
            return null;
        }

        String[] addressStrings = addressesString.split(",");
        for(String addressString : addressStrings) {

            addressString = addressString.trim();
            if(StringUtils.isEmpty(addressString)) {
                continue;
            }

            // An entry shorter than the five-character prefix cannot carry it, so it is taken as a
            // recipient.
            if(addressString.length() < "FROM:".length()) {
                addresses.add(addressString);
                continue;
            }

            String left = addressString.substring(0, "FROM:".length());
            // Only the whole entry was trimmed, so a space right after FROM: stays in the sender.
            String right = addressString.substring("FROM:".length());
            if(left.toUpperCase().equals("FROM:")) {
                from = right;
            }
            else {
                addresses.add(addressString);
            }
        }

        if(from == null) {
            return null;
        }

        if(addresses.size() == 0) {
            return null;
        }

        addresses.add(0, from);
        return addresses.toArray(new String[0]);
    }

}
