package com.syrorio.shr.util;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.StringMisc;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 ** Read a file describing jar source.
 **
 ** File of the form:
 ** <table border=0 cellpadding=0 cellspacing=0>
 **   <tr><td><code>#</code><td><code>&nbsp;</code>Optional generated header.
 **   <tr><td><code>#</code><td><code>&nbsp;</code>lines beginning with # 
 ** signifies comment.
 **   <tr><td><code>#</code><td><code>&nbsp;</code>RootDir =
 **&lt;rootDir&gt;<code>&nbsp;</code><td>&nbsp;Optionally specifies a rootdir
 **for all relative files. Defaults otherwise to the current directory.
 ** </table>
 **
 **       env.properties /
 **       mime.properties /
 **       sssw/shr/jarsource/jarSourceResources.jar /
 **
 **/

public class JarSourceDesc implements ModifiedFileLister
{
    /**
     * Starts with no entries and the current directory as root. Entries come from add, and output
     * goes through write.
     */
    public JarSourceDesc()
    {
    }

    /**
     ** Constructor requiring the path to an existing JSD file.
     **
     ** @param jsdPath The path to the JSD file.
     **/

    public JarSourceDesc(String jsdPath) throws MalformedJSDLineException,
        FileNotFoundException, AgoSecurityException,
            AgoUnrecoverableSystemException, IOException
    {
        this(new File(jsdPath));
    }

    /**
     ** Constructor requiring a File to an existing jar source descriptor file.
     **
     ** @param jsdFile The jarSource descriptor file. Typically this file is of
     **                the form &lt;filename&gt;.jsd
     **/

    public JarSourceDesc(File jsdFile) throws MalformedJSDLineException,
        FileNotFoundException, AgoSecurityException,
            AgoUnrecoverableSystemException, IOException
    {
        this(AGC.buildUrlFromFile(jsdFile));
    }

    // Constructor
    public JarSourceDesc(URL jsdUrl) throws MalformedJSDLineException,
        FileNotFoundException, AgoSecurityException,
            AgoUnrecoverableSystemException, IOException
    {
        m_jsdURL = jsdUrl;

        LineCommentReader reader = new LineCommentReader(new InputStreamReader
                (AgoURLHelper.openStream(jsdUrl)), "#");

        try
        {
            processFile(reader);
        }
        finally
        {
            reader.close();
        }
    }

    /**
     * Set this before adding entries, because entries resolve their relative paths when they are
     * created. m_rootDir keeps the text for writeHeader. m_defaultRoot is the localized directory.
     */
    public void setRootDir(String rootDir)
    {
        m_rootDir = rootDir;
        m_defaultRoot = new File(PathHelper.localizePath(rootDir));
    }

    public String getRootDir()
    {
        return m_rootDir;
    }

    /**
     ** Return the URL of the JSD file.
     **/

    public URL getJSDUrl()
    {
        return m_jsdURL;
    }

    /**
     ** Return the root URL of the files.
     **/

    public URL getRootUrl() throws MalformedURLException
    {
        return AGC.buildUrlFromFile(m_defaultRoot);
    }

    /**
     ** Return a URL to a local file.
     **/

    public URL getFileUrl(String resourceName)
    {
        // Returns null for unknown names. Keys are stored without a leading '/'.
        return (URL)m_map.get(resourceName);
    }

    /**
     ** Find all the local files referred to within this JSD.
     **
     ** @return An ArrayList of URLs.
     **/

    public ArrayList getFileUrls()
    {
        // m_map is a TreeMap, so this list and getResourceNames come in the same order, sorted by
        // resource name.
        return new ArrayList(m_map.values());
    }

    /**
     ** Return a list of all resource names as ArrayList of Strings;
     **
     ** @return An ArrayList of Strings.
     **/

    public ArrayList getResourceNames()
    {
        return new ArrayList(m_map.keySet());
    }

    /**
     ** Get the urls for modified files.
     **
     ** @param time The time in milliseconds since January 1, 1970; 0 returns
     **             all files.
     ** @return A list of the modified files.
     **/

    public ArrayList getModifiedFileUrls(long time) throws IOException,
        AgoSecurityException, AgoUnrecoverableSystemException
    {
        ArrayList fileUrls = getFileUrls();

        ArrayList urlList = new ArrayList();

        int size = fileUrls.size();

        for (int i = 0; i < size; i++)
        {
            URL url = (URL)fileUrls.get(i);

            // A time of 0 returns every URL without checking modification times. Otherwise a file
            // must be strictly newer than time.
            if (time == 0 || (AgoURLHelper.getLastModified(url) > time))
                urlList.add(url);
        }

        return urlList;
    }

    /**
     ** Add new file/resource entries.
     **
     ** @param localFileName The mapping of the local file system.
     ** @param resourceName The name of the jar resource this file maps to.
     **
     ** @exception MalformedURLException If AGC cannot convert name to an URL.
     **/

    public void add(String localFileName, String resourceName)
        throws MalformedURLException, IOException
    {
        // Keys never start with '/'. An empty resourceName throws StringIndexOutOfBoundsException
        // here.
        if (resourceName.charAt(0) == '/') // Fix up file names
            resourceName = resourceName.substring(1);

        JarSourceDescEntry jsd = new JarSourceDescEntry(localFileName,
                resourceName);

        m_files.add(jsd);

        // For a pattern entry, each matched file is keyed by resourceName followed by its path
        // relative to the pattern's root directory. Keys that repeat replace the earlier URL in
        // m_map, while m_files keeps every entry.
        if (jsd.m_files != null)
        {
            int size = jsd.m_files.size();
            String fileString = jsd.m_file.toString();

            for (int i = 0; i < size; i++)
            {
                File file = (File)jsd.m_files.get(i);

                String relPath = AgoURLHelper.getRelativePath(file.toString(),
                    fileString);

                m_map.put (resourceName + PathHelper.toResourcePath(relPath),
                    AGC.buildUrlFromFile(file));
            }
        }
        else
            m_map.put(resourceName, AGC.buildUrlFromFile(jsd.m_file));
    }

    /**
     ** Write this File.
     **
     ** @param outFile The file to write the descriptor to.
     **/

    public void write(File outFile) throws FileNotFoundException, IOException
    {
        BufferedWriter bw = new BufferedWriter(new FileWriter(outFile));
        try
        {
            // Write Header
            writeHeader(bw, outFile.getName());

            // Write File/Resource list
            writeFileList(bw);
        }
        finally
        {
            bw.close();
        }
    }

    // Inner class to represent a single entry in the descriptor file
    private class JarSourceDescEntry
    {
        /**
         * m_name keeps the text as written, so write() reproduces it rather than the resolved
         * path.
         */
        String m_name, m_localizedName, m_resourceName;

        File m_file;

        // If this is a directory, the file list
        ArrayList m_files;

        // Constructor

        JarSourceDescEntry(String name, String resourceName)
            throws MalformedURLException, IOException
        {
            m_name = name;

            m_localizedName = PathHelper.localizePath(m_name);

            m_resourceName = resourceName;

            m_file = new File(m_localizedName);

            // File is not absolute and does not begin with / or \
            if (!m_localizedName.startsWith(File.separator)
                && !m_file.isAbsolute())
                m_file = new File(m_defaultRoot, m_localizedName);

            String fileString = m_file.toString();

            // Handle file globbing, exprs, etc.
            int index = StringMisc.containsAnyChar(fileString, "*!&|()");
            int slash;
            String rootString;

            if (index >= 0)
            {
                slash = fileString.lastIndexOf(File.separatorChar, index);

                if (slash == 0)
                    rootString = File.separator;
                else if (slash > 0)
                    rootString = fileString.substring(0, slash);
                else
                    rootString = ".";

                m_files = FileUtil.getFiles(m_file.toString());
                m_file = new File(rootString);
            }
        }
    }

    // Process an entire File
    private void processFile(LineCommentReader reader)
        throws MalformedJSDLineException, FileNotFoundException, IOException
    {
        String line = reader.readLine();
        String str;

        if (line == null)
            return;

        ArrayList list = new ArrayList();

        // Check for RootDir
        parseLine(line, list);

        // Only the first non-comment line may set the root. The key is case-insensitive, and
        // "RootDir=src" also gives three tokens because '=' is its own token.
        if (list.size() == 3 && ((String)list.get(1)).equals("=")
            && ((String)list.get(0)).equalsIgnoreCase("rootdir"))
        {
            setRootDir((String)list.get(2));

            line = reader.readLine(); // (IOException)
            if (line == null)
                return;
            parseLine(line, list);
        }

        // The first entry line has already been read, either by the RootDir check or as the first
        // line, so it is handled before the loop.
        processLine(line, list); // (MalformedJSDLineException,
                                 // MalformedURLException, IOException)

        while ((str = reader.readLine()) != null) // (IOException)
        {
            parseLine(str, list);
            processLine(str, list); // (MalformedJSDLineException,
                                    // MalformedURLException, IOException)
        }
    }

    // Tokenize a line
    private static void parseLine(String line, ArrayList list)
        throws MalformedJSDLineException
    {
        // Splits on blanks and tabs, and treats '=' as a separate token. Quoted text becomes one
        // token without its quotes. For example, "a.txt /res" gives ["a.txt", "/res"], and "'my
        // file' x" gives ["my file", "x"]. An unclosed quote runs to the end of the line.
        int ind = 0;
        int len = line.length();

        int start;

        list.clear();

        // Break up by white space not including quotes?
        while (ind < len)
        {
            start = StringMisc.skipWhite(line, ind);

            if (start < 0)
                break;

            char c = line.charAt(start);

            if (c == '\'') // String in single quote
                ind = line.indexOf('\'', ++start + 1);
            else if (c == '"') // String in double quotes
                ind = line.indexOf('"', ++start + 1);
            else if (c == '=') // Handle expr
                ind = start + 1;
            else
                ind = StringMisc.findAnyChar(line, " \t=", start + 1);

            if (ind < 0)
                ind = len;

            list.add(line.substring(start, ind));

            // Steps past the closing quote so it does not start the next token.
            if (c == '\'' || c == '"') // Move over quotes
                ind++;
        }
    }

    // Process one line; Add to file list passed in
    private void processLine(String line, List list)
        throws MalformedJSDLineException, MalformedURLException, IOException
    {
        // Each entry line needs exactly two tokens, the local name and the resource name. Anything
        // else throws with the raw line.
        if (list.size() == 2)
            add((String)list.get(0), (String)list.get(1));
        else
            throw new MalformedJSDLineException(line);
    }

    // Write the header for all Jarsource descriptor files
    private void writeHeader(Writer wr, String fileName) throws IOException
    {
        // The placeholders are filled as {0} version, {1} file name, {2} timestamp and {3} root or
        // ".". The written "RootDir =" line is what processFile reads back.
        StringWriter root = new StringWriter();
        writeName((m_rootDir == null) ? "." : m_rootDir, root);

        String header = MessageFormat
            .format(m_header, new Object[]
            { m_version, fileName, new Date(System.currentTimeMillis()),
                root.toString() });

        wr.write(header, 0, header.length());
    }

    // Write the list of file names and jar file names
    private void writeFileList(Writer wr) throws IOException
    {
        int size = m_files.size();
        JarSourceDescEntry jsd;

        for (int i = 0; i < size; i++)
        {
            jsd = (JarSourceDescEntry)m_files.get(i);

            // Names are written as originally given, so reading the file again resolves them
            // against the RootDir line.
            writeName(jsd.m_name, wr);
            wr.write(' ');
            writeName(jsd.m_resourceName, wr);
            wr.write('\n');
        }
    }

    // Write a name w/ quotes if necessary
    private void writeName(String name, Writer wr) throws IOException
    {
        // A name containing white space or a quote is wrapped in quotes. If the first such
        // character is '"', single quotes are used, otherwise double quotes. For example, my file
        // becomes "my file", and say"hi becomes 'say"hi'.
        int ind = StringMisc.findAnyChar(name, " \t\r\n'\"", 0);
        int len = name.length();

        if (ind >= 0)
        {
            char c = name.charAt(ind);

            if (c == '"') // Wrap in single quotes
            {
                wr.write('\'');
                wr.write(name, 0, len);
                wr.write('\'');
            }
            else
            // Wrap in double quotes
            {
                wr.write('"');
                wr.write(name, 0, len);
                wr.write('"');
            }
        }
        else
            wr.write(name, 0, len);
    }

    // ===========================================================================

    private File m_defaultRoot = new File("."); // Default rootDir is our
                                                // current dir

    private URL m_jsdURL;

    private String m_rootDir;

    // List of (Source) files and target jar files
    private ArrayList m_files = new ArrayList();

    // Map file names and resource names between local and jar files
    private Map m_map = new TreeMap();

    // Header for all jarsource files
    private static final String m_header = "# Acme generated Jar Descriptor File version {0}\n"
        + "# File name: {1}\n"
        + "# Generated: {2,date} {2,time}\n"
        + "#\n"
        + "# RootDir is the local file system root path for all relative files\n"
        + "# below.\n"
        + "RootDir = {3}\n\n" + "# Local_file_name Jar_file_name\n";

    // Current version;
    private static final String m_version = "1.0";

    // =======================[ Below this are only used for testing ]================

    public static void main(String[] args)
    {
        if (args.length != 1)
        {
            System.out.println("Usage: java com.syrorio.des.impl.desutil.JarSourceDesc jsdFile");
            System.exit(1);
        }

        try
        {
            DataInputStream in = new DataInputStream(System.in);

            // Display file list
            JarSourceDesc jsd = new JarSourceDesc(new File(args[0])); // (Exception)
            List fl = jsd.getFileUrls();
            List nl = jsd.getResourceNames();

            // Pairs by index, which relies on both lists coming from the same TreeMap in the same
            // order.
            for (int i = 0; i < fl.size(); i++)
                System.out.println("\t" + fl.get(i) + "\t" + nl.get(i));

            ModifiedFileLister mfl = jsd;

            // Loop through asking times and getting list of modified files back
            while (true)
            {
                System.out
                        .print("Enter number of minutes ago to test for modified files: ");

                String str = in.readLine(); // (IOException)
                if (str.equals("done"))
                    break;

                long min = Long.parseLong(str); // (NumberFormatException)

                // Get millis
                if (min != 0)
                    min = System.currentTimeMillis() - min * 60 * 1000;

                List lfl = mfl.getModifiedFileUrls(min);

                System.out.println("Modified files:");

                for (int i = 0; i < lfl.size(); i++)
                    System.out.println("\t" + lfl.get(i));
            }

            System.out.print("Enter file name to write descriptor to: ");
            String uri = in.readLine();
            if (!uri.equals("done"))
            {
                File f = new File(uri);

                jsd.write(f); // (FileNotFoundException, IOException)
            }
        }
        // Exception handling
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
