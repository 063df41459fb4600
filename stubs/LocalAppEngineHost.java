/*
 * Stand-in for the App Engine host, for running this back end on this machine. It is not part of the
 * product: App Engine's own dev server does not start on Java 17, so this class starts App Engine's
 * local services (appengine-testing / appengine-api-stubs) and serves src/main/webapp on Jetty 9.4:
 * - the datastore kept in target/local-host/local_db.bin, the blobstore in target/local-host/blobs/;
 * - the Files API enabled, the mail service logging each mail's body;
 * - the task queue running each task by itself, POSTing it to this server at port 8080.
 */

import com.google.appengine.api.urlfetch.URLFetchServicePb.URLFetchRequest;
import com.google.appengine.api.taskqueue.dev.LocalTaskQueueCallback;
import com.google.appengine.tools.development.testing.LocalBlobstoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalFileServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalMailServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.appengine.tools.development.testing.LocalTaskQueueTestConfig;
import com.google.apphosting.api.ApiProxy;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.webapp.WebAppContext;

public class LocalAppEngineHost {

    public static void main(String[] args) throws Exception {
        new File("target/local-host/blobs").mkdirs();
        System.setProperty("appengine.enableFilesApi", "true");
        LocalServiceTestHelper services = new LocalServiceTestHelper(
                new LocalDatastoreServiceTestConfig().setNoStorage(false)
                        .setBackingStoreLocation("target/local-host/local_db.bin"),
                new LocalBlobstoreServiceTestConfig().setNoStorage(false)
                        .setBackingStoreLocation("target/local-host/blobs"),
                new LocalFileServiceTestConfig(),
                new LocalTaskQueueTestConfig().setDisableAutoTaskExecution(false).setCallbackClass(TaskPoster.class),
                new LocalMailServiceTestConfig().setLogMailBody(true).setLogMailLevel(Level.INFO));
        services.setUp();
        final ApiProxy.Environment environment = ApiProxy.getCurrentEnvironment();

        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        webapp.setParentLoaderPriority(true);
        HandlerWrapper withEnvironment = new HandlerWrapper() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
                    throws IOException, ServletException {
                ApiProxy.setEnvironmentForCurrentThread(environment);
                super.handle(target, baseRequest, request, response);
            }
        };
        withEnvironment.setHandler(webapp);
        Server server = new Server(8080);
        server.setHandler(withEnvironment);
        server.start();
        server.join();
    }

    /** Runs a queued task: POSTs its URL, headers and payload to this server and answers the status code. */
    public static class TaskPoster implements LocalTaskQueueCallback {

        @Override
        public void initialize(Map<String, String> properties) {
        }

        @Override
        public int execute(URLFetchRequest request) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                for (URLFetchRequest.Header header : request.getHeaderList())
                    connection.setRequestProperty(header.getKey(), header.getValue());
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.getPayload().toByteArray());
                }
                return connection.getResponseCode();
            } catch (IOException e) {
                e.printStackTrace();
                return 500;
            }
        }
    }
}
