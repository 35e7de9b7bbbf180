/*
 * Makes sure a directory exists, creating missing parents; a failed mkdirs is only logged, and the
 * File is returned either way.
 */
package pelvarix;

import java.io.File;

public final class CacheFileHelper {

    public static File createDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists() && !dir.mkdirs()) {
            AdLog.warn("CacheFileHelper", "mkdirs failed : " + path);
        }
        return dir;
    }
}
