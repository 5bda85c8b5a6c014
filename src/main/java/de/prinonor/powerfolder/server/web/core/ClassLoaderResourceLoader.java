package de.prinonor.powerfolder.server.web.core;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.logging.Logger;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

/**
 * ResourceLoader that loads resources via a statically set ClassLoader
 * or via the Thread context ClassLoader. Detects changes of resources that
 * are plain files by their last modification time.
 */
public class ClassLoaderResourceLoader extends ResourceLoader {

    /**
     * The ClassLoader to grab resources from. If not set the Thread context
     * ClassLoader is used.
     */
    private static ClassLoader classLoader;

    /**
     * Static, so it applies to every instance of this loader, and to loaders created later.
     */
    public static void setClassLoader(ClassLoader classLoader) {
        ClassLoaderResourceLoader.classLoader = classLoader;
    }

    /**
     * Get an InputStream so that the Runtime can build a
     * template with it.
     *
     * @param name name of template to get
     * @return InputStream containing the template
     * @throws ResourceNotFoundException if no template name was provided
     *                                   or loading failed.
     */
    public InputStream getResourceStream(String name)
            throws ResourceNotFoundException {
        InputStream result = null;

        // A null or empty name is rejected here. A name that simply isn't found returns null,
        // because only exceptions become ResourceNotFoundException.
        if (null == name || 0 == name.length()) {
            throw new ResourceNotFoundException
                    ("No template name provided");
        }

        try {
            ClassLoader classLoader = ClassLoaderResourceLoader.classLoader;
            // Falls back to the thread context class loader and logs at SEVERE on every call until
            // a static loader is set.
            if (classLoader == null) {
                Logger.getAnonymousLogger().severe("Static classloader not set. using Thread context classloader");
                classLoader = Thread.currentThread().getContextClassLoader();
            }
            result = classLoader.getResourceAsStream(name);

        } catch (Exception fnfe) {
            throw new ResourceNotFoundException(fnfe.getMessage());
        }

        return result;
    }

    public void init(ExtendedProperties configuration) {
    }

    /**
     * A timestamp of 0 means "unknown" (jar entry, missing file, error). Such a resource is never
     * reported as modified, so it is never reloaded.
     */
    public boolean isSourceModified(Resource resource) {
        long currentTimeStamp = getFileLastModified(resource.getName());
        return (currentTimeStamp != 0L
                && currentTimeStamp != resource.getLastModified());
    }

    /**
     * Returns 0 for anything that is not a plain file, which matches the rule used in
     * isSourceModified.
     */
    public long getLastModified(Resource resource) {
        return getFileLastModified(resource.getName());
    }

    /**
     * Uses the same loader choice as getResourceStream, so the timestamp and the stream refer to
     * the same resource. Every failure maps to 0 instead of throwing.
     */
    private long getFileLastModified(String resourceName) {
        if (resourceName == null || resourceName.isEmpty()) return 0L;

        try {
            ClassLoader classLoader = ClassLoaderResourceLoader.classLoader != null ?
                    ClassLoaderResourceLoader.classLoader
                    : Thread.currentThread().getContextClassLoader();

            if (classLoader == null) return 0L;

            URL resourceUrl = classLoader.getResource(resourceName);
            if (resourceUrl == null || !"file".equals(resourceUrl.getProtocol())) return 0L; // jar etc, no polling needed/possible

            File file = new File(resourceUrl.toURI());
            if (!file.isFile()) return 0L;

            return file.lastModified();
        } catch (Exception e) {
            return 0L;
        }
    }
}
