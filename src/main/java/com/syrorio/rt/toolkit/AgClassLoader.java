package com.syrorio.rt.toolkit;

import java.io.InputStream;
import java.security.CodeSource;
import java.security.Permissions;
import java.security.ProtectionDomain;

/**
 * A class loader that defines classes from the data supplied by an
 * AgClassLoaderHelper, after first trying the system class loader.
 */
public class AgClassLoader
    extends ClassLoader
    implements AgiClassLoader
{
    static boolean debug = false;

    private AgClassLoaderHelper m_clHelper;

    private void debugPrint(String str) {
        System.out.println(str);

    }

    /**
     * Get the ClassLoader associated with this object
     *
     * @return               This class loader
     */
    public ClassLoader getClassLoader()
    {
        return this;
    }

    /**
     * Get the helper associated with this object
     *
     * @return               The AgClassLoaderHelper
     */
    public AgClassLoaderHelper getHelper()
    {
        return m_clHelper;
    }

    /**
     * The parent lookup comes first, then the helper. The result is null when neither has the
     * resource.
     */
    public InputStream getResourceAsStream(String res)
    {
        InputStream in = null;

        in = super.getResourceAsStream(res);
        if (in != null)
            return in;

        if (m_clHelper == null)
            return null;

        return m_clHelper.getResourceAsStream(res);
    }

    /**
     * Loads a class
     *
     * @param className      The name of the class to load
     * @param resolve        Whether to resolve the class
     * @return               The Class
     * @exception ClassNotFoundException  When the class is not found
     */
    public Class loadClass(String className, boolean resolve)
        throws ClassNotFoundException
    {
        // The system loader is tried first, so a class it can see always wins over the helper's
        // data. Its failures are swallowed so the helper is tried next.
        try {
            Class newClass = findSystemClass(className);

            // If it was found in the system
            if (newClass != null) {
                if (debug) {
                        debugPrint("++ LoadClass-SYSTEM (" + className
                             + " , " + resolve + ")");
                 }
                return (newClass);
            }
        }
        catch (Exception e) {
        }
        catch (NoClassDefFoundError cnf) {
        }


        if (m_clHelper == null) {
            throw new ClassNotFoundException(className + " (AgClassLoader) ");
        }

       // Locking on the per-class info lets only one thread call defineClass. Later callers reuse
       // the cached clsdata, because defining the same name twice in one loader throws
       // LinkageError.
       AgClassLoaderInfo clsInfo = m_clHelper.findClassData(className);

       Class clsdata;
       synchronized (clsInfo) {
           clsdata = clsInfo.clsdata;
           if (clsdata == null)  {
                  CodeSource cs = new CodeSource(m_clHelper.getCodeSourceUrl(),
                                                  clsInfo.certificates);
                  Permissions perms = m_clHelper.getPermissions();
                  ProtectionDomain pd = new ProtectionDomain(cs, perms);

                  clsInfo.clsdata = clsdata = defineClass(className, clsInfo.rawdata, 0,
                          clsInfo.rawdata.length, pd);

                  // The bytes are dropped once defined. From then on clsdata alone serves every
                  // later call for this name.
                  clsInfo.rawdata = null;
           }
        }

        if (resolve) {
            resolveClass(clsdata);
        }

        return clsdata;

    }


    /**
     * Set the helper
     *
     * @param clHelper       The helper
     */
    public void setHelper(AgClassLoaderHelper clHelper)
    {
        m_clHelper = clHelper;
    }

}
