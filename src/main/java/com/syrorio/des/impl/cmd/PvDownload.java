package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.des.impl.desutil.DesObjectMetaPacker;
import com.syrorio.des.impl.misc.ElementName;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoSystemException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rts.adminapi.AgiAdmDirectory;
import com.syrorio.rts.adminapi.AgiAdmElement;
import com.syrorio.shr.mime.MimeType;

import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.util.Enumeration;

/** 
 * This command is reponsible for copying items from a given database into files below
 * an output directory. Each file is placed at the database relative path of its item.
 * No warning message will be shown about replacing files.
 */
class PvDownload extends AgoProcessor {
	// Items to download.
	public static final String META_ITEMS = "Items";
	// Whether the .class file should be included in the output
	public static final String META_INCLUDE_CLASS_FILE = "IncludeClassFile";
	// Whether to exclude design info from the output.
	public static final String META_STRIP_DESIGN_INFO = "StripDesignInfo";
	// The format of the output: binary, text or XML.
	public static final String META_FORMAT = "OutputFormat";
	// This value of META_FORMAT causes the file format to be binary
	public static final String META_BINARY = "BinaryFormat";
	// This value of META_FORMAT causes the file format to be text
	public static final String META_TEXT = "TextFormat";
	// This value of META_FORMAT causes the file format to be XML
	public static final String META_XML  = "XMLFormat";
	
	// Name of server this application is to connect to. This is given on the
	// command line.
	private String		 m_serverName;
	// Name of database this application is to connect to. This is given on the
	// command line.
	private String		 m_databaseName;
	// Directory to output files to.
	private File			m_outputDir;
	// Whether to download class file as well as java file.
	private boolean		m_includeClassFile;
	// Command line specified whether to strip design information.
	private boolean		m_stripDesignMeta;
	// Specified format for download. Binary, text or XML.
	private int			 m_formatFlag;
	/** Used to format messages */
	private AgoRsrcMgr	m_ic = Resources.getIC();
	
	
	public PvDownload() {
		super();
	}

	// Download the given element to the output directory
	private void download( AgiAdmElement element ) throws Exception {
		// Directories are walked recursively; only non-directory elements are written to disk.
		if (element instanceof AgiAdmDirectory) {
			Enumeration children = ((AgiAdmDirectory)element).getChildren(0);
			while (children.hasMoreElements()) {
				AgiAdmElement e = (AgiAdmElement) children.nextElement();
				// Skip these two elements.
				if (e.getType().equals("Application Object") && e.getName().equals("AgDBPing") ||
					e.getType().equals("Page") && e.getName().equals("_template_.html")) {
					continue;
				}
				download(e);
			}
			return;
		}
		ElementName elementName = new ElementName(element);
		String item = elementName.getDatabaseRelativeName();
		// The file mirrors the database relative name below the output directory.
		File dest = new File( m_outputDir, item );
		URL url = element.getURL();
		m_display.displayStatus(m_ic.buildMessage( Resources.STR_DOWNLOADING, item, null ));
		downloadOne(url, dest);
	}

	private void download( String item ) throws Exception {
		// See if the element even exists		
		ElementName elementName = new ElementName( m_serverName, m_databaseName, item );
		AgiAdmElement element = elementName.getAdmElement();
		// An Application Object that is a package is resolved again with a trailing '/' so its
		// directory is downloaded instead.
		if (element.getType().equals("Application Object")) {
			// See if item is a package
			try {
				String contentType = AgoURLHelper.getContentType( element.getURL() );
				if (MimeType.isPackage(contentType)) {
					// is a package
					elementName = new ElementName( m_serverName, m_databaseName, item + "/" );
					element = elementName.getAdmElement();
				}
			}
			catch (AgoSystemException ex) {
				// A missing item is reported and skipped rather than ending the run.
				if (ex.getStatus() == 404 ) {
					m_display.displayMessage(m_ic.buildMessage(Resources.WARN_DOES_NOT_EXIST, item, null));
					return;
				}
				throw ex;
			}				
		}
		download(element);
	}
	
	// For each TYPE_LIST object, download the item to the file system.
	public void downloadAll() throws Exception {
		int n = AgDownload.TYPE_LIST.length;

		for (int i=0; i<n; i++) {
			download(AgDownload.TYPE_LIST[i]);
		}
	}

	private void downloadOne( URL src, File dest) throws Exception {
		// dest always has a parent because it is built under m_outputDir. An existing directory is
		// fine.
		File parent = new File( dest.getParent());
		parent.mkdirs(); // ensure the dir exists.

		// The format bits are combined with 0x40 always, 0x10 when the class file is excluded, and
		// 0x20 when design info is stripped. For example, XML (4) with no class file and stripping
		// gives 4|0x40|0x10|0x20 = 0x74.
		int flags = m_formatFlag;
		flags |= 0x40;
		if (! m_includeClassFile) {
			flags |= 0x10;
		}
		if (m_stripDesignMeta) {
			flags |= 0x20;			
		}
		DesObjectMetaPacker.pack(src, dest, flags);
	}


	/**
	 * These are the arguments allowed by PvDownload command. Signature is
	 * this: serverName databaseName [relative_path] [-c] [-s] [-x] [-d directory] [-f filename].
	 *
	 */
	public AgoArgument [] getArguments() {
		AgoArgument [] args = {
			new AgoArgument( 0, AgoArgument.TYPE_SERVER ),
			new AgoArgument( 1, AgoArgument.TYPE_STRING ),
			new AgoArgument( 2, AgoArgument.TYPE_STRING ),
			new AgoArgument("f", AgoArgument.TYPE_METADATA),
			new AgoArgument("d", AgoArgument.TYPE_FILE),
			new AgoArgument("c"),
			new AgoArgument( "s" ),
			new AgoArgument( "x" ),
			new AgoArgument("?")
		};
		return args;
	}

	/**
	 * Return the description of this command
	 */
	public String getCommandDescription() {
		return m_ic.getString( Resources.DOWNLOAD_DESCRIPTION );
	}

	/**
	 * Responsible for doing all of the work defined by the PvDownload command.
	 * The given items, or all top level items, are written into the
	 * provided output directory.
	 * @param args The flags supplied on the command line
	 * @return The return code to be used by the calling program.
	 * @throws com.syrorio.des.cmd.AgoUsageException
	 * @throws Exception
	 */
	public int go( AgoArgument [] args ) throws Exception {
		super.setArguments( args );

		// First, validate the command line.
		m_serverName = (String)this.getArgumentData( 0 );
		if ( m_serverName == null ) {
			throw new AgoUsageException( m_ic.getString( Resources.ERR_NO_SERVER ));		
		}
		m_databaseName = (String)this.getArgumentData( 1 );
		if ( m_databaseName == null ) {
			throw new AgoUsageException( m_ic.getString( Resources.ERR_NO_DATABASE ));
		}
		// Connect to the server.
		URL serverURL = new URL( m_serverName );
		AgRuntime.connect( serverURL );
		
		// Command line flags
		m_formatFlag = 0;
		if (this.hasSwitch( "x" )) {
			m_formatFlag = 4;
		}
		// -c excludes the class file.
		m_includeClassFile = !this.hasSwitch( "c" );
		m_stripDesignMeta = this.hasSwitch( "s" );

		m_outputDir = (File)this.getArgumentData( "d" );
		if ( m_outputDir == null ) {
			m_outputDir = new File( "." );
		}

		MetaData meta = (MetaData) this.getArgumentData( "f" );
		// -f given without readable meta data is a usage error.
		if ( this.hasSwitch( "f" ) && meta == null ) {
			throw new AgoUsageException( m_ic.getString( Resources.ERR_DOWNLOAD_NO_META ));
		}

		String [] items = null;
		if ( meta != null ) {
			// Reset settings from meta data
			m_includeClassFile = meta.getBooleanValue(META_INCLUDE_CLASS_FILE, m_includeClassFile);
			m_stripDesignMeta = meta.getBooleanValue(META_STRIP_DESIGN_INFO, m_stripDesignMeta);
			String s = meta.getStringValue(META_FORMAT, null);
			if (META_TEXT.equalsIgnoreCase(s)) {
				m_formatFlag = 8;
			}
			else if (META_XML.equalsIgnoreCase(s)) {
				m_formatFlag = 4;
			}
			else if (META_BINARY.equalsIgnoreCase(s)) {
				m_formatFlag = 0;
			}
			items = meta.getStringArrayValue( META_ITEMS );
		}

		if (m_stripDesignMeta) {
			m_display.displayStatus(m_ic.getString(Resources.STR_DOWNLOAD_STRIPPING));
		}
		else {
			m_display.displayStatus( m_ic.getString( Resources.STR_DOWNLOAD_NOT_STRIPPING ));
		}
		if ( m_includeClassFile ) {
			m_display.displayStatus( m_ic.getString( Resources.STR_DOWNLOAD_CLASSES_INCLUDED ));
		} 
		else {
			m_display.displayStatus( m_ic.getString( Resources.STR_DOWNLOAD_CLASSES_NOT_INCLUDED ));
		}
		
		// Items from the meta file take precedence over the positional item. An empty list
		// downloads nothing rather than everything.
		if (items != null) {
			for (int i=0; i<items.length; i++) {
				download(items[i]);
			}
		}
		else {		
			String item = (String)this.getArgumentData(2);
			if (item != null) {
				download(item);
			} else {
				downloadAll();
			}
		}
		this.m_display.displayStatus( m_ic.getString( Resources.STR_DONE ));
		return 0;
	}

	/**
	 * Prints the usage for this command. Each line should end with a carriage return.
	 * @param out The print stream that contains the usage. Do not close the print stream.
	 */
	public void printUsage( PrintStream out ) {
		out.println( m_ic.buildMessage( Resources.DOWNLOAD_USAGE, "PublishToFile", null ));
	}
}
