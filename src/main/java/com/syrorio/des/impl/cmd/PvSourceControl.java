/*
 * Runs one source-control command (Get, Checkin, Checkout, or Uncheckout, also accepted as
 * UndoCheckout) against items in a server database. go validates the arguments and stores the
 * label, version, comment, password, date and overwrite flag in fields. It then connects and calls
 * setupSC before doSC or doGetDatabase, since both depend on the helper and webbase that setupSC
 * builds. Items come from the fourth positional argument, else from the "Items" array of an -f
 * metadata file; with neither, only Get proceeds and fetches the whole database. The class is also
 * the helper's callback, warning about checked-out and unmanaged items.
 */
package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.des.impl.misc.ElementName;
import com.syrorio.des.impl.sourcecontrol.SCHelper;
import com.syrorio.des.impl.sourcecontrol.SCHelperCallback;
import com.syrorio.des.impl.sourcecontrol.SCManager;
import com.syrorio.rt.util.AgParse;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rts.rtsutil.Host;
import com.syrorio.rts.rtsutil.WebBase;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.shr.util.CompileCache;

import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Date;

class PvSourceControl extends AgoProcessor implements SCHelperCallback {

 private static final String META_ITEMS = "Items";

    /**
     * Resource manager that builds every warning, error and usage message in this class.
     */
    private AgoRsrcMgr m_ic = Resources.getIC ();

  private static final String GET = "Get";
  private static final String CHECKIN = "Checkin";
  private static final String CHECKOUT = "Checkout";
  private static final String UNCHECKOUT = "Uncheckout";
  private static final String UNCHECKOUT2 = "UndoCheckout";

    private SCManager m_scmanager;
    private SCHelper  m_schelper;
    private WebBase   m_webbase;
    private String m_password;
    private Date   m_date;
    private String m_label;
    private String m_version;
    private String m_comment;

    private boolean m_overwrite;

    /**
     * simple constructor
     */
    public PvSourceControl () {
    }

    /**
     * Returns 2 without a warning when -o or -y was given; otherwise it warns with the item's URL
     * name and returns 4. justOne is not consulted.
     */
    public int checkedOut (URL objectURL, boolean justOne)
    {
       String name = AgoURLHelper.getUrlName (objectURL);

       if (m_overwrite)
          return 2;

       m_display.displayWarning (m_ic.buildMessage (Resources.WARN_ITEM_CHECKED_OUT, name, null));
       return 4;
    }

    private void doGetDatabase ()
    throws Exception
    {
        // m_label and m_date are null when -l or -d was not given.
        m_schelper.populateDatabase (m_webbase.getURL (), m_label, m_date);
    }

    private void doGetDirectory (URL dirURL)
    throws Exception
    {
        m_schelper.populateDirectory (dirURL, m_label, m_date);
    }

    private void doGetItem (URL itemURL)
    throws Exception
    {
        // Only item gets pass the -v version; the directory and database gets use just the label
        // and date.
        m_schelper.getItem (itemURL, m_label, m_date, m_version);
    }

    /**
     * The element type decides the path: table types are rejected for every command, Get handles
     * directories and single items, and the other commands refuse directories. A command matching
     * no branch does nothing, but go has already rejected unknown commands.
     */
    private void doSC (String command, String server, String database, String item)
    throws Exception
    {
        ElementName elementName = new ElementName (server, database, item);
        URL url = elementName.getURL ();
        String type = elementName.getAdmElementType ();

        // This runs before the table check; for an "Application Object" it fetches the item's
        // content type from the server.
        boolean isDirectory = isDirectory (type, url);


        if (type.equals ("Tables") || type.equals ("Table"))
        {
            throw new AgoException (m_ic.getString (Resources.SOURCE_CONTROL_TABLES_NOT_SUPPORTED));
        }

        if (command.equalsIgnoreCase (GET))
        {
            if (isDirectory)
               doGetDirectory (url);
            else
               doGetItem (url);
        }
        else
        if (isDirectory)
        {
            throw new AgoException (m_ic.buildMessage (Resources.SOURCE_CONTROL_DIRECTORIES_NOT_SUPPORTED, command, null));
        }
        else
        if (command.equalsIgnoreCase (CHECKIN))
        {
            // m_comment is null when -c was not given.
            m_schelper.checkin (url, null, m_comment);
        }
        else
        if (command.equalsIgnoreCase (CHECKOUT))
        {
            m_schelper.checkout (url, null);
        }
        else
        if (command.equalsIgnoreCase (UNCHECKOUT) && m_overwrite)
        {
            // go returns before this point for Uncheckout without overwrite, so this test holds
            // whenever it is reached.
            m_schelper.uncheckout (url, null);
        }
    }

    /**
     * Positions 0 to 3 are the server, database, command and item. -f gives a metadata item list,
     * -d a date, -l a label, -v a version, -c a comment and -p a password; -o and -y both turn on
     * overwrite.
     */
    public AgoArgument[] getArguments ()
    {
        AgoArgument[] args = {
          new AgoArgument (0, AgoArgument.TYPE_SERVER),
          new AgoArgument (1, AgoArgument.TYPE_STRING),
          new AgoArgument (2, AgoArgument.TYPE_STRING),
          new AgoArgument (3, AgoArgument.TYPE_STRING),
          new AgoArgument ("f", AgoArgument.TYPE_METADATA),
          new AgoArgument ("d", AgoArgument.TYPE_STRING),
          new AgoArgument ("l", AgoArgument.TYPE_STRING),
          new AgoArgument ("v", AgoArgument.TYPE_STRING),
          new AgoArgument ("c", AgoArgument.TYPE_STRING),
          new AgoArgument ("p", AgoArgument.TYPE_STRING),
          new AgoArgument ("o"),
          new AgoArgument ("y"),
          new AgoArgument ("?")
        };

        return args;
    }

    public String getCommandDescription ()
    {
        return m_ic.getString (Resources.SOURCE_CONTROL_DESCRIPTION);
    }

    public int go (AgoArgument[] args)
    throws Exception
    {
        super.setArguments (args);

        String server = (String) getArgumentData (0);

        if (server == null)
        {
            throw new AgoUsageException (m_ic.getString (Resources.ERR_NO_SERVER));
        }

        String database = (String) getArgumentData (1);

        if (database == null)
        {
            throw new AgoUsageException (m_ic.getString (Resources.ERR_NO_DATABASE));
        }

        String command = (String) getArgumentData (2);

        if (command == null)
        {
            throw new AgoUsageException (m_ic.getString (Resources.ERR_NO_SOURCE_CONTROL_COMMAND));
        }

        // Normalising the alias here lets every later check compare against Uncheckout alone.
        if (command.equalsIgnoreCase (UNCHECKOUT2))
        {
            command = UNCHECKOUT;
        }

        if (!command.equalsIgnoreCase (GET)
        &&  !command.equalsIgnoreCase (CHECKIN)
        &&  !command.equalsIgnoreCase (CHECKOUT)
        &&  !command.equalsIgnoreCase (UNCHECKOUT))
        {
            throw new AgoUsageException (m_ic.buildMessage (Resources.ERR_UNRECOGNIZED_COMMAND, command, null));
        }

        m_label = (String) getArgumentData ("l");

        m_version = (String) getArgumentData ("v");

        m_comment = (String) getArgumentData ("c");

        m_password = (String) getArgumentData ("p");

 m_overwrite = hasSwitch ("o");

        if (!m_overwrite)
         m_overwrite = hasSwitch ("y");

        // Uncheckout requires -o or -y; without them go warns and returns 1 before parsing the
        // date or connecting.
        if (!m_overwrite
        && command.equalsIgnoreCase (UNCHECKOUT))
        {
         m_display.displayWarning (m_ic.getString (Resources.WARN_CHANGE_OVERWRITE));

         return 1;
        }

        String date = (String) getArgumentData ("d");

        if (date != null)
        {
            try
            {
                // The value is first parsed as a timestamp; on IllegalArgumentException it is
                // parsed as a date only. If that fallback fails too, its exception leaves go.
                Timestamp timestamp = (Timestamp) AgParse.parse (84, date, null);
                m_date = new Date (timestamp.getTime ());
            }
            catch (IllegalArgumentException iae)
            {
                java.sql.Date d = (java.sql.Date) AgParse.parse (68, date, null);
                m_date = new Date (d.getTime ());
            }
        }

        // A server string that is not a valid URL throws MalformedURLException here.
        URL serverURL = new URL (server);

        AgRuntime.connect (serverURL);

        String item = (String) getArgumentData (3);

        if (item != null)
        {
            setupSC (server, database);
            doSC (command, server, database, item);
        }
        else
        {
           // With no item argument, the -f metadata file supplies the items.
           MetaData meta = (MetaData) getArgumentData ("f");

           if (meta != null)
           {
                String[] items = meta.getStringArrayValue (META_ITEMS);

                // A missing or empty Items array is an error, not a no-op.
                if (items == null || items.length == 0)
                    throw new AgoException (m_ic.buildMessage (Resources.ERR_NO_ITEMS_IN_METAFILE, META_ITEMS, null));

                setupSC (server, database);

                // Items run in file order on one shared helper; an exception from one item stops
                // the items after it.
                for (int i = 0; i < items.length; i++)
                {
                    doSC (command, server, database, items[i]);
                }
           }
           else
           if (!command.equalsIgnoreCase (GET))
           {
               // Without items, only Get is allowed, and it fetches the whole database.
               throw new AgoUsageException (m_ic.getString (Resources.ERR_NO_ITEM_TO_ACT_UPON));
           }
           else
           {
            setupSC (server, database);
            doGetDatabase ();
           }
       }


        return 0;    // this means go() was successful
    }

    /**
     * An "Application Object" counts as a directory only when its content type is a package MIME
     * type. Otherwise only the listed type names, compared case-sensitively, count, and any other
     * type is a single item.
     */
    private static boolean isDirectory (String type, URL url)
    throws Exception
    {
        if (type.equals ("Application Object"))
      return MimeType.isPackage (AgoURLHelper.getContentType (url));
        else
        return (type.equals ("Package") ||
                type.equals ("Forms")   ||
             type.equals ("Views")   ||
                type.equals ("Objects") ||
             type.equals ("Pages")   ||
                type.equals ("EJB JARs & Media") ||
                type.equals ("General") ||
             type.equals ("Images")  ||
             type.equals ("Sounds")  ||
             type.equals ("Jars"));
    }

    /**
     * Always warns with the item's name and returns true; justOne is ignored.
     */
    public boolean notUnderSourceControl (URL objectURL,
                                          boolean justOne)
    {
       String name = AgoURLHelper.getUrlName (objectURL);

       m_display.displayWarning (m_ic.buildMessage (Resources.WARN_ITEM_NOT_UNDER_SOURCE_CONTROL, name, null));

       return true;
    }

    public void printUsage (PrintStream out) {

      out.println (m_ic.buildMessage (Resources.SOURCE_CONTROL_USAGE, "SourceControl", null));
    }

    /**
     * Resolves the host from the server string and looks up the database's webbase. The manager is
     * created with the preferences cache directory as its temporary directory, then initialized
     * with the -p password, which may be null. A false result raises an error naming the webbase.
     * The helper is built last, with this object as its callback.
     */
    private void setupSC (String server, String database)
    throws Exception
    {
        Host h = Host.fromName (server);
        m_webbase = h.getWebbase (database);

        File tempDir = new File (CompileCache.getPrefsCacheDir ());

        m_scmanager = new SCManager (null, tempDir, null);

    if (!m_scmanager.initialize (m_webbase, m_password))
         throw new AgoException (m_ic.buildMessage (Resources.ERR_INTERFACE_NOT_INITIALIZED, m_webbase.getName (), null));

        m_schelper = new SCHelper (m_scmanager, this);
    }

}
