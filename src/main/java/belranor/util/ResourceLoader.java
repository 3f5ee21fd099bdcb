/*
 * Opens classpath resources through ResourceLoader's class loader.
 */
package belranor.util;

import java.io.InputStream;

/**
 * Loads the program's resources from the classpath.
 */
public class ResourceLoader {

    /**
     * Returns the stream of the resource at path, or null when there is none.
     */
    public static InputStream load(String path) {
        // Class loader paths are read from the classpath root, without a leading slash.
        return ResourceLoader.class.getClassLoader().getResourceAsStream(path);
    }
}
