package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.des.impl.debugger.BreakpointManager;
import com.syrorio.des.impl.misc.ElementName;
import com.syrorio.des.impl.misc.ElementNameException;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoHTTPStatusException;
import com.syrorio.rt.util.AgoSystemException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.DataCursor;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.rtsutil.DesObjectInfoHelper;
import com.syrorio.rts.rtsutil.Host;
import com.syrorio.rts.rtsutil.RecursiveMDStore;
import com.syrorio.rts.rtsutil.SecurityHelper;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.shr.util.CompileCache;

import java.io.File;
import java.io.PrintStream;
import java.net.URL;

/**
 * This command will delete the given item from the
 * server. Write access is checked before
 * each item is deleted.
 *
 */
class PvDelete extends AgoProcessor {
	private static final String META_ITEMS = "Items";
	private static final String TABLES = "Tables";
	/**
	 * Both spellings of the Tables folder are refused by delete, in any case.
	 */
	private static final String TABLES_WITH_SLASH = "Tables/";	

	// Types that may be deleted.
	private static int [] SUPPORTED_TYPES = {
		1,
		2,
		3,
		4,
		6,
		7,
		8,
		10,
		14
	};

	// Types whose content type is checked to see whether they are packages.
	private static int [] OBJECT_TYPES = {
		3,
		14
	};

	// Flag to determine if children should be deleted
	private boolean m_deletingChildren = false;
	
	// Flag to continue delete-process on error
	private boolean m_continueOnError = false;

	/**
	 * Delete the given item. 
	 */
	private int delete( String serverName, String dbName, String item )
		throws Exception
	{
		// See if the element even exists
		ElementName elementName = null;
		// A name that cannot be resolved is reported and gives return code 1 rather than an
		// exception.
		try {
			elementName = new ElementName(serverName, dbName, item); 
		}
		catch (ElementNameException e) {
			m_display.displayMessage(
				Resources.getIC().buildMessage(Resources.ERR_DELETE_DOES_NOT_EXIST_LONG,
					item, serverName + '/' + dbName));
			return 1;
		}

		if ( item.equalsIgnoreCase( TABLES ) || item.equalsIgnoreCase( TABLES_WITH_SLASH )) {
			m_display.displayMessage(Resources.getIC().buildMessage( Resources.MSG_TABLE_DELETE_NOT_ALLOWED, item, null ));
			return 1;
		}
		// See if this is a supported type
		int type = elementName.getDesType();
		// Unsupported types throw, unlike missing or refused items, which return 1.
		if ( ! Misc.contains(SUPPORTED_TYPES, type)) {
			throw new AgoException(Resources.getIC().buildMessage(Resources.ERR_DELETE_NOT_SUPPORTED, item, null));
		}
		//
		URL url = elementName.getURL();
		String contentType = null;
		boolean isPackage = false;
		boolean isWellKnown = false;

		// Only these types are checked for being a package
		if (Misc.contains(OBJECT_TYPES, type)) {			
			try {
				contentType = AgoURLHelper.getContentType( url );
				isPackage = MimeType.isPackage( contentType );
			}
			catch (AgoSystemException ex) {
				// A 404 here means the item does not exist; it is reported and 1 is returned.
				if (ex.getStatus() == 404) {
					// Nothing to delete.
					m_display.displayMessage( Resources.getIC().buildMessage( Resources.WARN_DELETE_DOES_NOT_EXIST, item, null) );
					return 1;
				}
				throw ex;
			}
		}

		// If the item argument ends with a '/' remove it
		if (item.charAt(item.length()-1) == '/') {
			item = item.substring(0, item.length() - 1);
		}

		//
		// See if the item is one of the top level type folders.
		//
		for (int i=0; i<AgDownload.TYPE_LIST.length; i++) {
			if (item.equalsIgnoreCase(AgDownload.TYPE_LIST[i])) {
				isWellKnown = true;
				break;
			}
		}

		// See if this is a type with children.
		// If so, and if -r switch wasn't provided, just return.
		if ( isPackage || isWellKnown ) {
			// The tree below url is read so that children can be deleted depth first.
			RecursiveMDStore ds = new RecursiveMDStore(url, null, null, Integer.MAX_VALUE);
			DataCursor cursor = ds.getCursor();
			if ( cursor.hasChildren() ) {
				// Need to set the -r switch on the delete command.
				if ( ! m_deletingChildren ) {
					m_display.displayMessage(Resources.getIC().buildMessage( Resources.ERR_DELETE_PACKAGE_NOT_EMPTY, item, null));
					return 1;
				}
				// If any child remains, the parent is kept and 1 is returned.
				if ( ! deleteChildren( cursor, Resources.getIC().buildMessage( Resources.ERR_DELETE_CONTENTS_NOT_WRITEABLE, item, null ))) {
					return 1;
				}
			}
		}

		//
		// Don't delete the top-level type folders,
		// but each node within each of those folders can be deleted.
		// Note that test is made AFTER the child nodes are deleted.
		// Thus, all child nodes are deleted, but not these top level
		// nodes.
		//
		if ( isWellKnown ) {
			// Type folders are emptied but never removed, and that counts as success.
			return 0;
		}
		//
		try {
			if ( ! deleteItem( url, contentType, Resources.getIC().buildMessage(Resources.ERR_DELETE_ITEM_NOT_WRITEABLE, item, null))) {
				return 1;
			}
		} catch (AgoHTTPStatusException ex) {
			// A 404 on the final delete is reported as "nothing to delete" and returns 1.
			if (ex.getStatus() == 404) {
				// Nothing to delete.
				m_display.displayMessage( Resources.getIC().buildMessage( Resources.WARN_DELETE_DOES_NOT_EXIST, item, null) );
				return 1;
			}
			throw ex;
		}
		return 0;
	}


	/**
	 * 404 and 409 from associated URLs are ignored. Any other status is rethrown, leaving the
	 * remaining URLs undeleted.
	 */
	private void deleteAssociatedURLs( URL [] assoc ) throws Exception {
		if (assoc != null) {
			for (int i = 0; i < assoc.length; i++) {
				try {
					AgoURLHelper.deleteURL(assoc[i]);
				}
				catch (Exception ex) {
					int status = AgoSystemException.getStatus(ex);
					if (status != 404 && status != 409) {
						throw ex;
					}
					// else 404 or 409: ignored, continue with the next URL
				}
		  	}
		}
	}
	
	/**
	 * Delete all children of a node. Recurse depth
	 * first on all child nodes. If the node's object can't be
	 * deleted, display an error and continue.
	 *
	 * @param parentCursor  The cursor at the location of the parent node.
	 * @param noWriteMsg	Message that shows the name of the main node for which there is no write access.
	 * @return true if all items were deleted.
	 */
	private boolean deleteChildren(DataCursor parentCursor, String noWriteMsg) throws Exception {
		// A node is deleted only if its whole subtree was deleted, so a folder is never removed
		// ahead of its contents.
		boolean allDeleted = true;
		// Work on a copy so the parent cursor is not moved.
		DataCursor cursor = parentCursor.copyCursor();
		if (! cursor.gotoChild()) {
			// Nothing to do
			return allDeleted;
		}
		do {
			// Packages need to be deleted after children
			if (deleteChildren(cursor, noWriteMsg)) {
				URL childURL = (URL)cursor.getProperty("URL");
				String contentType = (String)cursor.getProperty("Content-Type");
				// deleteItem comes first in the && so it still runs after an earlier sibling
				// failed.
				allDeleted = deleteItem(childURL, contentType, noWriteMsg) && allDeleted;
			}
			else {
				allDeleted = false;
			}
		}
		while (cursor.gotoNext());
		return allDeleted;
	}

	/**
	 * Delete the item given. Will check security write
	 * access first.
	 * This does not catch parents with no write access and
	 * children with write access.
	 *
	 * @param url			URL to delete.
	 * @param contentType	ContentType (needed for getting associated URLs)
	 * @param noWriteMsg	Message shown if there is no write access.
	 * @return Whether the object has been deleted.
	 */
	private boolean deleteItem(URL url, String contentType, String noWriteMsg)
		throws Exception
	{
		String name = AgoURLHelper.getUrlName( url );
		m_display.displayMessage(Resources.getIC().buildMessage(Resources.STR_DELETING, name, null ));

		// check if you can delete this item.
		if (SecurityHelper.isAuthorized(url, null, 2)) {
			// Associated URLs are looked up while url still exists; they are deleted after it.
			URL [] assoc = DesObjectInfoHelper.getAssociatedURLs(url, contentType);
			AgoURLHelper.deleteURL( url );
			deleteAssociatedURLs( assoc );
			deleteLocalFileInfo( url );
		}
		else {
			if ( noWriteMsg != null ) {
				m_display.displayMessage( noWriteMsg );
			}
			noWriteMsg = null;
			// Local source, class and breakpoint data are kept along with the server item.
			return false;
		}
		return true;
	}


	/**
	 * String together relative path and name given to this method
	 * and the URL to Code Source information to construct the
	 * local file system object's name. Delete, if it exists.
	 *
	 * @param main The URL to the main (non-code-source) system object.
	 */
	protected void deleteLocalFileInfo( URL main ) throws Exception {
		// skip names that start with SilverStream/Objectstore/
		String [] names = AgoURLHelper.splitWebbaseURL( main );
		// names[2] is the path part of the split URL; objects below SilverStream/Objectstore/ have
		// no local files here.
		String path = names[2];
		if (StringMisc.startsWithIgnoreCase(path, "SilverStream/Objectstore/")) {
			return;
		}
		
		CompileCache cc = new CompileCache( main, Host.nameFromURL( main ));
		String fileName = AgoURLHelper.getUrlName( main );
		// The extension is dropped, so "Foo.html" becomes "Foo".
		int fileDot = fileName.lastIndexOf( '.' );
		if ( fileDot != -1 ) {
			fileName = fileName.substring( 0, fileDot );
		}

		// Keeps the URL up to and including the last '/', e.g. ".../a/b/Foo.html" becomes
		// ".../a/b/".
		URL pkg = new URL( main.toString().substring( 0, main.toString().lastIndexOf( '/' ) + 1 ));
		AgoEditBuffer filePackage = new AgoEditBuffer( CompileCache.getPackageNameFromURL( pkg ));
		// Package "a.b" becomes "a/b/" with '/' as separator. An empty package adds no separator,
		// so the files sit at the top of the directory.
		filePackage.replace( ".", File.separator );
		if (filePackage.length() > 0) {
				filePackage.append( File.separatorChar);
		}
		// java source
		File file = new File( cc.getSourceDir() + filePackage + fileName + ".java" );
		// The result is ignored; a file that does not exist is not an error.
		file.delete();

		// Class file
		file = new File( cc.getClassesDir() + filePackage + fileName + ".class" );
		file.delete();
		
		// Now clear any breakpoints from cache that are set on this service
		filePackage.replace(File.separator, ".");
		BreakpointManager.clearBreakpoints(main.getHost(), filePackage.toString() + fileName);
	}
	

	/**
	 * These are the arguments allowed by delete command.
	 * Signature is this: serverName databaseName [-f fileName] [-r] [-i] relative name.
	 *
	 */
	public AgoArgument[] getArguments() {
		AgoArgument [] args = {
			new AgoArgument( 0, AgoArgument.TYPE_SERVER ),
			new AgoArgument( 1, AgoArgument.TYPE_STRING ),
			new AgoArgument( 2, AgoArgument.TYPE_STRING ),
			new AgoArgument("f", AgoArgument.TYPE_METADATA),
			new AgoArgument("r"),
			new AgoArgument("?"),
			new AgoArgument("i")
		};

		return args;
	}

	/**
	 * Return the description of this command
	 */
	public String getCommandDescription() {
		return Resources.getIC().getString( Resources.DELETE_DESCRIPTION );
	}

	/**
	 * Responsible for doing all of the work defined by the
	 * command. The local file deletes will be attempted in the following order:<br>
	 * <ul><li>Java source file
	 * <li>Class file
	 * </ul><br>
	 * @param args The flags supplied on the command line
	 * @return The return code to be used by the calling program.
	 * @throws com.syrorio.des.cmd.AgoUsageException
	 * @throws Exception
	 */
	public int go( AgoArgument [] args ) throws Exception {
		super.setArguments( args );

		// First, validate the command line.
		String serverName = (String)this.getArgumentData( 0 );
		if ( serverName == null ) {
			throw new AgoUsageException( Resources.getIC(), Resources.ERR_NO_SERVER );
		}
		String dbName = (String)this.getArgumentData( 1 );
		if ( dbName == null ) {
			throw new AgoUsageException( Resources.getIC(), Resources.ERR_NO_DATABASE );
		}

		m_deletingChildren = this.hasSwitch( "r" );
		m_continueOnError = this.hasSwitch( "i" ); 		

		// Connect to server
		URL m_serverURL = new URL( serverName );
		AgRuntime.connect( m_serverURL);
		int result = 0;
		String item = (String)this.getArgumentData( 2 );

		if ( item == null )	{
			// Look for meta file second
			MetaData meta = (MetaData)this.getArgumentData( "f" );
			if ( meta == null ) {
				throw new AgoUsageException( Resources.getIC(), Resources.ERR_DELETE_NO_ITEMS );
			}
			String [] items = meta.getStringArrayValue( META_ITEMS );
			if ( items == null || items.length == 0 ) {
				throw new AgoException( Resources.getIC().buildMessage( Resources.ERR_DELETE_NO_ITEMS_IN_METAFILE, META_ITEMS, null ));
			}
			for ( int i = 0; i < items.length; i++ ) {
				int rc = delete(serverName, dbName, items[i] );
				if ( rc != 0 ) {
					result = rc;
				}
				// With -i every item is tried, and result holds the last failing item's code.
				if ( result != 0 && ! m_continueOnError ) { 
					break;
				} // else ignore and continue to try to delete items 
			}
		} else {
			result = delete(serverName, dbName, item);
		}
		if (result == 0) {
			m_display.displayMessage( Resources.getString( Resources.STR_DONE ) );
		}
		return(result);
	}

	public void printUsage( PrintStream out ) {
		out.println( Resources.getIC().buildMessage( Resources.DELETE_USAGE, "Delete", null ));
	}
}
