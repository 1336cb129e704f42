/*
 * Imports a JAR of Java beans into a server web base and records each bean's description and the
 * JAR's metadata there. The static importJar entry points build a BeanImporter and call
 * importJarFile. That method can introspect the JAR through loadBeansFromJar, which calls
 * processBeanInfo and getDesc to write one description per bean. It then optionally uploads the
 * JAR bytes and finally writes the JAR metadata through uploadJarMeta. m_beanStrings is shared
 * instance state: loadBeansFromJar fills it before getDesc reads it, so a BeanImporter is meant
 * for one import at a time.
 */
package com.syrorio.des.impl.bean;

import com.syrorio.des.impl.desutil.DesTypes;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgiStatusDisplay;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoHTTPHelper;
import com.syrorio.rt.util.AgoHTTPStatusException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.AgoUpload;
import com.syrorio.rt.util.ContentType;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.Misc;
import com.syrorio.rts.rtsutil.DesObjectInfo;
import com.syrorio.rts.rtsutil.DesObjectInfoHelper;
import com.syrorio.rts.rtsutil.DesObjectInfoPart;
import com.syrorio.shr.resourceloader.JarInfo;
import com.syrorio.shr.resourceloader.MalformedManifestHeaderWarnings;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

public class BeanImporter {
    private String[] m_beanStrings;
    private String m_beanClass;
    private AgiStatusDisplay m_statusDisplay;

    public BeanImporter(AgiStatusDisplay statusDisplay) {
        m_statusDisplay = statusDisplay;
    }

    /**
     * Keeps the text after the last '.' (char 46) and HTTP-escapes it, so "pkg.sub.Widget" gives
     * "Widget". With no dot, lastIndexOf returns -1 and the whole string is kept.
     */
    public static String getBeanName(String beanString) {
        String n = beanString.substring(beanString.lastIndexOf(46) + 1);
        return AgoHTTPHelper.escape(n);
    }

    /**
     * Builds the bean description through BeanDescBuilder and returns the outer container, while
     * the extra values go on its first child. It relies on m_beanStrings already holding every
     * bean name in the JAR.
     */
    private MetaData getDesc(String beanString, BeanInfo info, String jarName) {
        MetaData container = BeanDescBuilder.buildDesc(info);
        MetaData meta = container.getFirstChild();

        BeanDescriptor bd = info.getBeanDescriptor();
        Class beanClass = bd.getBeanClass();
        m_beanClass = beanClass.getName();

        meta.setValue("Bean", beanString);

        // OtherBeans lists every bean of the JAR except this one. With beans A, B and C,
        // describing B gives [A, C]. A JAR with a single bean gets no OtherBeans value at all.
        if (m_beanStrings.length > 1) {
            String[] beanNames = new String[m_beanStrings.length - 1];
            int n = 0;
            for (int i = 0; i < m_beanStrings.length; i++) {
                String str = m_beanStrings[i];
                if (!str.equals(beanString)) {
                    beanNames[n++] = getBeanName(str);
                }
            }
            meta.setValue("OtherBeans", beanNames);
        }

        meta.setValue("JarFileName", jarName);
        meta.setValue("Id", 1000);

        return container;
    }

    /**
     * Delegates to the URL overload, which always introspects the JAR (checkForBeans is true).
     */
    public static JarInfo importJar(String srcJarFileName, URL destJarURL, MetaData jarMeta, boolean uploadJar, boolean overwriting, AgiStatusDisplay statusDisplay) throws Exception {
        return importJar(new URL("file", "", srcJarFileName), destJarURL, jarMeta, uploadJar, overwriting, statusDisplay);
    }

    public static JarInfo importJar(String srcJarFileName, URL destJarURL, MetaData jarMeta, boolean uploadJar, boolean overwriting, boolean checkForBeans, AgiStatusDisplay statusDisplay) throws Exception {
        BeanImporter beanImporter = new BeanImporter(statusDisplay);
        return beanImporter.importJarFile(new URL("file", "", srcJarFileName), destJarURL, jarMeta, uploadJar, overwriting, checkForBeans);
    }

    public static JarInfo importJar(URL srcJarURL, URL destJarURL, MetaData jarMeta, boolean uploadJar, boolean overwriting, AgiStatusDisplay statusDisplay) throws Exception {
        BeanImporter beanImporter = new BeanImporter(statusDisplay);
        return beanImporter.importJarFile(srcJarURL, destJarURL, jarMeta, uploadJar, overwriting, true);
    }

    /**
     * Runs in a fixed order: introspect (optional), upload the JAR (optional), then write the
     * metadata. Any Exception from these steps is wrapped in AgoUnrecoverableSystemException.
     * Introspection problems are only thrown after the upload and metadata steps have finished.
     */
    private JarInfo importJarFile(URL srcJarURL, URL destJarURL, MetaData jarMeta, boolean upload, boolean overwriting, boolean checkForBeans) throws AgoException {
        // Reduces the source URL's file part to its last path segment, after turning platform
        // separators into '/' (char 47). For example, "/dir/lib/x.jar" becomes "x.jar". That name
        // is used for the uploaded JAR, its metadata object and the bean descriptions.
        String jarName = srcJarURL.getFile();
        jarName = jarName.replace(File.separatorChar, '/');
        int idx = jarName.lastIndexOf(47);
        jarName = jarName.substring(idx + 1);

        JarInfo jarInfo = null;
        InputStream jarStream = null;
        Throwable loadBeansException = null;
        MalformedManifestHeaderWarnings headerWarnings = null;
        try {
            String[] pieces = AgoURLHelper.splitWebbaseURL(destJarURL);
            // The web base is the absolute path "/" + second element of the split + "/", resolved
            // against the destination URL's host. Every later upload URL is built relative to it.
            URL webbaseURL = new URL(destJarURL, new StringBuffer("/").append(pieces[1]).append("/").toString());
            if (checkForBeans) {
                try {
                    jarInfo = loadBeansFromJar(srcJarURL, jarName, webbaseURL);
                } catch (Throwable th) {
                    // Manifest header warnings are kept apart from other introspection failures,
                    // so the caller gets the warnings object itself rather than a wrapped
                    // introspection error.
                    if (AgoException.getParentException(th) instanceof MalformedManifestHeaderWarnings) {
                        headerWarnings = (MalformedManifestHeaderWarnings)AgoException.getParentException(th);
                    } else {
                        loadBeansException = th;
                    }
                    // After a failed introspection, the JAR is still loaded as a zip into the
                    // shared root loader. The stream is closed and nulled here so the outer
                    // finally does not close it again.
                    try {
                        jarStream = srcJarURL.openStream();
                        BeanLoader.getBeanLoader().loadZipFile(jarName, jarStream);
                    } finally {
                        if (jarStream != null) {
                            jarStream.close();
                        }
                        jarStream = null;
                    }
                }
            }

            if (m_statusDisplay != null) {
                m_statusDisplay.displayStatus(BeanStrings.getString(BeanStrings.STR_UPLOADING_JAR));
            }

            // The stream opened here is closed only by the outer finally block.
            if (upload) {
                jarStream = srcJarURL.openStream();
                uploadJarFile(webbaseURL, jarName, jarStream);
            }

            String contentType = "application/x-silver-imported-jar";
            if (jarMeta.getBooleanValue("IsEJBJar", false)) {
                contentType = ContentType.setSubtype(contentType, "EJBJar");
            }

            // When introspection was skipped or failed, jarInfo is null and the metadata gets an
            // empty OtherBeans list. jarMeta must not be null here, because getBooleanValue was
            // already called on it.
            uploadJarMeta(webbaseURL, jarMeta, jarInfo, jarName, overwriting, contentType);

            if (m_statusDisplay != null) {
                m_statusDisplay.displayStatus(BeanStrings.getString(BeanStrings.STR_IMPORT_SUCCESSFUL));
            }
        } catch (Exception e) {
            throw new AgoUnrecoverableSystemException(e, BeanStrings.getIC(), BeanStrings.ERR_MISC_IMPORT_ERROR);
        } finally {
            // Close errors are ignored so they cannot mask the result. The status line is cleared
            // whether or not the import succeeded.
            if (jarStream != null) {
                try {
                    jarStream.close();
                } catch (IOException e) {
                }
            }
            if (m_statusDisplay != null) {
                m_statusDisplay.displayStatus("");
            }

        }

        // Warnings take precedence over a recorded introspection exception. Either one is thrown
        // only after the upload and metadata writes have already succeeded.
        if (headerWarnings != null) {
            throw headerWarnings;
        } else if (loadBeansException != null) {
            throw new AgoBeanIntrospectionException(loadBeansException, BeanStrings.getIC(), BeanStrings.ERR_BEAN_INTROSPECTION_ERROR);
        } else {
            return jarInfo;
        }
    }

    /**
     * Creates a fresh child of the root loader for each JAR, so its classes are loaded apart from
     * earlier imports. Each bean found is written to the server before the JarInfo is returned.
     * Any Throwable is rethrown after the status line is cleared.
     */
    public JarInfo loadBeansFromJar(URL srcJarURL, String jarName, URL webbaseURL) throws Throwable {
        String msg = BeanStrings.getIC().buildMessage(BeanStrings.STR_ANALYZING_JAR_FILE, jarName, null);

        if (m_statusDisplay != null) {
            m_statusDisplay.displayStatus(msg);
        }

        Throwable failure;
        try {
            BeanLoader loader = BeanLoader.getBeanLoader().createChildLoader();
            JarInfo jarInfo = loader.loadJar(srcJarURL);
            int count = jarInfo.getCount();
            // Every name must be collected before the first processBeanInfo call, because getDesc
            // builds each bean's OtherBeans list from the full array.
            m_beanStrings = new String[count];

            int i;
            for(i = 0; i < count; ++i) {
                m_beanStrings[i] = jarInfo.getName(i);
            }

            for(i = 0; i < count; ++i) {
                processBeanInfo(m_beanStrings[i], jarInfo.getBeanInfo(i), webbaseURL, jarName);
            }

            return jarInfo;
        } catch (Throwable th) {
            failure = th;
        } finally {
            if (m_statusDisplay != null) {
                m_statusDisplay.displayStatus("");
            }

        }

        throw failure;
    }

    private void processBeanInfo(String beanString, BeanInfo info, URL webbaseURL, String jarName) throws Exception {
        String beanName = getBeanName(beanString);
        String msg = BeanStrings.getIC().buildMessage(BeanStrings.STR_IMPORTING, beanName, null);
        if (m_statusDisplay != null) {
            m_statusDisplay.displayStatus(msg);
        }

        MetaData desc = getDesc(beanString, info, jarName);

        // The description goes to the beans description path under the web base, in a file named
        // after the escaped short bean name, with the bean content type.
        URL beanURL = AgoURLHelper.buildUrlWithRelative(webbaseURL, AGC.getBeansDescPath());
        beanURL = AgoURLHelper.buildUrlWithRelative(beanURL, beanName);
        MetaDataStreamer.toURL(desc, beanURL, null, 0, null, DesTypes.CONTENT_TYPE_BEAN, null, false);
    }

    private void uploadJarFile(URL webbaseURL, String jarName, InputStream jarStream) throws IOException, MalformedURLException, AgoHTTPStatusException {
        // The JAR is PUT to the jars path under the web base, under its short file name.
        URL destJarURL = AgoURLHelper.buildUrlWithRelative(webbaseURL, AGC.getJarsPath());
        destJarURL = AgoURLHelper.buildUrlWithRelative(destJarURL, jarName);
        AgoUpload.put(destJarURL, jarStream, "application/x-jar-file");
    }

    /**
     * Writes the JAR metadata object and deletes existing "Java Bean" parts whose names are no
     * longer among this JAR's beans. A null jarMeta starts from an empty MetaData. A null jarInfo
     * gives an empty bean list, so every existing bean part is then deleted.
     */
    public static void uploadJarMeta(URL webbaseURL, MetaData jarMeta, JarInfo jarInfo, String jarName, boolean overwrite, String contentType) throws Exception {
        String date = null;
        // When not overwriting, a fixed date string is passed to MetaDataStreamer together with
        // overwrite=false. When overwriting, the date stays null.
        if (!overwrite) {
            date = "Fri, 6 Feb 1997 17:16:14 GMT";
        }

        MetaData meta = jarMeta == null ? new MetaData() : jarMeta;
        meta.setProperty("Name", jarName);
        int n = jarInfo != null ? jarInfo.getCount() : 0;
        String[] beans = new String[n];
        for(int i = 0; i < n; ++i) {
            beans[i] = getBeanName(jarInfo.getName(i));
        }

        meta.setValue("OtherBeans", beans);

        URL jarMetaDestURL = AgoURLHelper.buildUrlWithRelative(webbaseURL, AGC.getJarObjectsPath());
        jarMetaDestURL = AgoURLHelper.buildUrlWithRelative(jarMetaDestURL, jarName);

        // Pruning failures are swallowed, both for each part and for the whole lookup. A missing
        // or unreadable old object therefore never stops the metadata write below.
        try {
            if (AgoURLHelper.exists(jarMetaDestURL)) {
                DesObjectInfo doi = new DesObjectInfo(jarMetaDestURL, contentType, true);
                Enumeration parts = doi.getParts();
                while (parts.hasMoreElements()) {
                    DesObjectInfoPart part = (DesObjectInfoPart)parts.nextElement();
                    try {
                        String type = DesObjectInfoHelper.getTypeFromURL(part.getURL(), contentType);
                        if ("Java Bean".equals(type) && !Misc.contains(beans, part.getName())) {
                            AgoURLHelper.deleteURL(part.getURL());
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }

        MetaDataStreamer.toURL(meta, jarMetaDestURL, null, 0, null, contentType, date, overwrite);
    }
}
