package com.syrorio.des.impl.cmd;

import com.syrorio.des.impl.desutil.MessageHandler;
import com.syrorio.des.impl.mdconversion.PvMDConverter;
import com.syrorio.des.impl.pagedirconverter.PageDirConverter;
import com.syrorio.rt.application.AgaApplication;
import com.syrorio.rt.application.AgsSubprogram;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoHTTPStatusException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.AtTimer;
import com.syrorio.rt.util.AtiTimerListener;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.PatternMatcher;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.rtsutil.PvIdentifierManager;

import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;

/**
 * AgPageImporter imports a single HTML page into a database on a DES server.
*/
public class AgPageImporter extends AgsSubprogram
implements AtiTimerListener
{
	/* =================================================================
	 * variable declarations
	 * ================================================================= */
	private AtTimer m_timer;			// time after which to import
	private URL m_webbaseURL;			// DES Server path including database
	private URL m_pageURL;				// URL including page name "pages/index.html"
	private File m_pageFile;			// Full pathname "c:\index.html"
	/**
	 * Shared manager from AgPageImporterRSrc.getIC. Every message ID used below must have an entry
	 * in it.
	 */
	private AgoRsrcMgr m_res = AgPageImporterRSrc.getIC();
	private String[] m_urlList;			// list of URLs that are to be associated with imported page
	private PatternMatcher m_matcher;	// regular expression matcher
	/**
	 * Each collected switch is followed by a space. With main's default prepended, this becomes
	 * "-SS_NOCONSOLE " plus any others.
	 */
	private String m_agSwitches = "";	// any "-SSxxx" switches passed on the command line
	private boolean m_overwrite;		// delete existing copy of page before importing
	private MessageHandler m_display;
	private AgoCmdLine m_cmdLine;
	
	/**
	 * Adds the specified URLs to the imported page.
	 * @param pageURL URL of page
	 * @exception MalformedMetaDataException
	 * @exception IOException
	 * @exception AgoUnrecoverableSystemException
	 * @exception AgoSecurityException
	 * @exception AgoException
	 */
	private void associateURLs(URL pageURL) throws MalformedMetaDataException,
		IOException, AgoUnrecoverableSystemException, AgoSecurityException,
		AgoException
	{
		// Runs only when -e supplied URLs. The page metadata is read from the server, given the
		// URL property and written back.
		if ( !Misc.isEmpty(m_urlList) )
		{
			m_display.displayMessage(m_res.getString(AgPageImporterRSrc.STR_ASSOC_URLS));
			MetaData meta = MetaDataParser.fromURL(pageURL);
			meta.setProperty("URL", m_urlList);
			MetaDataStreamer.toURL(meta, pageURL);
		}
	}

	/**
	 * Runs imported page through the version upgrader.
	 * 
	 * @exception Exception
	 */
	private void convertHTML(URL pageURL) throws Exception
	{
		m_display.displayMessage(m_res.getString(AgPageImporterRSrc.STR_UPGRADING));
		PageDirConverter converter = new PageDirConverter();
		// Upgrader messages go to System.out and to dump.txt in the working directory, which is
		// replaced on each run.
		FileOutputStream dumpStream = new FileOutputStream("dump.txt");
		try
		{
			MessageHandler handler = new MessageHandler(System.out, dumpStream);
			((PvMDConverter) converter).setMessageHandler(handler);
			// The upgrader receives the page's server directory and file name, the collected -SS
			// switches, and UTF8 as the encoding.
			converter.upgradeToCurrentVersion(AgoURLHelper.getUrlDirectory(pageURL),
				AgoURLHelper.getUrlName(pageURL), m_agSwitches, "UTF8");
			m_display.displayMessage(handler.getContent());
		}
		finally
		{
			dumpStream.close();
		}
	}

	/*
	 * Exits the application.
	 */
	private void endSubProgram()
	{
		this.quit();
	}

	/**
	 * Returns title of this program.
	 *
	 * @return String program title
	 */
	public String getTitle()
	{
		return "";
	}

	/*
	 * Uploads HTML file to DES server, runs the version upgrader on it and
	 * associates the list of URLs with it.
	 * @param f HTML file on client machine
	 * @param overwrite overwrite file if it already exists
	 * @exception Exception
	 */
	public void importPage(File f, boolean overwrite)
		throws Exception
	{
		System.out.println("Importing page "+f+"...");
		// usage never returns; it ends the process with status -1, so no later step runs after a
		// failed check.
		if (!f.isFile())
			this.usage(m_res.getString(AgPageImporterRSrc.ERR_ARG_DOES_NOT_EXIST));

		// check validity of page name
		String name = f.getName();
		// The extension is dropped here and validPageName drops one more, so a.b.html is tested as
		// a.
		if (!this.validPageName(StringMisc.removeExtension(name)))
			this.usage(m_res.buildMessage(AgPageImporterRSrc.ERR_BAD_HTML_FILE_NAME, name, null));

		// enforce lowercase html extension
		String ext = StringMisc.getExtension(name);
		// Only an exact lowercase html extension is kept. index.htm and index.HTML become
		// index.html, index becomes index.html, and index.txt becomes index.txt.html.
		if (StringMisc.isEmpty(ext))
		{
			name += ".html";	// page name with no extension
		}
		else if (ext.equalsIgnoreCase("htm") || ext.equals("HTML"))
		{
			name = StringMisc.removeExtension(name);
			name += ".html";	// page name with invalid html extension
		}
		else if (!ext.equals("html"))
		{
			name += ".html";	// page name with bogus extension
		}

		// Connect to DES server
		AgRuntime.connect(m_webbaseURL);

		// create URL for remote HTML page
		URL pageURL = new URL(m_webbaseURL, AGC.getDynamicPagesPath()+name);

		// does remote HTML file already exist?
		boolean exists = AgoURLHelper.exists(pageURL);
		// Uses the caller's overwrite argument, not m_overwrite.
		if (exists && !overwrite)
			this.usage(m_res.buildMessage(AgPageImporterRSrc.ERR_HTML_FILE_EXISTS, name, null));

		// copy local HTML file to DES server, run upgrader, convert tags
		uploadHTML(f, pageURL, exists);
		// uploadHTML above gets exists as its overwrite flag, so a delete is tried only for a page
		// already on the server. The upgrade and then the URL association follow, in this order,
		// on the uploaded copy.
		this.convertHTML(pageURL);
		this.associateURLs(pageURL);
	}

    /**
     * AgPageImporter application entry point.
     * @param cmdlineArgs command line passed to application.
    **/   
	public static final void main(String[] cmdlineArgs) {
		// The default switch comes first. Because it starts with -SS, processArguments also
		// forwards it to the upgrader.
		String[] defArgs = { "-SS_NOCONSOLE" };
		AgaApplication.main("com.syrorio.des.impl.cmd.AgPageImporter",
			(String[])Misc.arrayConcat(defArgs, cmdlineArgs));
	}

	/**
	 * Processes arguments.
	 *
     * @param cmdlineArgs command line passed to application.
	 */
	public void processArguments(String [] cmdlineArgs)
	{
		m_display = new MessageHandler(new PrintWriter(System.out, true), null);
		this.setMessageDisplay(m_display);

		// pull out -SSxxx switches and pass them to the version upgrader
		for (int ndx = 0; ndx < cmdlineArgs.length; ndx++)
		{
			String arg = cmdlineArgs[ndx];
			// Matched regardless of case. These arguments are still passed on to AgoCmdLine
			// afterwards.
			if (StringMisc.startsWithIgnoreCase(arg, "-SS"))
				m_agSwitches += arg + ' ';
		}

		// ? and o are read below as flags, and e as a string value.
		m_cmdLine = AgoCmdLine.getCmdLine(cmdlineArgs, "?o", "e");
		this.processCmdLine(m_cmdLine);
	}

	/**
	 * Error checks arguments received from command line processor.
	 *
	 * @param cmdLine command line input handler
	 */
	private void processCmdLine(AgoCmdLine cmdLine)
	{
		// Fewer than three positional arguments, or -?, prints usage and exits.
		if (cmdLine.getArgCount() < 3 || cmdLine.hasSwitch('?'))
			usage();

		// get required arguments
		String server = cmdLine.getArgString(0);
		String database = cmdLine.getArgString(1);
		String htmlFileName = cmdLine.getArgString(2);
		if (server == null || database == null || htmlFileName == null)
			usage(m_res.getString(AgPageImporterRSrc.ERR_WRONG_NUMBER_OF_ARGS));

		try { // creating the URLs may throw exceptions
			// A server S and database D give the base S/D/; importPage resolves the page path
			// against it.
			m_webbaseURL = new URL(server + "/" + database + "/");
			m_pageFile = new File(htmlFileName);
			m_pageURL = new URL(m_webbaseURL.toString() + "/" +
				AGC.getDynamicPagesPath() + "/" + m_pageFile.getName());
			m_overwrite = cmdLine.hasSwitch('o');
			m_urlList = StringMisc.split(cmdLine.getSwitchString('e'), ";:");
		} catch (Exception e) {
			// Any failure while building the URLs or reading -e is reported with its stack trace
			// and ends the process through usage.
			AGC.printStackTrace(e);
			usage(m_res.buildMessage(AgPageImporterRSrc.ERR_EXCEPTION_CMD_ARGS, e.toString(), null));
		}
	}

	/**
	 * Shows no subprogram frame.
	 * @see com.syrorio.rt.application.AgaApplication#showSubprogramFrame()
	 */
	protected void showSubprogramFrame(Frame fm) {};

	/**
	 * Starts the timer after which the page is imported.
	 */
	public void startSubprogram() throws Exception
	{
		// the import runs when the timer expires
		m_timer = new AtTimer(this, 1, null);
	}

	/**
	 * Implements AtiTimerListener.  Called when the timer expires.
	 * Imports HTML page and quits.
	 * @param timer timer
	 */
	public void timeExpired(AtTimer timer)
	{
		// Only the timer created in startSubprogram triggers the import, and it is stopped before
		// the work begins.
		if (timer == m_timer)
		{
			timer.stop();
			try
			{
				// On success this reports done and quits. Any exception goes to usage instead,
				// which exits with status -1.
				this.importPage(m_pageFile, m_overwrite);
				m_display.displayStatus(m_res.getString(AgPageImporterRSrc.STR_DONE));
				this.endSubProgram();
			}
			catch (Exception e)
			{
				AGC.printStackTrace(e);
				this.usage(m_res.buildMessage(AgPageImporterRSrc.ERR_EXCEPTION_IMPORTING, e.toString(), null));
			}
		}
	}

	/**
	 * Copies HTML file to webroot on DES server.
	 * @param htmlFile HTML file on client machine
	 * @param pageURL address of DES page
	 * @param overwrite if true, delete existing file before upload
	 * @exception AgoUnrecoverableSystemException
	 * @exception IOException
	 * @exception AgoHTTPStatusException
	 * @exception AgoSecurityException
	 */
	private void uploadHTML(File htmlFile, URL pageURL, boolean overwrite)
		throws IOException, AgoHTTPStatusException, AgoUnrecoverableSystemException,
		AgoSecurityException
	{
		// delete existing copy of file, if requested
		if (overwrite)
		{
			// A failed delete is ignored; copyToURL still runs and stores the file as text/html.
			try
			{
				AgoURLHelper.deleteURL(pageURL);
			}
			catch (Exception x) { /* no big whoop */ }
		}

		AgoURLHelper.copyToURL(htmlFile, pageURL, "text/html");
	}

	/**
	 * Prints usage message to console and exits with error code -1.
	 */
	private void usage()
	{
		System.out.println(m_res.getString(AgPageImporterRSrc.STR_USAGE));
		// Callers rely on this never returning. On POSIX systems the status is seen as 255.
		System.exit(-1);
	}

	/**
	 * Prints error message plus usage information and exits with error code -1.
	 * @param msg error message
	 */
	private void usage(String msg)
	{
		System.out.println(msg);
		System.out.println();
		usage();
	}

	/**
	 * Tests string to see whether it is a valid element name.
	 * Strips file extension from name and tests for validity.
	 */
	private boolean validPageName(String name)
	{
		// Strips only the last extension. PvIdentifierManager.isValidJavaIdentifier must return 0
		// for the name to count as valid.
		int dot = name.lastIndexOf('.');
		if (dot >= 0) name = name.substring(0, dot);
		return PvIdentifierManager.isValidJavaIdentifier(name) == 0;
	}

} // end class AgPageImporter
