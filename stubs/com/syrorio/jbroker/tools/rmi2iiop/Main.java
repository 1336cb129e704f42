// Stand-in for the maker's rmi2iiop tool (not to be had): generates the IIOP stub and tie sources
// of a remote interface by handing on to glassfish-corba's rmic (org.glassfish.rmic.Main) with
// -Xnocompile -keep, and lists the .java files it wrote.
package com.syrorio.jbroker.tools.rmi2iiop;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class Main
{
    /**
     * params: "d" the output directory (a String or a one-element String[]); "-classpath" the
     * class path, else the one of the class's loader and this JVM. The generated source files are
     * added to generatedFiles as Files.
     */
    public static boolean compile(Class cls, CodeGenerator generator, Hashtable params, Vector generatedFiles)
    {
        Object d = params.get("d");
        String dir = d instanceof String[] ? ((String[])d)[0] : (String)d;
        String classPath = (String)params.get("-classpath");
        if (classPath == null || classPath.length() == 0)
            classPath = classPathOf(cls.getClassLoader());
        File outDir = new File(dir);
        Set before = new HashSet(listJava(outDir, new ArrayList()));

        List args = new ArrayList();
        for (String option : generator.rmicOptions())
            args.add(option);
        args.add("-Xnocompile");
        args.add("-keep");
        args.add("-always");
        args.add("-d");
        args.add(dir);
        args.add("-classpath");
        args.add(classPath);
        args.add(cls.getName());
        boolean ok = new org.glassfish.rmic.Main(System.out, "rmi2iiop").compile((String[])args.toArray(new String[0]));
        for (Object f : listJava(outDir, new ArrayList()))
            if (!before.contains(f))
                generatedFiles.addElement(f);
        return ok;
    }

    private static String classPathOf(ClassLoader loader)
    {
        StringBuffer cp = new StringBuffer();
        for (ClassLoader l = loader; l != null; l = l.getParent())
            if (l instanceof URLClassLoader)
                for (URL url : ((URLClassLoader)l).getURLs())
                    cp.append(new File(url.getPath()).getPath()).append(File.pathSeparator);
        return cp.append(System.getProperty("java.class.path")).toString();
    }

    private static List listJava(File dir, List into)
    {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            if (files[i].isDirectory())
                listJava(files[i], into);
            else if (files[i].getName().endsWith(".java"))
                into.add(files[i]);
        return into;
    }
}
