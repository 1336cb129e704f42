/*
 * Keeps a registry-like tree of named keys and typed values in one file, loaded on first use and
 * shared by every key object. Root keys are nodes matched by name in that shared tree; opening a
 * subkey walks a path split on the platform file separator, and reads and writes are gated by
 * flags fixed when the key is opened. Edits change only the in-memory tree and set a global dirty
 * flag. The file is rewritten when a writable key is closed or an instance is finalized, and only
 * while that flag is set.
 */
package com.syrorio.rt.toolkit;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class AgRegMeta implements AgiRegKey
{
	/**
	 * Name of the top node that createFirstTime builds; the root keys hang beneath it.
	 */
	private final static String sROOT_NAME            = " ROOT ";
	private final static String sHKEY_LOCAL_MACHINE   = "HKEY_LOCAL_MACHINE";
	/**
	 * The backslashes are part of one node name: constructors match and create it as a single name
	 * and never split it into a path.
	 */
	private final static String sHKEY_CLASSES_ROOT    = sHKEY_LOCAL_MACHINE + "\\SOFTWARE\\CLASSES";
	private final static String sHKEY_CURRENT_USER    = "HKEY_CURRENT_USER";
	private final static String sHKEY_USERS           = "HKEY_USERS";


	/**
	 * Accepted only by the private constructor; getRootKey maps the public root ids from AgiRegKey
	 * onto these.
	 */
	private static final int HKEY_CLASSES_ROOT     = 0x80000000;
	private static final int HKEY_CURRENT_USER     = 0x80000001;
	private static final int HKEY_LOCAL_MACHINE    = 0x80000002;
	private static final int HKEY_USERS            = 0x80000003;

	/**
	 * Type tags that tell subkey nodes from value nodes among a node's children; both kinds store
	 * their own name under PROP_KEY_NAME.
	 */
	private static final String TYPE_SUBKEY   = "HIERARCHY";
	private static final String TYPE_VALUE    = "PROP";
	private static final String PROP_KEY_NAME = "Name";
	private static final String PROP_VALUE    = "Value";

	/**
	 * Starts as a bare file name; load replaces it with the canonical path when that can be
	 * resolved.
	 */
	private static String g_Filename     = ".SilverStream.reg";
	private static boolean g_isInit      = false;
	/**
	 * Set by every change made through any instance, and cleared only by a save that succeeds.
	 */
	private static boolean g_isDirty     = false;

	/**
	 * The one tree shared by all instances, so a change made through one key is seen through every
	 * other key.
	 */
	private static MetaData g_TheWholeThing = null;

	private MetaData m_thisRoot = null;

	private boolean m_read  = false;
	private boolean m_write = false;

	/**
	 * Builds a root key. It loads the file if needed, then searches the whole tree for the root
	 * name and creates it under the top node when it is missing; a root key always gets both read
	 * and write.
	 */
	private AgRegMeta(int id)
	{
		String realname = null;

		String rootname = null;
		switch(id)
		{
			case HKEY_CLASSES_ROOT:
				rootname = sHKEY_CLASSES_ROOT;
				break;

			case HKEY_CURRENT_USER:
				rootname = sHKEY_CURRENT_USER;
				break;

			case HKEY_LOCAL_MACHINE:
				rootname = sHKEY_LOCAL_MACHINE;
				break;

			case HKEY_USERS:
				rootname = sHKEY_USERS;
				break;

			default:
				throw Error(new StringBuffer("invalid ROOT id ").append(id).toString());
		}

		if(!load())
			throw Error("Unable to initialize SilverStream Registry file");

		MetaData child = findSubKey(g_TheWholeThing, rootname, true);

		if(child == null)
		{
			child = makeSubKey(rootname);
			g_TheWholeThing.addChild(child);
			g_isDirty = true;
		}

		m_read = true;
		m_write = true;

		m_thisRoot = child;
	}

	/**
	 * Opens a path under one of the four roots; keyId uses the AgiRegKey root ids, which
	 * getRootKey translates.
	 */
	public AgRegMeta(int keyId, String subkeyname, int accessmode)
	{
		this(getRootKey(keyId), subkeyname, accessmode);
	}

	public AgRegMeta(AgRegMeta regKey, String subkeyname, int accessmode)
	{
		MetaData meta = null;

		// Only a mode exactly equal to KEYOPEN_CREATE creates missing keys; for example mode 5
		// (create plus read) goes through OpenKey, though it still gets both flags below.
		if (accessmode == AgiRegKey.KEYOPEN_CREATE)
			meta = regKey.CreateKey(subkeyname);
		else
			meta = regKey.OpenKey(subkeyname);

		m_thisRoot = meta;

		if(m_thisRoot == null)
			throw Error("open error");

		// Flags are tested bit by bit: mode 1 gives read only, KEYOPEN_ALL (3) gives both, and any
		// mode with the create bit gives both.
		if((accessmode & AgiRegKey.KEYOPEN_READ) == AgiRegKey.KEYOPEN_READ)
		{
			m_read = true;
		}
		if((accessmode & AgiRegKey.KEYOPEN_WRITE) == AgiRegKey.KEYOPEN_WRITE)
		{
			m_write = true;
		}
		if((accessmode & AgiRegKey.KEYOPEN_CREATE) == AgiRegKey.KEYOPEN_CREATE)
		{
			m_read = true;
			m_write = true;
		}
	}

	private AgRegMeta(MetaData key)
	{
		m_thisRoot = key;
	}

	/**
	 * Walks the path one component at a time and creates each missing subkey, so "a/b/c" (with "/"
	 * as separator) can build three levels. An empty path returns this key's own node.
	 */
	private MetaData CreateKey(String subkeyname)
	{
		MetaData parent = m_thisRoot;
		MetaData child = m_thisRoot;

		StringTokenizer tokz = new StringTokenizer(subkeyname, File.separator, false);

		while(tokz.hasMoreTokens())
		{
			String name = tokz.nextToken();

			child = findSubKey(parent, name, false);
			if(null == child)
			{
				child = makeSubKey(name);
				parent.addChild(child);
				g_isDirty = true;
			}

			parent = child;
		}

		return(child);
	}

	private static RuntimeException Error(String msg)
	{
		return new RuntimeException(new StringBuffer("AgRegMeta ").append(msg).toString());
	}

	/**
	 * Same walk as CreateKey but creates nothing: the first missing component makes the result
	 * null, which the constructor turns into an "open error".
	 */
	private MetaData OpenKey(String subkeyname)
	{
		MetaData parent = m_thisRoot;
		MetaData child = m_thisRoot;

		StringTokenizer tokz = new StringTokenizer(subkeyname, File.separator, false);

		while(tokz.hasMoreTokens())
		{
			String name = tokz.nextToken();

			child = findSubKey(parent, name, false);
			if(null == child)
			{
				child = null;
				break;
			}

			parent = child;
		}

		return(child);
	}

	/**
	 * save writes the whole shared tree, so closing any writable key also writes changes made
	 * through other keys.
	 */
	public void close() throws IOException
	{
		if(m_write)
			save();
	}

	/**
	 * Sets g_isInit before writing, so the in-memory tree stays usable even when the first write
	 * throws.
	 */
	private static synchronized void createFirstTime() throws IOException
	{
		g_TheWholeThing = makeSubKey(sROOT_NAME);

		MetaData child = makeSubKey(sHKEY_LOCAL_MACHINE);
		g_TheWholeThing.addChild(child);

		g_isInit = true;

		g_isDirty = true;
		save();
	}

	/**
	 * Looks only among direct children. It throws "write error" both when the subkey is missing
	 * and when the key is not writable.
	 */
	public void deleteSubKey(String subkeyname)
	{
		MetaData child = findSubKey(m_thisRoot, subkeyname, false);
		if((null != child) && m_write)
		{
			child.remove();
			g_isDirty = true;
		}
		else
		{
			throw Error("write error");
		}
	}

	public void deleteValue(String valuename)
	{
		MetaData child = findValue(m_thisRoot, valuename);
		if((null != child) && m_write)
		{
			child.remove();
			g_isDirty = true;
		}
		else
		{
			throw Error("write error");
		}
	}

	/**
	 * Gives unsaved changes one more chance to be written when an instance is collected; write
	 * failures are only printed.
	 */
	public void finalize() throws Throwable
	{
		super.finalize();
		try
		{
			save();
		}
		catch(IOException e)
		{
			System.out.println("Error: Creation of SilverStream Registry file failed!");
		}
	}

	private static MetaData findSubKey(MetaData meta, String subkeyname, boolean recursive)
	{
		return meta.findChild(TYPE_SUBKEY, PROP_KEY_NAME, subkeyname, recursive, false);
	}

	private static MetaData findValue(MetaData meta, String valuename)
	{
		return meta.findChild(TYPE_VALUE, PROP_KEY_NAME, valuename, false, false);
	}

	/**
	 * Collects direct value children only, mapping name to stored object; subkeys are skipped. No
	 * read-flag check is made here.
	 */
	public Hashtable getAllValues()
	{
		Hashtable ht = new Hashtable(13);

		for(MetaData child = m_thisRoot.getFirstChild(); child != null; child = child.getNextMetaData())
		{
			if(child.getType() == TYPE_VALUE)
			{
				ht.put(child.getNameProperty(), child.getProperty(PROP_VALUE));
			}
		}

		return(ht);
	}

	public byte getBinaryValue(String valuename)[]
	{
		if(!m_read)
			throw Error(new StringBuffer("read error (").append(valuename).append(")").toString());

		MetaData child = findValue(m_thisRoot, valuename);
		if(null == child)
			return(null);

		Object value = getValueValue(child);
		if(value instanceof byte[])
			return((byte[]) value);
		else
			return(null);
	}

	/**
	 * Returns 0 both for a missing value and for one stored as another type, so 0 cannot signal
	 * absence.
	 */
	public int getIntValue(String valuename)
	{
		if(!m_read)
			throw Error(new StringBuffer("read error (").append(valuename).append(")").toString());

		MetaData child = findValue(m_thisRoot, valuename);
		if(null == child)
			return(0);

		Object value = getValueValue(child);
		if(value instanceof Integer)
			return(((Integer) value).intValue());
		else
			return(0);
	}

	public static final AgRegMeta getRootKey(int id)
	{
		switch(id)
		{
			case CLASSES_ROOT:
				return(new AgRegMeta(HKEY_CLASSES_ROOT));

			case LOCALMACHINE_ROOT:
				return(new AgRegMeta(HKEY_LOCAL_MACHINE));

			case USER_ROOT:
				return(new AgRegMeta(HKEY_CURRENT_USER));

			case USERS_ROOT:
				return(new AgRegMeta(HKEY_USERS));

			default:
				return(null);
		}
	}

	/**
	 * Values that are not strings come back through toString, so an int stored as 42 reads as
	 * "42".
	 */
	public String getStringValue(String valuename)
	{
		if(!m_read)
			throw Error(new StringBuffer("read error (").append(valuename).append(")").toString());

		MetaData child = findValue(m_thisRoot, valuename);
		if(null == child)
			return(null);

		Object value = getValueValue(child);
		if(value instanceof String)
			return((String) value);
		else
			return(value.toString());
	}

	/**
	 * Returns null rather than an empty vector when the key has no subkeys.
	 */
	public Vector getSubkeyNames()
	{
		Vector vect = new Vector();
		for(MetaData child = m_thisRoot.getFirstChild(); child != null; child = child.getNextMetaData())
		{
			if(child.getType() == TYPE_SUBKEY)
			{
				vect.addElement(child.getNameProperty());
			}
		}

		if(vect.size() > 0)
			return(vect);
		else
			return(null);
	}

	private static Object getValueValue(MetaData value)
	{
		return(value.getProperty(PROP_VALUE));
	}

	/**
	 * Runs its body once per process. When the file is missing, a fresh tree is created and
	 * written; otherwise the file is parsed. The result reports g_isInit only.
	 */
	private static synchronized boolean load()
	{
		if(!g_isInit)
		{
			File r = AGC.getApplicationRoot();
			File f = null;

			if (r != null)
				f = new File(r, g_Filename);
			else
				f = new File(g_Filename);

			try
			{
				// On failure the earlier name is kept; the File object used for the existence
				// check is unaffected.
				g_Filename = f.getCanonicalPath();
			}
			catch(IOException e)
			{
			}

			if(!f.exists())
			{
				System.out.println(new StringBuffer("Creating new SilverStream Registry file: ").append(g_Filename).toString());

				try
				{
					createFirstTime();
				}
				catch(IOException e)
				{
					System.out.println("Error: Creation of SilverStream Registry file failed!");
				}
			}
			else
			{
				g_TheWholeThing = MetaDataParser.fromFileNE(g_Filename);
				g_isInit = true;
				g_isDirty = false;
			}
		}

		return(g_isInit);
	}

	private static MetaData makeSubKey(String subkeyname)
	{
		MetaData child = new MetaData(TYPE_SUBKEY);

		child.setProperty(PROP_KEY_NAME, subkeyname);

		return(child);
	}

	private static MetaData makeValue(String valuename, Object valuevalue)
	{
		MetaData child = new MetaData(TYPE_VALUE);

		child.setProperty(PROP_KEY_NAME, valuename);
		child.setProperty(PROP_VALUE, valuevalue);

		return(child);
	}

	/**
	 * Root ids outside 1 to 4 are rejected here with an exception rather than passed on to
	 * getRootKey.
	 */
	public static AgRegMeta openRegKey(String subKey, int rootKey, int accessmode) throws Exception
	{
		AgRegMeta regKey = null;

		if ((rootKey >= CLASSES_ROOT) && (rootKey <= USERS_ROOT))
		{
			AgRegMeta rkRoot = getRootKey(rootKey);
			regKey = new AgRegMeta(rkRoot, subKey, accessmode);
		}
		else
		{
			throw new Exception("No Such Root Key");
		}

		return(regKey);
	}

	/**
	 * Writes only when initialized and dirty. A failed write keeps the dirty flag set, so a later
	 * call retries. Returns true when nothing is left unsaved.
	 */
	private static synchronized boolean save() throws IOException
	{
		if(g_isInit && g_isDirty)
		{
			if(g_TheWholeThing != null)
			{
				try
				{
					MetaDataStreamer.toFile(g_TheWholeThing, g_Filename, null, 0);
				}
				catch(IOException e)
				{
					IOException ex = new IOException("Unable to save registry file.");
					throw ex;
				}

				g_isDirty = false;
			}
		}

		return(!g_isDirty);
	}

	/**
	 * Adds the value when its name is absent, otherwise overwrites it in place; the int is stored
	 * boxed so getIntValue can recognize it.
	 */
	public void setValue(String valuename, int value)
	{
		if(!m_write)
			throw Error("write error");

		MetaData child = findValue(m_thisRoot, valuename);
		if(null == child)
		{
			m_thisRoot.addChild(makeValue(valuename, new Integer(value)));
		}
		else
		{
			setValueValue(child, new Integer(value));
		}

		g_isDirty = true;
	}

	/**
	 * Same add-or-overwrite rule as the int form; nothing reaches the file until close or finalize
	 * saves.
	 */
	public void setValue(String valuename, String value)
	{
		if(!m_write)
			throw Error("write error");

		MetaData child = findValue(m_thisRoot, valuename);
		if(null == child)
		{
			m_thisRoot.addChild(makeValue(valuename, value));
		}
		else
		{
			setValueValue(child, value);
		}

		g_isDirty = true;
	}

	/**
	 * Same add-or-overwrite rule; the array reference is stored as given.
	 */
	public void setValue(String valuename, byte[] value)
	{
		if(!m_write)
			throw Error("write error");

		MetaData child = findValue(m_thisRoot, valuename);
		if(null == child)
		{
			m_thisRoot.addChild(makeValue(valuename, value));
		}
		else
		{
			setValueValue(child, value);
		}

		g_isDirty = true;
	}

	private static void setValueValue(MetaData value, Object valuevalue)
	{
		value.setProperty(PROP_VALUE, valuevalue);
	}
}
