/*
 * Imports one .java source file into a webbase as an application object, driven by go. init reads
 * and parses the source and fills the class, package and interface state, and exists then asks the
 * busobj helper whether the class or the object is already there. Next, download either reuses an
 * existing object's stored metadata, or createMeta builds fresh design metadata. createMeta
 * derives trigger bits from the implemented interfaces and the base class, then fills each trigger
 * from command-line values or the ObjectOptions metadata. upload stores the result, and go finally
 * deletes any existing compiled .class file for the class.
 */
package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.des.impl.jp.ParseTreeHelper;
import com.syrorio.des.impl.misc.AgoDesObjectStorage;
import com.syrorio.des.impl.misc.BusobjHelper;
import com.syrorio.ext.des.AgiDesObjectStorage;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.rtsutil.WebBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.HashMap;

//=============================================================================
class PvSourceImporter extends AgoProcessor
//=============================================================================
{
	/**
	 * Created in init; createMeta and the handle methods record the object's persistence,
	 * activity, triggers and required JARs through it.
	 */
	private BusobjHelper m_busobjHelper;
	private AgiDesObjectStorage m_saver;
	/**
	 * Storage record holding the DesignMeta part; createMeta builds it or download fetches it,
	 * then upload writes it.
	 */
	private MetaData m_storageMeta;
	/**
	 * Design metadata of the object, which receives trigger settings, data sets and the WHOLECODE
	 * source text.
	 */
	private MetaData m_designMeta;

	private URL m_webbaseURL;

	private String m_className;
	private String m_name;	//class name with no package qualifier
	private String m_pkg;
	/**
	 * Set by exists from the helper's bit mask; m_classExists makes go delete the compiled class
	 * file, and m_objectExists gates the keep-metadata mode.
	 */
	private boolean m_classExists;
	private boolean m_objectExists;
    private String m_wholeCode;
    private ParseTreeHelper m_ptHelp;
    /**
     * Maps every name in m_interfaceList, and the first eight also with their package prefix, to
     * its index in the list; setTriggers rebuilds it.
     */
    private HashMap m_interfaceMap;
    /**
     * Set by checkInterface when the class names SingleThreadModel; handleServlet then clears
     * Persistent on the design metadata.
     */
    private boolean m_singleThread;
	/**
	 * Picks which of two status messages upload shows; createMeta and download set it true, and
	 * the Active option can clear it.
	 */
	private boolean m_isActive;
	private boolean m_isInterface;

    /**
     * Prefix added to the first TRIGGER_INTERFACE_COUNT names, so both qualified and unqualified
     * references to them match.
     */
    private static String m_interfaceDir = "com.syrorio.srv.busobj.";

    /**
     * Order matters: an entry's index becomes its trigger bit, and the range checks in
     * checkInterface depend on the counts declared after this list.
     */
    private static String[] m_interfaceList =
    {
        //first four are triggers
        "AgiScheduledListener",
        "AgiMailListener",
        "AgiTableListener",
        "AgiServerListener",

        //next is an "extra"
        "AgiInvokedListener",

        //next is another trigger
        "AgiDataSourceListener",

        //next is an extensible form for servlets
        "AgiHttpListener",

        //next is another trigger
        "AgiClusterListener",

        //these are "extras"
        "javax.servlet.Servlet",
        "Servlet",

        //this is the servlet trigger
        "javax.servlet.http.HttpServlet",
        "HttpServlet",

        //these mark a single-threaded servlet
        "javax.servlet.SingleThreadModel",
        "SingleThreadModel"
    };

    /**
     * Array entries 0 to 7 are trigger bits, 8 to 11 are servlet names folded onto SERVLET_INDEX,
     * and 12 and up mark single-threaded servlets.
     */
    private static int EXTRA_INTERFACE_COUNT = 4;
    private static int SERVLET_INDEX = 6;
    private static int TRIGGER_INTERFACE_COUNT = 8;

//-----------------------------------------------------------------------------
    private int checkInterface(String interfaceName)
    {
        // Returns a trigger bit or -1. Example: HttpServlet at index 11 is at least 8 and below
        // 12, so it maps to 6; SingleThreadModel at 13 only sets m_singleThread and yields -1; an
        // unlisted name yields -1.
        Integer itype = (Integer)m_interfaceMap.get(interfaceName);
        if (itype == null)
            return -1;
        int type = itype.intValue();

        if (type >= TRIGGER_INTERFACE_COUNT + EXTRA_INTERFACE_COUNT)
        {
            m_singleThread = true;
            return -1;
        }
        else if (type >= TRIGGER_INTERFACE_COUNT)
            return SERVLET_INDEX;
        else
            return type;
    }

//-----------------------------------------------------------------------------
    private HashMap createInterfaceMap()
    {
        HashMap map = new HashMap();
        int count = m_interfaceList.length;

        //for every name in the list add it to the map with its index
        for (int i = 0; i < count; i++)
        {
            String name = m_interfaceList[i];
            // Servlet entries need no prefixed copy, because the list already holds them in both
            // qualified and short form.
            map.put(name, new Integer(i));
            if (i < TRIGGER_INTERFACE_COUNT)
                map.put(m_interfaceDir + name, new Integer(i));
        }

        return map;
    }

//-----------------------------------------------------------------------------
	private void createMeta(MetaData options, String table, String account, boolean persistent) throws Exception
	{
		// Starts a new object named from the parsed class and marks it active; handleDesignMeta
		// may later turn activity off from the Active option.
		m_designMeta = m_busobjHelper.createObject(m_name, m_pkg);
        m_busobjHelper.setActive(true);
		m_isActive = true;

	    // If we have an interface set the busobj helper to be an interface 	
	    if (m_isInterface)
		{
		    m_busobjHelper.setIsInterface(true);
		}
	
		// handleDesignMeta sets persistence again, and it can switch it on from ServerLifeTime.
		m_busobjHelper.setPersistent(persistent);

		if (options != null)
		{
			// Only true values are written, so an absent or false option leaves the key unset.
			boolean isUpdatable = options.getBooleanValue("Updatable", false);
			if (isUpdatable)
				m_designMeta.setValue("Updatable", isUpdatable);
			boolean isPassThrough = options.getBooleanValue("PassThrough", false);
			if (isPassThrough)
				m_designMeta.setValue("PassThrough", isPassThrough);
		}
		
        // Trigger bits must be on the helper before handleDesignMeta runs, because its handlers
        // look up each trigger by its bit index.
        setTriggers();
        
        handleDesignMeta(options, table, account, persistent);
    	
        if (m_designMeta != null)
        {
           	MetaData codeMeta = m_designMeta.getTypedMetaData("WHOLECODE", true);
    		codeMeta.setValue("Code", m_wholeCode);
        }
		
		// The storage subtype separates interfaces from ordinary classes.
		String subtype = "_Object";
		if (m_isInterface)
		{
			subtype = "_Interface"; 
		}
		m_storageMeta = m_saver.createStorageMeta("Application Object", subtype, m_name, m_pkg);
        m_saver.addPart(m_storageMeta, "DesignMeta", m_designMeta);
	}
	
//-----------------------------------------------------------------------------
	public void download() throws Exception
	{
		m_display.displayStatus(Resources.getIC().buildMessage(Resources.IMPORT_SOURCE_DOWNLOADING_META, this.m_className, null));

        // Stored objects sit under the invoked-agents path with the class name turned into a path,
        // so com.x.Foo becomes com/x/Foo.
        URL url = new URL(m_webbaseURL + AGC.getInvokedAgentsPath() + m_className.replace('.','/'));

		// When nothing is stored at that URL, m_storageMeta stays null and no metadata is touched.
		m_storageMeta = m_saver.getContents(url, true);
		if (m_storageMeta != null)
		{
			m_designMeta = (MetaData) m_saver.getPart(m_storageMeta, "DesignMeta");
            // Keeps the stored settings, but forces the object active and replaces its code with
            // the newly read source.
            m_designMeta.setValue("Active", true);
			m_isActive = true;
        	MetaData codeMeta = m_designMeta.getTypedMetaData("WHOLECODE", true);
    		codeMeta.setValue("Code", m_wholeCode);
		}
	}

	//-------------------------------------------------------------------------
	public boolean exists() throws Exception
	{
        // Asks about the class and the object in one call and splits the returned mask; any set
        // bit counts as existing.
        int exists = m_busobjHelper.exists(this.m_name, this.m_pkg, BusobjHelper.CLASS_EXISTS | BusobjHelper.OBJECT_EXISTS);
		m_classExists = (exists & BusobjHelper.CLASS_EXISTS) != 0;
		m_objectExists = (exists & BusobjHelper.OBJECT_EXISTS) != 0;
        return exists != 0;
	}

	public AgoArgument[] getArguments()
	{
	    // Positions 0 to 2 are server, database and source file. -f gives an ObjectOptions
	    // metadata file, -t a table name and -m a mail account. -p, -o and -k are the persistent,
	    // overwrite and keep-metadata switches.
	    AgoArgument[] args = 
        {
			new AgoArgument(0,AgoArgument.TYPE_SERVER),
			new AgoArgument(1,AgoArgument.TYPE_STRING),
			new AgoArgument(2,AgoArgument.TYPE_FILE),
			new AgoArgument("f",AgoArgument.TYPE_METADATA),
			new AgoArgument("t",AgoArgument.TYPE_STRING),
			new AgoArgument("m",AgoArgument.TYPE_STRING),
			new AgoArgument("p"),
			new AgoArgument("o"),
			new AgoArgument("k"),
			new AgoArgument("?")
		};
	    return args;
    }

	public String getCommandDescription()
	{
		return Resources.getIC().getString(Resources.IMPORT_SOURCE_DESCRIPTION);
	}

    //-----------------------------------------------------------------------------
	public int go(AgoArgument[] args) throws AgoUsageException, Exception 
	{
		super.setArguments(args);

		String server = (String)getArgumentData(0);
		String database = (String)getArgumentData(1);
		if (server == null || database == null)
			throw new AgoUsageException(Resources.getIC(), Resources.ERR_NO_SERVER_OR_DATABASE);
		// The webbase URL ends in server/database/, so later paths are appended to it directly.
		URL webbaseURL = new URL(server + '/' + database + '/');
    		 
		File file = (File)getArgumentData(2);
	    if (file == null)
	        throw new AgoUsageException(Resources.getIC(), Resources.IMPORT_CLASS_REQ);

		MetaData options = null;
		MetaData metafile = (MetaData)getArgumentData("f");
		if (metafile != null)
			options = metafile.findChild("ObjectOptions", null, null);

		String table = (String)getArgumentData("t");
		String account = (String)getArgumentData("m");
		boolean persistent = hasSwitch("p");
		boolean keepMeta = hasSwitch("k");

		AgRuntime.connect(webbaseURL);
	    // init must run before exists, since it sets the name, package and helper that exists
	    // uses.
	    init(file, webbaseURL);
		// -k counts as overwrite; the check after this one makes sure -k is only used on an
		// existing object.
		boolean overwrite = hasSwitch("o") || hasSwitch("k");
	    if (exists() && !overwrite)
	        throw new AgoException(Resources.getIC(), Resources.IMPORT_OVERWRITE);

		// Keeping metadata needs an existing object; an existing compiled class alone is not
		// enough.
		if (keepMeta && !m_objectExists)
			throw new AgoException(Resources.getIC(), Resources.ERROR_IMPORT_CANT_KEEP);

		if (keepMeta)
			download();
		else
			createMeta(options, table, account, persistent);
			
        upload();
	    // After the upload, an existing compiled class file for this class is deleted from the
	    // class path.
	    if (m_classExists)
	    {
	    	URL url = new URL(m_webbaseURL + AGC.getClassPath() + '/' + m_className.replace('.','/') + ".class");
	        AgoURLHelper.deleteURL(url);
	    }
        return 0;
	}

    //-----------------------------------------------------------------------------
	private void handleDataSource(MetaData designMeta, MetaData options, int triggerIndex) throws AgoException
	{
		// Index 5 matches AgiDataSourceListener; a null trigger means the class is not a data
		// source object.
		MetaData trigger = m_busobjHelper.getTriggerFromMetaData(triggerIndex);
		if (trigger == null)
			return;	
		
		// A data source object needs ObjectOptions with a DataSource child.
		if (options == null)
			throw new AgoUsageException(Resources.getIC(), Resources.IMPORT_DSOINFO_REQ);
		MetaData dataSourceMeta = options.findChild("DataSource", null, null);

		if (dataSourceMeta == null)
			throw new AgoException(Resources.getIC(), Resources.IMPORT_DSOINFO_REQ);
		
		boolean isPassThrough = dataSourceMeta.getBooleanValue("PassThrough", false);
		if (isPassThrough)
			trigger.setValue("PassThrough", isPassThrough);

		MetaData columnSpec = new MetaData();
		columnSpec.setType("ColumnSpec");

		MetaData columnList = dataSourceMeta.findChild("Columns", null, null);
		if (columnList != null)
		{
			// Columns are stored as numbered pairs: two columns give Name0/Type0 and Name1/Type1.
			int columnNumber = 0;
			for (MetaData column=columnList.getFirstChild(); column != null; column = column.getNextMetaData())
			{
				columnSpec.setValue(new StringBuffer("Name").append(columnNumber).toString(), 
					                   column.getStringValue("ColumnName"));
				columnSpec.setValue(new StringBuffer("Type").append(columnNumber).toString(), 
	                                   column.getStringValue("ColumnType"));
				columnNumber++;
			}
		}
		trigger.addChild(columnSpec);
	}	
	
    //-----------------------------------------------------------------------------
	private void handleDesignMeta(MetaData options,	String table, String account, boolean persistent) throws AgoException
	{
		// The -p switch wins; otherwise ServerLifeTime in the options can make the object
		// persistent.
		if (!persistent && options != null)
			persistent = options.getBooleanValue("ServerLifeTime", false);
			
		m_busobjHelper.setPersistent(persistent);
		if (options != null)
		{
			// Active defaults to true when options exist but leave it out.
			boolean active = options.getBooleanValue("Active", true);
    		m_busobjHelper.setActive(active);
			m_isActive = active;	
		}

		// Each index passed matches the interface's position in m_interfaceList and so its trigger
		// bit: 0 scheduled, 1 mail, 2 table, 5 data source, 6 servlet.
		handleScheduled(m_designMeta, options, 0);
		handleMail(m_designMeta, options, account, 1);
		handleTable(m_designMeta, options, table, 2);
		handleDataSource(m_designMeta, options, 5);
		handleServlet(m_designMeta, options, 6);
		handleJars(m_designMeta, options);
		setupDatasets (m_designMeta, options);
	}
    //-----------------------------------------------------------------------------
	private void handleJars(MetaData designMeta, MetaData options) throws AgoException
	{
		if (options == null)
			return;

		MetaData jarsMeta = options.findChild("Requires", null, null);
		if (jarsMeta == null)
			return;

		String[] jars = jarsMeta.getStringArrayValue("JARs");
        try
        {
            m_busobjHelper.setRequiredJars(jars);
        }
        catch (Exception e)
        {
            // Any other exception is wrapped, so callers only ever see AgoException.
            if (!(e instanceof AgoException))
                e = new AgoException(e, e.getMessage());
            throw (AgoException)e;
        }
	}

    //-----------------------------------------------------------------------------
    private void handleMail(MetaData designMeta, MetaData options, String account, int triggerIndex) throws AgoException
    {
        MetaData trigger = m_busobjHelper.getTriggerFromMetaData(triggerIndex);
        if (trigger == null)
            return; // not a mail busobj
        
        // The -m account takes precedence over Mail/AccountName in the options.
        if (account == null)
        {
            if (options == null)
                throw new AgoUsageException(Resources.getIC(), Resources.IMPORT_MAILINFO_REQ);
            MetaData mailMeta = options.findChild("Mail", null, null);
            if (mailMeta == null)
                throw new AgoException(Resources.getIC(), Resources.IMPORT_MAILINFO_REQ);
    
            account = mailMeta.getStringValue("AccountName", null);
        }
        
        trigger.setValue("PopUser", account);
    }

    //-----------------------------------------------------------------------------
	private void handleScheduled(MetaData designMeta, MetaData options, int triggerIndex) throws AgoException
	{
		MetaData trigger = m_busobjHelper.getTriggerFromMetaData(triggerIndex);
		if (trigger == null)
			return; // not a scheduled busobj

		if (options == null)
			throw new AgoUsageException(Resources.getIC(), Resources.IMPORT_SCHEDULE_REQ);
		MetaData scheduledMeta = options.findChild("Scheduled", null, null);
		if (scheduledMeta == null)
			throw new AgoException(Resources.getIC(), Resources.IMPORT_SCHEDULE_REQ);

    	// ScheduledType is read from ObjectOptions itself, not from its Scheduled child, and
    	// defaults to 0.
    	designMeta.setValue("ScheduledType", options.getIntValue("ScheduledType", 0));

    	trigger.setValue("StartDate", scheduledMeta.getStringValue("StartDate", null));
		trigger.setValue("StopDate", scheduledMeta.getStringValue("StopDate", null));

        // Five fields in the order minute, hour, day of month, month and day of week. Each empty
        // field becomes "*", so a Scheduled entry with only ScheduleHour 3 gives
        // {"*","3","*","*","*"}.
        String[] schedule = new String[5];
        
        schedule[0] = scheduledMeta.getStringValue("ScheduleMinute");
        schedule[1] = scheduledMeta.getStringValue("ScheduleHour");
        schedule[2] = scheduledMeta.getStringValue("ScheduleDate");
        schedule[3] = scheduledMeta.getStringValue("ScheduleMonth");
	    schedule[4] = scheduledMeta.getStringValue("ScheduleDayOfWeek");
        for (int j = 0; j < 5; j++)
        {
            if (StringMisc.isEmpty(schedule[j]))
                schedule[j] = "*";
        }
        trigger.setValue("Schedule", schedule);
	}

    //-----------------------------------------------------------------------------
	private void handleServlet(MetaData designMeta, MetaData options, int triggerIndex) throws AgoException
	{
		MetaData trigger = m_busobjHelper.getTriggerFromMetaData(triggerIndex);
		if (trigger == null)
			return;	

		if (options == null)
			throw new AgoUsageException(Resources.getIC(), Resources.IMPORT_SERVLETINFO_REQ);
		MetaData servletMeta = options.findChild("Servlet", null, null);
		if (servletMeta == null)
			throw new AgoException(Resources.getIC(), Resources.IMPORT_SERVLETINFO_REQ);
		
		String[] urls = servletMeta.getStringArrayValue("URLs");
		trigger.setValue("URL", urls);

		// A servlet marked with SingleThreadModel is stored as non-persistent, whatever
		// persistence was chosen earlier.
		if (m_singleThread)
    		designMeta.setValue("Persistent", false);
	}

    //-----------------------------------------------------------------------------
	private void handleTable(MetaData designMeta, MetaData options, String table, int triggerIndex) throws AgoException
	{
		MetaData trigger = m_busobjHelper.getTriggerFromMetaData(triggerIndex);
		if (trigger == null)
			return;
		
		// The -t table takes precedence over Table/TableName in the options.
		if (table == null)
		{
			if (options == null)
				throw new AgoUsageException(Resources.getIC(), Resources.IMPORT_TABLEINFO_REQ);
			MetaData tableMeta = options.findChild("Table", null, null);
			if (tableMeta == null)
				throw new AgoException(Resources.getIC(), Resources.IMPORT_TABLEINFO_REQ);
		
			table = tableMeta.getStringValue("TableName", null);
		}
		trigger.setValue("TableName", table);
        }

    //-----------------------------------------------------------------------------
    /**
     * Reads and parses the given .java source file and prepares the helpers
     * for importing it into the given webbase.
     *
     * @param sourceFile the Java source file to import
     * @param webbaseURL the URL of the target webbase
     */
    //-----------------------------------------------------------------------------
    public void init (File sourceFile, URL webbaseURL) throws Exception
    {
		m_webbaseURL = webbaseURL;

		// Only a .java extension is accepted, compared case-sensitively: Foo.java passes, while
		// Foo.JAVA and a name with no dot are rejected.
		String sourceName = sourceFile.getName();
		int i = sourceName.lastIndexOf('.');
		if (i < 0)
		    throw new AgoException(Resources.getIC(), Resources.IMPORT_SOURCE_ONLY);
		String extension = sourceName.substring(i);
		if (!extension.equals(".java"))
		    throw new AgoException(Resources.getIC(), Resources.IMPORT_SOURCE_ONLY);

		// Parsing fills m_ptHelp, which supplies the class name, package, short name and interface
		// flag read next.
		readSourceFile(sourceFile);

		m_className = m_ptHelp.getClassName();
		m_pkg = m_ptHelp.getPackage();
		m_name = m_ptHelp.getName();
		m_isInterface = m_ptHelp.isInterface();
    	
    	// Storage and helper are created only after a successful parse, so a rejected or
    	// unparsable file leaves them unset.
    	m_saver = new AgoDesObjectStorage();
        m_busobjHelper = new BusobjHelper(null, m_webbaseURL, null);
    }

    //-----------------------------------------------------------------------------
	public void printUsage(PrintStream out) 
	{
	    out.println(Resources.getIC().buildMessage(Resources.IMPORT_SOURCE_USAGE,"ImportSource", null));
	}

    //-----------------------------------------------------------------------------
	private void readSourceFile(File sourceFile) throws Exception
	{	  	
		InputStream in = new FileInputStream(sourceFile);
		// The whole file is read with one read call into a buffer sized from the file length; a
		// short read is reported as an error, not retried.
		int length = (int)sourceFile.length();
		byte[] bytes = new byte[length];
    
		int read = in.read(bytes);
		in.close();
		if (read != length)
			throw new AgoException(Resources.getIC(), Resources.ERROR_IMPORT_READ_TRUNCATED);
        // Decoded with the platform default charset.
        m_wholeCode = new String(bytes);
    	// A null helper means the source could not be parsed.
    	m_ptHelp = BusobjHelper.createParseTreeHelper(new AgoEditBuffer(m_wholeCode), null);
    	if (m_ptHelp == null)
    		throw new AgoException(Resources.getIC(), Resources.ERROR_IMPORT_CANT_PARSE);
    }

	//-------------------------------------------------------------------------
    private int setTrigger(int triggers, int triggerBit) throws AgoException
    {
        // Example: bit 6 on an empty mask gives 64; setting the same bit twice changes nothing.
        return triggers | (1 << triggerBit);
    }

	//-------------------------------------------------------------------------
    private void setTriggers() throws AgoException
    {
        // The map is rebuilt on every call.
        m_interfaceMap = createInterfaceMap();
        int triggers = 0;
        int intType;

        //get the interfaces
        String[] interfaces = m_ptHelp.getInterfaces();
        // Each implemented interface that maps to a bit sets it; SingleThreadModel sets
        // m_singleThread instead.
        if (interfaces != null)
        {
            //check them one at a time against our list
            int count = interfaces.length;
            for (int i = 0; i < count; i++)
            {
                intType = checkInterface(interfaces[i]);
                if (intType >= 0)
                    triggers = setTrigger(triggers, intType);
            }
        }
        
        //get the base class names
        String[] baseClasses = m_ptHelp.getBaseClasses();
        String oldName = null;
        // Only the first base class is checked, so a class extending HttpServlet gets bit 6.
        if (baseClasses != null)
            oldName = baseClasses[0]; //we just want the first one
        if (oldName != null)
        {
            intType = checkInterface(oldName);
            if (intType >= 0)
                triggers = setTrigger(triggers, intType);
        }

        // Example: extends HttpServlet implements AgiMailListener gives bits 1 and 6, a mask of
        // 66.
        m_busobjHelper.setTriggers(triggers);
    }

	//-------------------------------------------------------------------------
    private void setupDatasets (MetaData designMeta, MetaData options) throws AgoException
	{
		if (options == null)
			return;
	
		// Each DataDefinition child becomes a new child of the design metadata; any child of
		// another type aborts the import.
		MetaData dataDefs = options.findChild("DataDefinitions", null, null);
		if (dataDefs == null)
			return;

		MetaData topLevelDS = null;
		MetaData dsoRefList = null;
		WebBase wb = null;
		
		for (MetaData d = dataDefs.getFirstChild(); d != null; d = d.getNextMetaData())
		{
			if (!"DataDefinition".equals(d.getType()))
				throw new AgoException(null, Resources.getIC(), Resources.IMPORT_DATA_TYPE_ERR, "DataDefinition", null);
			
			String name = d.getStringValue("DataName", null);
			String table  = d.getStringValue("TableName", null);
			String[] columns = d.getStringArrayValue("ColumnNames");
			String[] userColumnNames = d.getStringArrayValue("UserColumnNames");
			String where = d.getStringValue("WhereClause", null);
			String[] orderBy = d.getStringArrayValue("OrderByClause");
			boolean distinct = d.getBooleanValue("Distinct", false);
			int rowLimit = d.getIntValue("RowLimit", -1);
			String dsoName = d.getStringValue("DataSourceObjectName", null);
			boolean isPassThrough = d.getBooleanValue("PassThrough", false);
			boolean isUpdatable = d.getBooleanValue("Updatable", false);
		
			// An entry without DataName fails before its data set is added, though earlier entries
			// have already been added.
			if (name == null)
				throw new AgoException(Resources.getIC(), Resources.IMPORT_NAME_REQ);

			MetaData ds = designMeta.addChild();
			ds.setValue("Name", name);
			
			// Without a DataSourceObjectName, the data set queries a table and needs TableName and
			// ColumnNames.
			if (dsoName == null)
			{
				if (table == null)
					throw new AgoException(Resources.getIC(), Resources.IMPORT_PRIMTAB_REQ);
				if (columns == null)
					throw new AgoException(Resources.getIC(), Resources.IMPORT_COLUMNS_REQ);

				ds.setValue("_Table", table);
				ds.setValue("NoInitialQuery", true);  
				// RowLimit defaults to -1; only positive values set a limit, so 0 also means no
				// limit.
				if (rowLimit > 0)
				{
					ds.setValue("LimitReturnedRows", true);
					ds.setValue("MaxClientRows", rowLimit);
				}
				
				if (distinct)
					ds.setValue("Distinct", true);
				
				ds.setValue("HasDataSet", false);
			
				MetaData cols = ds.addChild();
				cols.setType("Expressions");
				for (int i=0; i < columns.length; i++)
				{
					// User column names are optional and matched by position, and missing ones are
					// stored as null: columns {a,b} with user names {A} give Column0=a,
					// ColName0=A, Column1=b, ColName1=null.
					String colName = (userColumnNames != null && i < userColumnNames.length) ? userColumnNames[i] : null;
					String colSpec = columns[i];
					cols.setValue(new StringBuffer("Column").append(i).toString(), colSpec);
					cols.setValue(new StringBuffer("ColName").append(i).toString(), colName);
				}
			
				ds.setValue("WhereClause", where);
			
				if (orderBy != null)
				{
					MetaData ordering = ds.addChild();
					ordering.setType("Ordering");
					for (int i=0; i < orderBy.length; i++)
					{
						// Ordering clauses are numbered from 1, unlike columns, so {x,y} gives
						// Clause1=x and Clause2=y.
						ordering.setValue(new StringBuffer("Clause").append(i+1).toString(), orderBy[i]);
					}
				}
				if (isUpdatable)
					ds.setValue("Updatable", isUpdatable);
				if (isPassThrough)
						ds.setValue("PassThrough", isPassThrough);
			}
			else
			{
				// A data set bound to a data source object must not also give table, column,
				// where, order-by or row-limit settings.
				if (table != null || columns != null || where != null || orderBy != null|| rowLimit != -1)
					throw new AgoException(Resources.getIC(), Resources.IMPORT_DSO_ONLY);

				ds.setValue("DataSourceType", 1);
				ds.setValue("DataSourceName", dsoName);
				ds.setValue("HasDataSet", false);
			}
		}
	}

	//-------------------------------------------------------------------------
	public void upload() throws Exception
	{
		m_display.displayStatus(Resources.getIC().buildMessage(Resources.IMPORT_UPLOADING, m_className, null));
		// Stores the storage metadata under the class name.
		m_saver.putContents(m_webbaseURL, m_className, m_storageMeta);
    	// Shows one of two status messages, depending on whether the object ended up active.
    	m_display.displayStatus(Resources.getIC().buildMessage(m_isActive ? 38 : 37, m_className, null));
	}

}
