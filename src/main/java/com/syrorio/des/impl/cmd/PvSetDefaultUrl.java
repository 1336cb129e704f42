package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminclient.AgAdmin;

import java.io.PrintStream;
import java.net.URL;

/**
 * package private class to handle the SetDefaultURL command from the command line.
 */
class PvSetDefaultUrl extends AgoProcessor{
	private AgoRsrcMgr m_ic = Resources.getIC();

	// the relative path for the url
	public String m_relativepath;
	// the full, new default url
	public URL m_defaultURL;
	// the first part of the m_defaultURL string
	public URL m_baseURL;

	/** create an empty command object */
	public PvSetDefaultUrl(){
	}

	/**
	 * method to acquire an array of the arguments for this command.
	 * @return an array of the arguments for this command
	 */
	public AgoArgument[] getArguments(){
		AgoArgument args[] = new AgoArgument[]{
			new AgoArgument(0,AgoArgument.TYPE_SERVER), // server
			new AgoArgument(1,AgoArgument.TYPE_STRING), // database (optional)
			new AgoArgument("e",AgoArgument.TYPE_STRING), // newurl
			new AgoArgument("?")
		};
		return args;
	}

	/**
	 * @return a pretty description of this command
	 */
	public String getCommandDescription(){
		return Resources.getIC().getString(Resources.SETDEFAULTURL_DESCRIPTION);
	}

	/**
	 * execute the SetDefaultURL command
	 * @param args the array of arguments for this command
	 * @return the appropriate error code for the command line executable to exit with
	 */
	public int go (AgoArgument[] args) throws Exception{
		AgiAdmServer admServer = null; // server object used to change the default url

		// store arguments on this PvSetDefaultUrl object
		super.setArguments(args);

		// grab values for arguments
		String server = (String)getArgumentData(0);
		// The server argument is required, so a missing one is reported as a usage error before
		// any connection is made.
		if(server == null){
			throw new AgoUsageException(Resources.getIC(),Resources.ERROR_NO_SERVER);
		}
		String dbName = (String)getArgumentData(1);
		String newDefaultUrl = (String)getArgumentData("e");

		// The -e value is required as well, while the database argument may stay null.
		if(newDefaultUrl == null){
			throw new AgoUsageException(Resources.getIC(),Resources.ERROR_NO_DEFAULT_URL);
		}

		// create url pointing to server
		URL serverURL = new URL(server + "/");

		// connect to server
		AgRuntime.connect(serverURL);

		// get server object
		admServer = AgAdmin.getServer(server);
		// A null server object is a system failure, not a usage error, so no usage text is printed
		// for it.
		if(admServer == null){
			throw new AgoUnrecoverableSystemException(null, Resources.getIC(), Resources.ERROR_NULL_SERVER_ADMIN_OBJECT);
		}

		// dbName is passed through even when null, and the status message shown below depends on
		// whether a database was given.
		admServer.setDefaultUrl(dbName, newDefaultUrl);
		if(dbName == null){
			m_display.displayStatus(m_ic.getString(Resources.INFO_SET_DEFAULT_URL_OK));
		} else {
			m_display.displayStatus(m_ic.buildMessage(Resources.INFO_SET_DEFAULT_URL_OK_DATABASE, dbName, null));
		}

		// Zero is only reached on success, because every failure above is thrown.
		return 0;
	}

	/**
	 * print the usage for this command.
	 * @param out the PrintStream to print through.
	 */
	public void printUsage(PrintStream out){
		out.println(Resources.getIC().buildMessage(Resources.SET_DEFAULT_URL_USAGE, "SetDefaultURL", null));
	}
}
