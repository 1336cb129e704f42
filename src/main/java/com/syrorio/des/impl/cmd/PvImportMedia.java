package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.des.impl.misc.DesHelper;
import com.syrorio.des.impl.misc.PviDesObjectUploadSupport;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgSort;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rts.rtsutil.WebBase;
import com.syrorio.shr.util.ErrorDesc;

import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

/******************************************************************************************************************************
** 
** This object implements the import media object command
**
******************************************************************************************************************************/
class PvImportMedia extends AgoProcessor implements PviDesObjectUploadSupport
{
	private AgoRsrcMgr m_ic;
	private boolean m_overwrite;
	private boolean m_recurse;
	private boolean m_continueOnError;
	private boolean m_treatAsJars;;
	
	/***************************************************************************************************************************
	** Create a new instance of this object.
	*/
	public PvImportMedia()
	{
		m_ic = Resources.getIC();
	}

	/***************************************************************************************************************************
	** Displays errors found during the load process
	**
	** @param	data		the data (could be Strings or Enumerations of errors) to display
	** @param	objName		the name of the object
	** @param	type		the type of the object
	*/
	public void errorsDetected(Vector data, String objName, String type) {
		// Null or empty data prints nothing, not even the header line.
		if (data == null || data.isEmpty()) {
			return;
		}
		
	  	//=====================================
	  	// Display a header line for the object
	  	//=====================================
	  	m_display.displayMessage(m_ic.buildMessage(Resources.STR_IMPORT_ERRORS_DETECTED, type, objName));

		//==========================================================================
		// Walk the data loop -- data is either Strings or Enumerations of ErrorDescs
		//==========================================================================
		for (int i = 0; i < data.size(); i++) {
			Object obj = data.elementAt(i);
			if (obj instanceof String) {
				m_display.displayMessage((String)obj);
			}
			else if (obj instanceof Enumeration) {
				Enumeration enumeration = (Enumeration)obj;
				while (enumeration.hasMoreElements()) {
					// Every element of an Enumeration must be an ErrorDesc, or the cast throws
					// ClassCastException.
					ErrorDesc desc = (ErrorDesc)enumeration.nextElement();
					m_display.displayError(desc.getSummaryString());
				}
			}
		}
	}

	/*******************************************************************************************************************
	** Retrieves valid arguments and their usage constraints
	**
	** @return	AgoArgument[] array of ValidArguments
	*/
	public AgoArgument[] getArguments()
	{
		AgoArgument[] args = {	new AgoArgument(0, AgoArgument.TYPE_SERVER),
								new AgoArgument(1, AgoArgument.TYPE_STRING),
								new AgoArgument("o"),
								new AgoArgument("r"),
								new AgoArgument("i"),
								new AgoArgument("j"),
								new AgoArgument("?")};
		return args;
	}

	/***************************************************************************************************************************
	** Returns the description for this command
	**
	** @return	String
	*/
	public String getCommandDescription() 
	{
		return Resources.getIC().getString(Resources.IMPORT_MEDIA_DESCRIPTION);
	}

	/*******************************************************************************************************************
	** Performs the commands processing
	**
	** @param	args		the arguments
	** @return	int
	*/
	public int go(AgoArgument[] args) throws Exception
	{
		//=============================
		// Parse the command arguments
		//=============================
		super.setArguments(args);
		
		String server = (String)getArgumentData(0);
		if (server == null) {
			throw new AgoUsageException(m_ic.getString(Resources.ERR_NO_SERVER));
		}

		String database = (String)getArgumentData(1);
		if (database == null) {
			throw new AgoUsageException(m_ic.getString(Resources.ERR_NO_DATABASE));
		}

		//===================================================
		// Create the resolved URL and turn it into a webbase
		//===================================================
		URL serverURL = new URL(server);
		
		// The webbase is built before the argument count check and before connecting, and every
		// later upload uses it.
		m_webbase = WebBase.fromURL(AgoURLHelper.buildUrlWithRelative(serverURL, database));

		// At least one file spec must follow the server and database arguments.
		if (m_args.length < 3) {
			throw new AgoUsageException(m_ic.getString(Resources.IMPORT_FILE_REQ));
		}

		//==========================================
		// Connect to the server
		//==========================================
		AgRuntime.connect(serverURL);

		// The switches go into fields before the loop because objectExists and processDirectory
		// read them during the uploads.
		m_overwrite = hasSwitch("o");
		m_recurse 	= hasSwitch("r");
		m_continueOnError = hasSwitch("i");
		m_treatAsJars = hasSwitch("j");

		//==========================================
		// Perform the operation for each object spec
		//==========================================
		for (int ndx = 2; ndx < m_args.length; ndx++) {
			String arg = (String)getArgumentData(ndx);
			if (arg == null) {
				// There could have been a switch in the middle of the list
				continue;
			}

			// Without -i the first failing spec aborts the remaining ones. With -i the error is
			// shown and the next spec runs, and the command still returns 0.
			try {
				importMedia(arg);
			}
			catch (Exception ex) {
				//=====================================================
				// If we're supposed to stop say so, otherwise go on..
				//=====================================================
				if (m_continueOnError == false) {
					throw ex;
				}
				m_display.displayError(ex);
			}
		}

		return 0;
	}

	/*******************************************************************************************************************
	** Does the work of importing the media in a filespec
	**
	** @param	fileSpec	the file spec for the objects to import
	*/
	private void importMedia(String fileSpec) throws Exception
	{
		//=====================================
		// Make sure the file object is legit
		//=====================================
		if (fileSpec.indexOf("*") != -1) {
			throw new AgoException(m_ic.getString(Resources.ERR_WILDCARDS_NOT_SUPPORTED));
		}
		
		File file = new File(fileSpec);
		if (!file.exists()) {
			throw new AgoException(m_ic.buildMessage(Resources.ERR_IMPORT_SOURCE_NONEXISTENT, file.toString(), null));
		}

		//=====================================
		// Process either a directory or a file
		//=====================================
		if (file.isDirectory()) {
			processDirectory(file);
		}
		else if (file.isFile()) {
			// A spec naming a file passes false as the last argument, where files found by a
			// directory walk pass true.
			DesHelper.uploadMediaObject(file.getParent(), file.getName(), m_webbase, m_display, this, m_treatAsJars, false);
		}
		else {
			// Reached for a path that exists but is neither a regular file nor a directory.
			throw new AgoException(Resources.getIC().buildMessage(Resources.ERR_UPLOAD_ITEM_NOT_NORMAL_FILE, file.toString(), null));
		}
	}

	/***************************************************************************************************************************
	** Called when an object exists
	**
	** @param	objName		the name of the object
	** @param	objType		the type of the object
	** @return	true if the object is to be overwritten, false if load should be skipped
	*/
	public boolean objectExists(String objName, String objType) {
		// The upload helper calls this for an object already present. The message and the return
		// value both follow the -o switch.
		int msgID = (m_overwrite) ? 67 : 69;
		m_display.displayMessage(m_ic.buildMessage(msgID, objType, objName));
		return m_overwrite;
	}

	/*******************************************************************************************************************
	** Print the usage information for this command.
	**
	** @param out java.io.PrintStream
	*/
	public void printUsage(PrintStream out) 
	{
		out.println(Resources.getIC().buildMessage(Resources.IMPORT_MEDIA_USAGE, "ImportMedia", null));
	}

	/***************************************************************************************************************************
	** Does the work for a directory
	**
	** @param		dir		the directory to process
	** @throws		Exception if anything occurs
	*/
	private void processDirectory(File dir) throws Exception
	{
		int i = 0;
		
		//========================================================
		// Get the list of files and directories for this dir spec
		//========================================================
		m_display.displayStatus(m_ic.buildMessage(Resources.STR_ANALYZING_DIRECTORY, dir.getCanonicalPath(), null));
		// With -i, a failure abandons the rest of this directory only. The error is shown here,
		// and the caller's remaining siblings still run. Without -i it is rethrown through every
		// level.
		try {
			// list() returns null on an I/O error, which is reported the same way as an empty
			// directory.
			String[] filesAndDirs = dir.list();

			//======================================================
			// If the directory is empty, inform user and return
			//======================================================
			if ((filesAndDirs == null) || (filesAndDirs.length == 0)) {
				m_display.displayStatus(m_ic.getString(Resources.STR_IMPORT_SOURCE_DIR_NO_FILES));
				return;
			}
			
			//======================================================
			// Try walking the list finding directories and files
			//======================================================
			Vector vFiles = new Vector();
			Vector vDirectories = new Vector();

			for (i = 0; i < filesAndDirs.length; i++) {
				File f = new File(dir, filesAndDirs[i]);
				// Without -r a subdirectory fails both tests and is dropped, since it is not a
				// file either.
				if (f.isDirectory() && m_recurse) {
					vDirectories.addElement(f);
				}
				else if (f.isFile()) {
					vFiles.addElement(f);
				}
			}
	
			//======================================================
			// Workload the files..
			//======================================================
			if (!vFiles.isEmpty()) {
				// All files of a directory are uploaded, in sorted order, before any subdirectory
				// is entered.
				File[] fFiles = new File[vFiles.size()];
				vFiles.toArray(fFiles);
				AgSort.sort(fFiles, false);
				for (i = 0; i < fFiles.length; i++) {
					DesHelper.uploadMediaObject(fFiles[i].getParent(), fFiles[i].getName(), m_webbase, m_display, this, m_treatAsJars, true);
				}
			}
	
			//======================================================
			// Workload the directories..
			//======================================================
			if (!vDirectories.isEmpty()) {
				File[] fDirectories = new File[vDirectories.size()];
				vDirectories.toArray(fDirectories);
				AgSort.sort(fDirectories, false);
				for (i = 0; i < fDirectories.length; i++) {
					// Each subdirectory recurses with the same switches, so -i applies at every
					// depth.
					processDirectory(fDirectories[i]);
				}
			}
		}
		catch (Exception ex) {
			//===============================================
			// If we're supposed to stop say so and do it..
			//===============================================
			if (m_continueOnError == false) {
				throw ex;
			}
			m_display.displayError(ex);
		}
	}

	/**
	 * Set in go before any import runs and shared by every upload made from then on.
	 */
	private WebBase m_webbase;
}
