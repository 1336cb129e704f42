package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.ContentType;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rts.adminapi.AgiAdmDatabase;
import com.syrorio.rts.adminapi.AgiAdmDesignElement;
import com.syrorio.rts.adminapi.AgiAdmDirectory;
import com.syrorio.rts.adminapi.AgiAdmElement;
import com.syrorio.rts.adminapi.AgiAdmPublishMgr;
import com.syrorio.rts.rtsutil.DBMDUtil;
import com.syrorio.rts.rtsutil.DesMisc;
import com.syrorio.rts.rtsutil.DesObjectInfoHelper;
import com.syrorio.rts.rtsutil.URLLocs;

import java.applet.Applet;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

/**
 * A class for publishing design elements, packages and database tables
 * to a destination database.
 *
 */

public class PvAdmPublishMgr implements AgiAdmPublishMgr
{
    /**
     * Set only by publishTables and read by commitChanges, so publishTables must run first on the
     * same instance. commitChanges reassigns it to the stripped copy.
     */
    private MetaData m_analysis;
    private URL m_destTablesURL;

    /**
     * Resource manager whose numbered messages back every exception and description this class
     * produces.
     */
    private AgoRsrcMgr m_IC = PvrAdmResources.getIC();

/**
 * A method to commit the analyzed changes that need to be applied 
 * to the destination database.
 *
 * @exception  AgoSecurityException the user does not possess the required privileges
 *                to perform this operation
 * @exception  AgoUnrecoverableSystemException an unrecoverable error occurred
 */

public void commitChanges() throws AgoUnrecoverableSystemException, AgoSecurityException
{
    // Any failure in either step is reported through message 36.
    try
        {
        // strip off the mapDef entries that indicate we're supposed
        // to ignore the change  -- so they won't be pushed to the destTables.ads
        m_analysis = DBMDUtil.subtractIgnoredMeta(m_analysis);

        // The target is the tables URL that publishTables stored. Ignored entries must be removed
        // before this post, or they would be written to the destination tables.
        PvAdmElement.postToURL(m_analysis, m_destTablesURL, null, 0, null, false);
        }
    catch (Exception e)
        {
        PvAdmHelper.handleException(e, m_IC, 36, true);
        } // end catch
}

/**
 * A protected method to return an URL that represents
 * the source to be used for publishing. The source URL can be different
 * from the URL of the Design element object from which it is obtained.
 *
 * @param  urlObj          the URL that represents the Design element object
 * @param  elementType     the type of the Design element object
 */

private URL computeSourceURL(URL urlObj, String elementType) throws MalformedURLException
{
    // a Form, View or Application Object design element object is represented by the binary representation of the object
    URL sourceURL = null;

    // These types are read in binary form. For example, ".../Orders" becomes
    // ".../Orders?access-mode=binary". urlObj is expected to carry no query string, since "?" is
    // appended without checking.
    if ( elementType.equals("Form") ||
         elementType.equals("View") ||
         elementType.equals("Application Object") ||
         elementType.equals("Deployment plan") ||
         elementType.equals("JAR") )
        {
        sourceURL = AgoURLHelper.createAgHttpURL(new StringBuffer().append(urlObj).append("?access-mode=binary").toString());
        }
    else if ( elementType.equals("Page") )
        {
        // a Page design element object is represented by the design mode representation of the object
        sourceURL = AgoURLHelper.createAgHttpURL(new StringBuffer().append(urlObj).append("?access-mode=design").toString());
        }
    else if ( elementType.equals("Table") )
        {
        // a Table can't be published as a design element
        throw new AgoApplicationException(null,m_IC, 157);
        }
    else if ( elementType.equals("Deployed Object") )
        {
        // we can't publish a Deployed Object
        throw new AgoApplicationException(null,m_IC, 320);
        }
    else
        {
        // Any other type is published from its own URL unchanged.
        sourceURL = urlObj;
        } // end else

    return sourceURL;
}

/**
 * A protected method to construct the destination directory hierarchy leading up to
 * the package.
 *
 * @param  strDestURL          the destination URL 
 */

private void constructDestinationDirectories(String strDestURL) throws Exception
{
    int index = strDestURL.lastIndexOf('/');

    // Without a slash no parent directory can be derived.
    if ( index == -1 )
        {
        throw new AgoApplicationException(new StringBuffer().append("error constructing package directory hierarchy for ").append(strDestURL).toString());
        }

    strDestURL.substring(index + 1);

    String packageParentURL = strDestURL.substring(0, index + 1);
    URL packageParentURLObj = AgoURLHelper.createAgHttpURL(packageParentURL);

    // Ancestors are created top-down. The recursion runs first, so each parent exists before its
    // child directory is posted. The walk stops at the first ancestor that already exists.
    if ( !AgoURLHelper.exists(packageParentURLObj) )
        {
        constructDestinationDirectories(packageParentURL.substring(0, packageParentURL.length() - 2));
        internalCreatePackage(packageParentURLObj, packageParentURL);
        } // end if
}

/**
 * A protected method to construct the package directory entry
 *
 * @param  urlObj            the URL object pointing to the Design element object to be published
 * @param  destURL          the destination URL 
 */

private static void internalCreatePackage(URL urlObj, String destURL) throws Exception
{
    // Need to create the package directory, first copy over the meta-data of the directory.
    int index = destURL.lastIndexOf('/');

    if ( index == -1 )
        {
        throw new AgoApplicationException(new StringBuffer().append("error constructing package directory hierarchy for ").append(destURL).toString());
        }

    // The package name is the text after the last slash.
    String packageName = destURL.substring(index + 1);

    MetaData md = new MetaData();
    md.setProperty("Name", packageName);

    // DO it for Design Access
    PvAdmElement.postToURL(md, urlObj, null, 0, "com.syrorio.srv.ambry.ResourceClass.Directory", "text/x-silver-package", null, false);

    // URLs under the class path get only the design-side directory. All others also get the
    // matching application object directory.
    if ( destURL.indexOf(AGC.getClassPath()) < 0 )
        {
        // Get the application object directory of the destination URL
        // DO it for Application Object Access
        URL appURLObj = AgoURLHelper.getAppObjPackageURL(urlObj);

        PvAdmElement.postToURL(md, appURLObj, null, 0, "com.syrorio.srv.ambry.ResourceClass.Directory", "text/x-silver-package", null, false);
        }
}

public void publish(Enumeration elements, int options, AgiAdmDatabase destDatabase) 
        throws AgoUnrecoverableSystemException, AgoSecurityException
{
    try
    {
        // query applet context - exception is thrown if not null
        Applet applet = AGC.getApplet();

        // Publishing is refused inside an applet (message 160).
        if (applet != null)
            throw new AgoApplicationException(null, m_IC, 160);

    while (elements.hasMoreElements()) 
        {
        AgiAdmElement element = (AgiAdmElement) elements.nextElement();
        // Only design elements and directories typed "Package" qualify. Anything else aborts the
        // whole loop.
        if ( !( (element instanceof AgiAdmDesignElement) || ((element instanceof AgiAdmDirectory) && element.getType().equals("Package")) ) )
            {
            // only design elements and packages can be published
            throw new AgoApplicationException(null,m_IC, 2, element.getClass().getName(), null);
            }

        element.getName();
        String elementType = element.getType();
        URL urlObj = element.getURL();

        // Bit 1 of options strips design info and bit 2 recurses into subpackages, so options 3
        // requests both. Associated files are never stripped here.
        boolean strip = ((options & 1) > 0);

        // This throws for Table and Deployed Object. Elements already handled earlier in the
        // enumeration stay published.
        URL sourceURL = computeSourceURL(urlObj, elementType);
        URL destURL = destDatabase.getURL();
        boolean recursive = ((options & 2) > 0);

        // Packages are published from urlObj, not from the query-bearing source URL.
        if ( elementType.equals("Package") )
            {
            // publish package along with contents
            publishPackage(urlObj, destURL, strip, recursive);
            }
        else
            {
            // publish the object
            publishURL(sourceURL, urlObj, strip, destURL);

            // publish associated images and linked files
            URL[] associatedURLObjs = DesObjectInfoHelper.getAssociatedURLs(urlObj, PvAdmHelper.mapElementTypeToContentType(elementType));
            if ( associatedURLObjs != null )
                {
                for ( int k = 0; k < associatedURLObjs.length; k++ )
                    {
                    URL associatedURLObj = associatedURLObjs[k];

                    // Associated files that do not exist are skipped silently.
                    if ( AgoURLHelper.exists(associatedURLObj) )
                        {
                        publishURL(associatedURLObj, associatedURLObj, false, destURL);
                        } // end if
                    } // end for
                } // end if
            } // end else
        } // end while
    }
    catch (Exception e)
    {
        // Every failure, including the applet and type checks, is reported through message 36.
        PvAdmHelper.handleException(e, m_IC, 36, true);
    } // end catch
} // end publish

// publish package and its contents
// destURL is the root of the database to publish to
private void publishPackage(URL srcPackageURLObj, URL destURL, boolean strip, boolean recursive) throws Exception
{
    // get the package meta data to find out the package content
    MetaData md = new MetaData();
    // Returns the first entry of the package listing. The loop follows getNextMetaData until it
    // returns null.
    MetaData contentMD = PvAdmElement.getFromURL(srcPackageURLObj, md);

    // enumerate package name entries
    while (contentMD != null)
    {
        md = contentMD;
        String name = (String) md.getProperty("Name");
        URL urlObj = AgoURLHelper.buildUrlWithRelative(srcPackageURLObj, name);

        // determine whether the object is a package and if we need to publish it recursively
        if ( ContentType.isPackage(null, md) )
            {
            // Without recursion only the subpackage container is copied, not its contents.
            if ( recursive )
                {
                publishPackage(urlObj, destURL, strip, recursive);
                }
            else
                {
                // publish the package container
                publishPackageItem(urlObj, destURL);
                } // end else
            }
        else
            {
            // url could be a binary or design access url
            // we have to convert it to a binary url

            String elementType = "Application Object";
            // Every non-package item is treated as an Application Object, so it is always read
            // through its binary access-mode URL.
            URL sourceURL = computeSourceURL(urlObj, elementType);
            publishURL(sourceURL, urlObj, strip, destURL);

            // include any images and files associated with the object
            URL[] associatedURLObjs = DesObjectInfoHelper.getAssociatedURLs(sourceURL, PvAdmHelper.mapElementTypeToContentType(elementType));
            if ( associatedURLObjs != null )
                {
                for ( int k = 0; k < associatedURLObjs.length; k++ )
                    {
                    URL associatedURLObj = associatedURLObjs[k];

                    if ( AgoURLHelper.exists(associatedURLObj) )
                        {
                        publishURL(associatedURLObj, associatedURLObj, false, destURL);
                        } // end if
                    } // end for
                } // end if
            } // end else
        // The container of this package is published only after all of its entries.
        contentMD = md.getNextMetaData();
        } // end while enum

    // finally, publish the package container
    publishPackageItem(srcPackageURLObj, destURL);
}

private void publishPackageItem(URL urlObj, URL destURL) throws Exception
{
    // the purpose of this process is to copy specified package or package item to the destination URL

    String packageRelativePath = AgoURLHelper.getAppObjRelativePath(urlObj);
    // The trailing slash makes the path resolve as a directory. For example, "pkg/sub" becomes
    // "pkg/sub/".
    if ( !packageRelativePath.endsWith("/") )
        {
        packageRelativePath = new StringBuffer().append(packageRelativePath).append("/").toString();
        } // end if

    // Package containers are placed under the invoked-agents path of the destination root.
    String strRelativeURL = new StringBuffer().append(AGC.getInvokedAgentsPath()).append(packageRelativePath).toString();
    URL destURLObj = AgoURLHelper.buildUrlWithRelative(destURL, strRelativeURL);

    // Need to create all the directories up to the package.
    constructDestinationDirectories(destURLObj.toString());

    // copy the package container
    AgoURLHelper.copyToURL(urlObj, destURLObj, null, false);
    String contentType = "text/x-silver-package";

    // include any images and files associated with the object
    URL[] associatedURLObjs = DesObjectInfoHelper.getAssociatedURLs(urlObj, contentType);
    if ( associatedURLObjs != null )
        {
        for ( int k = 0; k < associatedURLObjs.length; k++ )
            {
            URL associatedURLObj = associatedURLObjs[k];

            if ( AgoURLHelper.exists(associatedURLObj) )
                {
                publishURL(associatedURLObj, associatedURLObj, false, destURL);
                } // end if
            } // end for
        } // end if
}

/**
 * A method to analyze the publication of a database's tables to another database.
 * Note: The specified source and destination databases must be connected to their respective servers.
 * Also, this method is not available when run from an applet.
 *
 * @param   sourceDatabase       the source database
 * @param   destinationDatabase  the destination database
 * @return  a String describing the changes that would be necessary to publish
 *          the source database to the destination database.  The description is suitable
 *          for display to users.
 * @exception  AgoSecurityException the user does not possess the required privileges
 *                to perform this operation
 * @exception  AgoUnrecoverableSystemException an unrecoverable error occurred
 */

public String publishTables(AgiAdmDatabase sourceDatabase, AgiAdmDatabase destinationDatabase) 
        throws AgoUnrecoverableSystemException, AgoSecurityException
{
    String description = null;

    try
        {
        // query applet context - exception is thrown if not null
        Applet applet = AGC.getApplet();

        if (applet != null)
            throw new AgoApplicationException(null, m_IC, 160);

        // get db URLs
        URL srcServerURL = sourceDatabase.getServerURL();
        URL destServerURL = destinationDatabase.getServerURL();
        String srcDBName = sourceDatabase.getName();
        String destDBName = destinationDatabase.getName();

        // get dbTables URLs
        URL srcTablesURL = AGC.buildRelativeUrl(srcServerURL, new StringBuffer().append(srcDBName).append("/").append(URLLocs.TABLES_REL_PATH).toString());
        // Stored for commitChanges. For database "Sales" this resolves "Sales/" plus
        // TABLES_REL_PATH against the destination server URL.
        m_destTablesURL = AGC.buildRelativeUrl(destServerURL, new StringBuffer().append(destDBName).append("/").append(URLLocs.TABLES_REL_PATH).toString());

        // fetch MetaData at dbTables URLs
        MetaData mdSrc = PvAdmElement.getFromURL(srcTablesURL);
        MetaData mdDest = PvAdmElement.getFromURL(m_destTablesURL);

        // calculate destination tables changes and summarize the information 
        // in a form suitable for display to the user
        m_analysis = DBMDUtil.analyzePublication(mdSrc, mdDest);

        // A null analysis is reported as message 35 instead of producing a description.
        if (m_analysis == null)
            throw new AgoApplicationException(null, m_IC, 35);

        description = DBMDUtil.describeAnalysis(m_analysis);
        }
    catch (Exception e)
        {
        PvAdmHelper.handleException(e,m_IC,37, true);
        }

    return description;
}

private void publishURL(URL urlObj, URL urlObjwithoutQuery, boolean strip, URL destURL) throws Exception
{
    // The destination path comes from the query-free URL, so "?access-mode=..." never ends up in a
    // destination name.
    String strURL = urlObjwithoutQuery.toString();
    String[] strings = PvAdmHelper.parseURL(strURL);

    // A URL that parseURL cannot split is treated as unrecoverable.
    if (strings == null)
        {
        throw new AgoUnrecoverableSystemException(null, m_IC, 0, strURL, null);
        }

    // construct relative path in the destination closure
    // we need to skip string[0],[1],[2], which corresponds to the "http://servername.subdomain.../" portion of a URL string
    String strDestRelativeURL = new StringBuffer("/").append(strings[3]).toString();
    // For example, segments "db", "Forms", "Orders" from index 3 onward give "/db/Forms/Orders".
    for (int i = 4; i < strings.length; i++)
        {
        strDestRelativeURL = new StringBuffer().append(strDestRelativeURL).append("/").append(strings[i]).toString();
        }

    // destURL is the destination database root, and the source path is appended to it as is.
    String strDestURL = new StringBuffer().append(destURL.toString()).append(strDestRelativeURL).toString();

    URL destURLObj = AgoURLHelper.createAgHttpURL(strDestURL);

    // Need to create all the directories up to the package.
    constructDestinationDirectories(strDestURL);

    // Unstripped objects are copied as they are. Stripped ones are read as metadata, cleared of
    // design info and reposted with their original content type.
    if ( !strip )
        {
        AgoURLHelper.copyToURL(urlObj, destURLObj, null, false);
        }
    else
        {
        // Slot 0 holds the metadata and slot 2 the content type.
        Object[] results = PvAdmElement.getFromURLWithInfo(urlObj, null, null);
        MetaData md = (MetaData) results[0];
        String contentType = (String) results[2];

        // remove the design info and re-publish the object
        DesMisc.stripDesignInfo(md, false);
        PvAdmElement.postToURL(md, destURLObj, null, 0, null, contentType, null, false);
        }
}
} // end of class
