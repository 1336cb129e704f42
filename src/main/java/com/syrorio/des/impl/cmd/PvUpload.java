/*
 * Publishes local files to a webbase: each file goes to DesObjectMetaPacker.unpack with the
 * webbase URL, and directories are walked, entering subdirectories only when recursion is on. go
 * picks its inputs in this order: the Files list from an -f metadata file, else the path argument,
 * else each directory named in AgDownload.TYPE_LIST that exists relative to the working directory.
 * Recursion comes from -s, and the metadata's RecurseIntoSubdirectories value overrides it.
 */
package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.des.impl.desutil.DesObjectMetaPacker;
import com.syrorio.des.impl.misc.AgoDesObjectStorage;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.MetaData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.net.URL;

//=============================================================================
class PvUpload extends AgoProcessor
//=============================================================================
{  
	
	private AgoRsrcMgr m_ic = Resources.getIC();
	
	public static final String META_FILES = "Files";
	public static final String META_RECURSE = "RecurseIntoSubdirectories";
	
	private URL m_webbaseURL;
	private AgoDesObjectStorage m_storage;
	/**
	 * Whether uploadDir descends into subdirectories; go sets it before any upload starts.
	 */
	private boolean m_recurse;
	
//-----------------------------------------------------------------------------
	public PvUpload()
	{
	}
    
//-----------------------------------------------------------------------------
	public AgoArgument[] getArguments()
	{
	    AgoArgument [] args = 
        {
	    	new AgoArgument(0,AgoArgument.TYPE_SERVER),
	    	new AgoArgument(1,AgoArgument.TYPE_STRING),
	    	new AgoArgument(2,AgoArgument.TYPE_FILE),
	    	new AgoArgument("f",AgoArgument.TYPE_METADATA),
	    	new AgoArgument("s"),
			new AgoArgument("?")
		};
		return args;
    }

//-----------------------------------------------------------------------------
	public String getCommandDescription()
	{
		return m_ic.getString(Resources.UPLOAD_DESCRIPTION);
	}

//-----------------------------------------------------------------------------
	public int go(AgoArgument[] args) throws Exception
	{
		super.setArguments(args);
		m_storage = new AgoDesObjectStorage();
    	m_recurse = this.hasSwitch("s");
    	
		String server = (String)getArgumentData(0);
		String database = (String)getArgumentData(1);
		if (server == null || database == null)
			throw new AgoUsageException(m_ic.getString(Resources.ERR_NO_SERVER_OR_DATABASE));
		m_webbaseURL = new URL(server + '/' + database + '/');

		MetaData meta = (MetaData)this.getArgumentData("f");		
		String files[] = null;
		if (meta != null)
		{
        	// The metadata value overrides -s, which only serves as its default.
        	m_recurse = meta.getBooleanValue(META_RECURSE, m_recurse);
			files = meta.getStringArrayValue(META_FILES);
		}
		AgRuntime.connect(m_webbaseURL);

		if (files != null)
		{
			for (int i=0; i < files.length; i++)
			{
				File f = new File(files[i]);
				if (!f.exists())
					throw new AgoException(m_ic.buildMessage(Resources.ERR_FILE_NOT_FOUND, f.toString(), null));
				upload(f);
			}	
		}
       	else
       	{
			File f = (File)this.getArgumentData(2);
			if (f == null)
			{
				// With no path argument, each directory named in AgDownload.TYPE_LIST that exists
				// is uploaded, and missing ones are skipped.
				for (int i=0, n = AgDownload.TYPE_LIST.length; i < n; i++)
				{
					f = new File(AgDownload.TYPE_LIST[i]);
					if (f.exists())
						uploadDir(f);
				}
			}
			else
			{
				if (!f.exists())
					throw new AgoException(m_ic.buildMessage(Resources.ERR_FILE_NOT_FOUND, f.toString(), null));

				upload(f);
			}
		}
		m_display.displayStatus(m_ic.getString(Resources.STR_DONE));
   
    	return 0;
	}
	
//-----------------------------------------------------------------------------
	public void printUsage(PrintStream out)
	{
		out.println(m_ic.buildMessage(Resources.UPLOAD_USAGE, "PublishFromFile", null)); 
	}
	
//-----------------------------------------------------------------------------
	public void upload(File f) throws Exception
	{
		// Anything that is not a regular file is treated as a directory.
		if (f.isFile())
			uploadFile(f);
		else
			uploadDir(f);
	}

//-----------------------------------------------------------------------------
	public void uploadDir(File dir) throws Exception
	{
		String files[] = dir.list();
		// A null listing for a missing path is an error; a path that exists but cannot be listed
		// uploads nothing.
		if (files == null && !dir.exists())
			throw new FileNotFoundException(dir.toString());        
		if (files == null)
			return;
			
		for (int i=0; i < files.length; i++)
		{
			File f = new File(dir, files[i]);

			if (f.isDirectory())
			{
            	// Subdirectories are skipped unless recursion is on; the directory passed in is
            	// always processed.
            	if (m_recurse)
            	{
					uploadDir(f);
            	} 
			}
			else
			{
				uploadFile(f);
			}
		}
	}

//-----------------------------------------------------------------------------
	public void uploadFile(File f) throws Exception
	{
    	m_display.displayStatus(m_ic.buildMessage(Resources.STR_UPLOADING_FILE, f.toString(), null));
  		// Unpacking and storing the file is handed to DesObjectMetaPacker with the webbase URL set
  		// in go.
  		DesObjectMetaPacker.unpack(f, m_webbaseURL);
    }
//-----------------------------------------------------------------------------
}
