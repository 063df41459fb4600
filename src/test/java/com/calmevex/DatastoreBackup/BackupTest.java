/*
 * Exercises the backup end to end on App Engine's local datastore, blobstore, file, task-queue and
 * mail services, which are set up fresh for each test. Tests post form parameters to CreatorEntry
 * through proxied servlet objects. work() then drains the default queue by running each task
 * through WorkerEntry, and read() restores the written shards with Extractor so they can be
 * compared with what was stored. Further tests check WorkerJob.parseAddresses,
 * ByteUtils.parseSize, and Extractor's handling of an early stop, multi-member gzip blocks and an
 * unsupported file version.
 */
package com.calmevex.DatastoreBackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calmevex.DatastoreBackup.backup.WorkerJob;
import com.calmevex.DatastoreBackup.backup.CreatorEntry;
import com.calmevex.DatastoreBackup.backup.WorkerEntry;
import com.calmevex.DatastoreBackup.common.BackupException;
import com.calmevex.DatastoreBackup.restore.Extractor;
import com.google.appengine.api.blobstore.BlobKey;
import com.google.appengine.api.blobstore.BlobstoreInputStream;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.DatastoreServiceConfig;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.Query;
import com.google.appengine.api.datastore.Text;
import com.google.appengine.api.mail.MailServicePb.MailMessage;
import com.google.appengine.api.taskqueue.dev.LocalTaskQueue;
import com.google.appengine.api.taskqueue.dev.QueueStateInfo;
import com.google.appengine.api.taskqueue.dev.QueueStateInfo.TaskStateInfo;
import com.google.appengine.tools.development.testing.LocalBlobstoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalFileServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalMailServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.appengine.tools.development.testing.LocalTaskQueueTestConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.ByteUtils;

public class BackupTest {

    private final LocalServiceTestHelper helper = new LocalServiceTestHelper(
            new LocalDatastoreServiceTestConfig(), new LocalBlobstoreServiceTestConfig(),
            new LocalFileServiceTestConfig(), new LocalTaskQueueTestConfig(), new LocalMailServiceTestConfig());

    private DatastoreService datastore;
    /**
     * Counts WorkerEntry runs across every work() call of a test; JUnit builds a new instance per
     * test, so it starts at zero each time.
     */
    private int workers;

    @Before
    public void setUp() {
        helper.setUp();
        datastore = DatastoreServiceFactory.getDatastoreService();
    }

    @After
    public void tearDown() {
        // The property set by the first test is cleared so it does not carry into later tests.
        System.clearProperty(DatastoreServiceConfig.DATASTORE_EMPTY_LIST_SUPPORT);
        helper.tearDown();
    }

    @Test
    public void createAndWorkBackUpEveryEntityAndMailTheOwner() throws Exception {
        // Lets the empty 'none' list be stored and read back as an empty list, which the
        // property-map comparison below relies on.
        System.setProperty(DatastoreServiceConfig.DATASTORE_EMPTY_LIST_SUPPORT, "true");
        Map<Key, Entity> expected = new HashMap<Key, Entity>();
        // Five Foo entities with allocated ids cover strings, longs, dates, Text on even i only,
        // and string, mixed and empty lists.
        for (int i = 0; i < 5; i++) {
            Entity foo = new Entity("Foo");
            foo.setProperty("name", "foo " + i);
            foo.setProperty("count", (long) i);
            foo.setProperty("when", new Date(1000000L * i));
            if (i % 2 == 0)
                foo.setProperty("note", new Text("long note " + i));
            foo.setProperty("tags", new ArrayList<String>(Arrays.asList("a" + i, "b" + i)));
            foo.setProperty("mixed", new ArrayList<Object>(Arrays.asList("m" + i, (long) i)));
            foo.setProperty("none", new ArrayList<Object>());
            expected.put(datastore.put(foo), foo);
        }
        // Three named Bar entities; the one with i 1 has no label, checking that a missing
        // property stays missing.
        for (int i = 0; i < 3; i++) {
            Entity bar = new Entity("Bar", "bar" + i);
            bar.setProperty("size", (long) (10 * i));
            if (i != 1)
                bar.setProperty("label", "bar " + i);
            expected.put(datastore.put(bar), bar);
        }
        // Skipped is outside the Foo|Bar filter and not in expected, so the size check below also
        // proves it was left out.
        datastore.put(new Entity("Skipped"));

        // Two entities per query and per shard force several pages and shards; the 60-second
        // worker_time_out from form() makes each worker timeboxed, and a timeboxed WorkerJob
        // writes at most one shard before queueing the next.
        Map<String, String> params = form("nightly", "Foo|Bar", "2");
        params.put("entities_per_shard", "2");
        params.put("completion_email_address", "FROM:admin@example.com, owner@example.com");
        String answer = create(params);
        assertTrue(answer, answer.startsWith("Created new backup\n\tBackup name: nightly\n\tBackup key: "));
        assertTrue(answer, answer.endsWith("\tTask Queue: \n\tCompletion mail (FROM): admin@example.com\n"
                + "\tCompletion mail (TO):\n\t\towner@example.com\n"));

        // Because each timeboxed worker writes at most one shard, several shards also mean several
        // workers; the assertion asks for at least two of each.
        List<BlobKey> shards = work();
        assertTrue("shards: " + shards.size() + ", workers: " + workers, shards.size() >= 2 && workers >= 2);
        List<Entity> restored = read(shards);
        assertEquals(expected.size(), restored.size());
        for (Entity entity : restored)
            assertEquals(expected.get(entity.getKey()).getProperties(), entity.getProperties());

        Entity backupFile = datastore.prepare(new Query("BACKUP_FILE")).asSingleEntity();
        // A single BACKUP_FILE entity exists, and it carries finish_time once the last worker has
        // completed the backup.
        assertNotNull(backupFile.getProperty("finish_time"));
        List<MailMessage> mails = LocalMailServiceTestConfig.getLocalMailService().getSentMessages();
        assertEquals(1, mails.size());
        assertEquals("owner@example.com", mails.get(0).getTo(0));
        assertEquals("Backup 'nightly' is finished!", mails.get(0).getSubject());
    }

    @Test
    public void creatorRefusesBadRequestsAndQueuesNoTask() throws Exception {
        datastore.put(new Entity("Foo"));
        // Each row is a parameter, a value the creator must refuse, and the exact message it must
        // throw.
        String[][] refusals = {
                {"entities_per_query", "0", "At least one entity per query is required."},
                {"compression_level", "10", "Invalid compression level."},
                {"kind_filter", "Nothing", "Zero kinds to backup, no work to do."}};
        for (String[] refusal : refusals) {
            // A fresh form per row, so only one bad parameter is tried at a time.
            Map<String, String> params = form("refused", "Foo", "10");
            params.put(refusal[0], refusal[1]);
            try {
                create(params);
                fail(refusal[0]);
            } catch (IllegalArgumentException e) {
                assertEquals(refusal[2], e.getMessage());
            }
        }
        // No refused request may leave a worker task behind.
        assertEquals(0, queue().getCountTasks());
    }

    @Test
    public void filtersSortsAndPropertyFilterNarrowTheBackup() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Six Items with n from 0 to 5; even n falls on 2020-01-02, odd n on 2020-01-03, and every
        // one has a secret property.
        for (int i = 0; i < 6; i++) {
            Entity item = new Entity("Item");
            item.setProperty("n", (long) i);
            item.setProperty("day", format.parse(i % 2 == 0 ? "2020-01-02" : "2020-01-03"));
            item.setProperty("secret", "hidden");
            datastore.put(item);
        }
        Map<String, String> params = form("narrow", "Item", "10");
        // Only n and day are kept, so secret must be missing from every restored entity.
        params.put("property_filter", "n|day");
        params.put("date_format", "yyyy-MM-dd");
        // The filter values are parsed with date_format where needed; the two filters keep n of at
        // least 2 on 2020-01-02, which is n 2 and 4, and the descending sort on n gives 4 then 2.
        params.put("filter_0_property", "n");
        params.put("filter_0_operator", "GREATER_THAN_OR_EQUAL");
        params.put("filter_0_value", "2");
        params.put("filter_1_property", "day");
        params.put("filter_1_operator", "EQUAL");
        params.put("filter_1_value", "2020-01-02");
        params.put("sort_0_property", "n");
        params.put("sort_0_direction", "DESCENDING");
        // Removed fields make getParameter return null, so this request sends no queue name or
        // namespace at all rather than empty ones.
        params.remove("task_queue_name");
        params.remove("namespace");
        create(params);

        List<Long> numbers = new ArrayList<Long>();
        for (Entity entity : read(work())) {
            assertEquals(format.parse("2020-01-02"), entity.getProperty("day"));
            assertFalse(entity.hasProperty("secret"));
            numbers.add((Long) entity.getProperty("n"));
        }
        // The order checks the sort as well as the filters.
        assertEquals(Arrays.asList(4L, 2L), numbers);
    }

    @Test
    public void parseAddressesNeedsSenderAndRecipient() {
        // Null without a FROM: entry, and null with only a sender.
        assertNull(WorkerJob.parseAddresses("owner@example.com, other@example.com"));
        assertNull(WorkerJob.parseAddresses("FROM:admin@example.com"));
        // The from: prefix matches in any case, entries are trimmed, empty ones skipped and the
        // sender placed first.
        assertArrayEquals(new String[] {"admin@example.com", "a@example.com", "b@example.com"},
                WorkerJob.parseAddresses(" from:admin@example.com , a@example.com,, b@example.com ,"));
    }

    @Test
    public void parseSizeTakesUnitsAndSign() {
        // A bare number is bytes, KB multiplies by 1024, a spaced lowercase mb by 1024 squared,
        // and a leading minus is kept.
        assertEquals(512, ByteUtils.parseSize("512"));
        assertEquals(64 * 1024, ByteUtils.parseSize("64KB"));
        assertEquals(2 * 1024 * 1024, ByteUtils.parseSize(" 2 mb"));
        assertEquals(-3, ByteUtils.parseSize("-3"));
    }

    @Test
    public void extractorReadsGzipMembersStopsWhenProcessorSaysSoAndRefusesNewerFiles() throws Exception {
        for (int i = 0; i < 3; i++) {
            Entity foo = new Entity("Foo");
            foo.setProperty("n", (long) i);
            datastore.put(foo);
        }
        // Three entities at ten per query fit one page; the first shard is the one used below.
        create(form("stop", "Foo", "10"));
        BlobKey shard = work().get(0);
        final List<Entity> seen = new ArrayList<Entity>();
        // The processor adds each entity and then returns false, so extract() stops after the
        // first one.
        new Extractor(new BlobstoreInputStream(shard), entity -> seen.add(entity) && false).extract();
        assertEquals(1, seen.size());

        // the same shard with each block's data gzipped as two members
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole shard is copied into memory before it is re-packed.
        InputStream blob = new BlobstoreInputStream(shard);
        for (int b; (b = blob.read()) != -1;)
            bytes.write(b);
        // As read here, a shard is a four-byte header int followed by blocks of unpacked length,
        // gzip length and gzip data; the copy keeps the header and re-packs each block.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        bytes.reset();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(in.readInt());
        while (in.available() > 0) {
            byte[] data = new byte[in.readInt()];
            byte[] gzip = new byte[in.readInt()];
            in.readFully(gzip);
            new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(gzip))).readFully(data);
            ByteArrayOutputStream members = new ByteArrayOutputStream();
            // The data is split into two halves, each finished as its own gzip member in one
            // buffer; 7 bytes gives members holding 3 and 4 bytes.
            for (int half = 0; half < 2; half++) {
                GZIPOutputStream member = new GZIPOutputStream(members);
                member.write(data, half * (data.length / 2), half == 0 ? data.length / 2 : data.length - data.length / 2);
                member.finish();
            }
            // The unpacked length is unchanged while the stored length covers both members, so
            // Extractor must keep reading past the end of the first member.
            out.writeInt(data.length);
            out.writeInt(members.size());
            members.writeTo(out);
        }
        List<Entity> restored = new ArrayList<Entity>();
        new Extractor(new ByteArrayInputStream(bytes.toByteArray()), restored::add).extract();
        // String forms include keys and property values, so the re-packed file must restore the
        // same entities in the same order.
        assertEquals(read(Arrays.asList(shard)).toString(), restored.toString());

        try {
            // A header of 2 is refused while the Extractor is being constructed, before extract()
            // is ever called.
            new Extractor(new ByteArrayInputStream(new byte[] {0, 0, 0, 2}), entity -> true);
            fail();
        } catch (BackupException e) {
            assertEquals(new BackupException(BackupException.ErrorCode.INCOMPATIBLE_FILE_VERSION).getMessage(), e.getMessage());
        }
    }

    /** The fields of the create form, task_queue_name and namespace left empty. */
    private static Map<String, String> form(String name, String kindFilter, String entitiesPerQuery) {
        // memory_buffer_size 1KB and worker_time_out 60 apply to every test; the worker URL is the
        // one work() expects on each task.
        Map<String, String> params = new HashMap<String, String>();
        params.put("backup_name", name);
        params.put("kind_filter", kindFilter);
        params.put("property_filter", ".*");
        params.put("entities_per_query", entitiesPerQuery);
        params.put("memory_buffer_size", "1KB");
        params.put("worker_time_out", "60");
        params.put("task_queue_name", "");
        params.put("namespace", "");
        params.put("creator_worker_entry_url", "/backup/worker");
        return params;
    }

    private static String create(Map<String, String> params) throws Exception {
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        // The response proxy hands out the PrintWriter for getWriter and null for any other call;
        // the created text is read back after the flush.
        new CreatorEntry().doPost(request(params), (HttpServletResponse) Proxy.newProxyInstance(
                BackupTest.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
                (proxy, method, args) -> method.getName().equals("getWriter") ? writer : null));
        writer.flush();
        return out.toString();
    }

    /** Runs each queued worker task through WorkerEntry until none is left; returns the shards in order. */
    private List<BlobKey> work() throws Exception {
        LocalTaskQueue taskQueue = LocalTaskQueueTestConfig.getLocalTaskQueue();
        while (queue().getCountTasks() > 0) {
            // The first listed task is deleted before it runs, so tasks the worker queues are
            // picked up by later passes; the loop ends when a worker queues none.
            TaskStateInfo task = queue().getTaskInfo().get(0);
            taskQueue.deleteTask("default", task.getTaskName());
            Map<String, String> params = new HashMap<String, String>();
            for (String pair : task.getBody().split("&")) {
                // A limit of -1 keeps an empty value, so 'namespace=' yields an empty string
                // instead of a one-element array.
                String[] nameValue = pair.split("=", -1);
                params.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
            }
            assertEquals("/backup/worker", task.getUrl());
            new WorkerEntry().doPost(request(params), null);
            workers++;
        }
        List<BlobKey> shards = new ArrayList<BlobKey>();
        // Shard blob keys come from the shard_key property of each BACKUP_SHARD_FILE entity, in
        // key order.
        for (Entity shard : datastore.prepare(new Query("BACKUP_SHARD_FILE").addSort("__key__")).asIterable())
            shards.add((BlobKey) shard.getProperty("shard_key"));
        return shards;
    }

    private static List<Entity> read(List<BlobKey> shards) throws Exception {
        final List<Entity> entities = new ArrayList<Entity>();
        for (BlobKey shard : shards)
            new Extractor(new BlobstoreInputStream(shard), entities::add).extract();
        return entities;
    }

    private static QueueStateInfo queue() {
        // The state of the queue named default, the one work() drains.
        return LocalTaskQueueTestConfig.getLocalTaskQueue().getQueueStateInfo().get("default");
    }

    private static HttpServletRequest request(Map<String, String> params) {
        // Only getParameter answers, from the map; a missing name gives null as for an absent form
        // field, and any other request method returns null.
        return (HttpServletRequest) Proxy.newProxyInstance(BackupTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> method.getName().equals("getParameter") ? params.get(args[0]) : null);
    }
}
