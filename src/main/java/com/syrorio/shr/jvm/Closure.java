package com.syrorio.shr.jvm;

import com.syrorio.shr.resourceloader.AgiResourceRetriever;
import com.syrorio.shr.resourceloader.DirResourceRetriever;
import com.syrorio.shr.resourceloader.PvResourceRetrieverCache;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class is responsible for computing the closure of referenced classes.
 * Starting from a set of root classes, all referenced classes are returned.
 * Array references and classes in excluded packages (by default java.*,
 * javax.* and com.syrorio.*) are ignored.
 */

public class Closure
{

  private static final String[] DEFAULT_IGNORE_PREFIXES =
    new String[]
    {
      "java.",
      "javax.",
      "com.syrorio."
    };

  /**
   * This list is static, so excluding packages through any Closure changes it for every instance.
   * The first DEFAULT_IGNORE_PREFIXES.length entries are always the defaults.
   */
  private static ArrayList IGNORE_PREFIXES = new ArrayList();
  static
  {
    for (int ndx = 0; ndx < DEFAULT_IGNORE_PREFIXES.length; ndx++)
    {
      IGNORE_PREFIXES.add(DEFAULT_IGNORE_PREFIXES[ndx]);
    }
  }

  /**
   * Add an additional package to ignore both during evaluation and from
   * the result set. Packages added are done so as part of the default list.
   * Use the method setExcludedPackages to reset the set of ignored packages
   * to a specific set.
   *
   * @pre packageName is not null
   * @param packageName The name of the package to exclude.
   */

  public void addExcludedPackage (String packageName)
  {
    // The trailing dot makes "com.foo" exclude "com.foo.Bar" and its subpackages but not
    // "com.foobar.X".
    IGNORE_PREFIXES.add(packageName + ".");
  }

  /**
   * Retrieves the list of the presently excluded packages. These
   * packages are ignored during evaluation and in the
   * result set.
   *
   * @return String[] The list of package names to ignore.
   */

  public String[] getExcludedPackages ()
  {
    String[] result = new String[IGNORE_PREFIXES.size()];
    return ((String[]) IGNORE_PREFIXES.toArray(result));
  }

  /**
   * The main API for this class. The list of classes is the set of root classes
   * for processing. The resource retriever is responsible for locating the class
   * resources.
   *
   * @pre classes and resource retriever is not null.
   * @param classes The set of names of classes to process.
   * @param rr The resource retriever for locating class resources.
   * @return Set The set of class names encountered.
   */

  @SuppressWarnings("unchecked")
  public Set getReferencedClasses (Collection classes, AgiResourceRetriever rr) throws Exception
  {
    HashSet examined = new HashSet();

    ArrayList queue = new ArrayList(200);
    queue.addAll(classes);

    // The queue grows during the loop. The index loop visits appended names and ends once no new
    // name is found. Roots are examined even if they fall in an excluded package.
    for (int idx = 0; idx < queue.size(); idx++)
    {
      String cl = (String) queue.get(idx);

      examined.add(cl);

      Set refs = getReferences(cl, rr);
      Iterator r = refs.iterator();
      while (r.hasNext())
      {
        String rcl = (String) r.next();

        //NOTE: Skip any array references.
        if (rcl.charAt(0) == '[')
        {
          continue;
        }

        // Class-file names use '/', while the prefixes use '.', e.g. "org/x/Y" becomes "org.x.Y".
        rcl = rcl.replace('/', '.');

        // A name is queued at most once. queue.contains scans the whole list, so each check costs
        // time linear in the queue size.
        if (!ignore(rcl) && !examined.contains(rcl) && !queue.contains(rcl))
        {
          queue.add(rcl);
        }
      }
    }

    // The result holds the roots and every reachable non-excluded class. One unresolvable class
    // aborts the whole computation.
    return (examined);
  }

  private Set getReferences (String cl, AgiResourceRetriever rr) throws Exception
  {

    InputStream in = null;
    DataInputStream din = null;

    try
    {
      in = rr.getClassAsInputStream(cl);
      if (in == null)
      {
        throw (new ClassNotFoundException(cl));
      }
      din = new DataInputStream(in);

      Set referencedClasses = ClassReferences.getReferencedClasses(din);

      return (referencedClasses);
    }
    finally
    {
      try
      {
        // Closing the DataInputStream also closes the wrapped stream, so only one close is needed.
        // Close failures are ignored so they do not replace the result or the original exception.
        if (din != null)
        {
          din.close();
        }
        else if (in != null)
        {
          in.close();
        }
      }
      catch (Exception ex)
      {
        ;
      }
    }
  }

  private boolean ignore (String cl)
  {
    int length = IGNORE_PREFIXES.size();
    for (int i = 0; i < length; i++)
    {
      if (cl.startsWith((String) IGNORE_PREFIXES.get(i)))
      {
        return (true);
      }
    }

    return (false);
  }

  public static void main (String[] argv)
    throws Exception
  {
    Closure closure = new Closure();

    DirResourceRetriever rr =
      PvResourceRetrieverCache.getDirResourceRetriever(new File(argv[0]), null, true);

    ArrayList roots = new ArrayList();
    roots.add(argv[1]);

    long start = System.currentTimeMillis();

    Set classes = closure.getReferencedClasses(roots, rr);

    long end = System.currentTimeMillis();

    Iterator it = classes.iterator();
    for (; it.hasNext(); )
    {
      String cl = (String) it.next();
      System.out.println(cl);
    }

    System.out.println("Elapsed time: " + (end - start));
  }

  /**
   * Resets the excluded packages to the default list plus the given packages.
   *
   * @pre packageNames is not null
   * @param packageNames The names of the packages to exclude.
   */

  public void setExcludedPackages (String[] packageNames)
  {
    int size = IGNORE_PREFIXES.size();
    // Removal always happens at the first non-default index because the list shifts after each
    // remove. With 5 entries and 3 defaults, index 3 is removed twice.
    for (int ndx = DEFAULT_IGNORE_PREFIXES.length; ndx < size; ndx++)
    {
      IGNORE_PREFIXES.remove(DEFAULT_IGNORE_PREFIXES.length);
    }

    for (int ndx = 0; ndx < packageNames.length; ndx++)
    {
      addExcludedPackage(packageNames[ndx]);
    }
  }

}
