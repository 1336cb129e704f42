/*
 * Stand-in for a project of the outside source-control system (see ScStore). Each object it keeps
 * is a folder at the object's path in the project folder, holding the object's versions (v1, v2,
 * ...) and a history file: the content type, date and comment of each version, the version each
 * label names, and who has the object checked out.
 */
package scstore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class ScProject
{
    private static final String HISTORY = "history";
    private static final String VERSIONS = "versions";
    private static final String CHECKED_OUT = "checkedOut";

    private final File m_dir;

    ScProject(File dir)
    {
        m_dir = dir;
    }

    /** Whether the project keeps an object at this path. */
    public boolean holds(String path)
    {
        return new File(new File(m_dir, path), HISTORY).isFile();
    }

    public boolean isCheckedOut(String path) throws IOException
    {
        return holds(path) && history(path).getProperty(CHECKED_OUT) != null;
    }

    /**
     * Adds a version of the object, which is new or checked out, and checks it in.
     * @return the version's number
     */
    public int checkin(String path, byte[] data, String contentType, String comment) throws IOException
    {
        Properties history = holds(path) ? history(path) : new Properties();
        if (holds(path) && history.getProperty(CHECKED_OUT) == null)
            throw new IOException(path + " is not checked out");
        int version = Integer.parseInt(history.getProperty(VERSIONS, "0")) + 1;
        File dir = new File(m_dir, path);
        dir.mkdirs();
        Files.write(new File(dir, "v" + version).toPath(), data);
        history.setProperty(VERSIONS, String.valueOf(version));
        history.setProperty(version + ".date", String.valueOf(System.currentTimeMillis()));
        if (contentType != null)
            history.setProperty(version + ".type", contentType);
        if (comment != null)
            history.setProperty(version + ".comment", comment);
        history.remove(CHECKED_OUT);
        save(path, history);
        return version;
    }

    public void checkout(String path) throws IOException
    {
        Properties history = history(path);
        if (history.getProperty(CHECKED_OUT) != null)
            throw new IOException(path + " is checked out by " + history.getProperty(CHECKED_OUT));
        history.setProperty(CHECKED_OUT, System.getProperty("user.name"));
        save(path, history);
    }

    public void uncheckout(String path) throws IOException
    {
        Properties history = history(path);
        if (history.remove(CHECKED_OUT) == null)
            throw new IOException(path + " is not checked out");
        save(path, history);
    }

    /**
     * The number of the version that a version number, else a label, else a date names (the last
     * one checked in by then); the latest version when none is given; 0 when there is no such
     * version.
     */
    public int find(String path, String label, Date date, String version) throws IOException
    {
        Properties history = history(path);
        int last = Integer.parseInt(history.getProperty(VERSIONS));
        if (version != null)
        {
            int v = Integer.parseInt(version.trim());
            return (v >= 1 && v <= last) ? v : 0;
        }
        if (label != null)
            return Integer.parseInt(history.getProperty("label." + label, "0"));
        if (date != null)
        {
            while (last > 0 && Long.parseLong(history.getProperty(last + ".date")) > date.getTime())
                last--;
        }
        return last;
    }

    public byte[] read(String path, int version) throws IOException
    {
        return Files.readAllBytes(new File(new File(m_dir, path), "v" + version).toPath());
    }

    public String getContentType(String path, int version) throws IOException
    {
        return history(path).getProperty(version + ".type");
    }

    /** The paths of the objects kept in a folder of the project and its subfolders ("" for all). */
    public String[] list(String folder)
    {
        List<String> paths = new ArrayList<String>();
        list(new File(m_dir, folder), folder, paths);
        return paths.toArray(new String[paths.size()]);
    }

    private void list(File dir, String path, List<String> paths)
    {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file : files)
        {
            String child = (path.length() == 0) ? file.getName() : path + "/" + file.getName();
            if (holds(child))
                paths.add(child);
            else if (file.isDirectory())
                list(file, child, paths);
        }
    }

    /** Gives the label to the latest version of every object of the project. */
    public void label(String label) throws IOException
    {
        for (String path : list(""))
        {
            Properties history = history(path);
            history.setProperty("label." + label, history.getProperty(VERSIONS));
            save(path, history);
        }
    }

    private Properties history(String path) throws IOException
    {
        Properties history = new Properties();
        InputStream in = new FileInputStream(new File(new File(m_dir, path), HISTORY));
        try
        {
            history.load(in);
        }
        finally
        {
            in.close();
        }
        return history;
    }

    private void save(String path, Properties history) throws IOException
    {
        OutputStream out = new FileOutputStream(new File(new File(m_dir, path), HISTORY));
        try
        {
            history.store(out, null);
        }
        finally
        {
            out.close();
        }
    }
}
