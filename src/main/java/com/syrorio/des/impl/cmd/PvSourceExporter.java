package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.des.impl.misc.AgoDesObjectStorage;
import com.syrorio.des.impl.misc.BusobjHelper;
import com.syrorio.ext.des.AgiDesObjectStorage;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.Misc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;

/**
 * Exports file content and, optionally, creates an import options file
 * for use with the import tool.
 */
class PvSourceExporter extends AgoProcessor  {

    /* Options file tag names for multiple component import */
    private static final String EXPORT_FILE = "ExportFile";
    private static final String EXPORT_DIRECTORY = "ExportDirectory";
    private static final String ITEM = "Item";
    private static final String OUTPUT_SOURCE_FILE = "OutputSourceFile";
    private static final String OUTPUT_OPTIONS_FILE = "OutputOptionsFile";
    private static final String OUTPUT_ROOT = "OutputRoot";
    private static final String RECURSIVE = "Recursive";

    /** Saver we use to download the procedure content. */
    private AgiDesObjectStorage m_saver;

    /** URL of the webbase in which the procedure is stored. */
    private URL m_webbaseURL;

    /** Fully-qualified class name of the procedure to download. */
    private String m_className;

    /** The procedure (java) content downloaded from the server */
    private byte[] m_bytes;

    /** Destination file for the procedure content. */
    private File m_destFile;

    /** Destination file for the component import options. */
    private String m_importOptionsFile;

    /* Meta data */
    private MetaData m_desMeta;

    /** Helper class for querying information about the component. */
    private BusobjHelper m_busobjHelper;

    /** Overwrite an existing file? */
    private boolean m_overwrite;

    /** True if we are in multiple component mode */
    private boolean m_doingMultiple;

    /**
     * Create a component import options file from the options set during
     * download.  The component must be downloaded before this method can
     * be called.
     *
     * @throws Exception
     */

    private void createImportOptionsFile ()
    throws Exception
    {
    // Requires a successful download(), because it reads m_desMeta.
    m_display.displayStatus
        (Resources.getIC ().buildMessage (Resources.EXPORT_CREATING_OPTIONS_FILE, m_importOptionsFile, null));

    // Built here, before the handlers below, because every handle method except handleDataSets
    // reads triggers through it.
    m_busobjHelper = new BusobjHelper (null, m_webbaseURL, m_desMeta);

    MetaData optionsFile = new MetaData ();
    optionsFile.setType ("ImportOptions");
    MetaData optionsMeta = optionsFile.getTypedMetaData ("ObjectOptions", true);
    // A missing Persistent flag defaults to false and a missing Active flag defaults to true.
    optionsMeta.setValue ("Persistent", m_desMeta.getBooleanValue ("Persistent", false));
    optionsMeta.setValue ("Active", m_desMeta.getBooleanValue ("Active", true));
    boolean isUpdatable = m_desMeta.getBooleanValue ("Updatable", false);

    // Updatable is written only when true. The data source and data set handlers below may also
    // set it or PassThrough to true, but nothing clears them.
    if (isUpdatable)
        optionsMeta.setValue ("Updatable", isUpdatable);

    // Each handler looks up its trigger by index and adds nothing when getTriggerFromMetaData
    // returns null.
    handleScheduled (m_desMeta, optionsMeta, 0);
    handleMail (m_desMeta, optionsMeta, 1);
    handleTable (m_desMeta, optionsMeta, 2);
    handleDataSource (m_desMeta, optionsMeta, 5);
    handleServlet (m_desMeta, optionsMeta, 6);
    handleDataSets (m_desMeta, optionsMeta);

    MetaDataStreamer.toFile (optionsFile, m_importOptionsFile, null,
                 262144);

    m_display.displayStatus
        (Resources.getIC ().buildMessage (Resources.EXPORT_CREATED_OPTIONS_FILE, m_importOptionsFile, null));
    }

    /**
     * Download a component from the server or throw an exception with a
     * descriptive message describing why this could not be done.
     *
     * @throws Exception
     */
    public void download ()
    throws Exception
    {
    m_display.displayStatus
        (Resources.getIC ().buildMessage (Resources.EXPORT_DOWNLOADING, m_className, null));

    // Content left over from a previous component must not be written again
    m_bytes = null;

    // Dots in the class name become slashes, so "pkg.sub.Proc" becomes "pkg/sub/Proc".
    // m_webbaseURL already ends with "/".
    URL url = new URL (m_webbaseURL + AGC.getInvokedAgentsPath () +
               m_className.replace ('.', '/'));

    MetaData meta = m_saver.getContents (url, true);
    if (meta != null)
    {
        m_desMeta = (MetaData) m_saver.getPart (meta, "DesignMeta");
        if (m_desMeta != null)
        {
            // Get the code from the design metadata.
            MetaData codeMeta = m_desMeta.findChild ("WHOLECODE", null, null);
            // A missing WHOLECODE child is reported with message 161. Missing contents, a missing
            // DesignMeta part or missing or empty code all end in message 160 below.
            if (codeMeta == null)
                throw new AgoException (Resources.getIC (),
                            Resources.ERROR_WRONG_CODE_FORMAT);

            String wholeCode = codeMeta.getStringValue ("Code");
            if (wholeCode != null)
                m_bytes = wholeCode.getBytes ();
        }
    }

    if ((m_bytes == null) || (m_bytes.length == 0))
        throw new AgoException (Resources.getIC (), Resources.ERROR_FOUND_NO_CODE);

    try
    {
        // Write the procedure code to a file
        OutputStream out = new FileOutputStream (m_destFile);
        try
        {
            out.write (m_bytes);
        }
        finally
        {
            out.close ();
        }
    }
    catch (Exception e)
    {
        // Swallow the original
        throw new AgoException (Resources.getIC (),
                    Resources.ERROR_WRITING_FILE);
    }

    m_display.displayStatus
        (Resources.getIC ().buildMessage (Resources.EXPORT_DOWNLOADED, m_className,  m_destFile.toString ()));
    }

    /**
     * Get the arguments array for this processor.
     *
     * @return The AgoArgument array for this processor.
     */
    public AgoArgument[] getArguments ()
    {
    // Positions 0 to 4 are server, database, class name, destination File and import options file
    // name. "f" is an options file that switches go() to multiple mode.
    AgoArgument[] args = {
        new AgoArgument (0, AgoArgument.TYPE_SERVER),
        new AgoArgument (1, AgoArgument.TYPE_STRING),
        new AgoArgument (2, AgoArgument.TYPE_STRING),
        new AgoArgument (3, AgoArgument.TYPE_FILE),
        new AgoArgument (4, AgoArgument.TYPE_STRING),
        new AgoArgument ("f", AgoArgument.TYPE_METADATA),

        new AgoArgument ("o"),
        new AgoArgument ("?")
    };

    return args;
    }

    /**
     * Return a string describing this command.
     *
     * @return A description of this command.
     */
    public String getCommandDescription ()
    {
    return Resources.getIC ().getString (Resources.EXPORT_SOURCE_DESCRIPTION);
    }

    /**
     * Collects the values whose names start with namePrefix, in order, or returns null when there
     * is no child. The array has getValueCount() / itemsPerGroup slots, so at most that many names
     * may match. For example, 6 values in groups of 2 give 3 slots, and fewer matches leave
     * trailing nulls.
     */
    private String[] getIndexedArray (MetaData childMetaData, String namePrefix, int itemsPerGroup)
    {
        if (childMetaData == null)
            return null;

        int c = childMetaData.getValueCount ();
        String values[] = new String[c / itemsPerGroup];
        int idx = 0;

        for (int i = 0; i < c; i++)
        {
            String nameProp = childMetaData.getName (i);

            if (nameProp.startsWith (namePrefix))
            {
                values[idx++] = childMetaData.getStringValue (nameProp);
            }
        }

        return values;
    }

    /**
     * Main processing method.  Expects the following arguments:
     * server, database, classname, javafile, optionsfile, overwrite.
     *
     * @param args An array of arguments for this command.
     *
     * @throws AgoUsageException
     * @throws Exception
     */
    public int go (AgoArgument[] args)
    throws AgoUsageException, Exception
    {
    super.setArguments (args);

    String server = (String) getArgumentData (0);
    String database = (String) getArgumentData (1);
    // Both values are required, and they are checked before any connection is made.
    if ((server == null) || (database == null))
        throw new AgoUsageException (Resources.getIC (),
                     Resources.ERR_NO_SERVER_OR_DATABASE);

    // Gives "server/database/", the base that download() appends paths to.
    m_webbaseURL = new URL (server + "/" + database + "/");
    m_saver = new AgoDesObjectStorage ();

    AgRuntime.connect (m_webbaseURL);

    MetaData options = (MetaData) getArgumentData ("f");
    boolean overwrite = hasSwitch ("o");

    // Pull out and validate the procedure file.
    File destFile = null;
    String className = null;
    String importOptionsFile = null;

    // Without -f, one component is exported using positions 2 to 4. With -f, positions 2 to 4 are
    // ignored.
    if (options == null)
    {
         destFile = (File) getArgumentData (3);
         if (destFile == null)
         {
             throw new AgoUsageException (Resources.getIC (),
                        Resources.EXPORT_FILE_REQ);
         }

         // Pull out and validate the classname.
         className = (String) getArgumentData (2);
         if (className == null)
             throw new AgoUsageException (Resources.getIC (),
                        Resources.EXPORT_CLASS_REQ);

         // Pull out the import options file name.
         importOptionsFile = (String) getArgumentData (4);

         init (destFile, className, options, importOptionsFile, overwrite);

         handleOne ();

         return 0;
    }
    else
    {
        m_doingMultiple = true;
        m_overwrite = overwrite;

        handleMultipleFiles (options);

        return 0;
    }
    }

    /**
     * Only children with an empty type and a Name become data definitions. The DataDefinitions
     * node is created on the first such child, so none is added when there are no matches.
     */
    private void handleDataSets (MetaData desMeta, MetaData options)
    throws AgoException
    {
        MetaData dataDefs = null;
        for (MetaData dataSet = desMeta.getFirstChild ();
                  dataSet != null;
                  dataSet = dataSet.getNextMetaData ())
        {
            if (!Misc.emptyString (dataSet.getType ()))
                continue;

            String name = dataSet.getStringValue ("Name", null);

            if (name == null)
                continue;

            if (dataDefs == null)
                dataDefs = options.getTypedMetaData ("DataDefinitions", true);

            MetaData dataDef = dataDefs.addChild ();
            dataDef.setType ("DataDefinition");
            dataDef.setValue ("DataName", name);

            int dataSourceType = dataSet.getIntValue ("DataSourceType", -1);

            // Type 1 only references a data source object by name. Every other type copies the
            // table, column, filter and ordering settings.
            if (dataSourceType == 1)
            {
                String dsoName = dataSet.getStringValue ("DataSourceName", null);
                dataDef.setValue ("DataSourceObjectName", dsoName);
            }
            else
            {
                String table = dataSet.getStringValue ("_Table", null);
                MetaData columnDefs = dataSet.findChild ("Expressions", null, null);
                String columns[] = getIndexedArray (columnDefs, "Column", 2);
                String userColumns[] = getIndexedArray (columnDefs, "ColName", 2);
                String where = dataSet.getStringValue ("WhereClause", null);
                MetaData ordering = dataSet.findChild ("Ordering", null, null);
                String orderBy[] = getIndexedArray (ordering, "Clause", 1);
                boolean distinct = dataSet.getBooleanValue ("Distinct", false);
                int rowLimit = dataSet.getIntValue ("MaxClientRows", -1);

                dataDef.setValue ("DataName", name);
                dataDef.setValue ("TableName", table);
                dataDef.setValue ("UserColumnNames", userColumns);
                dataDef.setValue ("ColumnNames", columns);
                dataDef.setValue ("WhereClause", where);
                dataDef.setValue ("OrderByClause", orderBy);
                dataDef.setValue ("Distinct", distinct);
                // -1 means no MaxClientRows value, and in that case RowLimit is left out.
                if (rowLimit != -1)
                    dataDef.setValue ("RowLimit", rowLimit);

                boolean isUpdatable = dataSet.getBooleanValue ("Updatable", false);

                // When true, the flag is also copied onto the object options.
                if (isUpdatable)
                {
                    dataDef.setValue ("Updatable", isUpdatable);
                    options.setValue ("Updatable", isUpdatable);
                }

                boolean isPassThru = dataSet.getBooleanValue ("PassThrough", false);

                if (isPassThru)
                {
                    dataDef.setValue ("PassThrough", isPassThru);
                    options.setValue ("PassThrough", isPassThru);
                }
            }
        }
    }

    private void handleDataSource (MetaData desMeta, MetaData optionsMeta, int idx)
    throws AgoException
    {
    MetaData trigger = m_busobjHelper.getTriggerFromMetaData (idx);
    if (trigger == null)
        return;

    MetaData dataSourceMeta = optionsMeta.getTypedMetaData ("DataSource", true);

    boolean isPassThru = trigger.getBooleanValue ("PassThrough", false);

    if (isPassThru)
    {
        dataSourceMeta.setValue ("PassThrough", isPassThru);
        optionsMeta.setValue ("PassThrough", isPassThru);
    }

    // Handle the columns
    MetaData columnList = dataSourceMeta.getTypedMetaData ("Columns", true);
    MetaData columnSpec = trigger.findChild ("ColumnSpec", null, null);
    if (columnSpec != null)
    {
        int count = columnSpec.getValueCount ();
        for (int i = 0; i < count; i++)
        {
        String nameProp = columnSpec.getName (i);
        if (!nameProp.startsWith ("Name"))
            continue;

        // Pairs each "Name" entry with the "Type" entry of the same suffix, so "Name3" goes with
        // "Type3".
        String typeProp = "Type" + nameProp.substring (4);
        MetaData colMeta = columnList.addChild ();
        colMeta.setValue ("ColumnName",
                  columnSpec.getStringValue (nameProp));
        colMeta.setValue ("ColumnType",
                  columnSpec.getStringValue (typeProp));
        }
    }
    }

    private void handleMail (MetaData desMeta, MetaData optionsMeta, int i)
    throws AgoException
    {
    MetaData trigger = m_busobjHelper.getTriggerFromMetaData (i);
    if (trigger == null)
        return;
    MetaData mailMeta = optionsMeta.getTypedMetaData ("Mail", true);
    mailMeta.setValue ("AccountName",
               trigger.getStringValue ("PopUser"));
    }

    private void handleMultipleFiles (MetaData options)
    throws Exception
    {
        // Only ExportFile children produce output. Children of other types, or with no type, are
        // skipped.
        for (MetaData child = options.getFirstChild (); child != null;
             child = child.getNextMetaData ())
        {
            String type = child.getType ();

            if (type == null
            || !(type.equals (EXPORT_FILE) || type.equals (EXPORT_DIRECTORY)))
            {
                continue;
            }

            if (type.equals (EXPORT_FILE))
            {
                // Each entry replaces the current target, so each handleOne call works on that
                // entry alone.
                initOne (new File (child.getStringValue (OUTPUT_SOURCE_FILE)),
                         child.getStringValue (ITEM),
                         child.getStringValue (OUTPUT_OPTIONS_FILE));

                handleOne ();
            }
            else
            if (type.equals (EXPORT_DIRECTORY))
            {
            }
        }
    }

    /**
     * In multiple mode an existing file or an AgoException is reported and this entry is skipped,
     * so the remaining entries still run. In single mode both are thrown. Other exceptions
     * propagate in both modes.
     */
    private void handleOne ()
    throws Exception
    {
    String msg = null;

        if (!m_overwrite && m_destFile.exists ())
        {
            if (m_doingMultiple)
            {
                m_display.displayStatus
                    (Resources.getIC ().getString (Resources.EXPORT_OVERWRITE));
                return;
            }
            else
                throw new AgoException (Resources.getIC (), Resources.EXPORT_OVERWRITE);
        }

        try
        {
            download ();
        }
        catch (AgoException ex)
        {
            if (m_doingMultiple)
            {
                msg = ex.getMessage ();
                m_display.displayStatus (msg);
                return;
            }
            else
                throw ex;
        }

        // Runs only after a successful download(), which supplies m_desMeta.
        if (m_importOptionsFile != null)
        {
            try
            {
                createImportOptionsFile ();
            }
            catch (AgoException ex)
            {
                if (m_doingMultiple)
                {
                    msg = ex.getMessage ();
                    m_display.displayStatus (msg);
                    return;
                }
                else
                    throw ex;
            }
        }
    }

    private void handleScheduled (MetaData desMeta, MetaData optionsMeta, int i)
    throws AgoException
    {
    MetaData trigger = m_busobjHelper.getTriggerFromMetaData (i);
    if (trigger == null)
        return;
    // ScheduledType comes from the design metadata and defaults to 0. The remaining values come
    // from the trigger.
    optionsMeta.setValue ("ScheduledType", desMeta.getIntValue ("ScheduledType", 0));
    MetaData scheduledMeta = optionsMeta.getTypedMetaData ("Scheduled", true);
    scheduledMeta.setValue ("StartDate", trigger.getStringValue ("StartDate"));
    scheduledMeta.setValue ("StopDate", trigger.getStringValue ("StopDate"));

    // The array is expected to hold at least five entries, in the order minute, hour, date, month,
    // day of week.
    String schedule[] = trigger.getStringArrayValue ("Schedule");

    scheduledMeta.setValue ("ScheduleMinute", schedule[0]);
    scheduledMeta.setValue ("ScheduleHour", schedule[1]);
    scheduledMeta.setValue ("ScheduleDate", schedule[2]);
    scheduledMeta.setValue ("ScheduleMonth", schedule[3]);
    scheduledMeta.setValue ("ScheduleDayOfWeek", schedule[4]);
    }

    private void handleServlet (MetaData desMeta, MetaData optionsMeta, int i)
    throws AgoException
    {
    MetaData trigger = m_busobjHelper.getTriggerFromMetaData (i);
    if (trigger == null)
        return;
    MetaData servletMeta = optionsMeta.getTypedMetaData ("Servlet", true);
    servletMeta.setValue ("URLs", trigger.getStringArrayValue ("URL"));
    }

    private void handleTable (MetaData desMeta, MetaData optionsMeta, int i)
    throws AgoException
    {
    MetaData trigger = m_busobjHelper.getTriggerFromMetaData (i);
    if (trigger == null)
        return;
    MetaData tableMeta = optionsMeta.getTypedMetaData ("Table", true);
    tableMeta.setValue ("TableName", trigger.getStringValue ("TableName"));
    }

    /**
     * Initialize the exporter with the given arguments.
     *
     * @param destFile Destination file for the procedure content.
     * @param className Fully-qualified class name of the procedure.
     * @param options Options meta data.
     * @param importOptionsFile Destination file for the import options.
     * @param overwrite Overwrite an existing file?
     *
     * @throws Exception
     */
    public void init (File destFile, String className, MetaData options, String importOptionsFile, boolean overwrite)
    throws Exception
    {
        // Single mode sets m_overwrite here; multiple mode sets it in go().
        m_overwrite = overwrite;
        initOne (destFile, className, importOptionsFile);
    }

    private void initOne (File destFile, String className, String importOptionsFile)
    throws Exception
    {
        m_className = className;
        m_destFile = destFile;
        m_importOptionsFile = importOptionsFile;
    }

    /**
     * Print usage information for this command.
     *
     * @param out The stream used to print usage information to.
     */
    public void printUsage (PrintStream out)
    {
    out.println (Resources.getIC ().buildMessage (Resources.EXPORT_SOURCE_USAGE, "ExportSource", null));
    }

}
