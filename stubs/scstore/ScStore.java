/*
 * Stand-in for the outside source-control system that the designer's source-control manager
 * (des.impl.sourcecontrol.SCManager) hands design objects to. The store is a folder, named by the
 * system property scstore.root; each project is a folder in it, and ScProject keeps the versions
 * of its objects. Run as a program, it labels a project's current versions:
 * ScStore <store folder> label <project> <label>.
 */
package scstore;

import java.io.File;
import java.io.IOException;

public class ScStore
{
    public static final String ROOT_PROPERTY = "scstore.root";

    private final File m_root;

    public ScStore(File root)
    {
        m_root = root;
    }

    /** The store that the system property names; null when it names none. */
    public static ScStore getDefault()
    {
        String root = System.getProperty(ROOT_PROPERTY);
        return (root == null) ? null : new ScStore(new File(root));
    }

    /** The project of that name; null when the store holds none. */
    public ScProject getProject(String name)
    {
        File dir = new File(m_root, name);
        return dir.isDirectory() ? new ScProject(dir) : null;
    }

    public static void main(String[] args) throws IOException
    {
        if (args.length != 4 || !args[1].equals("label"))
        {
            System.err.println("usage: ScStore <store folder> label <project> <label>");
            System.exit(2);
        }
        ScProject project = new ScStore(new File(args[0])).getProject(args[2]);
        if (project == null)
        {
            System.err.println("no project " + args[2] + " in " + args[0]);
            System.exit(1);
        }
        project.label(args[3]);
    }
}
