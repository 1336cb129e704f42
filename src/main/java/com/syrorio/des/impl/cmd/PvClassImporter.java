/*
 * Reads a compiled .class file, builds design metadata describing the class and its triggers, and
 * uploads that metadata together with the raw class bytes to a server database. go parses the
 * command line, connects, calls init, refuses to continue if the object already exists unless -o
 * is given, then calls upload. init loads the bytes through a child bean loader and fills the
 * shared fields (helper, saver, design and storage metadata, name parts) that exists and upload
 * later read, so it must run before either. The trigger handlers each fetch one trigger from the
 * helper by a fixed number and, only when the class has that trigger, copy settings into it from
 * command-line values or the ObjectOptions metadata.
 */
package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.des.impl.bean.BeanLoader;
import com.syrorio.des.impl.designer.AgoDesignerContainer;
import com.syrorio.des.impl.designer.TableVarUI;
import com.syrorio.des.impl.ejbintrospect.PvInspectedClass;
import com.syrorio.des.impl.misc.AgMetaDataOptions;
import com.syrorio.des.impl.misc.AgoDesObjectStorage;
import com.syrorio.des.impl.misc.BusobjHelper;
import com.syrorio.ext.des.AgiDesObjectStorage;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.StreamHelper;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.exprbuild.ExpressionParser;
import com.syrorio.rts.expreval.TreeExpression;
import com.syrorio.rts.rtsutil.Field;
import com.syrorio.rts.rtsutil.Table;
import com.syrorio.rts.rtsutil.WebBase;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;

class PvClassImporter extends AgoProcessor
{
	/**
	 * Created in init; holds the design metadata and the triggers found on the class, and is
	 * queried by every trigger handler.
	 */
	private BusobjHelper m_busobjHelper;
	private AgiDesObjectStorage m_saver;
	/**
	 * Storage envelope holding the DesignMeta and ClassFile parts; upload sends it as a whole.
	 */
	private MetaData m_storageMeta;
	/**
	 * Returned by createObject in init; the handlers and setupDatasets add values and children to
	 * it.
	 */
	private MetaData m_designMeta;
	private URL m_webbaseURL;
	private PvInspectedClass m_class;
	/**
	 * Fully qualified class name, used as the storage key in upload and in its status messages.
	 */
	private String m_classname;
	/**
	 * Last part of the class name; with m_pkg it identifies the object for exists and
	 * createObject.
	 */
	private String m_name;
	private String m_pkg;

	/**
	 * If the class already exists on the server, this method
	 *  returns true.
	 */
	public boolean exists() throws Exception 
	{
		// Asks about both the class and object kinds in one call; any nonzero result counts as
		// existing.
		return m_busobjHelper.exists(m_name, m_pkg, 
		(BusobjHelper.CLASS_EXISTS | BusobjHelper.OBJECT_EXISTS)) != 0;
	}

	/**
	 * @return An array of the arguments that this process allows
	 * on the command line.
	 */
	public AgoArgument[] getArguments()
	{
		// Positional arguments are server, database name and class file; -f supplies an options
		// metadata file whose ObjectOptions child drives the handlers.
		AgoArgument[] args = {
			// Arguments
			new AgoArgument(0, AgoArgument.TYPE_SERVER),
			new AgoArgument(1, AgoArgument.TYPE_STRING),
			new AgoArgument(2, AgoArgument.TYPE_FILE),

			// Data Options
			new AgoArgument("f", AgoArgument.TYPE_METADATA),

			// Specify the table when importing a table trigger
			new AgoArgument("t", AgoArgument.TYPE_STRING),

			// Specify the account when importing a mail trigger
			new AgoArgument("m", AgoArgument.TYPE_STRING),

			// Whether the object is persistent
			new AgoArgument("p"),

			// Whether to overwrite
			new AgoArgument("o"),

			// Usage
			new AgoArgument("?")};

		return args;
	}

	public String getCommandDescription()
	{
		return Resources.getIC().getString(Resources.IMPORT_CLASS_DESCRIPTION);
	}

	/**
	 * @return int My return value, often ignored, but 0 means OK.
	 */
	public int go(AgoArgument[] args) throws AgoUsageException, Exception
	{
		// Must run before any getArgumentData or hasSwitch call, which read the arguments stored
		// here.
		super.setArguments(args);

		// Get the server, database, and class file
		String server = (String)getArgumentData(0);
		String database = (String)getArgumentData(1);
		if ((server == null) || (database == null))
			throw new AgoUsageException(Resources.getIC(), Resources.ERR_NO_SERVER_OR_DATABASE);
		// Server S and database D give the base URL S/D/; the trailing slash is part of every URL
		// built here.
		URL webbaseURL = new URL(server + "/" + database+ "/");

		// Connect to the server
		AgRuntime.connect(webbaseURL);

		// Checked only after connecting, so a missing file argument is reported after the
		// connection is made.
		File sourceFile = (File)getArgumentData(2);
		if (sourceFile == null)
			throw new AgoUsageException(Resources.getIC(), Resources.IMPORT_CLASS_REQ);

		MetaData options = null;
		// options stays null when -f is absent or has no ObjectOptions child; handlers then skip
		// optional sections or throw when a trigger needs them.
		MetaData metafile = (MetaData)getArgumentData("f");
		if (metafile != null)
			options = metafile.findChild("ObjectOptions", null, null);
	
		String table = (String)getArgumentData("t");
		String account = (String)getArgumentData("m");
		boolean persistent = hasSwitch("p");

		// Create the class importer
		init(sourceFile, webbaseURL, options, table, account, persistent);

		// Does it already exist?
		boolean overwrite = hasSwitch("o");
		// exists depends on the helper and name fields that init sets, so this check cannot move
		// above init.
		if ((!overwrite)&&(exists()))
			throw new AgoException(Resources.getIC(), Resources.IMPORT_OVERWRITE);

		// Do it
		upload();
		return 0;
	}

	private void handleDataSource(MetaData designMeta, MetaData options,
		int trigType) throws AgoException
	{
		// Trigger type 5; nothing happens unless the class has this trigger.
		MetaData trigger =  m_busobjHelper.getTriggerFromMetaData(trigType);
		if (trigger != null)
		{
			// A missing options file is a usage error, while a file lacking a DataSource section
			// is a plain AgoException.
			if (options == null)
				throw new AgoUsageException(Resources.getIC(), Resources.IMPORT_DSOINFO_REQ);

			MetaData dataSourceMeta = options.findChild(
				"DataSource", null, null);
			if (dataSourceMeta == null)
				throw new AgoException(Resources.getIC(), Resources.IMPORT_DSOINFO_REQ);

			MetaData columnList = dataSourceMeta.findChild(
				"Columns", null, null);
			if (columnList != null)
			{
				// Columns are keyed by position: a first column ID and second NAME yield Name0,
				// Type0, Name1 and Type1.
				MetaData columnSpec = new MetaData();
				columnSpec.setType("ColumnSpec");

				int columnNumber = 0;
				MetaData column = columnList.getFirstChild();
				while (column != null)
				{
					columnSpec.setValue("Name" + columnNumber, 
						column.getStringValue("ColumnName"));
					columnSpec.setValue("Type" + columnNumber, 
						column.getStringValue("ColumnType"));

					column = column.getNextMetaData();
					columnNumber++;
				}
				trigger.addChild(columnSpec);
			}

			// Pass-through is recorded on both the trigger and the design metadata.
			boolean isPassThru = dataSourceMeta.getBooleanValue(
				"PassThrough", false);
			if (isPassThru)
			{
				trigger.setValue("PassThrough", true);
				m_designMeta.setValue("PassThrough", true);
			}
		}
	}

	private void handleDesignMeta(MetaData options, String table,
		String account, boolean persistent) throws AgoException
	{
		// A -p switch wins; ServerLifeTime from the options is read only when the switch is
		// absent.
		if (!persistent && (options != null))
			persistent = options.getBooleanValue(
				"ServerLifeTime", false);
		// Replaces the persistence value that init set from the switch alone.
		m_busobjHelper.setPersistent(persistent);

		if (options != null)
		{
			// Active defaults to true when the options omit it; with no options the value set in
			// init stays.
			boolean active = options.getBooleanValue(
				"Active", true);
			m_busobjHelper.setActive(active);
		}

		// Trigger numbers used here: 0 scheduled, 1 mail, 2 table, 5 data source, 6 servlet;
		// setupDatasets runs after handleDataSource and may add further ColumnSpec children to
		// trigger 5.
		handleScheduled(m_designMeta, options, 0);
		handleMail(m_designMeta, options, account, 1);
		handleTable(m_designMeta, options, table, 2);
		handleDataSource(m_designMeta, options, 5);
		handleServlet(m_designMeta, options, 6);
		setupDatasets(m_designMeta, options);
		handleJars(m_designMeta, options);
	}

	private void handleJars(MetaData designMeta, MetaData options)
		throws AgoException
	{
		if (options == null)
			return;

		// No Requires section means no required JARs are set.
		MetaData jarsMeta = options.findChild(
			"Requires", null, null);
		if (jarsMeta == null)
			return;

		String[] jars = jarsMeta.getStringArrayValue(
			"JARs");

		try
		{ 
			// Any failure is rethrown as an AgoException, wrapping other exception types, to fit
			// this method's throws clause.
			m_busobjHelper.setRequiredJars(jars); 
		}
		catch(Exception ex) 
		{
			if (!(ex instanceof AgoException))
				ex = new AgoException(ex, ex.getMessage());
			throw (AgoException)ex;
		}
	}

	private void handleMail(MetaData designMeta, MetaData options,
		String account, int trigType) throws AgoException
	{
		// Trigger type 1; an account given with -m wins, and options are consulted only when it is
		// null.
		MetaData trigger = m_busobjHelper.getTriggerFromMetaData(trigType);
		if (trigger != null)
		{
			if (account == null)
			{
				if (options == null)
					throw new AgoUsageException(Resources.getIC(), Resources.IMPORT_MAILINFO_REQ);

				MetaData mailMeta = options.findChild("Mail", null, null);
				if (mailMeta == null)
					throw new AgoException(Resources.getIC(), Resources.IMPORT_MAILINFO_REQ);

				// A Mail section without AccountName leaves the account null, which is then stored
				// as PopUser.
				account = mailMeta.getStringValue(
						"AccountName", null);
			}
			trigger.setValue("PopUser", account);
		}
	}

	private void handleScheduled(MetaData designMeta, MetaData options, int trigType) throws AgoException
	{
		// Trigger type 0; start and stop dates are copied as given and may be null.
		MetaData trigger = m_busobjHelper.getTriggerFromMetaData(trigType);
		if (trigger != null)
		{
			if (options == null)
				throw new AgoUsageException(Resources.getIC(), Resources.IMPORT_SCHEDULE_REQ);

			MetaData scheduledMeta = options.findChild(
				"Scheduled", null, null);
			if (scheduledMeta == null)
				throw new AgoException(Resources.getIC(), Resources.IMPORT_SCHEDULE_REQ);

			trigger.setValue("StartDate", 
				scheduledMeta.getStringValue(
				"StartDate", null));
			trigger.setValue("StopDate", 
				scheduledMeta.getStringValue(
				"StopDate", null));

			// Five schedule fields in the order minute, hour, date, month, day of week.
			String[] schedule = new String[5];
			schedule[0] = scheduledMeta.getStringValue(
				"ScheduleMinute");
			schedule[1] = scheduledMeta.getStringValue(
				"ScheduleHour");
			schedule[2] = scheduledMeta.getStringValue(
				"ScheduleDate");
			schedule[3] = scheduledMeta.getStringValue(
				"ScheduleMonth");
			schedule[4] = scheduledMeta.getStringValue(
				"ScheduleDayOfWeek");

			// Empty fields become "*": with only ScheduleHour set to 3 the array is
			// {"*","3","*","*","*"}.
			for (int j = 0; j < 5; j++)
			if (StringMisc.isEmpty(schedule[j]))
				schedule[j] = "*";

			trigger.setValue("Schedule", schedule);
		}
	}

	private void handleServlet(MetaData designMeta, MetaData options,
		int trigType) throws AgoException
	{
		// Trigger type 6; URLs are copied as an array and may be null if the section omits them.
		MetaData trigger =  m_busobjHelper.getTriggerFromMetaData(trigType);
		if (trigger != null)
		{
			if (options == null)
				throw new AgoUsageException(Resources.getIC(), Resources.IMPORT_SERVLETINFO_REQ);

			MetaData servletMeta = options.findChild(
				"Servlet", null, null);
			if (servletMeta == null)
				throw new AgoException(Resources.getIC(), Resources.IMPORT_SERVLETINFO_REQ);

			String[] urls = 
				servletMeta.getStringArrayValue("URLs");
			trigger.setValue("URL", urls);

			// A class implementing javax.servlet.SingleThreadModel gets Persistent false written
			// directly into the design metadata.
			boolean singleThreaded = isAssignableFrom(
				m_class.getClassObject(), 
				"javax.servlet.SingleThreadModel");
			if (singleThreaded)
				designMeta.setValue("Persistent", false);
		}
	}

	private void handleTable(MetaData designMeta, MetaData options,
		String table, int trigType) throws AgoException
	{
		// Trigger type 2; a table given with -t wins over the Table section, and a missing
		// TableName leaves it null.
		MetaData trigger =  m_busobjHelper.getTriggerFromMetaData(trigType);
		if (trigger != null)
		{
			if (table == null)
			{
				if (options == null)
					throw new AgoUsageException(Resources.getIC(), Resources.IMPORT_TABLEINFO_REQ);

				MetaData tableMeta = options.findChild(
					"Table", null, null);
				if (tableMeta == null)
					throw new AgoException(Resources.getIC(), Resources.IMPORT_TABLEINFO_REQ);

				table = tableMeta.getStringValue(
					"TableName", null);
			}
			trigger.setValue("TableName", table);
		}
	}

	public void init(File sourceFile, URL webbaseURL, MetaData options,
		String table, String account, boolean persistent) throws Exception
	{
		m_webbaseURL = webbaseURL;
		String sourceName = sourceFile.getName();
		// Requires an extension of exactly ".class", case-sensitive: "Foo.class" gives nameOnly
		// "Foo", while "Foo" or "Foo.CLASS" is rejected.
		int i = sourceName.lastIndexOf('.');
		if (i < 0)
			throw new AgoException(Resources.getIC(), Resources.IMPORT_CLASS_ONLY);
    	
		String nameOnly = sourceName.substring(0, i);
		String extension = sourceName.substring(i);
		if (!extension.equals(".class"))
			throw new AgoException(Resources.getIC(), Resources.IMPORT_CLASS_ONLY);

		// Create class loader, load the class, and inspect it.
		BeanLoader beanPod = BeanLoader.getBeanLoader();
		// A fresh child loader per import, created from the shared BeanLoader.
		BeanLoader beanie = beanPod.createChildLoader();

		// Read the class file
		byte[] bytes = StreamHelper.readFully(sourceFile);
		// The bytes are defined under a fixed temporary name; the real name, package and last part
		// come from inspecting the loaded class.
		beanie.setClassDefinition("__AgTempClass", bytes);

		Class c = beanie.loadClass("__AgTempClass");
		m_class = new PvInspectedClass(c);
		m_classname = m_class.getName();
		m_pkg = m_class.getPackageName();
		m_name = m_class.getNameLastPart();

		// Set up the class importer
		m_saver = new AgoDesObjectStorage();
		// The helper is created here, so exists, the handlers and upload all depend on init having
		// run.
		m_busobjHelper = new BusobjHelper(null, m_webbaseURL, null);

		// Create the initial meta data for this class
		m_designMeta = m_busobjHelper.createObject(m_name, m_pkg);
		m_busobjHelper.setActive(true);
		boolean isInterface = m_class.isInterface();
		if (isInterface)
			m_busobjHelper.setIsInterface(true);
		m_busobjHelper.setRunOnly(true);
		// Persistence from the switch alone; handleDesignMeta may change it, and setTriggers must
		// register triggers before handleDesignMeta because each trigger handler asks the helper
		// for its trigger.
		m_busobjHelper.setPersistent(persistent);

		// Find all trigger methods
		m_busobjHelper.setTriggers(m_class.getClassObject());

		// Apply the object options to the design meta data
		handleDesignMeta(options, table, account, persistent);

		String subtype = "_Object";
		if (isInterface)
			subtype = "_Interface";
		// The storage entry is named after the file name without extension, while upload keys it
		// by the full class name.
		m_storageMeta = m_saver.createStorageMeta(
			"Application Object", subtype,
			nameOnly, m_pkg); 
		m_saver.addPart(m_storageMeta, 
			"DesignMeta", m_designMeta);
		m_saver.addPart(m_storageMeta, 
			"ClassFile", bytes);
	}

	private boolean isAssignableFrom(Class c, String classname)
		throws AgoException
	{
		try
		{
			// Resolves the named type through this class's own loader, or Class.forName when that
			// loader is null; any lookup failure becomes a could-not-load error naming the type.
			Class c2 = null;
			ClassLoader cl = getClass().getClassLoader();
			if (cl != null)
				c2 = cl.loadClass(classname);
			else
				c2 = Class.forName(classname);
			return c2.isAssignableFrom(c);
		}
		catch(Exception ex)
		{
			throw new AgoException(ex, Resources.getIC(), Resources.ERR_COULD_NOT_LOAD_CLASS, classname, null);
		}
	}

	public void printUsage(PrintStream out)
	{
		out.println(Resources.getIC().buildMessage(
			Resources.IMPORT_CLASS_USAGE, "ImportClass", null));
	}

	private void setupDatasets(MetaData designMeta, MetaData options)
		throws AgoException
	{
		if (options == null)
			return;

		MetaData dataDefs = options.findChild(
			"DataDefinitions", null, null);
		if (dataDefs == null)
			return;

		// The DATASET parent, the DSORefList and the server connection are each created lazily, at
		// most once per call.
		MetaData topLevelDS = null;
		MetaData dsoRefList = null;
		WebBase wb = null;

		MetaData d = dataDefs.getFirstChild();
		while (d != null)
		{
			// Every child of DataDefinitions must have the type DataDefinition, or the whole setup
			// fails.
			if (!"DataDefinition".equals(d.getType()))
				throw new AgoException(null, Resources.getIC(), Resources.IMPORT_DATA_TYPE_ERR, "DataDefinition", null);

			String name = d.getStringValue("DataName", null);
			String table = d.getStringValue("TableName", null);
			String[] columns = d.getStringArrayValue("ColumnNames");
			String where = d.getStringValue("WhereClause", null);
			String[] orderBy = d.getStringArrayValue("OrderByClause");
			boolean distinct = d.getBooleanValue("Distinct", false);
			// -1 marks an absent RowLimit; it is also used below to reject row limits on data
			// source references.
			int rowLimit = d.getIntValue("RowLimit", -1);
			String dsoName = d.getStringValue("DataSourceObjectName", null);
			boolean isPassThru = d.getBooleanValue(
				"PassThrough", false);

			if (name == null)
				throw new AgoException(Resources.getIC(), Resources.IMPORT_NAME_REQ);

			// Without a data source object name the definition is a table dataset and needs both a
			// table and columns.
			if (dsoName == null)
			{
				if (table == null)
					throw new AgoException(Resources.getIC(), Resources.IMPORT_PRIMTAB_REQ);
			
				if (columns == null)
					throw new AgoException(Resources.getIC(), Resources.IMPORT_COLUMNS_REQ);

				if (topLevelDS == null)
				{
					topLevelDS = designMeta.addChild();
					topLevelDS.setType("DATASET");
				}

				// Handle normal case
				MetaData ds = topLevelDS.addChild();
				ds.setType("DATASET");
				ds.setValue("Name", name);
				ds.setValue("_Table", table);

				MetaData trigger = null;
				MetaData columnSpec = null;
				Table tab = null;

				// Each pass-through definition appends its own ColumnSpec to trigger 5 and loads
				// the table to look up column types.
				if (isPassThru)
				{
					ds.setValue("PassThrough", true);
					trigger = m_busobjHelper.getTriggerFromMetaData(5);
					if (trigger != null)
					{
						columnSpec = new MetaData();
						columnSpec.setType("ColumnSpec");
						trigger.addChild(columnSpec);

						if (wb == null)
							wb = WebBase.fromURL(m_webbaseURL);
						if (tab == null)
							tab = wb.getTable(table);
					}
				}

				// Every table dataset is marked NoInitialQuery; MaxClientRows is set only for a
				// positive limit, so 0 and -1 leave it unset.
				ds.setValue("NoInitialQuery", true);
				if (rowLimit > 0)
					ds.setValue("MaxClientRows", rowLimit);

				if (distinct)
					ds.setValue("Distinct", true);

				// Add the columns
				for (int i = 0; i < columns.length; i++)
				{
					// Add the DS column
					MetaData col = ds.addChild();
					col.setType("COLUMN");

					String colName = columns[i];
					// Only the text before the first dot is dropped: "ORDERS.ID" becomes "ID".
					int idx = colName.indexOf('.');
					if (idx != -1)
						colName = colName.substring(idx+1);
					col.setValue("Name", colName);

					// Is it pass-thru?
					if (columnSpec != null)
					{
						// Save the column name.
						String tableColName = table + 
							"." + colName;
						// Keyed by the column's index in ColumnNames, with the dataset's table as
						// qualifier: table ORDERS and column "X.ID" give ORDERS.ID.
						columnSpec.setValue("Name" + i, tableColName);

						// Calculate the column type and save it
						Field fld = tab.getField(colName);
						// Type defaults to 'S' when the table has no such field; otherwise the
						// field's Java type character is stored.
						char[] type = new char[1];
						type[0] = 'S';
						if (fld != null)
							type[0] = fld.getJavaType();
						columnSpec.setValue("Type" + i, new String(type));
					}
				}

				// Add the where clause
				if (where != null)
				{
					// Loads the table only if the pass-through branch did not, since the parser
					// needs it to resolve names in the where clause.
					if (tab == null)
					{
						if (wb == null)
							wb = WebBase.fromURL(m_webbaseURL);
						if (tab == null)
							tab = wb.getTable(table);
					}

					TreeExpression exp;
					try
					{
						// A parse IOException is rewrapped as an AgoException; other parser
						// exceptions pass through unchanged.
						exp = ExpressionParser.fromString(where,
							new TableVarUI(tab, TableVarUI.INCLUDE_TABLEVAR), 0, null);
					}
					catch (IOException e)
					{
						throw new AgoException(e, null);
					}
					ds.setValue("Expression", exp);
				}

				// Add the order by
				if (orderBy != null)
				{
					if (wb == null)
						wb = WebBase.fromURL(m_webbaseURL);
					if (tab == null)
						tab = wb.getTable(table);

					MetaData ordering = null;
					for (int i = 0; i < orderBy.length; i++)
					{
						String dir = null;
						// A direction suffix found in DIRECTIONS, matched case-insensitively with
						// the first match winning, is stored separately and cut from the clause
						// before parsing; without a match no OrderBy value is set.
						String clause = orderBy[i].trim();
						for (int j = 0; j < AgMetaDataOptions.DIRECTIONS.length; j++)
						{
							if (StringMisc.endsWithIgnoreCase(clause, 
								AgMetaDataOptions.DIRECTIONS[j]))
							{
								dir = AgMetaDataOptions.DIRECTIONS[j];
								clause = clause.substring(0, 
									clause.length() - 
									AgMetaDataOptions.DIRECTIONS[j].length());
								break;
							}
						}

						TreeExpression exp;
						try
						{
							exp = ExpressionParser.fromString(clause,
								new TableVarUI(tab), 0, null);
						}
						catch (IOException e)
						{
							throw new AgoException(e, null);
						}
						// One Ordering child per dataset collects one entry per order-by clause,
						// in the given order.
						if (ordering == null)
						{
							ordering = ds.addChild();
							ordering.setType("Ordering");
						}
						MetaData cl = ordering.addChild();
						cl.setValue("Expression", exp);
						if (dir != null)
							cl.setValue("OrderBy", dir);
					}
				}
			}
			else
			{
				// A data source reference may not carry table, columns, where, order-by or a row
				// limit; Distinct and PassThrough are not checked here.
				if ((table != null) || (columns != null) ||
					(where != null) || (orderBy != null) ||
					(rowLimit != -1))
				{
					throw new AgoException(Resources.getIC(), Resources.IMPORT_DSO_ONLY);
				}

				if (dsoRefList == null)
				{
					dsoRefList = designMeta.addChild();
					dsoRefList.setType("DSORefList");
				}

				MetaData dso = dsoRefList.addChild();
				dso.setValue("Name", name);
				dso.setValue("ClassName", dsoName);
			}

			d = d.getNextMetaData();
		}
		// fixupDataSet runs once over the whole DATASET tree after all definitions are added, and
		// only if at least one table dataset exists.
		if (topLevelDS != null)
		{
			if (wb == null)
				wb = WebBase.fromURL(m_webbaseURL);
			AgoDesignerContainer.fixupDataSet(wb, topLevelDS, topLevelDS);
		}
	}

	/**
	 * Uploads the meta data.
	 */
	public void upload() throws Exception
	{
		// Relies on init having set the saver, storage metadata and class name; m_display comes
		// from AgoProcessor.
		m_display.displayStatus(Resources.getIC().buildMessage(Resources.IMPORT_UPLOADING,
			m_classname, null));
		m_saver.putContents(m_webbaseURL, m_classname, m_storageMeta);
		m_display.displayStatus(Resources.getIC().buildMessage(Resources.IMPORT_UPLOADED,
			m_classname, null));
	}
}
