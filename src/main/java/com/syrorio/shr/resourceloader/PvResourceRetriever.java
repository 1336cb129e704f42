package com.syrorio.shr.resourceloader;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StreamHelper;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.util.ListFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Vector;

/**
 * This is a private implementation
 *
 */
public abstract class PvResourceRetriever implements AgiResourceRetriever
{
    /**
     * Lazily filled by hasClass and hasResource on first use and never cleared here, so later
     * changes to the underlying source are not seen by those checks.
     */
    protected URL m_resURL;
    protected String[] m_classNames;
    protected String[] m_resourceNames;

    /**
     * Leaves m_resURL null. Methods that dereference it, such as getResourceSourceName, then throw
     * once a resource matches.
     */
    PvResourceRetriever() {/* noop */}

    /**
     * Construct from a String with path name
     *
     * @param sourcePath        the path name, such as C:\\ag71new\\shr\\shr.jar
     *
     * @exception AgoUnrecoverableSystemException       Unrecoverable system error
     * @exception AgoSecurityException                  Security precaution error
     * @exception FileNotFoundException                 Resource to access cannot be found
     * @exception IOException                           I/O error
     */
    public PvResourceRetriever(String sourcePath)
    throws FileNotFoundException, IOException, AgoSecurityException,
           AgoUnrecoverableSystemException
    {
        // The path is turned into a URL first, so the existence check in the URL constructor
        // applies here too.
        this(AgoURLHelper.createAgHttpURL(sourcePath));
    }

    /**
     * Construct a URL
     *
     * @param sourceURL         Resource URL
     *
     * @exception AgoUnrecoverableSystemException       Unrecoverable system error
     * @exception AgoSecurityException                  Security precaution error
     * @exception FileNotFoundException                 Resource to access cannot be found
     * @exception IOException                           I/O error
     */
    public PvResourceRetriever(URL sourceURL)
    throws FileNotFoundException, IOException, AgoSecurityException,
           AgoUnrecoverableSystemException
    {
        // A null URL skips the existence check and is stored as is. Only a non-null URL that does
        // not exist is rejected.
        if (sourceURL != null && AgoURLHelper.exists(sourceURL) == false)
        {
            throw new FileNotFoundException(sourceURL.toString());
        }
        m_resURL = sourceURL;
    }

    /**
     * Return an array with the file name of m_resURL as the only element.
     */
    public String[] getSourceNames()
    {
        // The result is built from the file-name part of m_resURL only, not the full URL.
        return StringMisc.toStringArray(AgoURLHelper.getUrlFileName(m_resURL));
    }

    public String getSourceNames( String separator )
    {
        // The names are joined with the given separator. With a single name, no separator appears
        // in the result.
        return makeClasspath( getSourceNames(), separator );
    }

    public String getResourceSourceName( String resourceName )
    {
        // Membership comes from the cached name list, so the full URL is returned for any resource
        // listed by getResourceNames.
        if ( hasResource( resourceName ) )
        {
            return m_resURL.toString();
        }
        return null;
    }

    public String getClassSourceName( String className )
    {
        return( getResourceSourceName(
                    StringMisc.packageNameToFilePath( className, '/' ) + ".class" ) );
    }

    /**
     * Return the contents of the named resource as a byte array.
     * @param resourceName the name of a resource.
     */
    public byte[] getResourceContents(String resourceName) throws Exception
    {
        InputStream input=null;
        OutputStream output=null;
        byte[] contents=null;
        try
        {
            // If this throws, input stays null and nothing needs closing. If the copy throws, both
            // streams are still closed in the finally block.
            input = getResourceAsInputStream(resourceName);
            output = new ByteArrayOutputStream();
            StreamHelper.copyOut(input, output);
            contents = ((ByteArrayOutputStream)output).toByteArray();
        }
        finally
        {
            if (input!=null)
                input.close();
            if (output!=null)
                output.close();
        }
        return contents;
    }

    /**
     * Get extra resource info not available elsewhere.
     *
     * If a retriever implements this method, it should
     * return an object of type RetrieverResource, or a derivative
     * thereof. If not, it can just not override this method, which
     * will cause it to return null.
     *
     * @param resourceName the name of a resource.
     */
    public RetrieverResource getRetrieverResource(String resourceName)
        throws ResourceNotFoundException, AgoException,
               IOException, MalformedMetaDataException
    {
        // Subclasses without extra metadata keep this null. getResourceMimeType then returns null
        // as well.
        return null;
    }

    /**
     * Get the MIME type for a resource contained by this retriever.
     *
     * @param resourceName the name of a resource.
     */
    public String getResourceMimeType(String resourceName)
        throws AgoException, IOException,
               ResourceNotFoundException, MalformedMetaDataException
    {
        RetrieverResource resource = null;

        // The MIME type is only known through a RetrieverResource. A null resource gives a null
        // type, not an exception.
        if ((resource = getRetrieverResource(resourceName))!=null)
            return resource.getMimeType();

        return null;
    }

    public InputStream getClassAsInputStream(String className) throws Exception
    {
        try
        {
            // Only ResourceNotFoundException is turned into ClassNotFoundException. Any other
            // failure propagates unchanged.
            return getResourceAsInputStream(StringMisc.packageNameToFilePath(className, '/') + ".class");
        }
        catch (ResourceNotFoundException e)
        {
            throw new ClassNotFoundException(e.getResourceName());
        }
    }

    public static String resourceNameToClassName(String resourceName)
    {
        return StringMisc.removeExtension(StringMisc.filePathToPackageName(resourceName));
    }

    public static String classNameToResourceName(String className)
    {
        return StringMisc.packageNameToFilePath(className, '/') + ".class";
    }

    /**
     * Convert name like:
     *
     *     	com.mycompany.mypackage.somehingorother.xyz
     *
     *  into:
     *
     *      com/mycompany/mypackage/somethingorother.xyz
     */
    public static String packageWithExtToResourceName( String name )
    {
        // Example: "a.b.c.xyz" becomes "a/b/c.xyz". "a.xyz" has one period and is returned
        // unchanged, and so is ".xyz", whose only period is at index 0.
        int lastPeriodIndex = name.lastIndexOf( '.' );

        //
        //  Only convert names that contain at least two periods
        //
        if (    lastPeriodIndex > 0
                &&
                name.lastIndexOf( '.', lastPeriodIndex-1 ) >= 0  )
        {
            String prefix = name.substring( 0, lastPeriodIndex );

            prefix = prefix.replace( '.', '/' );

            name = prefix + name.substring( lastPeriodIndex );
        }
        return name;
    }

    /**
     * This converts the class names in the first list and puts the result in the second list.
     *
     * @param classNames the classes to convert.
     * @param resourceNames the list for the resource names. The resource
     *                      names will be appended to this list.
     */
    public static void classNamesToResourceNames(List classNames, List resourceNames)
    {
        for (int i=0, length=classNames.size(); i < length; i++)
            resourceNames.add(classNameToResourceName((String)classNames.get(i)));
    }

    /**
     * This converts the resource names ending in .class in the first list and puts the result in the second list.
     *
     * @param resourceNames the resources to convert.
     * @param classNames the list for the class names. The class
     *                      names will be appended to this list.
     */
    public static void resourceNamesToClassNames(List resourceNames, List classNames)
    {
        String resourceName=null;
        for (int i=0, length=resourceNames.size(); i < length; i++)
        {
            resourceName = (String)resourceNames.get(i);
            // Matching ignores case, so "X.CLASS" is converted too. Names without the suffix are
            // skipped rather than rejected.
            if (StringMisc.endsWithIgnoreCase(resourceName, ".class"))
                classNames.add(resourceNameToClassName(resourceName));
        }
    }

    public static String guessMimeType(String resourceName, byte[] resourceContents)
    {
        String mimeType=null;
        InputStream input=null;

        // The manifest check comes first so that manifest names get their own type no matter what
        // the bytes look like.
        if (AgManifest.isManifestName(resourceName))
            mimeType = "manifest/manifest";
        if (mimeType==null)
        {
            input = new ByteArrayInputStream(resourceContents);
            try
            {
                // An IOException here leaves mimeType null, so the generic fallback type below is
                // used.
                mimeType = guessContentTypeFromStream(input);
            }
            catch (IOException ioe) { /* ignore */ }
            finally
            {
                try
                {
                    input.close();
                }
                catch (Exception e) { /* ignore */ }
            }
        }
        // The result is never null: anything unrecognised gets this fallback type.
        if (mimeType==null)
            mimeType = "input-stream/input-stream";
        return mimeType;
    }

    /**
     * Return the contents of the named class as a byte array.
     * @param className the name of a class.
     */
    public byte[] getClassContents(String className) throws Exception
    {
        try
        {
            return getResourceContents(classNameToResourceName(className));
        }
        catch (ResourceNotFoundException e)
        {
            throw new ClassNotFoundException(e.getResourceName());
        }
    }

    public String[] getClassNames()
    throws IOException, AgoException, MalformedMetaDataException
    {
        String[] resourceNames = getResourceNames();
        Vector v = new Vector();
        for (int count=0, length=resourceNames.length; count < length; count++)
        {
            // Unlike resourceNamesToClassNames, this suffix test is case-sensitive. The 6 removed
            // below is the length of ".class", so "com/x/Y.class" is trimmed to "com/x/Y" before
            // conversion.
            if (resourceNames[count].endsWith(".class"))
                v.addElement(
                    StringMisc.filePathToPackageName(
                        resourceNames[count].substring(0,resourceNames[count].length()-6)));
        }
        return (String[])Misc.vectorToArray(v, String.class);
    }

    public String[] getResourceNames(String regExp)
    throws AgoException, IOException, MalformedMetaDataException
    {
        return (String[])Misc.listToArray(
                    ListFilter.filter(getResourceNames(), regExp, true),
                    String.class);
    }

    /**
     * Does the retriever have the requested resource?
     * @param resourceName     the name of a resource.
     */
    public boolean hasResource(String resourceName)
    {
        // A failed listing leaves the cache null. The next call tries again, and until it succeeds
        // every lookup answers false.
        if (m_resourceNames==null)
        {
            try {
                m_resourceNames = getResourceNames();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return (m_resourceNames!=null) ?
                Misc.contains(m_resourceNames, resourceName) :
                false;
    }

    /**
     * Does the retriever have the requested class?
     * @param className     the name of a class.
     */
    public boolean hasClass(String className)
    {
        // Same caching rule as hasResource: the list is retried on every call until getClassNames
        // succeeds.
        if (m_classNames==null)
        {
            try {
                m_classNames = getClassNames();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return (m_classNames!=null) ?
                Misc.contains(m_classNames, className) :
                false;
    }

    /**
     *  Indicate whether or not the named jar is loaded.
     *  This implementation always returns false.
     */
    public boolean isJarLoaded(String jarName)
    {
        return false;
    }

    public URL getRetrieverUrl()
    {
        return m_resURL;
    }

    /**
     * Returns the retriever's own URL, not a per-resource URL, for any resource it holds.
     */
    public URL getSourceOfResource(String resourceName)
    {
        if (hasResource(resourceName))
            return m_resURL;
        else
            return null;
    }

    public URL getSourceOfClass(String className)
    {
        if (hasClass(className))
            return m_resURL;
        else
            return null;
    }

    public URL getResource(String resourceName)
    {
        return null;
    }

    /**
     * A retriever can contain files necessary to deploy an XML document.
     *
     * This method creates a new retriever to contain the closure of those requisites.
     *
     * @param cacheDir the cache directory.
     * @param thisURL
     *                   URL of the directory that the cached JARs reside in
     * @return a MultiSrcResourceRetriever containing the closure.
     */
    public MultiSrcResourceRetriever getClosureRetriever(
                File   cacheDir,
                URL    thisURL)
        throws AgoUnrecoverableSystemException, AgoSecurityException,
               MalformedURLException, AgoException,
               IOException, MalformedMetaDataException
    {
        MultiSrcResourceRetriever retriever = new MultiSrcResourceRetriever();

        addClosureToRetriever(retriever, cacheDir, thisURL);
        return retriever;
    }

    /**
     * Add to the retriever the closure for this XML document definition.
     * @see #getClosureRetriever(File, URL)
     * @return true, if this retriever was added to the retriever.
     */
    protected boolean addClosureToRetriever(
                MultiSrcResourceRetriever retriever,
                File   cacheDir,
                URL    thisURL)
        throws AgoUnrecoverableSystemException, AgoSecurityException,
               MalformedURLException, AgoException, IOException,
               MalformedMetaDataException
    {
        // The base class adds only itself. cacheDir and thisURL are left for overriding classes.
        return retriever.addRetriever(this);
    }

    public abstract String[] getResourceNames() throws AgoException, IOException, MalformedMetaDataException;

    /**
     * Get the last modified time of the requested resource.
     *
     * @param resourceName      name of requested resource
     * @return the last modified time of the resource, or 0 if unknown.
     */
    public long getLastModified(String resourceName)
    {
        URL theURL=null;
        try
        {
            // getResource returns null in this class, so the result stays 0 unless a subclass
            // supplies a URL. Any exception is also reported as 0.
            return (theURL = getResource(resourceName)) == null ?
                    0 : AgoURLHelper.getLastModified(theURL);
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public abstract InputStream getResourceAsInputStream(String resourceName)
        throws Exception;

    public void dump(PrintStream out, int indent)
    {
        String[] sourceNames = getSourceNames();

        // Only the first source name is printed.
        out.println(
            Misc.getIndent(indent)  +
            this                    + " " +
            sourceNames[0]);
    }

    long getLastModified() {return 0;}

    URL getURL() {return m_resURL;}

    private static String guessContentTypeFromStream(InputStream is) throws IOException
    {
        // The library call marks and resets the stream itself, so the stream is back at its start
        // for the check below. This relies on mark support, which ByteArrayInputStream has.
        String contentType = URLConnection.guessContentTypeFromStream(is);

        if (contentType == null)
        {
            // check for a serialized Java object
            is.mark(10);
            // 0xAC 0xED is the Java object serialization stream magic. The reset returns to the
            // start, so the four extra reads do not affect the result.
            int first = is.read();
            int second = is.read();
            is.read();
            is.read();
            is.read();
            is.read();
            is.reset();
            if (first == 0xac && second == 0xed)
            {
                contentType = "application/java-serialized-object";
            }
        }

        return contentType;
    }
    private static String makeClasspath(String[] names, String separator)
    {
        int namelen = names.length;
        StringBuffer cpath = new StringBuffer();

        for (int i = 0; i < namelen; i++) {
            // A separator is written before every name and the leading one is cut off at the end.
            // Example: {"a.jar", "b/"} with ";" builds ";a.jar;b" and returns "a.jar;b".
            cpath.append(separator);
            cpath.append(StringMisc.removeTrailingFileSeparator(names[i]));
        }
        return cpath.substring(separator.length());
    }
}
