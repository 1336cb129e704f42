package com.syrorio.rt.util;

import com.syrorio.shr.aghttp.AgoURLStreamHandlerFactory;

import java.applet.Applet;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandlerFactory;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

/**
  AGC is a singleton class that is the root for Application Global Contexts.
 */
public class AGC 
{
    /** Switch prefix for special AGC command-line arguments. */
    static private final String AGC_SWITCH_PREFIX = "-SS_";
    /** Switch to specify the default dialect. */
    static private final String DIALECT_SWITCH = "-SS_DIALECT=";
    /** Switch to specify the full path of URL prefix to the Resources directory */
    static private final String RSRC_PATH_SWITCH = "-SS_RSRC=";
    /** Switch to Specify the Application Build Root Directory */
    static public final String ROOT_PATH_SWITCH = "-SS_ROOT=";
    /** Switch for runtime to start gestalt QAP.  Same as: -SS_AUTOHOOK=com.syrorio.test.gestalt.GestaltQAP */
    static private final String GESTALT_SWITCH = "-SS_GESTALT";
    /** Switch for runtime to start a specified thread. */
    static private final String AUTOHOOK_SWITCH = "-SS_AUTOHOOK=";
     /** Directory containing the client system initialization file */
    static private final String AGRUNTIME_PACKAGE = "/agruntime/";
    /** Default name of the client system initialization file */
    static private final String SYSINI_DEF_NAME = "AgSystemIni.props";
    /** Location of customizable server system initialization file */
    static private final String SYSINI_PATH = "Resources/";
    /** Default location for browser-based application initialization file */
    static private final String BROWSER_APP_ROOT = "/Dev/";
    /** Default location for the server-based application initialization file */
    static private final String SERVER_APP_ROOT = "/SilverStream/Resources/";
    /** Name of the AgUserIni.props property file in Resources directory */
    static private final String USERINI_NAME = "Resources" + File.separator + "AgUserIni.props";
    /** Name of the property holding the application data location */
    static private final String APP_DATA_PROPNAME = "Application.Data";
    /** Name of the application Resources directory */
    static private final String RESOURCES_DIR = "Resources";
    /** Name of the application bin directory */
    static private final String BIN_DIR = "bin";
    /** Name of the application lib directory */
    static private final String LIB_DIR = "lib";
    /** Name of the application temp directory */
    static private final String TEMP_DIR = "temp";
    /** Name of the tools description file in Resources directory */
    static private final String TOOLS_DESC = "tools.desc";
    /** System property to suppress exception trace for classes not loaded during build process */
    static private final String SUPRESS_BUILD_ERRORS	= "AGC.suppressBuildErrors";
    /** Name of the database directory */
    static private final String CLOUDSCAPE_DB_DIR = "db";
    /** Name of AIX JMQ platform directory */
    static private final String JMQ_AIX = "aix";
    /** Name of HP JMQ platform directory */
    static private final String JMQ_HP = "hp-ux";
    /** Name of Linux JMQ platform directory */
    static private final String JMQ_LINUX = "linux-rh";
    /** Name of Solaris JMQ platform directory */
    static private final String JMQ_SOLARIS = "solaris";
    /** Name of Solaris x86 JMQ platform directory */
    static private final String JMQ_SOLARIS_X86 = "solaris-x86";
    /** Name of Windows JMQ platform directory */
    static private final String JMQ_WINDOWS = "win32";
    /** Name of top-level JMQ directory */
    static private final String JMQ_JBROKERMQ = "jbrokerMQ";
    /** Name of JVM directory */
    static private final String JMQ_JRE = "jre";
    /** Name of JVM */
    static private final String JMQ_JAVA = "java";
    /** Name of platform-specific bin directory */
    static private final String JMQ_BIN = "bin";
    /** Name of platform-specific lib directory */
    static private final String JMQ_LIB = "lib";
    
    /*---------------------------------------------------------------------*
     * Static data definitions                                             *
     *---------------------------------------------------------------------*/
    static private AGC m_programContext = null;
    static private AGC m_rsrcContext = null;
    static private java.applet.Applet m_applet = null;
    static private File m_applicationRoot = null;
    static private Properties m_userProps = null;
    static private Properties m_systemProps = null;
    /**
     * Holds the last hook thread started by -SS_GESTALT or -SS_AUTOHOOK.
     */
    public static Object m_gestalt = null;
    /**
     * Zero by default, so stack traces print until CMD_LINE_MODE is set.
     */
    private static int m_diagnosticFlags;
        
    /** Flag for use with setDiagnosticFlags() to suppress output for command-line tools */
    public static final int CMD_LINE_MODE = 0x2;
    public static boolean IN_JVM_SHUTDOWN = false;

    /*---------------------------------------------------------------------*
     * Public static methods to setup and use AGC objects                  *
     *---------------------------------------------------------------------*/
    /**
      * Initialize the global context using the specified application root
      * directory.
      * @param applicationRoot - the build root directory for the application.
      * @param appName - The application name.
      * @param args - command-line arguments, may contain AGC switches.
      *
      * If the specified root is null then use "." as the default root.
      */
    static public void initFromApplication(java.io.File applicationRoot,
                                           String appName, String[] args)
    {
        initFromApplication(applicationRoot, appName, args, null);
    }

    /**
      * Initialize the global context using the specified application root
      * directory, and specify a dialect to use by default.
      * @param applicationRoot - the build root directory for the application.
      * @param appName - The application name.
      * @param args - command-line arguments, may contain AGC switches.
      * @param dialect - The default dialect
      *
      * If the specified root is null then use "." as the default root.
      */
    static public void initFromApplication(java.io.File applicationRoot,
                                           String appName, String[] args,
                                           String dialect)
    {
        boolean forceDialect = false;
        
        // Only need to process the arguments once during the program lifetime.
        if ( m_programContext == null )
        {
            URL rsrcContextPath = null;
            if ( null != args )
            {
                for ( int a = 0 ; a < args.length ; a++ )
                {
                    // Switches are matched case-insensitively on the upper-cased copy. Values are
                    // always cut from the original args[a], so paths and class names keep their
                    // case. When a switch repeats, the last one wins.
                    final String arg = args[a].toUpperCase();
                    if ( arg.equals(GESTALT_SWITCH) )
                    {
                        try { 
                            m_gestalt = createObjectInstanceT("com.syrorio.test.gestalt.GestaltQAP", "java.lang.Thread");
                            ((Thread)m_gestalt).start(); 
                        }
                        catch (Exception e) { System.out.println("Unable to load GESTALT object");}
                    }
                    else if ( arg.startsWith(AUTOHOOK_SWITCH) )
                    {
                        try { 
                            m_gestalt = createObjectInstanceT(args[a].substring(AUTOHOOK_SWITCH.length()), "java.lang.Thread");
                            ((Thread)m_gestalt).start(); 
                        }
                        catch (Exception e) { System.out.println("Unable to load AUTOHOOK object");}
                    }
                    else if ( arg.startsWith(ROOT_PATH_SWITCH) )
                    {
                        // -SS_ROOT overrides the applicationRoot argument.
                        applicationRoot = new File(args[a].substring(ROOT_PATH_SWITCH.length()));
                    }
                    else if (arg.startsWith(RSRC_PATH_SWITCH)) 
                    {
                        // Have specified the Resource dir as a URL
                        String rsrcPath = args[a].substring(RSRC_PATH_SWITCH.length());
                        // The http/https prefix check is case-sensitive. Anything else is treated
                        // as a local path.
                        if ((rsrcPath.startsWith("http://") ||
                                rsrcPath.startsWith("https://"))) {
                            rsrcContextPath = AGC.buildRelativeUrl(null, rsrcPath);
                        }
                        else {
                            rsrcContextPath = AGC.buildUrlFromFile(new File(rsrcPath));                        
                        }
                    }
                    else if ( arg.startsWith(DIALECT_SWITCH) )
                    {
                        dialect = args[a].substring(DIALECT_SWITCH.length());
                        forceDialect = true;
                    }
                }
            }
    
            // If the dir is not specified, read environment to get the start path
            if ( applicationRoot == null )
            {
                String sstreamroot = System.getProperty("SS_ROOT");
                if ( sstreamroot != null )
                    applicationRoot = new File(sstreamroot);
                else
                    applicationRoot = new File(".");
            }
    
            m_applicationRoot = applicationRoot;
    
            if (dialect == null)
            {
                Locale l = Locale.getDefault();
                // Builds the same compact form that dialectToLocale parses, for example "en" +
                // "US" = "enUS".
                dialect = l.getLanguage() + l.getCountry();
            }
            setDefaultDialect(dialect);
    
            // The JVM default locale is changed only when -SS_DIALECT was given. setDefaultDialect
            // has just registered this code, so codeToLocale finds it, unless the code is 0.
            if (forceDialect)
                Locale.setDefault(codeToLocale(getDialectCode()));
    
            // The resource URL stays null unless -SS_RSRC was given. In that case getSystemProps
            // derives it from the root.
            initGlobalContext(applicationRoot, buildUrlFromFile(applicationRoot),
                              rsrcContextPath, appName, dialect);
        }
    }

    /**
      * Initialize the global context using the specified application root
      * directory.
      * @param appRoot - the build root directory for the application.
      * @param appName - The application name.
      *
      * If the specified root is null then use "." as the default root.
      */
    static public void initFromApplication(java.io.File appRoot, String appName)
    {
        initFromApplication(appRoot, appName, null);
    }

    /**
      * Initialize the global context (for an applet).
      * @param applet - the applet whose code base is used
      */
    static public void initFromApplet(java.applet.Applet applet)
    {
        if ( m_programContext == null )
        {
            // m_applet is set before setDefaultDialect so that the URL handler factory language
            // step is skipped for applets.
            m_applet = applet;
            Locale l = applet.getLocale();
            setDefaultDialect(l.getLanguage()+l.getCountry());
            // No application root is set here, so m_applicationRoot stays null after applet init.
            // The path helpers below that read it need a root-based init.
            initGlobalContext(null, applet.getCodeBase(), null, null, null);
        }
    }

    /**
      * Setup the Global context from an URL defined resources directory
      * @param rsrcurl - the URL to the resource file
      * @param appName - An optional appName
      */
    static public void initFromURL(URL rsrcurl, String appName)
    throws AgoUnrecoverableSystemException
    {
        if ( m_programContext == null )
        {
            initGlobalContext(null, rsrcurl, null, appName, null);
        }

        // This check runs even when a context already existed. Both contexts are cleared so a
        // later init call starts over instead of keeping a context without system properties.
        if ( m_systemProps == null )
        {
            m_programContext = null;
            m_rsrcContext = null;

            AgoUnrecoverableSystemException uex = new AgoUnrecoverableSystemException(
                "Unable to access system init properties in URL "+rsrcurl);
            // 404 follows the HTTP not-found status.
            uex.setStatus(404);
            throw (uex);
        }
    }

    /*---------------------------------------------------------------------*
     * Public utility methods to enhance useability of this class.        *
     *---------------------------------------------------------------------*/
    /**
      * Sets the flags determining diagnostic output.
      *  CMD_LINE_MODE suppresses stack trace output.
      */
    static public void setDiagnosticFlags(int newFlags)
    {
        m_diagnosticFlags = newFlags;
    }

    /**
      * Get the diagnostic flags.
      */
    static public int getDiagnosticFlags()
    {
        return m_diagnosticFlags;
    }

    /**
     *  dumpStack() is same as Thread.dumpStack(), only prints
     *  if CMD_LINE_MODE is not set
     */
    public static void dumpStack( final String str )
    {
        // Only the CMD_LINE_MODE bit is tested. Other flag bits do not affect output here.
        if( ( m_diagnosticFlags & CMD_LINE_MODE ) == 0)
        {
            if ( str != null ) dp(str);
            Thread.dumpStack();
        }
    }

    /**
     *  printStackTrace() is same as Exception.printStackTrace(), only
     *  prints if CMD_LINE_MODE is not set
     */
    public static void printStackTrace( final Throwable sqe )
    {
        if( (m_diagnosticFlags & CMD_LINE_MODE) == 0)
            sqe.printStackTrace();
    }

    /**
      * Prints the string if CMD_LINE_MODE is not set.
      */
    static void printStackTraceString( final String str)
    {
        if ( (m_diagnosticFlags & CMD_LINE_MODE) == 0)
        {
            dp(str);
        }
    }

    /** Utility method to print to stdout. */
    public static void dp(String what)
    {
        System.out.println(what);
    }
 
    /** Get the applet object that initialized the global context */
    public static java.applet.Applet getApplet()
    {
        return m_applet;
    }

    /**
     * Set the default dialect.
     */
    public static void setDefaultDialect(String dialect)
    {
        Locale loc = dialectToLocale(dialect);

        // Failures in either step are ignored so dialect setup still completes. The dialect code
        // below is saved in every case.
        try {
            // update default locale for any JFC components
            AgoRsrcMgr.setRsrcLocale(loc);
            // update default dialect for the servlet http URL creation
            if (m_applet == null)
                ((AgiURLStreamHandlerFactory)
                    createObjectInstanceT(
                        "com.syrorio.shr.aghttp.AgoURLStreamHandlerFactory",
                        "com.syrorio.rt.util.AgiURLStreamHandlerFactory")).setLanguage(dialect);
        }
        catch (Throwable e)
        {
            /* stifle any exceptions */
        }

        // save code for faster access
        g_defaultdialectcode = localeToCode(loc);
    }

    /*---------------------------------------------------------------------*
     * Functions to manage internationalization data                       *
     *---------------------------------------------------------------------*/
    private static Hashtable g_l2c = new Hashtable(); // Locale to Code map
    private static Hashtable g_c2l = new Hashtable(); // Code to Locale map
    /**
     * 0 until a dialect is set, which codeToLocale maps to the JVM default locale.
     */
    private static int g_defaultdialectcode = 0;

    /** Get the current dialect code */
    public static int getDialectCode()
    {
        return g_defaultdialectcode;
    }

    /** Get the dialect code of the specified dialect */
    public static int dialectToCode(String dialect)
    {
        return localeToCode(dialectToLocale(dialect));
    }

    /** Get the integer code that represents a locale */
    public static int localeToCode(Locale l)
    {
        int     code = 0;
        Integer cobj;

        // Cached codes are returned as is. Both maps are filled below, so codeToLocale can only
        // reverse codes that were first produced here. When two locales produce the same code, the
        // later one replaces the earlier one in g_c2l.
        if ((cobj = (Integer)g_l2c.get(l)) != null)
        {
            code = cobj.intValue();
        }
        else
        {
            // fill in 2-character language code
            String language = l.getLanguage();
            if (language.length() == 2)
            {
                // Packs the two-letter language into the low 16 bits and the country into the high
                // 16 bits, one char per byte. For "en" and "US": 0x65 | 0x6E<<8 | 0x55<<16 |
                // 0x53<<24 = 0x53556E65. Codes are distinct only for chars below 256. A language
                // that is not exactly two chars gives code 0.
                code = language.charAt(0) |
                       (language.charAt(1) <<  8);

                // fill in 2-character country code
                String country = l.getCountry();
                if (country.length() == 2)
                {
                    code |= (country.charAt(0) << 16 |
                             country.charAt(1) << 24);
                }
            }
            cobj = new Integer(code);
            g_l2c.put(l, cobj);
            g_c2l.put(cobj, l);
        }

        return code;
    }

    /** Get the locale of the specified dialect code */
    public static Locale codeToLocale(int code)
    {
        Locale l = null;
        // Code 0 and codes never produced by localeToCode both fall back to the JVM default
        // locale.
        if (code != 0)
        {
            l = (Locale)g_c2l.get(new Integer(code));
            if (l != null)
                return l;
        }
        return Locale.getDefault();
    }

    /** Get the locale with the specified dialect. */
    public static Locale dialectToLocale(String dialect)
    {
        String language, country, variant;

        // Accepted forms are "enUS", "en_US", "en-US" and "en_US_WIN". The last gives language
        // "en", country "US" and variant "WIN". A one-char dialect is kept as the language without
        // lowercasing, and a two-char dialect gives an empty country. A null dialect throws at
        // length().
        language = dialect;
        country = "";
        variant = "";

        if (dialect.length() > 1)
        {
            // language is the first two letters of languageCode
            language = dialect.substring(0, 2).toLowerCase();
            country  = dialect.substring(2);
        }

        if (country.length() > 0)
        {
            // country is the next two letters of the dialect string
            // strip off the '-' or '_' character if present
            if (country.charAt(0) == '_' || country.charAt(0) == '-')
            {
                country = country.substring(1);
            }
            // if the country code is longer than 2 characters, the
            // remainder of the string is the variant specification
            if (country.length() > 2)
            {
                // A separator after the country is dropped, so "US_WIN" and "USWIN" both give the
                // variant "WIN".
                if (country.charAt(2) == '-' || country.charAt(2) == '_')
                    variant = country.substring(3);
                else
                    variant = country.substring(2);
                country = country.substring(0, 2);
            }
        }

        return new Locale(language, country, variant);
    }

    /*---------------------------------------------------------------------*
     * Private methods to manage AGC objects                               *
     *---------------------------------------------------------------------*/
    /**
     * Store the specified program URL and establish the default
     * server URL.
     */
    private static void initGlobalContext(
                            File applicationRoot,
                            URL programUrl,
                            URL dataUrl,
                            String appName,
                            String dialect)
    {
        try
        {
            if ( m_programContext == null )
            {
                // The program context must exist before getSystemProps runs, because
                // getSystemProps reads its code base and loads the system ini through it.
                m_programContext = new AGC(AgoURLHelper.redirectURL(programUrl));

                // Load the system properties and the resource context
                getSystemProps(applicationRoot, dataUrl, appName);

            }
        }
        catch (Exception e)
        {
            System.out.println("Could not load SilverStream properties.");
            printStackTrace(e);
            // Any failure while creating the context or loading properties ends the JVM with
            // status 1. Callers never see a half-initialized state.
            System.exit(1);
        }
    }

    /**
     * Dump the entire System Properties to the specified print stream (see.
     * the javadocs for java.lang.System). If names is not null or non zero then
     * only these System Properties will be dumped.
     * @param out a print stream
     * @param names list of properties
     */
    public static void showSystemProperties(PrintStream out, String[] names) 
    {

        Properties p = java.lang.System.getProperties();

        if (null == names || names.length == 0)
        {
            // dump out all properties
            for (Enumeration e = p.propertyNames();
                 e.hasMoreElements(); )
            {
                String name = (String)e.nextElement();
                showProp(out, p, name);
            }
        } else {
            // only display specified properties
            for ( int i = 0; i < names.length; i++ )
                showProp(out, p, names[i]);
        }
    }

    private final static String blanks =
                                "                                       ";
    private final static int WIDTH = 40;
    private static void showProp(PrintStream out, Properties p, String name) 
    {

        String prop = p.getProperty(name);

        // pad out the name to WIDTH characters
        int len = name.length();
        String s2 = name;
        if (len < WIDTH)
        {
            // Names shorter than WIDTH are padded so the "=" signs line up. A 35-char name gets 5
            // blanks, and longer names are printed unpadded.
            s2 += blanks.substring(0, WIDTH - len);
        }

        // An unknown name prints "= null".
        out.println(s2 + "= " + prop);
    }

    private static boolean m_setURLFactory = false;

    /** Install the URL stream handler factory, once only */
    public static synchronized void
    setURLStreamHandlerFactory(URLStreamHandlerFactory factory)
    {
        try
        {
        // The flag is set even when the JVM already had a factory. URL.setURLStreamHandlerFactory
        // throws an Error on a second call, so later calls here do nothing.
        if (!m_setURLFactory) 
        {
            try
            {
                URL.setURLStreamHandlerFactory(factory);
            }
            catch (Error wasSetCannotSetAgain)
            { 
                // a factory was already set; it cannot be set again
            }
            m_setURLFactory = true;
        }
        }
        catch (Error e)
        {
            System.err.println(e.getMessage());
            e.printStackTrace();
        }
    }

    /*---------------------------------------------------------------------*
     * Public methods to access AGC objects                                *
     *---------------------------------------------------------------------*/
    /** Get the global Resource context. */
    public static AGC getRsrcContext()
    {
        return m_rsrcContext;
    }

    /** Get the global Program context. */
    public static AGC getProgramContext()
    {
        return m_programContext;
    }

    /**
      * Get a URL to a resource file given the file path, relative to the
      * Resource context.
      * @param rPath - the file path relative to the Resource context.
      */
    public static URL getRsrcUrlFromPath(String rPath)
    {
        if ( m_rsrcContext == null ) return null;
        // Null until a context is initialized. A null path returns the context base.
        return  (null == rPath) ? m_rsrcContext.getContextBase() : m_rsrcContext.getUrlFromPath(rPath);
    }

    /**
      * Get a URL to a program file given the file path, relative to the
      * Program context.
      * @param pPath - the file path relative to the Program context.
      */
    public static URL getProgramUrlFromPath(String pPath)
    {
        if ( m_programContext == null ) return null;
        return  (null == pPath) ? m_programContext.getContextBase() : m_programContext.getUrlFromPath(pPath);
    }
    
    /**
      * Get a URL to a resource file given the System Init property name
      * @param propName - the property name
      */
    public static URL getRsrcUrlFromIni(String propName)
    {
        String path = getStringFromIni(propName);
        return ( null == path ) ? null : getRsrcUrlFromPath(path);
    }
    
    /**
      * Get a URL to a program file given the System Init property name
      * @param propName - the property name
      */
    public static URL getProgramUrlFromIni(String propName)
    {
        String path = getStringFromIni(propName);
        return ( null == path ) ? null : getProgramUrlFromPath(path);
    }

    /**
      * Create an instance of the specified AGC object, if possible.
      * @param objectName - name of the object to create
      * @param parentName - name of the AGC interface the object should support
      */
    public static Object createObjectInstance(String objectName, String parentName)
    {
        return createObjectInstance(objectName, null, parentName);
    }
    /**
      * Create an instance of the specified AGC object, if possible.
      * @param objectFile - file containing the class to load
      * @param parentName - name of the AGC interface the object should support
      */
    public static Object createObjectInstance(File objectFile, String parentName)
    {
        return createObjectInstance(null, objectFile, parentName);
    }
    
    /** Create an instance from a class name or, if that is null, from a class file. */
    private static Object createObjectInstance ( String objectName, File objectFile, String parentName )
    {
        try
        {
            // A class name takes precedence over a class file.
            if ( null != objectName)
                return createObjectInstanceT(objectName, parentName);
            else
                return createObjectInstanceT(null, FileClassLoader.getLoader().loadClass(objectFile), parentName);
        }
        catch(ClassNotFoundException e)
        {
            // Every failure is printed and turned into a null result. Callers must check for null.
            System.out.println("ClassNotFound: " + objectName);
            printStackTrace(e);
            return null;
        }
        catch(ClassCastException e)
        {
            System.out.println(objectName + " is not a " + parentName);
            printStackTrace(e);
            return null;
        }
        catch(Exception e)
        {
            System.out.println(objectName + " could not be instantiated");
            printStackTrace(e);
            return null;
        }
    }

    /**
      * Create an instance of the specified AGC object, if possible.
      * @param objectName - name of the object to create
      * @param parentName - name of the AGC interface the object should support
      */
    public static Object createObjectInstanceT(String objectName, String parentName)
    throws InstantiationException, ClassNotFoundException,
           IllegalAccessException
    {
        return createObjectInstanceT(null, objectName, parentName);
    }
    
    /**
      * Create an instance of the specified AGC object, if possible.
      * @param obc - optional creator used to load and instantiate the class
      * @param objectName - name of the object to create
      * @param parentName - name of the AGC interface the object should support
      */
    public static Object createObjectInstanceT(
                                          AgiObjectCreator obc,
                                            String objectName,
                                            String parentName)
    throws InstantiationException, ClassNotFoundException,
           IllegalAccessException
    {
            try
            {
                // The class name must be non-empty.
                Assert.isTrue( objectName.length() != 0, "instantiate(): Empty Classname");
                // get a class object for the object to be instantiated,
                // using the current thread's context class loader unless
                // a creator is given
                Class c;
                
                // Without a creator the current thread's context class loader is used.
                if (null == obc)
                	c = Thread.currentThread().getContextClassLoader().loadClass(objectName);
                else
                	c = obc.classForName(objectName);

                return createObjectInstanceT(obc, c, parentName);
            }
            catch (ClassNotFoundException e)
            {
                // Setting this system property to any value silences the output. The exception is
                // rethrown either way.
                if (System.getProperty(SUPRESS_BUILD_ERRORS) == null)
                {
	            	System.out.println(e.getMessage());
            		System.out.println("className: " + objectName );
            		System.out.println("AgiObjectCreator: " + obc );
            		System.out.println("Thread.currentThread().getContextClassLoader(): " + Thread.currentThread().getContextClassLoader() );
                	e.printStackTrace();
                }
                throw e;
            }
    }
    
    /**
     * Create the requested instance for the class specified by Class c and check it against parentName.
     * @param obc - optional creator used to instantiate the class
     * @param c - class of the object to create
     * @param parentName - name of the AGC interface the object should support
     */
	public static Object createObjectInstanceT(
											AgiObjectCreator obc,
											Class c,
											String parentName)
	throws InstantiationException, ClassNotFoundException,
			IllegalAccessException		                        	
	{
    	//instantiate the object
		Object retval;
    
    	// Without a creator, newInstance() needs an accessible no-argument constructor.
    	if (null == obc)
    		retval = c.newInstance();
    	else
    		retval = obc.createInstance(c);		
    	
		// find the object class that matches the specified parent or in
		// its superclass or implementing interfaces; throw a
		// ClassCastException if there is none
		if (parentName != null)
		{
			// Walks the superclass chain, but at each level only the interfaces that class
			// declares directly are compared, so an interface that extends parentName is not a
			// match and ends in ClassCastException. The instance is created before this check, so
			// its constructor has already run when the cast fails.
			while (!c.getName().equals(parentName))
			{
				if (!classImplements(c, parentName))
				{
					if ((c = c.getSuperclass()) == null)
					{
						throw new ClassCastException();
					}
				}
				else
					break;
			}
			
			return retval;
		}
		else
		{
			return retval;
		}
	}

    /**
      * Helper function to return true if the specified class
      * specifies that it implements the named interface.
      * @param c - the specified class
      * @param iface - name of the interface
      */
    private static boolean classImplements(Class c, String iface)
    {
        Class[] list = c.getInterfaces();
        for (int i=0; i < list.length; i++)
        {
            if (list[i].getName().equals(iface))
                return true;
        }
        return false;
    }

    /*---------------------------------------------------------------------*
     * Constructor and public methods of a specific AGC object             *
     *---------------------------------------------------------------------*/
    /** Base URL for all file access in this context */
    private URL m_contextURL;

    /** Default constructor. */
    public AGC()
    {
        this(null);
    }

    /**
      * Constructor that specifies a URL to use as the default path for
      * all file access.
      * contextURL specifies the URL to use, or null if no context is needed.
      */
    public AGC(URL contextURL)
    {
        // A null URL copies the program context's base if one exists. Otherwise the base stays
        // null.
        if ( null != contextURL )
            setContextBase(contextURL);
        else if ( null != m_programContext )
            m_contextURL = m_programContext.m_contextURL;
    }

    public String toString()
    {
        return(getClass().getName() + "[" + m_contextURL +"]") ;
    }

    /** Set the contextbase URL to use as the default path for all file access */
    public void setContextBase(URL codeBase)
    {
        m_contextURL = codeBase;
    }

    /** Get the contextbase URL to use as the default path for all file access */
    public URL getContextBase()
    {
        return m_contextURL;
    }

    /** Get the application root build root */
    public static File getApplicationRoot()
    {
        return m_applicationRoot;
    }

    /** Get a URL to the specified path, relative to this context */
    public URL getUrlFromPath(String path)
    {
        // A path that cannot be resolved returns the context base itself, never null while a base
        // is set.
        URL url = buildRelativeUrl(m_contextURL, path);
        if ( null == url )
            return m_contextURL;
        else
            return url;
    }

    /** Build a file URL from a file */
    static public URL buildUrlFromFile(final File file)
    {
        try
        {
            // For a directory "C:\app" this gives "/C:/app/" and then "file:/C:/app/". Directory
            // URLs always end in "/" so relative resolution stays inside them.
            String path = file.getAbsolutePath().replace
                        (File.separatorChar, '/');
    
            // directory URLs end with a slash
            if (file.isDirectory() && !path.endsWith("/"))
                path += "/";
    
            if (!path.startsWith("/"))
                path = "/" + path;
    
            return AgoURLHelper.createAgHttpURL( "file:" + path ); 
        }
        catch (MalformedURLException e)
        {
            return null;
        }
    }

    /** Build a file from a URL - will only handle the "file" protocol */
    static public File buildFileFromUrl(final URL url)
    {
        File file = null;
        // Only file URLs are converted, otherwise null. Everything after the first colon becomes
        // the path, so "file:/C:/app/" gives "/C:/app/".
        if ( "file".equals(url.getProtocol()))
        {
            String urlStr = url.toString();
            int index = urlStr.indexOf(":");
            if ( index != -1 )
            {
                urlStr = urlStr.substring(index+1);
                urlStr.replace('/', File.separatorChar );
                file = new File ( urlStr );
            }
        }
        return file;
    }

    /**
      * Build a URL relative to another URL - if possible.
      * codeBase specifies the base URL the relative URL is relative
      * to, or null if location is an absolute or fully qualified URL.
      * location specifies the partial or complete file path.
      * The basic Java method throws MalformedURLException - we return null.
      * This method deals with file: URI's too!
      */
    static public URL buildRelativeUrl(URL codeBase, String location)
    {
        try
        {
            // first see if it's a fully-qualified URL. if so, we can
            // just return the newly created URL
            return AgoURLHelper.createAgHttpURL( location );
        }
        catch (MalformedURLException e)
        {
            try
            {
                // We need to treat file: URIs differently
                if (codeBase.getProtocol().equalsIgnoreCase("file") && location.length() != 0)
                {
                    String codeBasePath = codeBase.toExternalForm();
                    String result;
                    codeBasePath.replace(File.separatorChar, '/');
                    // A drive-letter location ignores the code base. "C:\x" becomes "file:/C:\x",
                    // and the separator replacement below turns it into "file:/C:/x".
                    if ((location.length() > 2) && (location.charAt(1) == ':'))
                    {
                        // Windows paths are special
                        result = "file:/" + location;
                    }
                    else if (location.charAt(0) == '/' || location.charAt(0) == File.separatorChar) 
                    {
                        // Keeps "file:" and the drive of a drive-letter code base, and appends the
                        // absolute location. With the location "/x", the code base "file:/C:/app/"
                        // gives "file:/C:" + "/x" = "file:/C:/x", and "file:/home/app/" gives "file:/x".
                        result = codeBasePath.substring(0, codeBasePath.startsWith(":", 7) ? 8 : 5); 
                        result += location; 
                    }
                    else
                    {
                        // get the path portion of the codeBase and append
                        // the location string
                        int trim = codeBasePath.lastIndexOf('/');
                        result = codeBasePath.substring(0, trim+1) +
                                 location;
                    }
                    result = result.replace(File.separatorChar, '/');
                    return AgoURLHelper.createAgHttpURL(result);
                }

                // if here, then just return the "standard" URL
                return new URL(codeBase, location, AgoURLStreamHandlerFactory.getURLStreamHandler(codeBase.getProtocol()));
            }
            catch (MalformedURLException e2)
            {
                 return null;
            }
        }
    }

    /**
     * Open a local Runtime Resource from the classpath of the
     * program context
     */
    public static InputStream getRuntimeResourceAsStream(String resourcePath)
        throws IOException
    {
        // The leading "/" makes the name absolute on the classpath of the program context's class.
        // The program context must already be set.
        return m_programContext.getClass().getResourceAsStream(AGRUNTIME_PACKAGE + resourcePath);
    }

    /*---------------------------------------------------------------------*
     * Private methods for managing system and application initialization  *
     * properties.                                                         *
     *---------------------------------------------------------------------*/
    /**
     * Loads the System Init properties and sets up the resource context.
     * Does nothing if the System Init properties are already loaded.
     */
    private static void getSystemProps(File applicationRoot, URL dataURL,
                                       String appName)
    throws IOException
    {
        // System properties load once. Later calls leave both m_systemProps and the resource
        // context as they are.
        if ( m_systemProps != null ) return;
        
        URL url = null;
        
        // Find and load the base System Initialization Properties 
        InputStream is = getRuntimeResourceAsStream(SYSINI_DEF_NAME);
        Assert.isNonNull(is, "Expected '" + SYSINI_DEF_NAME + "' to be in the classpath!");
        try
        {
            m_systemProps = new Properties();
            m_systemProps.load(is);
        }
        finally
        {
            // The stream is closed even when load() fails.
            is.close();
        }
        
        // Generate the 'default' location of the Data resources. 
        URL dataURLToCheck = null;
        URL progCodeBase = m_programContext.getContextBase();

        // for application development use
        if ( null != dataURL )
            dataURLToCheck = dataURL;

    // With a root, the local user ini may supply the data location. Without one, the resource base
    // is the server default relative to the program code base.
    if ( applicationRoot != null )
    {
        url = getLocalAppURL(applicationRoot, progCodeBase, dataURLToCheck);
    }
    else
    {
        url = buildRelativeUrl(progCodeBase, SERVER_APP_ROOT);
    }
        // Store the resource base as the Global Resource context
        // for a later call to getRsrcContext()
        Assert.isNonNull(url, "AGC: Invalid Data Directory Specification");
        // The resource context is created only for a non-null URL, so getRsrcContext() may still
        // return null.
        if ( null != url )
            m_rsrcContext = new AGC(AgoURLHelper.redirectURL(url));
    }

    /** Utility to read the properties in the specified URL, and return them inside a Properties object */
    private static Properties getPropertiesFromURL(URL url)
        throws IOException
    {
        InputStream is = url.openStream();
        Properties props = new Properties();
        props.load(is);
        is.close();
        return props;
    }

    /**
     * Read the local AgUserIni.props file in the Resources directory
     * under applicationRoot.
     *
     * Return the application's resource directory as a URL to the caller. If a valid
     * AgUserIni.props file exists and it specifies an Application.Data property
     * then use the property's value for Application.Data.
     */
    private static URL getLocalAppURL (File applicationRoot, URL codeBase, URL dataURL)
    {
        File f = new File(applicationRoot, USERINI_NAME);
        // A missing or unreadable user ini leaves m_userProps unset. The result is then the
        // caller's dataURL or the code base.
        if ( f.canRead() )
        {
            try
            {
                InputStream is = new FileInputStream(f);
                if ( is != null )
                {
                    m_userProps = new Properties();
                    m_userProps.load(is);
                    is.close();
                    // A data URL from the caller takes precedence over Application.Data in the
                    // user ini.
                    if ( dataURL == null ) // not specified by the caller
                    {
                        String dataPath =
                            m_userProps.getProperty(APP_DATA_PROPNAME);
                        if ( dataPath != null )
                        {
                            dataURL = buildRelativeUrl(codeBase, dataPath);
                        }
                    }
                }
            }
            catch (SecurityException ex)
            {
                // On a security exception the browser default under the code base is returned
                // directly, skipping the dataURL fallback.
                URL url = buildRelativeUrl(codeBase, BROWSER_APP_ROOT);
                System.out.println("Security Exception, try: "+url);

                return (url);
            }
            catch ( IOException ex )
            {
                // A read failure discards any user properties loaded so far.
                m_userProps = null;
            }
        }
        
        if ( dataURL == null ) dataURL = codeBase;
        
        return (dataURL);
    }
    
    /**
     * Formulates the URL based on the property value,
     * relative to this context.
     */
    public URL getUrlFromIni(String propName)
    {
        String value = getStringFromIni(propName);
        if ( null != value )
            return buildRelativeUrl(m_contextURL, value);
        else
            return null;
    }

    /**
     * Search the System Init property chain looking
     * for and returning the specified property. Null if it cannot
     * be found.
     */
    public static String getStringFromIni(final String propName)
    {
        return getStringFromIni(propName, null);
    }
    /**
     * Search the System Init property chain looking
     * for and returning the specified property. The default string if it
     * cannot be found.
     */
    public static String getStringFromIni(final String propName, final String defString)
    {
        String retVal = null;

        // Lookup order is user ini, then system ini, then defString. A value present in the user
        // ini is returned even when it is empty.
        if ( null == propName ) return defString;

        // look in local user config
        if ( m_userProps != null )
        {
            retVal = m_userProps.getProperty(propName);
            if ( retVal != null ) return retVal;
        }

        // look in system
        if ( m_systemProps != null )
        {
            retVal = m_systemProps.getProperty(propName, defString);
        }
        else
            return defString;
        return retVal;
    }

	/**
	 * @return true if Java Virtual Machine is made by Microsoft Corporation,
	 * else false.
	 */
	public final static boolean isMSVM =
            "Microsoft Corp.".equals(System.getProperty("java.vendor"));

	/**
	 * @return true if Java Virtual Machine is made by Sun Microsystems Inc.,
	 * else false.
	 */
	public final static boolean isSunVM =
            "Sun Microsystems Inc.".equals(System.getProperty("java.vendor"));

    /**
     * @return true if Operating System is Netware, else false.
     */
    public final static boolean isOS_Netware =
        "Netware".equals(System.getProperty("os.name"));

    /**
     * @return true if Operating System is some windows product, else false.
     */
    public final static boolean isOS_AnyWindows =
        System.getProperty("os.name").startsWith("Windows");

    /**
     * Used for returning the Operating System type from getOSType().
     * Any windows product.
     */
    public final static String OS_WINDOWS = "AnyWindows";

    /**
     * @return true if Operating System is Windows NT, else false.
     */
    public final static boolean isOS_NT =
        "Windows NT".equals(System.getProperty("os.name"));

    /**
     * @return true if Operating System is Windows 2000, else false.
     */
    public final static boolean isWindows2000 =
        "Windows 2000".equals(System.getProperty("os.name"));

    /**
     * @return true if Operating System is Windows XP, else false.
     */
    public final static boolean isOS_WindowsXP =
        "Windows XP".equals(System.getProperty("os.name"));

    /**
     * @return true if Operating System is Windows NT, 2000 or XP, else false.
     */
    public final static boolean isOS_AnyWindowsServer = isOS_NT || isWindows2000 || isOS_WindowsXP;

    /**
     * @return true if Operating System is Sun Solaris, else false.
     */
    public final static boolean isOS_SunSolaris =
        "Solaris".equals(System.getProperty("os.name")) || "SunOS".equals(System.getProperty("os.name"));

    /**
     * Used for returning the Operating System type from getOSType().
     * Sparc and/or Intel.
     */
    public final static String OS_SOLARIS = "Solaris";

    /**
     * @return true if Operating System is Sun Solaris on Intel, else false.
     */
    public final static boolean isOS_SolarisIntel = (("Solaris".equals(System.getProperty("os.name")) || "SunOS".equals(System.getProperty("os.name"))) && "x86".equals(System.getProperty("os.arch")));

    /**
     * @return true if Operating System is Sun Solaris on Sparc, else false.
     */
    public final static boolean isOS_SolarisSparc = (("Solaris".equals(System.getProperty("os.name")) || "SunOS".equals(System.getProperty("os.name"))) && "sparc".equals(System.getProperty("os.arch")));

    /**
     * @return true if Operating System is Linux, else false.
     */
    public final static boolean isOS_Linux =
        "Linux".equals(System.getProperty("os.name"));

    /**
     * Used for returning the Operating System type from getOSType().
     * Linux.
     */
    public final static String OS_LINUX = "Linux";

    /**
     * @return true if Operating System is Linux on Intel, else false.
     */
    public final static boolean isOS_LinuxIntel = ("Linux".equals(System.getProperty("os.name")) && "i386".equals(System.getProperty("os.arch")));

    /**
     * @return true if Java Virtual Machine is made by Hewlett-Packard Co., else false.
     */
    public final static boolean isHPVM =
            "Hewlett-Packard Co.".equals(System.getProperty("java.vendor"));

    /**
     * @return true if Operating System is IBM AIX, else false.
     */
    public final static boolean isAIX = "AIX".equals(System.getProperty("os.name"));

    /**
     * Used for returning the Operating System type from getOSType().
     * AIX.
     */
    public final static String OS_AIX = "AIX";

    /**
     * @return the operating system type that this is running on.
     */
    public static String getOSType ()
    {
        // The first match wins, and null is returned for an operating system not listed.
        if (isOS_AnyWindows)
            return OS_WINDOWS;
        else if (isOS_SunSolaris)
            return OS_SOLARIS;
        else if (isOS_Linux)
            return OS_LINUX;
        else if (isAIX)
            return OS_AIX;
        else
            return null;
    }

    /**
     * @return true if any Unix operating system type, else false.
     */
    public final static boolean isOS_AnyUNIX =
        isOS_SunSolaris || isOS_Linux || isHPVM || isAIX;

    /*---------------------------------------------------------------------*
     * Java version checking                                               *
     *---------------------------------------------------------------------*/
    private static int javaVersionMajor;
    private static int javaVersionMinor;
    private static int javaVersionBugfix;

    /** Checks if the current Java version is >= the specified version */
    public static final boolean javaVersionIsCompatible(int maj, int minor, int bugfix)
    {
        // A major version of 0 means not yet parsed. After a parse failure the major is -1, so
        // every call with maj >= 0 returns false and no reparse is attempted.
        if (javaVersionMajor == 0)
            parseJavaVersion();

        // Compares major, then minor, then bugfix. A version equal to the requested one counts as
        // compatible.
        if (maj > javaVersionMajor)
            return false;
        else if (maj < javaVersionMajor)
            return true;
        if (minor > javaVersionMinor)
            return false;
        if (minor < javaVersionMinor)
            return true;
        if (bugfix > javaVersionBugfix)
            return false;
        return true;
    }

    /** Parse the majot, minor, and bugfix parts of the java version */
    private static void parseJavaVersion()
    {
        String version = java.lang.System.getProperty("java.version");

        try
        {
            StringBuffer buf = new StringBuffer(version);
            javaVersionMajor = parseJavaVersionPart(buf);
            javaVersionMinor = parseJavaVersionPart(buf);
            javaVersionBugfix = parseJavaVersionPart(buf);
        }
        catch (Exception e)
        {
            System.out.println("Failed to parse Java version " + version);
            printStackTrace(e);
            javaVersionMajor = -1;  // invalidate version
        }
    }

    /** Parse one part of the java version.  This can be
     * called consecutively to get the entire version.
     */
    private static int parseJavaVersionPart(StringBuffer buf)
    {
        int i, j;

        // Skips leading non-digits, reads one run of digits, then deletes everything consumed. For
        // "1.4.2_05", three calls return 1, 4 and 2, leaving "_05". Missing parts return 0.
        for (i = 0; i < buf.length(); i++)
        {
            if (Character.isDigit(buf.charAt(i)))
                break;
        }

        if (i == buf.length())
            return 0;

        for (j = i; j < buf.length(); j++)
        {
            if (!Character.isDigit(buf.charAt(j)))
                break;
        }

        if (j == i)
            return 0;

        // A digit run too long for an int throws NumberFormatException, which parseJavaVersion
        // catches.
        int ver = Integer.parseInt(buf.substring(i, j));
        buf.delete(0, j);

        return ver;
    }

    /**
     * Methods for getting System Initialization property values.
     */

    /** Get directory path from systemIni, or SilverStream relative default */
    public static String getFormsPath()
    {
        return getStringFromIni("com.syrorio.srv.ambry.Location.Forms", "SilverStream/Meta/Forms/");
    }

    /** Get directory path from systemIni, or SilverStream relative default */
    public static String getViewsPath()
    {
        return getStringFromIni("com.syrorio.srv.ambry.Location.Views", "SilverStream/Meta/Views/");
    }
    public static String getPagesPath()
    {
        return getStringFromIni("com.syrorio.srv.ambry.Location.Pages", "SilverStream/Pages/");
    }
    public static String getGeneralPath()
    {
        return getStringFromIni("com.syrorio.srv.ambry.Location.General", "SilverStream/Objectstore/General/");
    }
    public static String getImagesPath()
    {
        return getStringFromIni("com.syrorio.srv.ambry.Location.Images", "SilverStream/Objectstore/Images/");
    }
    public static String getSoundsPath()
    {
        return getStringFromIni("com.syrorio.srv.ambry.Location.Sounds", "SilverStream/Objectstore/Sounds/");
    }
    public static String getBeansDescPath()
    {
        return getStringFromIni("com.syrorio.srv.ambry.Location.BeansDesc", "SilverStream/Objectstore/JavaBeans/");
    }
    public static String getMediaPath()
    {
        return getStringFromIni("com.syrorio.srv.ambry.Location.Media", "SilverStream/Objectstore/");
    }
    public static String getJarObjectsPath()
    {
        return getStringFromIni("com.syrorio.srv.ambry.Location.JarObjects", "SilverStream/Objectstore/Jars/");
    }
    public static String getJarsPath()
    {
        return getStringFromIni("com.syrorio.srv.ambry.Location.Jars", "SilverStream/Classes/Jars/");
    }
    public static String getWebbasesPath()
    {
        return getStringFromIni("com.syrorio.srv.ambry.Location.Webbases", "SilverStream/Meta/Webbases/");
    }
    public static String getEntitiesPath()
    {
        return getStringFromIni("com.syrorio.srv.ambry.Location.Entities", "SilverStream/Meta/Entities/");
    }
    public static String getTablesPath()
    {
        return getStringFromIni("com.syrorio.srv.ambry.Location.Tables", "SilverStream/Meta/Tables/");
    }
    public static String getInvokedAgentsPath()
    {
        return getStringFromIni("com.syrorio.srv.ambry.Location.InvokedAgents", "SilverStream/Meta/Agents/Types/");
    }
    public static String getClassPath()
    {
        return getStringFromIni("com.syrorio.srv.ambry.Location.Classes", "SilverStream/Classes");
    }
    public static String getAdministrationPath()
    {
        return getStringFromIni("com.syrorio.srv.ambry.Location.Admin", "SilverStream/Administration");
    }
    public static String getStatisticsPath()
    {
        return getStringFromIni("com.syrorio.srv.ambry.Location.Statistics", "SilverStream/Statistics");
    }
    public static String getDynamicPagesPath()
    {
        return getStringFromIni("com.syrorio.srv.ambry.Location.DynamicPages", "SilverStream/Pages/");
    }
    
    /** Get the path to a supplied Resources-based object */
    public static String getResourcesPath(String sPath)
    {
        // Requires a root-based init. Unlike the bin, lib and temp helpers, the result is not
        // canonicalized.
        String path = m_applicationRoot.toString();
        if ( !path.endsWith(File.separator) )
            path += File.separator;
        path += (RESOURCES_DIR + File.separator + sPath);
        return path;
    }
    
    /** Get the path to a supplied bin object */
    public static String getExecutablePath(String sName)
    {
        File file = new File(m_applicationRoot, BIN_DIR + File.separator + sName);
        try
        {
            // Canonicalization can fail with IOException. Null is returned then, as in the other
            // bin, lib and temp helpers.
            return file.getCanonicalPath();
        }
        catch (IOException e)
        {
            return null;
        }
    }
    
    /** Get the path to a supplied lib object */
    public static String getLibraryPath(String sName)
    {
        File file = new File(m_applicationRoot, LIB_DIR + File.separator + sName);
        try
        {
            return file.getCanonicalPath();
        }
        catch (IOException e)
        {
            return null;
        }
    }
    
    /** Get the path to a supplied temp object */
    public static String getTempPath(String sName)
    {
        File file = new File(m_applicationRoot, TEMP_DIR + File.separator + sName);
        try
        {
            return file.getCanonicalPath();
        }
        catch (IOException e)
        {
            return null;
        }
    }
    
    /** Get the path to the tools description file */
    public static String getToolsDescPath()
    {
        String path = m_applicationRoot.toString();
        if ( !path.endsWith(File.separator) )
            path += File.separator;
        path += (RESOURCES_DIR + File.separator + TOOLS_DESC);
        return path;
    }
    
    /*
     * Return the exact pathname used by Cloudscape to to start up a database,
     * not including the name of the actual database.
     */
    public static String getCloudscapePath()
    {
        String path = m_applicationRoot.toString();
        if ( !path.endsWith(File.separator) )
            path += File.separator;

        path += CLOUDSCAPE_DB_DIR;
        return path;
    }

    /** Get the full path of the temporary directory on the system */
    public static String getTempDirectory()
    {
        // An empty name yields the canonical path of the temp directory itself.
        return getTempPath("");
    }

    /** Get the path of the Java VM under the application root, quoted on Windows */
    public static String getJavaDir()
    {
        // The quotes keep a root containing spaces as one command-line token on Windows.
        if (isOS_AnyWindows)
            return "\"" + (getApplicationRoot() + File.separator + JMQ_JRE + File.separator+ JMQ_BIN + File.separator + JMQ_JAVA) + "\"";
        else
            return (getApplicationRoot() + File.separator + JMQ_JRE + File.separator+ JMQ_BIN + File.separator + JMQ_JAVA);
    }
    
    /** Get base directory for jbrokerMQ **/
    private static String getJbrokerMQBaseDir() {
        return (getApplicationRoot() + 
            File.separator + JMQ_JBROKERMQ + File.separator);
    }
    
    /** Get the path to jbrokerMQ library **/
    public static String getJbrokerMQLibPath()
    {
        return (getJbrokerMQBaseDir() + JMQ_LIB);
    }
    
    /** Get the path to a jbrokerMQ executable **/
    public static String getJbrokerMQExecPath(String bdesc)
    {
        return (getJbrokerMQBaseDir() + JMQ_BIN + File.separator +
            getJbrokerMQPlatform() + File.separator + bdesc);
    }
    
    /** Get the name of the jbrokerMQ platform directory **/
    private static String getJbrokerMQPlatform () {
        String platform = null;
        // The first matching check wins, so Solaris on Intel comes before Solaris. Null is
        // returned when none match.
        if (isOS_AnyWindows) {
            platform = AGC.JMQ_WINDOWS;
        } else if (isOS_SolarisIntel) {
            platform = AGC.JMQ_SOLARIS_X86;
        } else if (isOS_SunSolaris) {
            platform = AGC.JMQ_SOLARIS;
        } else if (isHPVM) {
            platform = AGC.JMQ_HP;
        } else if (isOS_Linux) {
            platform = AGC.JMQ_LINUX;
        } else if (isAIX) {
            platform = AGC.JMQ_AIX;
        }
        return platform;
    }

    /** Get the jar and zip files of the jbrokerMQ library as a path list */
    public static String getJbrokerMQLibJarsZips ( ) {
        int i = 0;
        final String libpath = getJbrokerMQLibPath() +
                File.separator;
        String [] libs = (new File(libpath)).list(new ZipJarFilter());
        StringBuffer tmpbuf = new StringBuffer();
        try {
            // The loop ends when the index passes the array end, caught below; a missing lib
            // directory gives no list and an empty path. Each entry is followed by a path
            // separator, so "a.jar" and "b.zip" under "/r/jbrokerMQ/lib/" give
            // "/r/jbrokerMQ/lib/a.jar:/r/jbrokerMQ/lib/b.zip:" on Unix.
            while (libs != null && libs[i] != null) {
                tmpbuf.append (libpath + libs[i] + File.pathSeparator);
                i++;
            }
        } catch (ArrayIndexOutOfBoundsException ae) {}
        return tmpbuf.toString();
    }
    
    /**
     * Determines if the specifed argument is an AGC command-line argument.
     * AGC command-line arguments are specified on all command-line tools
     * to indicate how AGC should be initialized.
     */
    public static final boolean isAnAgcArg(final String arg)
    {
        // Case-insensitive prefix test, so "-ss_root=x" matches. Arguments shorter than the prefix
        // return false.
        return AGC_SWITCH_PREFIX.regionMatches(true,0,arg,0,AGC_SWITCH_PREFIX.length());
    }

       /** Profiling timer hook; does nothing */
    public final static void profTimerOn()
    {
    }

       /** Profiling timer hook; does nothing */
    public final static void profTimerOff ()
    {
    }
    
    private static boolean m_keepalive = false;

       /** Set TCP Socket's Keep-alive Option **/
    public static void setTCPKeepalive( boolean val )
    {
        m_keepalive = val;

        return;
    }

       /** Get TCP Socket's Keep-alive Option **/
    public static boolean getTCPKeepalive()
    {
        return m_keepalive;
    }

}
