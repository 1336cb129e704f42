package com.syrorio.srvtools.deploy;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 *  This class permits the addition of URLs to the search path of classes
 *  while the program is running.
 */
public class DeployClassLoader extends URLClassLoader {

    /**
     *  Create a new url class loader with the given source of class files.
     */
    public DeployClassLoader(URL[] urls) {
        super(urls);
    }

    /**
     * Add all classes with the list of resources to the class search space.
     * Malformed URLs are skipped.
     */
    public void addResources(String[] resources) {
        // A null or empty array adds nothing.
        if (resources == null || resources.length == 0) {
            return;
        }

        URL url = null;
        int count = resources.length;

        for (int i = 0; i < count; i++) {
            try {
                url = new URL(resources[i]);
            }
            catch(MalformedURLException e) {
                // A malformed entry is skipped and the rest are still added.
                continue;
            }
            addURL(url);
        }
    }

    /**
     * Return a String representation of the current
     * jar files separated by the pathSeparator.
     */
    public String getClasspath(String pathSeparator) {
        URL[] urls = getURLs();

        // Returns null, not an empty string, when there are no URLs.
        if (urls == null || urls.length == 0) {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        int count = urls.length;

        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(pathSeparator);
            }

            // Only the file part is kept, so protocol and host are dropped. "file:/a/x.jar" and
            // "file:/b/y.jar" joined with ":" give "/a/x.jar:/b/y.jar".
            sb.append(urls[i].getFile());
        }

        return sb.toString();
    }
}
