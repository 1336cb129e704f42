/*
 * Class loader for imported beans, built as a tree: one lazily created root and child loaders made
 * by createChildLoader, each child linked to its parent. loadJar and registerZipFile add JAR
 * retrievers to a loader's search. Lookups try this loader first, then the parent chain. A loader
 * can also be given a server URL or a local directory, from which missing classes and resources
 * are fetched. The server URL applies only to names under com/syrorio/gen. main is a command-line
 * harness that times different ways of reading a JAR.
 */
package com.syrorio.des.impl.bean;

import com.syrorio.des.impl.desutil.DesJarLoader;
import com.syrorio.des.net.xssswclientresource.Handler;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoStopwatch;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.resourceloader.JarInfo;
import com.syrorio.shr.resourceloader.JarResourceRetriever;
import com.syrorio.shr.resourceloader.PvClassLoader;
import com.syrorio.shr.resourceloader.PvResourceRetriever;
import com.syrorio.shr.resourceloader.PvResourceRetrieverCache;
import com.syrorio.shr.resourceloader.RetrieverResource;
import com.syrorio.shr.resourceloader.ZipBugInputStream;

import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class BeanLoader extends PvClassLoader implements DesJarLoader {
    private static boolean debug = false;
    /**
     * Shared root of every loader tree, created on first request by either getBeanLoader overload.
     */
    private static BeanLoader rootLoader;
    /**
     * Parent used as the fallback for resource lookups; it is null for the root. Class loading
     * does not consult it directly.
     */
    private BeanLoader m_parent;
    /**
     * When set, this loader is asked for every class before anything else.
     */
    private ClassLoader m_alternate;
    /**
     * Server base for classes and resources under com/syrorio/gen; null disables server lookups.
     */
    private URL m_resolveURL;
    /**
     * Local directory used as a last resort for classes not found otherwise; null disables it.
     */
    private String m_resolveDir;
    private static final String CLASSES_PATH;

    private BeanLoader() {
    }

    private BeanLoader(BeanLoader parent) {
        this.m_parent = parent;
    }

    public void allowDirectoryResolution(String dir) {
        this.m_resolveDir = dir;
    }

    public void allowURLResolution(URL url) {
        this.m_resolveURL = url;
    }

    public BeanLoader createChildLoader() {
        return new BeanLoader(this);
    }

    private static void debug(String msg) {
        if (debug) {
            System.out.println(new StringBuffer("BeanLoader:: ").append(msg).toString());
        }
    }

    private static void dp(String msg) {
        System.err.println(new StringBuffer("BeanLoader:: ").append(msg).toString());
    }

    /**
     * Every call returns the same root loader instance.
     */
    public static BeanLoader getBeanLoader() {
        if (rootLoader == null) {
            rootLoader = new BeanLoader();
        }
        return rootLoader;
    }

    /**
     * Sets the alternate loader on the shared root, so it affects every later caller of either
     * getBeanLoader overload.
     */
    public static BeanLoader getBeanLoader(ClassLoader alternate) {
        if (rootLoader == null) {
            rootLoader = new BeanLoader();
        }
        rootLoader.setAlternateLoader(alternate);
        return rootLoader;
    }

    /**
     * Returns an ImageProducer for image MIME types and a byte stream for other types. A resource
     * with no MIME type, or a lookup that throws, counts as not found, and the search moves up the
     * parent chain.
     */
    Object getJarResource(String name) {
        debug(new StringBuffer("getJarResource(").append(name).append(")").toString());
        RetrieverResource res = null;
        try {
            res = getRetrieverResource(name);
        } catch (Exception ex) {
        }
        if (res != null) {
            String type = res.getMimeType();
            if (type != null) {
                byte[] buf = res.getContents();
                if (type.startsWith("image")) {
                    return Toolkit.getDefaultToolkit().createImage(buf).getSource();
                }
                return new ByteArrayInputStream(buf);
            }
        }
        if (m_parent != null) {
            return m_parent.getJarResource(name);
        }
        return null;
    }

    /**
     * Searches this loader, including any server fallback, then each ancestor in turn. It returns
     * null only when none has the resource.
     */
    InputStream getJarResourceAsStream(String name) {
        InputStream stream = getResourceAsStream(name);
        if (stream == null && m_parent != null) {
            stream = m_parent.getJarResourceAsStream(name);
        }
        return stream;
    }

    private InputStream getLocalResourceAsStream(String name) {
        debug(new StringBuffer("getLocalResourceAsStream(").append(name).append(")").toString());
        InputStream stream = getResourceAsStream(name);
        if (stream == null && m_parent != null) {
            stream = m_parent.getLocalResourceAsStream(name);
        }
        return stream;
    }

    /**
     * Joins the resolve directory and the resource name with a backslash, adding one only when the
     * directory does not already end with one. It assumes m_resolveDir is set.
     */
    private URL getPackageDirURL(String name) throws MalformedURLException {
        String sep = "";
        if (!m_resolveDir.endsWith("\\")) {
            sep = "\\";
        }
        return AGC.buildUrlFromFile(new File(new StringBuffer(String.valueOf(m_resolveDir)).append(sep).append(name).toString()));
    }

    /**
     * Tries the superclass first. For generated names with a server URL it returns the server URL
     * directly and never consults the parent. Otherwise it tries the parent chain, and if a stream
     * is still available here, it wraps the name in an xssswclientresource URL whose Handler reads
     * through this loader.
     */
    public URL getResource(String name) {
        debug(new StringBuffer("getResource(").append(name).append(")").toString());
        URL back = super.getResource(name);
        if (back != null) {
            debug(new StringBuffer("getResource(").append(name).append("): ").append(back).toString());
            return back;
        } else if ( (m_resolveURL != null) &&
            (name.startsWith("com/syrorio/gen/")) ) {
          try
          {
            debug("  will try webbase");
            return getServerURL(name);
          }
          catch (MalformedURLException ex)
          {
            Assert.exception(ex, "Couldn't get gen resource from server");
          }
          // Null is returned after a malformed server URL has been reported.
          return null;
        }

        if (m_parent != null) {
            URL u = m_parent.getResource(name);
            if (u != null) {
                return u;
            }
        }

        if (getResourceAsStream(name) != null) {
            try {
                return new URL("xssswclientresource", "null", -1, new StringBuffer("/").append(name).toString(),
                               new Handler(this, name));
            } catch (MalformedURLException e) {
                System.out.println(e.getMessage());
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Falls back to the server only for com/syrorio/gen names and only when the superclass finds
     * nothing. Server errors are reported and end in a null stream.
     */
    public InputStream getResourceAsStream(String name) {
        InputStream stream = super.getResourceAsStream(name);
        if (stream == null && (m_resolveURL != null) &&
            (name.startsWith("com/syrorio/gen/"))) {
          try
          {
            debug("  will try webbase");
            URL serverURL = getServerURL(name);
            return serverURL.openStream();
          }
          catch (Exception ex)
          {
            Assert.exception(ex, "Couldn't get gen resource stream from server");
          }
        }
        return stream;
    }

    /**
     * Builds base + "/" (only if missing) + CLASSES_PATH + "/" + name. For a base "B" this gives
     * "B/" + CLASSES_PATH + "/" + name.
     */
    private URL getServerURL(String name) throws MalformedURLException {
        URL url = m_resolveURL;
        String sep = "";
        if (!url.toString().endsWith("/")) {
            sep = "/";
        }
        return new URL(new StringBuffer(String.valueOf(url.toString())).append(sep).append(CLASSES_PATH).append("/").append(name).toString());
    }

    /**
     * Lookup order: the alternate loader (any Throwable ignored), then the superclass, then the
     * server for com.syrorio.gen classes, or else the resolve directory. The directory is never
     * tried for a generated class when a server URL is set.
     */
    protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class cl = null;
        if (m_alternate != null) {
            try {
                cl = m_alternate.loadClass(name);
                return cl;
            } catch (Throwable t) {
                debug("didn't find it in the alternate.");
            }
        }

        try {
            cl = super.loadClass(name, resolve);
        } catch (ClassNotFoundException ex) {
            // The dotted class name is turned into a resource path so it can be appended to the
            // server or directory base.
            String resourceName = PvResourceRetriever.classNameToResourceName(name);
            if ( (m_resolveURL != null) &&
                (name.startsWith("com.syrorio.gen.")) ) {
              debug("  will try webbase");
              try {
            	  URL classURL = getServerURL(resourceName);
            	  setClassDefinition(name, classURL);
            	  cl = applyDefinition(name, resolve);
              }
              catch (Exception exx)
              {
                // Server definition failures are printed and leave cl null, which ends in
                // ClassNotFoundException below.
                AGC.printStackTrace(exx);
                System.out.println(AgoException.getExceptionMessage(exx));
              }
            } else if ( ( (cl == null) && (m_resolveDir != null))) {
                debug("  will try dir");
                try {
                    URL classURL = this.getPackageDirURL(resourceName);
                    setClassDefinition(name, classURL);
                    cl = applyDefinition(name, resolve);
                } catch (Exception e) {
                }
            }
        }

        // Every fallback that fails leaves cl null, so a single ClassNotFoundException carrying
        // the requested name reports them all.
        if (cl == null) {
            throw new ClassNotFoundException(name);
        }

        if (resolve) {
            resolveClass(cl);
        }

        return cl;
    }

    public JarInfo loadJar(File jarFile) throws AgoException {
        return this.loadJar(AGC.buildUrlFromFile(jarFile));
    }

    /**
     * Adds the retriever's closure to this loader's search path. The returned JarInfo is bound to
     * this loader. Any failure is rethrown as AgoException with the cause's message.
     */
    public JarInfo loadJar(URL jarURL) throws AgoException {
        try {
            JarResourceRetriever ret = PvResourceRetrieverCache.getJarResourceRetriever(jarURL);
            addRetriever(ret.getClosureRetriever(null, null));
            return new JarInfo(this, ret);
        } catch (Exception e) {
            throw new AgoException(e, e.getMessage());
        }
    }

    public boolean loaded(String jarname) {
        return isJarLoaded(jarname);
    }

    /**
     * Timing harness for one JAR, which needs exactly two arguments. -i introspects it, -z loads
     * each class and reads each other entry through the loader, -a reads each entry through
     * ZipFile and ZipBugInputStream, and -b reads the entries sequentially through ZipInputStream.
     */
    public static void main(String[] args) {
        if (args.length != 2) {
            System.out.println("java com.syrorio.des.impl.bean.BeanLoader jarFile -[izab]");
            System.exit(1);
        }
        AgoStopwatch t = new AgoStopwatch("Bean Loader");
        try {
            BeanLoader loader = BeanLoader.getBeanLoader().createChildLoader();

            String flag = args.length > 1 ? args[1] : "";
            if (flag.equals("-i")) {
                loader.loadJar(new File(args[0]));
            } else if (flag.equals("-z")) {
                loader.registerZipFile(new File(args[0]));
                ZipFile f = new ZipFile(new File(args[0]));
                Enumeration e = f.entries();
                while (e.hasMoreElements()) {
                    String name = ( (ZipEntry)e.nextElement()).getName();
                    if (name.endsWith(".class")) {
                        // The class name comes from the entry name through StringMisc.firstPart,
                        // with slashes turned into dots.
                        loader.loadClass(StringMisc.firstPart(name, '.').replace('/', '.'));
                    } else {
                        byte[] b = new byte[1024];
                        InputStream in = loader.getResourceAsStream(name);
                        while (in.read(b) > 0) {
                            ;
                        }
                        in.close();
                    }
                }
            } else if (flag.equals("-a")) {
                ZipFile f = new ZipFile(new File(args[0]));
                Enumeration e = f.entries();
                while (e.hasMoreElements()) {
                    byte[] b = new byte[1024];
                    ZipEntry entry = (ZipEntry)e.nextElement();
                    InputStream in = new BufferedInputStream(new ZipBugInputStream(f.getInputStream(entry), entry));
                    while (in.read(b) > 0) {
                        ;
                    }
                    in.close();
                }

            } else if (flag.equals("-b")) {
                ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(args[0])));
                ZipEntry ent;
                while ( (ent = zis.getNextEntry()) != null) {
                    byte[] b = new byte[1024];
                    InputStream in = new BufferedInputStream(zis);
                    while (in.read(b) > 0) {
                        ;
                    }
                }
                zis.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        t.finish();
    }

    /**
     * Retrievers come from PvResourceRetrieverCache, so unregisterZipFile looks up the one for the
     * same file in order to remove it.
     */
    public void registerZipFile(File zip) throws IOException {
        addRetriever(PvResourceRetrieverCache.getJarResourceRetriever(zip));
    }

    private void setAlternateLoader(ClassLoader alternate) {
        m_alternate = alternate;
    }

    public void unregisterZipFile(File zip) throws IOException {
        removeRetriever(PvResourceRetrieverCache.getJarResourceRetriever(zip));
    }

    static {
        // Reads the classes path once, when the class is initialised; getServerURL uses it for
        // every server lookup.
        CLASSES_PATH = AGC.getClassPath();
    }
}
