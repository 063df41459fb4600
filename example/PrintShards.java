/*
 * Example of the restore library: prints every entity of the shard files named on the command line,
 * with its key and its properties.
 */

import com.calmevex.DatastoreBackup.restore.Extractor;
import com.calmevex.DatastoreBackup.restore.IEntityProcessor;
import com.google.appengine.api.datastore.Entity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class PrintShards implements IEntityProcessor {

    public static void main(String[] args) throws IOException {
        for (String shardFile : args) {
            System.out.println("== " + shardFile);
            try (InputStream in = new FileInputStream(shardFile)) {
                new Extractor(in, new PrintShards()).extract();
            }
        }
    }

    @Override
    public boolean process(Entity entity) {
        System.out.println(entity.getKey());
        for (Map.Entry<String, Object> property : entity.getProperties().entrySet())
            System.out.println("    " + property.getKey() + " = " + property.getValue());
        return true;
    }
}
