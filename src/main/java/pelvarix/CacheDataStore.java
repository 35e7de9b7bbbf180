package pelvarix;

import java.io.IOException;
import java.io.InputStream;

/**
 * Where a download task writes what it fetched.
 */
public interface CacheDataStore {
    void save(String key, InputStream in) throws IOException;
}
