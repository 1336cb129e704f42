package com.syrorio.rts.rtsutil;

import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.DataCursor;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.aghttp.AgoURLStreamHandlerFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A collection of helper methods for design objects.
 */
public class DesObjectInfoHelper
{
    /**
     * Clears the associated class names for a meta data.
     *
     * @param meta a meta data containing the classes
     * @param className a localized class name (e.g. "mypkg.MyClass" or "mypkg.MyClass.MyDegenClass") or
     * null for all class names.
     */
    public static void clearAssociatedClassNames(MetaData meta, String className)
    {
        // A null meta data or a missing ClassList leaves nothing to clear, so both return quietly.
        if (meta == null)
            return;

        MetaData classList = meta.findChild("ClassList", null, null);
        if (classList == null)
            return;

        // A null class name removes the whole ClassList, not just its entries.
        if (className == null)
            classList.remove();
        else
        {
            MetaData classEntry = classList.findChild("Class", "Name", className);
            if (classEntry != null)
            {
                // If this class entry is the only child, remove the whole ClassList
                if (classEntry.getPrev() == null && classEntry.getNext() == null)
                    classList.remove();
                else
                    classEntry.remove();
            }
        }
    }

    /**
     * Recursively deletes all children of the cursor, skipping generated classes.
     * @return true if all were deleted
     */
    private static boolean deleteChildrenClasses(DataCursor parentCursor) throws Exception
    {
        boolean allDeleted = true;

        // Works on a copy so the caller's cursor is not moved by the child traversal.
        DataCursor cursor = parentCursor.copyCursor();
        if (! cursor.gotoChild())
            return allDeleted;

        do
        {
            URL childURL = (URL)cursor.getProperty("URL");
            // Children whose URL contains "com/syrorio/gen" are kept and make the result false.
            // Because of the short-circuit, their subtrees are never visited. A child whose own
            // children were not all removed is also kept.
            if (childURL.toString().indexOf("com/syrorio/gen") > 0 || ! deleteChildrenClasses(cursor))
                allDeleted = false;
            else if (! deleteURL(childURL))
                allDeleted = false;
        }
        while (cursor.gotoNext());

        return allDeleted;
    }

    /**
     * @param url either a UUE URL or a design meta URL
     * @return true if deleted the design meta
     */
    public static boolean deleteItem(URL url) throws Exception
    {
        DesObjectInfo info = new DesObjectInfo(url, true);

        boolean result = false;

        // Packages are rejected before any part is touched, so nothing is deleted for them.
        if (info.getType().equals("Package"))
            throw new IllegalArgumentException("Use deletePackageRecursively() for packages.");

        // Every part is attempted even when an earlier deletion fails.
        for (int i = 0; i < info.getPartsCount(); i++)
        {
            DesObjectInfoPart part = info.getPart(i);

            URL partURL = part.getURL();
            boolean deleted = deleteURL(partURL);

            String kind = part.getKind();
            // Only design meta and media object parts set the result, and each such part
            // overwrites it. The last one processed decides the return value; other parts'
            // outcomes are ignored.
            if (kind.equals(DesObjectInfoPart.PART_DESIGN_META) ||
                kind.equals(DesObjectInfoPart.PART_MEDIA_OBJECT))
                result = deleted;
        }

        return result;
    }

    /**
     * @param url either a UUE URL or a design meta URL
     * @return true if deleted at least one design meta
     */
    public static boolean deletePackageRecursively(URL url) throws Exception
    {
        DesObjectInfo info = new DesObjectInfo(url, true);

        boolean deletedSomething = false;

        if (! info.getType().equals("Package"))
            throw new IllegalArgumentException("Use deleteItem() for individual items.");

        for (int i = 0; i < info.getPartsCount(); i++)
        {
            DesObjectInfoPart part = info.getPart(i);

            URL partURL = part.getURL();

            // Design meta parts are deleted directly. Any other part is treated as a container: it
            // is emptied first and deleted only if every child went.
            if (part.getKind().equals(DesObjectInfoPart.PART_DESIGN_META))
            {
                if (deleteURL(partURL))
                    deletedSomething = true;
            }
            else
            {
                // Integer.MAX_VALUE lets the store reach every nesting level of the container.
                RecursiveMDStore ds = new RecursiveMDStore(partURL, null, null, Integer.MAX_VALUE);
                if (deleteChildrenClasses(ds.getCursor()))
                {
                    if (deleteURL(partURL))
                        deletedSomething = true;
                }
            }
        }

        return deletedSomething;
    }

    private static boolean deleteURL(URL url) throws Exception {
        return AgoURLHelper.deleteURL(url, true);
    }

    /**
     * @param meta a meta data possibly containing the classes
     * @param className a SilverStream.xyzNS relative class name (e.g. "mypkg.MyClass" or
     *                  "mypkg.MyClass.MyDegenClass") or null for all class names.
     * @return an array of class names, or a single item with the value
     *         actualPackage.argName if no names are in the metadata.
     */
    public static String[] getAssociatedClassNames(MetaData meta, String className)
    {
        if (meta != null)
        {
            MetaData classList = meta.findChild("ClassList", null, null);
            if (classList != null)
            {
                if (className == null)
                {
                    // Gather all of the classes
                    Vector v = new Vector();

                    Enumeration enumeration = classList.depthFirstElements();
                    while (enumeration.hasMoreElements())
                    {
                        MetaData classEntry = (MetaData)enumeration.nextElement();
                        // Entries without InternalClassNames are skipped rather than contributing
                        // nulls.
                        String[] list = classEntry.getStringArrayValue("InternalClassNames");
                        if (! Misc.isEmpty(list))
                        {
                            for (int ndx = 0; ndx < list.length; ndx++)
                                v.addElement(list[ndx]);
                        }
                    }

                    // An empty result falls through to the name built from the meta data below.
                    if (v.size() > 0)
                        return (String[])Misc.vectorToArray(v, String.class);
                }
                else
                {
                    // When a class name is given but not found, or it has no internal names, the
                    // given name is returned alone.
                    MetaData classEntry = classList.findChild("Class", "Name", className);
                    if (classEntry != null)
                    {
                        String[] list = classEntry.getStringArrayValue("InternalClassNames");
                        if (! Misc.isEmpty(list))
                            return list;
                    }
                }
            }
        }

        // If it is not in meta, return (package name) + (.) + (arg name)
        if (className == null)
        {
            // Builds "package.Name", e.g. PackageName "mypkg" and Name "MyClass" give
            // "mypkg.MyClass". An empty package gives "MyClass" with no leading dot.
            className = meta.getStringValue("PackageName", "");
            if (! StringMisc.isEmpty(className))
                className = className + ".";
            className = className + meta.getStringValue("Name");
        }

        return StringMisc.toStringArray(className);

    }

    /**
     * Returns a list of URL objects associated with a design element, either URLs
     * of the front end parts of a design element or the locations of media objects.
     *
     * @param url either a UUE URL or a design meta URL
     * @return an array of URLs other than the given one, or null if there are no parts
     *         or the URL could not be resolved
     * @exception Exception
     */
    public static URL[] getAssociatedURLs(URL url, String contentType) throws Exception
    {
        try {
            DesObjectInfo info = new DesObjectInfo(url, contentType, true, true);
            int count = info.getPartsCount();
            // Zero parts gives null. Parts that all match the given URL give an empty array
            // instead.
            if (count == 0)
                return null;

            Vector v = new Vector();
            for (int i = 0; i < count; i++)
            {
                DesObjectInfoPart part = info.getPart(i);
                URL partURL = part.getURL();
                // The given URL is left out using pathsEqual rules, so a trailing slash or a case
                // difference still counts as the same URL.
                if (! urlsEqual(url, partURL))
                    v.addElement(partURL);
            }

            URL[] result = new URL[v.size()];
            v.copyInto(result);
            return result;
        }
        catch (IllegalStateException e)
        {
            // An IllegalStateException while resolving the design object is reported as null
            // rather than thrown.
            return null;
        }
    }

    /**
     * @param webbaseURL the URL of the webbase to search
     * @param meta MetaData for the object in question
     * @return an array of URLs
     */
    public static URL[] getIDLClasses(URL webbaseURL, MetaData meta) throws MalformedMetaDataException, IOException, AgoUnrecoverableSystemException, AgoSecurityException, AgoException {
        return AgoURLHelper.getIDLClasses(webbaseURL, meta);
    }

    /**
     * @param url either a UUE URL or a design meta URL
     * @return an array of URLs of the classes and jars inside a jar
     */
    public static URL[] getJarContentsURLs(URL url, String contentType) throws Exception {
        DesObjectInfo info = new DesObjectInfo(url, contentType, true);
        int count = info.getPartsCount();

        Vector v = new Vector();
        for (int i = 0; i < count; i++)
        {
            DesObjectInfoPart part = info.getPart(i);
            String kind = part.getKind();
            // Only class, beans, jar and media parts are returned, never directories, HTML or
            // design meta. The result is never null.
            if (kind.equals(DesObjectInfoPart.PART_CLASS_FILE) ||
                kind.equals(DesObjectInfoPart.PART_BEANS_FILE) ||
                kind.equals(DesObjectInfoPart.PART_JAR_FILE) ||
                kind.equals(DesObjectInfoPart.PART_MEDIA_OBJECT))
                v.addElement(part.getURL());
        }

        URL[] result = new URL[v.size()];
        v.copyInto(result);
        return result;
    }

    /**
     * Returns an English description of the type of media for a global
     * content type, for displays.
     * @param contentType an HTTP-style global content type, e.g.
     *        image/jpeg or audio/wav
     * @return something like "JAR", "Image", "Sound", or "General element".
     */
    public static String getMediaType(String contentType) {
        // The jar-like types are checked before the major type, so "application/zip" reports "JAR"
        // rather than "General element".
        if ("application/zip".equals(contentType) ||
            "application/jar".equals(contentType) ||
            "application/x-jar".equals(contentType) ||
            "application/x-jar-file".equals(contentType))
            return "JAR";

        // Null or slash-less content types fall through to "General element". The major type is
        // compared case-sensitively, so "Image/png" is also "General element".
        int index = contentType == null ? -1 : contentType.indexOf('/');
        if (index != -1) {
            String type = contentType.substring(0, index);
            if ("image".equals(type))
                return "Image";
            if ("audio".equals(type))
                return "Sound";
        }
        return "General element";
    }

    /**
     * @see DesObjectInfo#determineType
     */
    public static String getTypeFromURL(URL url, String contentType)
    {
        try
        {
            DesObjectInfo info = new DesObjectInfo(url, contentType, false);
            return info.determineType();
        }
        catch (Exception ex)
        {
            // Any failure while determining the type is rethrown wrapped in an unchecked
            // AgoApplicationException.
            throw new AgoApplicationException(ex, "determineType() returned an Exception.");
        }
    }

    /**
     * Given a type, reconstruct a design object URL. The
     * reverse of getTypeFromURL
     * @param type A non-null type.
     * @param webbaseURL A non-null base-level URL, example http://webbase.example:12345.
     * @param name required for all but the "group" project tree nodes. Plus only
     *        meaningful with the "atomic" project tree nodes. For example
     *        "Customer", "getbalance.xlr", "splash.jpg".
     * @param packageName required for the "Package" and the "Application
     *        Object" types.
     * @return an URL of an object. Example: http://webbase.example:4185/SilverStream/Meta/Agents/Types/animals_NS/Dog.
     */
    public static URL getURLFromType(String type, URL webbaseURL,
                                     String name, String packageName)
        throws MalformedURLException
    {
        // Turns a dotted package into a path with a trailing slash, e.g. "animals.NS" becomes
        // "animals/NS/". An empty package stays empty, so no stray slash is added.
        if (packageName != null) {
            packageName = packageName.replace('.','/');
            if (packageName.length() > 0 && !packageName.endsWith("/"))
                packageName = packageName + '/';
        }

        // Type names are matched exactly and case-sensitively. The plural collection types ignore
        // name and packageName; only "Package" and "Application Object" use the package path.
        if (type.equals("Forms"))
            return makeAgHttpURL(webbaseURL, "SilverStream/Meta/Forms/");
        else if (type.equals("Views"))
            return makeAgHttpURL(webbaseURL, "SilverStream/Meta/Views/");
        else if (type.equals("Pages"))
            return makeAgHttpURL(webbaseURL, "SilverStream/Pages/");
        else if (type.equals("EJB JARs & Media"))
            return makeAgHttpURL(webbaseURL, "SilverStream/Objectstore/");
        else if (type.equals("Jars"))
            return makeAgHttpURL(webbaseURL, "SilverStream/Objectstore/Jars/");
        else if (type.equals("JavaBeans"))
            return makeAgHttpURL(webbaseURL, "SilverStream/Objectstore/JavaBeans/");
        else if (type.equals("Images"))
            return makeAgHttpURL(webbaseURL, "SilverStream/Objectstore/Images/");
        else if (type.equals("Sounds"))
            return makeAgHttpURL(webbaseURL, "SilverStream/Objectstore/Sounds/");
        else if (type.equals("General"))
            return makeAgHttpURL(webbaseURL, "SilverStream/Objectstore/General/");
        else if (type.equals("Objects"))
            return makeAgHttpURL(webbaseURL, "SilverStream/Meta/Agents/Types/");
        else if (type.equals("Package"))
            return makeAgHttpURL(webbaseURL, "SilverStream/Meta/Agents/Types/" + packageName);
        else if (type.equals("Form"))
            return makeAgHttpURL(webbaseURL, "SilverStream/Meta/Forms/" + name);
        else if (type.equals("View"))
            return makeAgHttpURL(webbaseURL, "SilverStream/Meta/Views/" + name);
        else if (type.equals("Page"))
            return makeAgHttpURL(webbaseURL, "SilverStream/Pages/" + name);
        else if (type.equals("JAR"))
            return makeAgHttpURL(webbaseURL, "SilverStream/Objectstore/Jars/" + name);
        else if (type.equals("Java Bean"))
            return makeAgHttpURL(webbaseURL, "SilverStream/Objectstore/JavaBeans/" + name);
        else if (type.equals("Image"))
            return makeAgHttpURL(webbaseURL, "SilverStream/Objectstore/Images/" + name);
        else if (type.equals("Sound"))
            return makeAgHttpURL(webbaseURL, "SilverStream/Objectstore/Sounds/" + name);
        else if (type.equals("General element"))
            return makeAgHttpURL(webbaseURL, "SilverStream/Objectstore/General/" + name);
        else if (type.equals("Application Object"))
            return makeAgHttpURL(webbaseURL, "SilverStream/Meta/Agents/Types/" + packageName + name);
        else
            throw new IllegalArgumentException("DesObjectInfoHelper unknown type: " + type);
    }

    private static URL makeAgHttpURL(URL webbaseURL, String spec) throws MalformedURLException {
        return new URL(webbaseURL, spec, AgoURLStreamHandlerFactory.getURLStreamHandler(webbaseURL.getProtocol()));
    }

    /**
     * Strips at most one trailing slash from each path and ignores case, so "a/B/" equals "A/b"
     * but "a//" does not equal "a".
     */
    public static boolean pathsEqual(String p1, String p2) {
        if (p1.endsWith("/"))
            p1 = p1.substring(0, p1.length() - 1);
        if (p2.endsWith("/"))
            p2 = p2.substring(0, p2.length() - 1);
        return p1.equalsIgnoreCase(p2);
    }

    /**
     * Stores an array of local class names in the meta data, under an entry
     * named after the first class name.
     * @param meta a non-null meta data
     * @param classNames an array of local class names.
     * @param resetList true to clear an existing class list first
     */
    public static void storeAssociatedClassNames(MetaData meta, String[] classNames,
                                                 boolean resetList)
    {
        // Precondition: classNames has at least one element, because its first name keys the
        // entry.
        MetaData classList = meta.findChild("ClassList", null, null);
        if (classList == null)
        {
            classList = new MetaData("ClassList");
            meta.addChildIfNotPresent(classList);
        }
        else if (resetList)
        {
            classList.clear();
        }

        MetaData classEntry = classList.findChild("Class", "Name", classNames[0]);
        if (classEntry == null)
        {
            classEntry = new MetaData("Class");
            classEntry.setValue("Name", classNames[0]);

            classList.addChildIfNotPresent(classEntry);
        }

        // Replaces any names previously stored under this entry rather than merging with them.
        classEntry.setValue("InternalClassNames", classNames);
    }

    public static boolean urlsEqual(URL u1, URL u2) {
        // Compares the full string form, so scheme and host are also matched case-insensitively.
        return pathsEqual(u1.toString(), u2.toString());
    }
}
