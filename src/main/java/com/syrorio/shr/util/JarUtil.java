package com.syrorio.shr.util;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgiURLStreamHandlerFactory;
import com.syrorio.rt.util.AgoHTTPStatusException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.StreamHelper;
import com.syrorio.shr.resourceloader.AgiResourceRetriever;
import com.syrorio.shr.resourceloader.Resources;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 ** The following class, JarUtil represents a "run-time" set of utility
 ** functions.
 **
 ** <p>Some of these functions depend on the AGC and related classes. These
 ** dependencies are as follows - File streams - com.syrorio.rt.util
 **/

public class JarUtil
{

    /**
     ** default constructor
     **/
    public JarUtil()
    {
    }

    /**
     ** Create a file to contain the unjarred contents of a jar entry.
     **
     ** @param jarIn The jar/zip stream.
     ** @param ent The jar/zip entries.
     ** @param rootDir The rootDir used as path to create file.
     **
     ** @exception IOException on error
     **/

    private static void createJarEntryFile(ZipInputStream jarIn, ZipEntry ent,
            File rootDir) throws IOException
    {
        // Create entry path
        String name = PathHelper.localizePath(ent.getName());

        // The entry name is used as a path under rootDir, so names like "../x" could point outside
        // it. The check below catches that.
        File file = new File(rootDir, name);

        // Canonical paths resolve ".." and links before the comparison.
        String rootPath = rootDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator stops a sibling such as "/out2" from passing as being inside
        // "/out". rootDir itself is allowed.
        String rootPrefix = rootPath.endsWith(File.separator) ? rootPath
                : rootPath + File.separator;

        if (!filePath.equals(rootPath) && !filePath.startsWith(rootPrefix))
            throw new IOException("Entry is outside of the target directory: "
                    + ent.getName());

        // Directory entries only create directories. Files also create their parents, because
        // entries can come before their directory entries.
        if (ent.isDirectory())
            file.mkdirs();
        else
        {
            // Create parent directory if it doesn't already exist
            File parent = file.getParentFile();

            if (parent != null)
                parent.mkdirs();

            OutputStream out;

            out = new BufferedOutputStream(new FileOutputStream(file));
            try
            {
                // ZipEntry.getSize returns -1 when the size is unknown, which falls back to
                // copying the stream, as does a size too large for one buffer. Any other known
                // size is read into a buffer of that many bytes.
                long size = ent.getSize();
                int len = (int)size;

                if (size != -1 && size <= Integer.MAX_VALUE)
                {
                    int amountLeft, length;
                    byte[] data = new byte[len];

                    amountLeft = len;

                    // Need to handle partial read here too, sigh!
                    while (amountLeft > 0)
                    {
                        // read may return fewer bytes than asked for, so the loop continues until
                        // the declared size is consumed.
                        length = jarIn.read(data, 0, amountLeft);
                        out.write(data, 0, length);
                        amountLeft -= length;
                    }
                }
                else
                {
                    StreamHelper.copyOut(jarIn, out);
                }
            }
            finally
            {
                out.close();

                // Set after close, so the final write does not overwrite the entry's time. Being
                // in finally, it also runs when copying fails.
                file.setLastModified(ent.getTime());
            }
        }
    }

    // =============================[ testing functions ]=========================

    /**
     ** Test driver.
     **
     ** <ul>
     **   <li>supply jar urls to zip into
     **   <li>supply jar urls to unzip into a directory
     **   <li>supply directory to zip with regex to match
     **   <li>supply directory to unzip too
     ** </ul>
     **/

    public static void main(String argv[])
    {
        try
        {
            // The factory must be installed before createAgHttpURL builds any URLs below.
            AgiURLStreamHandlerFactory factory = (AgiURLStreamHandlerFactory)AGC
                    .createObjectInstanceT(
                        "com.syrorio.shr.aghttp.AgoURLStreamHandlerFactory",
                        "com.syrorio.rt.util.AgiURLStreamHandlerFactory");

            AGC.setURLStreamHandlerFactory(factory);

            AGC.initFromApplication(null, null, argv);

            DataInputStream dis = new DataInputStream(System.in);

            // The zip prompts repeat until "done", then the unzip prompts start. An error in the
            // zip step restarts the zip prompts. An error in the unzip step restarts the unzip
            // prompts. "done" at either unzip prompt ends main.
            while (true)
            {
                try
                {
                    while (true)
                    {
                        System.out.print("Enter dir to zip: ");
                        String dir = dis.readLine();
                        if (dir == null || dir.equals("done"))
                            break;

                        System.out.print("Enter jar URL to save to: ");
                        String jarUrl = dis.readLine();

                        System.out
                                .print("Enter file pattern or 'none' to match all: ");
                        String regex = dis.readLine();
                        if (regex.equals("none"))
                            regex = null;

                        zip(new File(dir), null, regex, AgoURLHelper
                                .createAgHttpURL(jarUrl));
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    continue;
                }

                while (true)
                {
                    try
                    {
                        while (true)
                        {
                            System.out.print("Enter jar URL to unzip: ");
                            String jarUrl = dis.readLine();
                            if (jarUrl == null || jarUrl.equals("done"))
                                return;

                            System.out.print("Enter path to unzip to: ");
                            String dir = dis.readLine();
                            if (dir.equals("done"))
                                break;

                            System.out
                                    .print("Enter a resource pattern to match or null: ");
                            String regex = dis.readLine();
                            if (regex.equals("null"))
                                regex = null;

                            unzip(AgoURLHelper.createAgHttpURL(jarUrl), regex,
                                    new File(dir));
                        }

                        return;
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
    }

    // ============================[ instance fields ]============================

    private AgoRsrcMgr m_IC = Resources.getIC();

    // =============================[ methods ]===================================

    /**
     ** Unzip all package file into local file system according to their
     ** names. All file are place relative to rootDir.
     **
     ** @param jarFile The jar file to uncompress
     **
     ** @param rootDir The rootDir used as path to create file.
     **
     ** @exception IOException On error.
     **/

    public static void unzip(File jarFile, File rootDir)
        throws FileNotFoundException, IOException
    {
        // A null pattern extracts every entry.
        unzip(jarFile, null, rootDir);
    }

    /**
     ** Unzip all package file into local file system according to their
     ** names. All file are place relative to rootDir.
     **
     ** @param jarFile The jar file to uncompress
     ** @param resourcePattern If null, get all resources else get matching
     **                        resources.
     ** @param rootDir The rootDir used as path to create file.
     **
     ** @exception IOException On error.
     **/

    public static void unzip(File jarFile, String resourcePattern, File rootDir)
        throws FileNotFoundException, IOException
    {
        // The stream is closed in finally, even when extraction fails part way.
        ZipInputStream jarIn = new ZipInputStream(new BufferedInputStream(
                new FileInputStream(jarFile)));

        try
        {
            unzip(jarIn, resourcePattern, rootDir);
        }
        finally
        {
            jarIn.close();
        }
    }

    /**
     ** A convenience function for one stop unjaring.
     **
     ** @param jarName The path of the jar file to unjar.
     **
     ** @param rootDirName The path of the root directory to unjar into
     **                   (created if necessary).
     **
     ** @exception IOException On error reading or writing Jar files
     **
     ** @exception AgoUnrecoverableSystemException On unrecoverable system error.
     ** @exception AgoSecurityException On security error.
     **/

    public static void unzip(String jarName, String rootDirName)
        throws AgoUnrecoverableSystemException, AgoSecurityException,
        IOException
    {
        // The root directory is created by the stream form of unzip.
        unzip(new File(jarName), null, new File(rootDirName));
    }

    /**
     ** A convenience function for one stop unjaring.
     **
     ** @param jarName The path of the jar file to unjar.
     ** @param resourcePattern If null, get all resources else get matching
     **                        resources.
     ** @param rootDirName The path of the root directory to unjar into
     **                   (created if necessary).
     **
     ** @exception IOException On error reading or writing Jar files
     **
     ** @exception AgoUnrecoverableSystemException On unrecoverable system error.
     ** @exception AgoSecurityException On security error.
     **/

    public static void unzip(String jarName, String resourcePattern,
            String rootDirName) throws AgoUnrecoverableSystemException,
        AgoSecurityException, IOException
    {
        unzip(new File(jarName), resourcePattern, new File(rootDirName));
    }

    /**
     ** Unzip all package file into local file system according to their
     ** names. All file are place relative to rootDir.
     **
     ** @param jarUrl The url of the jar file to uncompress.
     **
     ** @param rootDir The rootDir used as path to create file.
     **
     ** @exception IOException on error.
     **/

    public static void unzip(URL jarUrl, File rootDir)
        throws AgoUnrecoverableSystemException, AgoSecurityException,
        IOException
    {
        unzip(jarUrl, null, rootDir);
    }

    /**
     ** Unzip all package file into local file system according to their
     ** names. All file are place relative to rootDir.
     **
     ** @param jarUrl The url of the jar file to uncompress.
     ** @param resourcePattern If null, get all resources else get matching
     **                        resources.
     ** @param rootDir The rootDir used as path to create file.
     **
     ** @exception IOException on error.
     **/

    public static void unzip(URL jarUrl, String resourcePattern, File rootDir)
        throws AgoUnrecoverableSystemException, AgoSecurityException,
        IOException
    {
        // The remote stream is wrapped and closed in finally, just like the local file form.
        ZipInputStream jarIn = new ZipInputStream(new BufferedInputStream(
                AgoURLHelper.openStream(jarUrl)));

        try
        {
            unzip(jarIn, resourcePattern, rootDir);
        }
        finally
        {
            jarIn.close();
        }
    }

    /**
     ** Unzip all package file into local file system according to their
     ** names. All file are place relative to rootDir.
     **
     ** @param jarIn The jar stream.
     **
     ** @param rootDir The rootDir used as path to create file.
     **
     ** @exception IOException on error.
     **/

    public static void unzip(ZipInputStream jarIn, File rootDir)
        throws IOException
    {
        unzip(jarIn, null, rootDir);
    }

    /**
     ** Unzip all package file into local file system according to their
     ** names. All file are place relative to rootDir.
     **
     ** @param jarIn The jar stream.
     ** @param resourcePattern If null, get all resources else get matching
     **                        resources.
     ** @param rootDir The rootDir used as path to create file.
     **
     ** @exception IOException on error.
     **/

    public static void unzip(ZipInputStream jarIn, String resourcePattern,
            File rootDir) throws IOException
    {
        // Created up front, so the directory exists even when no entry matches.
        rootDir.mkdirs();

        ZipEntry ent;
        ExprEvaluator re = null;
        ExprEvalArgs res = null;
        StrExprHandler reh = null;

        // The evaluator is built once per call and reused for every entry. Only the name changes
        // per entry.
        if (resourcePattern != null)
        {
            re = new ExprEvaluator(resourcePattern);
            res = new ExprEvalArgs(re, true);
            reh = new StrExprHandler();
        }

        while ((ent = jarIn.getNextEntry()) != null)
        {
            try
            {
                String name = ent.getName();

                if (resourcePattern != null)
                {
                    res.setName(name);

                    // The pattern is matched against the raw entry name, before it is localized to
                    // the platform's separator.
                    if (re.eval(reh, res))
                        createJarEntryFile(jarIn, ent, rootDir); // (IOException)
                }
                else
                    createJarEntryFile(jarIn, ent, rootDir); // (IOException)
            }
            finally
            {
                // Runs for matched and unmatched entries alike, and also when extraction throws,
                // leaving the stream at the end of the current entry.
                jarIn.closeEntry();
            }
        }
    }

    /**
     ** Create a zipped file from a matching collection of valid URL based
     ** resources.
     **
     ** <ul>
     ** <li><code>retr</code> an interface for retrieving resources references
     **   by filters relative to a path.
     ** <li><code>startFrom</code> the start of the path.
     ** <li><code>filePattern</code> the regex expression to match
     ** <li><code>jarURL</code> the target jar/zip file.
     ** </ul>
     **
     ** @param retr Deliver resources along a path with a filter.
     ** @param startFrom The starting path.
     ** @param path The root relative path mapped to the jar entries.
     ** @param filePattern If null, get all resources else get matching
     **                    resources.
     ** @param jarURL The jar resource to write to.
     **
     ** @exception JarDuplicateEntryException On detection of duplicate entry.
     ** @exception IOException On error.
     ** @exception AgoHTTPStatusException On HTTP status error.
     **/

    public static void zip(AgiResourceRetriever retr, String startFrom,
            String path, String filePattern, URL jarURL)
        throws JarDuplicateEntryException, IOException, AgoHTTPStatusException,
        ClassNotFoundException, Exception
    {
        // All resources are gathered before anything is written, so if add throws, jarURL is never
        // written.
        Archive jar = new Archive();

        jar.add(retr, startFrom, path, filePattern, false);

        jar.write(jarURL);
    }

    /**
     ** Create a jar file from all files of file file under rootDir.
     **
     ** @param rootDir The rootDir of the file system (directory).
     ** 
     ** @param path The root relative path to use or null if getting all.
     ** 
     ** @param filePattern If null, get all resources else get matching
     **                    resources.
     ** 
     ** @param jarFile Target for compressed file.
     ** 
     ** @exception JarDuplicateEntryException On detection of duplicate entry.
     ** 
     ** @exception FileNotFoundException on error.
     ** 
     ** @exception IOException on error.
     **/

    public static void zip(File rootDir, String path, String filePattern,
            File jarFile) throws JarDuplicateEntryException,
        FileNotFoundException, IOException
    {

        // write runs only after add returns, so a failure while gathering files leaves jarFile
        // untouched.
        Archive jar = new Archive();

        jar.add(rootDir, path, filePattern, false);

        jar.write(jarFile); // (IOException)
    }

    /**
     ** Create a jar file from all files with a certain prefix under rootDir.
     **
     ** @param rootDir The rootDir of the file system (directory).
     **
     ** @param path The root relative path to use or null if getting all.
     **
     ** @param filePattern If null, get all resources else get matching
     **                    resources.
     **
     ** @param jarFileURL A valid URL where the file should be placed.
     **
     ** @exception JarDuplicateEntryException On detection of duplicate entry.
     ** @exception FileNotFoundException on error.
     ** @exception IOException on error.
     ** @exception AgoHTTPStatusException On HTTP status error.
     **/

    public static void zip(File rootDir, String path, String filePattern,
            URL jarFileURL) throws JarDuplicateEntryException,
        FileNotFoundException, IOException, AgoHTTPStatusException
    {

        // Same order as the File form: gather everything first, then write to the URL.
        Archive jar = new Archive();

        jar.add(rootDir, path, filePattern, false);

        jar.write(jarFileURL); // (IOException)
    }

}
