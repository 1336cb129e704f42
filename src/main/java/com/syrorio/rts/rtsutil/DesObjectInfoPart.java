package com.syrorio.rts.rtsutil;

import com.syrorio.rt.util.AgoURLHelper;

import java.net.URL;

/**
 * Returned for each part of a design object, e.g. either a design meta or a media object
 */
public class DesObjectInfoPart
{
    /** Main information from a Design Meta data. */
    public static final String PART_DESIGN_META = "DesignMeta";

    /** Class file. */
    public static final String PART_CLASS_FILE = "ClassFile";

    /** HTML file. */
    public static final String PART_HTML_FILE = "HTMLFile";

    /** Information about a Java Bean. */
    public static final String PART_BEANS_FILE = "BeansFile";

    /** Jar Content file in Objectstore/Jars. */
    public static final String PART_JAR_FILE = "JARFile";

    /** Media Content file inside Objectstore/Images, Sounds, or General. */
    public static final String PART_MEDIA_OBJECT = "MediaObject";

    /** Directory. */
    public static final String PART_DIRECTORY = "Directory";

    /** Other design metadata, for information purposes. */
    public static final String PART_OTHER_DESIGN_META = "OtherDesignMeta";

    private String m_kind;
    private String m_path;
    private String m_pkg;
    private String m_name;
    private String m_extension;
    private String m_contentType;
    private boolean m_pathIsPackageRelative;

    private DesObjectInfo m_info;

    /**
     * @param kind not null
     * @param path not null
     * @param pkg maybe null
     * @param name maybe null
     * @param extension maybe null. Must be provided if name is provided. If name is not provided,
     *        the name and extension are taken from the name of the whole object.
     */
    DesObjectInfoPart(DesObjectInfo info, String kind, String path, String pkg,
                     String name, String extension, String contentType)
    {
        // A name without an extension is refused because getName derives the extension only when
        // it derives the name; otherwise it would later throw.
        if (info == null || kind == null || path == null)
            throw new IllegalArgumentException("Must provide object info, kind, and path.");
        if (name != null && extension == null)
            throw new IllegalArgumentException("If you provide a name, you must provide an extension also.");

        m_info = info;
        m_kind = kind;
        m_path = path;
        m_pkg = pkg;
        m_name = name;
        m_extension = extension;
        m_contentType = contentType;
    }

    /**
     * @return the content type given at construction, or for a media object the
     *         content type determined from the object; may be null.
     */
    public String getContentType() throws Exception
    {
        if (m_contentType == null)
        {
            // Only media objects derive a missing content type, and the result is cached. Other
            // kinds keep returning null.
            if (getKind().equals(PART_MEDIA_OBJECT))
                m_contentType = m_info.determineContentType();
        }

        return m_contentType;
    }

    /** @return The extension preceded by a dot, or emptystring; null until known */
    public String getExtension()
    {
        return m_extension;
    }

    /** @return One of the predefined PART_s */
    public String getKind()
    {
        return m_kind;
    }

    /** @return The name including the extension, or null if the object has no name. */
    public String getName() throws Exception
    {
        if (m_name == null)
        {
            String fullname = m_info.getName();
            if (fullname == null)
                return null;
            // Splits at the last dot: "splash.jpg" gives name "splash" and extension ".jpg". A
            // name with no dot, or only a leading dot such as ".cfg", is kept whole with extension
            // "". An extension given at construction takes precedence.
            int i = fullname.lastIndexOf('.');
            if (i > 0)
            {
                m_name = fullname.substring(0, i);
                if (m_extension == null)
                    m_extension = fullname.substring(i);
            }
            else
            {
                m_name = fullname;
                if (m_extension == null)
                    m_extension = "";
            }
        }

        if (m_extension == null)
            throw new RuntimeException ("m_extension is null.");

        return m_name + m_extension;
    }

    /** @return The package name of this part. */
    public String getPackage() throws Exception
    {
        if (m_pkg == null)
            m_pkg = m_info.getPackage();

        return m_pkg;
    }

    /** @return A string like "SilverStream/Meta/Agents/Types/" or "SilverStream/Objectstore/JavaBeans/" */
    public String getPath()
    {
        return m_path;
    }

    /** @return the UUE-style URL of this part*/
    public URL getURL() throws Exception
    {
        URL designMetaURL = m_info.getURL();
        if (designMetaURL == null)
        {
            // If no design meta, return null.
            return null;
        }

        URL webbaseURL = AgoURLHelper.getWebbaseURL(designMetaURL);

        String path = getPath();
        String pkg = getPackage();
        String name = getName();

        // Only the path gets a separator, e.g. "SilverStream/Objectstore/Images" becomes
        // "SilverStream/Objectstore/Images/". Package and name are appended exactly as returned.
        if (! path.endsWith("/"))
            path += '/';

        return AgoURLHelper.createAgHttpURL(webbaseURL + path + pkg + name);
    }
}
