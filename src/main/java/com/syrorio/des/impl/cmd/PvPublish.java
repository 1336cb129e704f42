/*
 * Copies design items from a source webbase to a target webbase, each named by a server and
 * database argument pair. go reads the arguments, connects to both webbases and builds the item
 * list: from the Items key of a metadata file, or as ten category names under -a. publish then
 * creates one PublishHelper, and doIt walks the list. For each item, doIt maps the item's leading
 * category to a type code, resolves the source and target directories, and hands the helper a
 * cursor of entries to publish. Package items first rebuild each package level on the target side
 * through createPackage.
 */
package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.des.impl.desutil.DesURLHelper;
import com.syrorio.des.impl.misc.PublishHelper;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoSystemException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.DataCursor;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataStore;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.rtsutil.RecursiveMDStore;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.shr.util.PackageHelper;

import java.io.PrintStream;
import java.net.URL;
import java.util.Vector;

class PvPublish extends AgoProcessor
{
	// object type codes, parallel to TYPE_NAMES
	private static final int[] TYPE_LIST = {
		11,
		1,
		2,
		4,
		3,
		14,
		6,
		10,
		8,
		7,
		6,
		10,
		8,
		7,
	};

	/**
	 * findType matches these as upper-case prefixes in this order, and the first prefix that
	 * matches wins. Each MEDIA/ entry yields the same code as its plain counterpart. getItemName
	 * skips one extra path segment for those.
	 */
	private static final String[] TYPE_NAMES = {
		"TABLES",
		"FORMS",
		"VIEWS",
		"PAGES",
		"OBJECTS",
		"PACKAGE",
		"IMAGES",
		"JARS",
		"GENERAL",
		"SOUNDS",
		"MEDIA/IMAGES",
		"MEDIA/JARS",
		"MEDIA/GENERAL",
		"MEDIA/SOUNDS",
	};

	/**
	 * Compared in doIt with the third element from splitWebbaseURL. An item whose URL lands on one
	 * of these directories is published recursively, not as a single entry.
	 */
	private static String[] DIRECTORIES = {
		AGC.getFormsPath(),
		AGC.getViewsPath(),
		AGC.getPagesPath(),
		AGC.getGeneralPath(),
		AGC.getImagesPath(),
		AGC.getSoundsPath(),
		AGC.getMediaPath(),
		AGC.getJarObjectsPath(),
	};

	private static final String META_ITEMS = "Items";

	private String m_fromServer;
	private String m_toServer;
	private String m_fromDB;
	private String m_toDB;
	private String[] m_publish_items;	// includes type/obj_name
	private URL m_fromURL;				// webbase url
	private URL m_toURL;				// webbase url
	private URL m_typeURL;
	private URL m_totypeURL;			// to directories
	private URL m_fromtypeURL;			// from directories
	private URL m_fullURL;
	private boolean m_stripDesignInfo;
	private boolean m_publishAll;
	private boolean m_publishTables = false;
	private boolean m_checkSourceControl;
	private MetaData m_meta;
	/**
	 * This is the same Vector that publish passes to the PublishHelper constructor. doIt empties
	 * it before each single-entry publish.
	 */
	private Vector m_publishedURLs = new Vector();
	private PublishHelper m_publishHelper;
	private AgoRsrcMgr m_ic = Resources.getIC();

	public PvPublish() { }

	/**
	 * Rebuilds a package path on the target side, one level at a time, but only when the source
	 * URL for the item's name has a package content type; otherwise it does nothing. For item
	 * Objects/a/b it creates a, then a/b, under the target directory for the type. With publishAll
	 * it also publishes everything beneath the source package through the shared helper.
	 */
	private void createPackage(String item, int type, boolean publishAll)
			throws Exception
	{
		
		// m_typeURL is like DS/ThisDB/package/
		m_typeURL = DesURLHelper.getDirectoryURL(type, m_toURL);

		// get DS/LastDB/packages/
		URL fromtypeURL = DesURLHelper.getDirectoryURL(type, m_fromURL);	

		// building packagename
		URL frompackageURL = new URL(fromtypeURL, getItemName(item));

		boolean isPackage = MimeType.isPackage(
				AgoURLHelper.getContentType(frompackageURL));

		if (isPackage)
		{

			// get PackageName
			String packageItem = getItemName(item);		
			String[] packageDirs = StringMisc.split(packageItem, "/");
			int numPkgDir = packageDirs.length;
			String newpack = "";

			for(int j=0; j< numPkgDir; j++) 
			{
				newpack += packageDirs[j];
				URL newpackageURL = new URL(m_typeURL, newpack);
				newpack += "/";
				PackageHelper.createPackage(newpackageURL);
			}

			if (publishAll)
			{
				RecursiveMDStore ds = new RecursiveMDStore(frompackageURL, null, null, Integer.MAX_VALUE);
				DataCursor cursor = ds.getCursor();
				m_publishHelper.publish(cursor, frompackageURL, type, 1);
			}

		}
	}


	/**
	 * Handles items in list order and stops at the first exception, so m_publishHelper must
	 * already exist. The fields m_totypeURL, m_fromtypeURL and m_fullURL are overwritten on every
	 * pass.
	 */
	private void doIt() throws Exception
	{
		m_meta = new MetaData();
		boolean tablePublished = false;

		for (int i=0; i<m_publish_items.length; i++)
		{
			try 
			{
				// m_publish_items is in the form ObjectType/ObjectName

				//need to get DS/LastDB/{ObjectType}
				int type = findType(m_publish_items[i]);

				// The code that TYPE_LIST pairs with TABLES skips URL setup, because publishTables
				// handles all tables at once.
				if ( type != 11)
				{
					m_totypeURL = DesURLHelper.getDirectoryURL(type, m_toURL);
					m_fromtypeURL = DesURLHelper.getDirectoryURL(type, m_fromURL);
					String item_string = getItemName(m_publish_items[i]);
					m_fullURL = new URL(m_fromtypeURL, item_string);
				}

				switch (type)
				{
					case 11 :
						// Tables are published at most once per run, however many TABLES items
						// appear. continue skips the per-item publish below.
						if (!tablePublished)
						{
							m_publishHelper.publishTables();
							tablePublished = true;
						}
						continue;

					case 14 :
						createPackage(m_publish_items[i], type, true);
						continue;

					// A source package under OBJECTS is handled like a PACKAGE item. A plain
					// object falls through to the common publish once its target parent directory
					// exists.
					case 3 :
						boolean isPackage = false;
						isPackage = MimeType.isPackage(
							AgoURLHelper.getContentType(m_fullURL));

						if ( isPackage )
						{
							createPackage(m_publish_items[i], type, true);
							continue;
						}

						// Example: Objects/pkg/Foo gives target .../pkg/Foo, so parentURL is
						// .../pkg. If that directory is missing, createPackage gets Objects/pkg
						// with publishAll false and creates only the pkg level.
						URL itemURL = new URL(m_totypeURL, getItemName(m_publish_items[i]));
						String itemstring = itemURL.toString();
						int last_idx = itemstring.lastIndexOf("/");
						String parentstring = itemstring.substring(0, last_idx);

						URL parentURL = new URL(parentstring);
						
						if (!AgoURLHelper.exists(parentURL))
						{
							//create package	
							last_idx = m_publish_items[i].lastIndexOf("/");
							createPackage(m_publish_items[i].substring(0, last_idx), type, false);
						}
						break;

				}

				String [] string_list = AgoURLHelper.splitWebbaseURL(m_fullURL);

				if (Misc.contains(DIRECTORIES, string_list[2]))
				{
					RecursiveMDStore ds = new RecursiveMDStore(m_fullURL, null, null, Integer.MAX_VALUE);
					DataCursor dir_cursor = ds.getCursor();
					m_publishHelper.publish(dir_cursor, m_fullURL, type, 1);
				}
				else
				{
					// m_meta is recreated for each item, so the store built here holds only
					// this item's entry.
					m_meta = new MetaData();
					MetaData newMeta = m_meta.addChild();

					newMeta.setValue("Type", new Integer(type));
					newMeta.setValue("URL", m_fullURL);

					// Code 3, which TYPE_LIST pairs with OBJECTS, gets text/x-silver-appobj. Every
					// other type gets the other literal.
					newMeta.setValue("Content-Type",(type == 3 ?
								"text/x-silver-appobj" : "something"));

					MetaDataStore m_store = new MetaDataStore(m_meta, null);

					DataCursor cursor = m_store.getCursor();
					m_publishedURLs.removeAllElements();
					m_publishHelper.publish(cursor, m_fullURL, type, 1);
				}

			}
			catch (AgoSystemException ex)
			{
				// Change 404 code error message to the publish item specified.
				if (ex.getStatus() == 404)
				{
					throw new AgoSystemException(ex, Resources.getIC().buildMessage(
										Resources.WARN_DELETE_DOES_NOT_EXIST, m_publish_items[i], null));
				}

				throw ex;
			}
		}
	}

	
	/**
	 * Returns the TYPE_LIST code of the first TYPE_NAMES entry that the upper-cased name starts
	 * with, or -1 if none matches. Example: Objects/pkg/Foo becomes OBJECTS/PKG/FOO, which first
	 * matches OBJECTS at index 4 and so gives 3. Matching is by prefix only.
	 */
	private int findType(String typeName)
	{
		for (int i = 0; i < TYPE_NAMES.length; i++)
		{
			String case_typeName = typeName.toUpperCase();

			if ( case_typeName.startsWith( TYPE_NAMES[ i ]) )
			{
				return TYPE_LIST[ i ];
			}
		}

		return -1;
	}

	public AgoArgument[] getArguments()
	{
		AgoArgument[] args =
		{
			new AgoArgument(0, AgoArgument.TYPE_SERVER),
			new AgoArgument(1, AgoArgument.TYPE_STRING),
			new AgoArgument(2, AgoArgument.TYPE_SERVER),
			new AgoArgument(3, AgoArgument.TYPE_STRING),
			new AgoArgument(4, AgoArgument.TYPE_FILE),
			new AgoArgument("a"),
			new AgoArgument("f", AgoArgument.TYPE_METADATA),
			new AgoArgument("s"),
			new AgoArgument("c"),
			new AgoArgument("?")
		};

		return args;
	}

	public String getCommandDescription()
	{
		return Resources.getString(Resources.PUBLISH_DESCRIPTION);
	}

	/**
	 * Returns what follows the category prefix: one segment normally, or two when the name starts
	 * with Media/ in any case. Example: Media/Images/logo.gif gives logo.gif, and Forms/a/b gives
	 * a/b. With no slash, or a slash at index 0, the result is empty.
	 */
	private String getItemName(String typeName)
	{
		// typename is in the form objecttype/objectname

		int i = typeName.indexOf('/');
		if( StringMisc.startsWithIgnoreCase(typeName,"Media/") )
			i = typeName.indexOf('/', i+1);

		if (i > 0)
		{
			return typeName.substring(i + 1);
		}
		else
		{
			return "";
		}
	}

	/**
	 * All four server and database arguments are required. Each pair is joined as server/db/ to
	 * form a webbase URL, and both URLs are connected before any item is read.
	 */
	public int go(AgoArgument[] args) throws Exception
	{
		super.setArguments(args);

		m_fromServer = (String) getArgumentData(0);

		m_fromDB = (String) getArgumentData(1);

		m_toServer = (String) getArgumentData(2);

		m_toDB = (String) getArgumentData(3);

		if (m_fromServer == null || m_toServer == null ||
			m_fromDB == null || m_toDB == null)
		{
			throw new AgoUsageException(m_ic.getString(Resources.ERR_NO_TOFROM_SERVER_DATABASE));
		}

		m_toURL = new URL(m_toServer + "/" + m_toDB +
			"/");

		m_fromURL = new URL(m_fromServer + "/" + m_fromDB +
			"/");

		AgRuntime.connect(m_fromURL);
		AgRuntime.connect(m_toURL);

		m_publishAll = hasSwitch("a");

		if (!m_publishAll)
		{
			MetaData metafile = (MetaData) getArgumentData("f");

			if (metafile == null)
			{
				throw new AgoUsageException(m_ic.getString(Resources.ERR_MISSING_METAFILE));
			}

			m_publish_items = metafile.getStringArrayValue(META_ITEMS);

			if (m_publish_items == null || m_publish_items.length == 0)
			{
				throw new AgoUsageException(m_ic.getString(Resources.ERR_MISSING_PUBLISH_INFO));
			}
		}
		else
		{
			m_publish_items = new String[10];
			m_publish_items[0] = m_ic.getString(Resources.STR_OBJECTS);
			m_publish_items[1] = m_ic.getString(Resources.STR_PACKAGE);
			m_publish_items[2] = m_ic.getString(Resources.STR_IMAGES);
			m_publish_items[3] = m_ic.getString(Resources.STR_JARS);
			m_publish_items[4] = m_ic.getString(Resources.STR_PAGES);
			m_publish_items[5] = m_ic.getString(Resources.STR_VIEWS);
			m_publish_items[6] = m_ic.getString(Resources.STR_TABLES);
			m_publish_items[7] = m_ic.getString(Resources.STR_FORMS);
			m_publish_items[8] = m_ic.getString(Resources.STR_GENERAL);
			m_publish_items[9] = m_ic.getString(Resources.STR_SOUNDS);
		}

		m_stripDesignInfo = hasSwitch("s");

		if (m_stripDesignInfo)
		{
			m_display.displayStatus(m_ic.getString(Resources.STR_DOWNLOAD_STRIPPING));
		}
		else
		{
			m_display.displayStatus(m_ic.getString(Resources.STR_DOWNLOAD_NOT_STRIPPING));
		}

		m_checkSourceControl = !hasSwitch("c");

		return publish();
	}

	public void printUsage(PrintStream p)
	{
		p.println(Resources.getIC().buildMessage(Resources.PUBLISH_USAGE, "Publish", null));
	}

	/**
	 * The helper must exist before doIt, which calls it for every item. Returns 0 once every item
	 * succeeds; any failure surfaces as an exception.
	 */
	private int publish() throws Exception
	{
		m_publishHelper = new PublishHelper(m_fromURL, m_toURL, m_publishedURLs,
			m_stripDesignInfo,m_checkSourceControl);

		doIt();
		m_display.displayStatus(Resources.getString(Resources.PUBLISH_SUCCESSFUL));

		return 0;
	}
}
