package com.syrorio.shr.jspcompiler;

import java.io.File;
import java.util.List;

/**
 * Makes the JSP compiler of a web application.
 */
public final class JSPCUtil
{
    private JSPCUtil()
    {
    }

    /**
     * @param baseDir  the root of the web application's pages
     * @param loader   the class loader of the application's classes; the generated pages load
     *                 their beans at run time, so translation does not need it
     * @param libJars  the application's WEB-INF/lib jars, likewise not needed to translate
     */
    public static JSPCompilerBase createJSPCompiler(File baseDir, ClassLoader loader, List libJars)
    {
        return new JSPCompilerBase(baseDir);
    }

    /**
     * @param ddFile the web application's deployment descriptor; the compiler supports no tag
     *               libraries, so it has nothing to read from it
     */
    public static JSPCompilerBase createJSPCompiler(File baseDir, ClassLoader loader, List libJars, File ddFile)
    {
        return createJSPCompiler(baseDir, loader, libJars);
    }
}
