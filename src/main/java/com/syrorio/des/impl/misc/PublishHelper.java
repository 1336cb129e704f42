package com.syrorio.des.impl.misc;

import com.syrorio.des.impl.sourcecontrol.SCManager;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.ContentType;
import com.syrorio.rt.util.DataCursor;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rts.rtsutil.DBMDUtil;
import com.syrorio.rts.rtsutil.DesMisc;
import com.syrorio.rts.rtsutil.DesObjectInfoHelper;
import com.syrorio.rts.rtsutil.URLLocs;
import com.syrorio.rts.rtsutil.WebBase;
import com.syrorio.shr.util.CompileCache;
import com.syrorio.shr.util.PackageHelper;

import java.io.File;
import java.net.URL;
import java.util.Vector;

/**
* Publishes the elements of a resource root to another location.
*/
public class PublishHelper
{
	/**
	 * These match the int types in ElementNameHelper's table, e.g. 5 is "EJB JARs & Media" and 12
	 * is "Server".
	 */
	public static final int UNDEFINED	= 0;
	public static final int SERVERS	= 12;
	public static final int WEBBASES	= 13;
	// Child nodes
	public static final int TABLES		= 11;
	public static final int FORMS		= 1;
	public static final int VIEWS		= 2;
	public static final int OBJECTSTORE	= 5;
	public static final int PAGES		= 4;
	public static final int APPOBJECTS	= 3;

	private boolean m_stripDesignInfo;
	private SCManager m_scmanager;
	private boolean m_destUnderSC;
	private WebBase m_destWebBase;

	private URL m_fromURL, m_toURL;
	private Vector m_publishedURLs;

	/**
	* Create a PublishHelper that is used to insure that publishing
	* of children and parent elements.
	* Publishing children requires that publishAssociatedItems be called.
	* Publishing parents requires that publishTables be called.
	* @param fromURL URL to a WebBase or to a resource root.
	* @param toURL URL to a WebBase or to a resource root (same type as fromURL).
	* @param publishedURLs Set of URLs if anyone previously published and wants
	*		to spell out that resource should not be copied.
	* @param stripDesignInfo Strip out the design information when publishing.
	* @param checkSourceControl If true, we'll check at publish time that prevent
	*		us from overwriting target resources that are in source control and read-only.
	*		If this flag is false, nothing is done during the publish process to check
	*		if the destination file exists or is in source control.
	* @see publish
	* @see publishAssociatedItems
	* @see publishTables
	*/
	public PublishHelper(URL fromURL, URL toURL, Vector publishedURLs, boolean stripDesignInfo, boolean checkSourceControl)
	{
		m_fromURL = fromURL;
		m_toURL = toURL;
		m_publishedURLs = publishedURLs;
		m_stripDesignInfo = stripDesignInfo;
		// When false, m_scmanager stays null, and publish then passes false as the source control
		// flag.
		if (checkSourceControl == true)
		{
			File tempDir = new File(CompileCache.getPrefsCacheDir() );
			m_scmanager = new SCManager(null, tempDir, null);
			boolean underSC = false;
			try
			{
				// m_destUnderSC is set only once the manager has been initialized for this
				// destination.
				m_destWebBase = WebBase.fromURL(m_toURL);
				underSC = m_scmanager.isUnderSourceControl(m_destWebBase);
				if ( underSC )
				{
					m_scmanager.initialize(m_destWebBase, null);
					m_destUnderSC = true;
				}
			}
			catch (Exception e)
			{
				// a destination under source control must not be published without its checks
				if ( underSC )
					throw new RuntimeException(e);
 				// otherwise ignored; the destination is then treated as not under source control
			}
		}
	}

	/** Return a cursor property of Type as an Integer */
	public static int getIntType(DataCursor cursor)
	{
		// A missing or non-Integer property gives -1, which no type constant uses.
		Object obj = cursor.getProperty("Type");
		if ( obj instanceof Integer == false )
			return -1;
		else
			return ((Integer)obj).intValue();
	}
	private boolean isMediaItem(int type)
	{
		// Items of these types are published as-is and are never stripped of design info.
		return (type == 6 || type == 7 ||
				type == 8 || type == 9 ||
				type == 10);
	}
	/**
	* As a client, you should normally never call this directly (except for recursing).<br>
	* You should instead be publishing children, 
	* which will invoke this core method.
	* @param cursor Starting point to publish.
	* @param cursorURL Corresponding URL pointed to by cursor.
	* @param type Integer type
	* @param level What level this cursor is currently at. Root is 0. If you want to publish
	*		children, publish at level 2.
	* @see publishAssociatedItems
	* @see publishTables
	*/
	public void publish(DataCursor cursor, URL cursorURL, int type, int level) throws Exception
	{
		// Copy the cursor in case we fool around with its cursor position and mess up the caller's notion
		cursor = cursor.copyCursor();
		String cursorURLString = cursorURL.toString();
		boolean isPackage = ContentType.isPackage(cursor);
		// Packages are never tested as business objects, and neither kind is tested as a JAR.
		boolean isBusinessObject = isPackage ? false : ContentType.isBusinessObject(cursor, null);
		String contentType = (String)cursor.getProperty("Content-Type");
		contentType = ContentType.getBasicType(contentType);
		boolean isJar = (isPackage==true || isBusinessObject==true) ? false : JarHelper.isJar(cursor, null, contentType);

		// If this is a child of the root and its an object store, don't publish any children.
		if (level == 1 || (type == OBJECTSTORE && level == 2 && !isPackage) )
		{
			if ( cursor.gotoChild() )	// recurse to the next level where we deal with children
				recurseToChildren(cursor, type, (level+1) );
			return;
		}
		String name = (String)cursor.getProperty("Name");

		URL sourceURL;

		if (type == FORMS || type == PAGES ||
				type == VIEWS || type == APPOBJECTS ||
				isJar == true )
		{
			// we need binary access which we can get if we append this query parameter
			sourceURL = new URL(cursorURLString+"?access-mode=binary");
		}
		else
			sourceURL = cursorURL;

		// Publish all associated media (e.g. gifs/css for the html) with business object
		// before we publish the business object itself.
		if (isBusinessObject == true)
			publishAssociatedItems(cursorURL, contentType);

		// Publish the current cursor
		publishURL(sourceURL, cursorURL, (m_stripDesignInfo && !isMediaItem(type) ), isPackage, (m_scmanager != null) );

		// Only packages descend to their children
		if (isPackage == true)
		{
	        if ( cursor.gotoChild() )
			    recurseToChildren(cursor, type, (level+1) );
		}
		// Publish any associated items of this element
		else if (isBusinessObject == false)
			publishAssociatedItems(cursorURL, contentType);
	}
	/**
	* Publish the associated media of an element.
	* @param cursorURL URL that you're going to publish
	* @param contentType ContentType of the file pointed to by cursorURL
	* @throws java.lang.Exception Any error occurred
	*/
	private void publishAssociatedItems(URL cursorURL, String contentType) throws Exception
	{
		// Only associated URLs that exist are published. They are copied unstripped and without
		// the read-only check.
		URL [] associatedURLs = DesObjectInfoHelper.getAssociatedURLs(cursorURL, contentType);
		if (associatedURLs != null)
		{
			for (int i=0; i < associatedURLs.length; i++)
			{
				if (AgoURLHelper.exists(associatedURLs[i]) == true)
				{
					publishURL(associatedURLs[i], associatedURLs[i], false, false, false);
				}
			}
		}
	}
	/**
	* Publish the internal tables and indices for our rootdir.
	* TABLES_REL_PATH is the rel URL into the resource root that will be published.
	*/
	public boolean publishTables() throws Exception
	{
		// Publish our rootdir
		URL srcTablesURL = new URL(m_fromURL, URLLocs.TABLES_REL_PATH);
		URL destTablesURL = new URL(m_toURL, URLLocs.TABLES_REL_PATH);

		MetaData srcMeta = MetaDataParser.fromURL(srcTablesURL);
		MetaData destMeta = MetaDataParser.fromURL(destTablesURL);
		// analyze the publication
		MetaData analysis = DBMDUtil.analyzePublication(srcMeta, destMeta);
		// A null analysis means there is nothing to publish and counts as success. Failures
		// surface as exceptions, never as false.
		if (analysis == null)
			return true;

		// subtract out unwanted items
		analysis = DBMDUtil.subtractIgnoredMeta(analysis);

		// describe the action plan
		DBMDUtil.describeAnalysis(analysis);

		// now really do the publication
		MetaDataStreamer.toURL(analysis, destTablesURL, null, 0, null, false);
		return true;
	}
	/**
	* Publish this URL to the urlToPublishTo.<br>
	* Handle packages by doing the equivalent to createpackage.<br>
	* Publish other elements by doing a binary copy or a copy with stripping out the
	* designinfo, if requested.<br>
	* If this same URL has already been published, do nothing.<br>
	* @param sourceURL URL to the element to publish
	* @param sourceURLwithoutQuery URL without any query parts appended to it (used to construct new dest URL)
	* @param stripMetaData Strip out the meta data as its being published
	* @param isPackage Is this URL a package
	* @param checkSourceControl See notes in constructor
	*/
	private void publishURL(URL sourceURL, URL sourceURLwithoutQuery, boolean stripMetaData, boolean isPackage, boolean checkSourceControl) throws Exception
	{
		// The check uses the URL including its query, so the same element reached with and without
		// "?access-mode=binary" counts as two. m_publishedURLs must be non-null; it is shared with
		// the caller and grows here.
		if (m_publishedURLs.contains(sourceURL) == true)
			return;

		// construct the target url from the source
		String[] parts = AgoURLHelper.splitWebbaseURL(sourceURLwithoutQuery);
		// The third part of the split source URL is resolved against m_toURL to form the
		// destination.
		URL destURL = new URL(m_toURL, parts[2]);

		// don't check source of package, other elements under it will be checked
		if (checkSourceControl == true && m_destUnderSC && !isPackage)
		{
			// The element is skipped silently and not recorded, so a later call will try it again.
			if (m_destWebBase == null)
				return;
			boolean readOnly = false;
			try
			{
				// If the read-only check fails, the error is passed on to the caller.
				readOnly = m_scmanager.isReadOnly(m_destWebBase, destURL);
			}
			catch (Exception e)
			{
				// no need to go on
				throw e;
			}
			if (readOnly)
			{
				// throw the exception and quit
				com.syrorio.rt.util.AgoException roEx = null;
				// If the destination cannot be parsed as an ElementName, the message names the
				// source URL instead.
				try
				{
					ElementName en = new ElementName(destURL);
					roEx = new AgoException(null, Resources.getIC(), Resources.ERROR_PUBLISH_ITEM_NOT_CHECKED_OUT, ElementNameHelper.admTypeToDescription(en.getAdmElementType()),
						en.getShortName());
				}
				catch (Exception e)
				{
					roEx = new AgoException(null, Resources.getIC(), Resources.ERROR_PUBLISH_ITEM_NOT_CHECKED_OUT_2, sourceURL.toString(), null);
				}
				throw roEx;
			}
		}

		if ( isPackage == true )
		{
			String packageName = AgoURLHelper.getUrlName(destURL);
			// Packages are created at the destination rather than copied.
			PackageHelper.createPackage(packageName, destURL);
		}
		else
		{
			if ( stripMetaData == false )
				AgoURLHelper.copyToURL(sourceURL, destURL, null);
			else
			{
				// info[0] holds the metadata and info[2] its content type. The content type is
				// passed on to the write.
				Object[] info = MetaDataParser.fromURLWithInfo(sourceURL, null, null);
				MetaData meta = (MetaData)info[0];
				String contentType = (String)info[2];
				// Clean up the metadata before we write out artifacts
				DesMisc.stripDesignInfo(meta, false);
				// Write it out to the dest
				MetaDataStreamer.toURL(meta, destURL, null, 0, null, contentType, null, false);
			}
		}
		// Recorded only after a successful write, so skipped elements are not marked as published.
		m_publishedURLs.addElement(sourceURL);
	}
	/**
	* Called whenever the cursor has children. The cursor is at the level where
	* children can be published so we directly change the level to +1 so we don't
	* need to recurse more than one level to get to the child list.
	*/
	private void recurseToChildren(DataCursor cursor, int type, int level) throws Exception
	{
		// The cursor must already be on the first child; the do-while walks its siblings with
		// gotoNext. publish copies the cursor, so the recursion does not move this loop's
		// position.
		do
		{
			String name = (String)cursor.getProperty("Name");
			URL cursorURL = (URL)cursor.getProperty("URL");
			String content_type = (String)cursor.getProperty("Content-Type");
			int child_type = -1;
			// Children of the object store keep the object store type
			if (type == OBJECTSTORE && level == 2)
				child_type = type;
			else
			{
				String admin_type = DesObjectInfoHelper.getTypeFromURL(cursorURL, content_type);
				// An unknown admin type maps to 0 (UNDEFINED).
				child_type = ElementNameHelper.admTypeToDesType(admin_type);
			}

			// recurse below this level
			publish(cursor, cursorURL, child_type, level);
		}
		while ( cursor.gotoNext() );
	}
}
