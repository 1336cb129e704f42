// Stand-in for the maker's ORB compiler front end (not to be had): compiles the generated stub
// and tie sources with the JDK compiler (javax.tools).
package com.syrorio.jbroker.tools.javac;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.tools.ToolProvider;

public class Compiler
{
    /**
     * cmd: "d" the class directory (a String or a one-element String[]); the other keys are
     * compiler options ("-classpath" with its value; options without a value map to "").
     */
    public boolean compile(Hashtable cmd, Vector files)
    {
        List args = new ArrayList();
        for (Enumeration e = cmd.keys(); e.hasMoreElements(); )
        {
            String key = (String)e.nextElement();
            Object value = cmd.get(key);
            if (key.length() == 0)
                continue;
            if (key.equals("d"))
            {
                args.add("-d");
                args.add(value instanceof String[] ? ((String[])value)[0] : (String)value);
                continue;
            }
            args.add(key);
            if (value instanceof String && ((String)value).length() > 0)
                args.add(value);
        }
        for (Enumeration e = files.elements(); e.hasMoreElements(); )
            args.add(e.nextElement().toString());
        return ToolProvider.getSystemJavaCompiler().run(null, System.out, System.err, (String[])args.toArray(new String[0])) == 0;
    }
}
