package com.syrorio.des.impl.misc;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.impl.bean.AgoBeanIntrospectionException;
import com.syrorio.des.impl.bean.BeanImporter;
import com.syrorio.des.impl.bean.BeanStrings;
import com.syrorio.des.impl.cmd.AgRebuildJar;
import com.syrorio.des.impl.desutil.DesURLHelper;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.AgiStatusDisplay;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.ContentType;
import com.syrorio.rt.util.DataCursor;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.rtsutil.DesObjectInfoHelper;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.shr.resourceloader.AgiResourceRetriever;
import com.syrorio.shr.resourceloader.JarInfo;
import com.syrorio.shr.resourceloader.PvResourceRetriever;
import com.syrorio.shr.resourceloader.PvResourceRetrieverCache;
import com.syrorio.shr.resourceloader.ResourceNotFoundException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
	Methods for creating and updating jars in the database 
*/
public class JarHelper
{
	/**
	 * Duplicate warnings are suppressed for this name in putJarZipEntry.
	 */
	private final static String DESCRIPTOR_NAME = "META-INF/ejb-jar.xml";

	// Buffer size for copying bytes when inflating entries
	private static final int BUFFER_SIZE = 4096;
	/**
	 * Reused by every putZipEntry call. Each chunk is written out before the next read overwrites
	 * it.
	 */
	private static final byte[] BUFFER = new byte[BUFFER_SIZE];
	private static final String JAR_EXTENSION = ".jar";

	public static final String PACKAGE_CONTENTS_WILDCARD = "Package contents";
	public static final String PACKAGE_CONTENTS_WILDCARD_RECURSIVE = "Package and subpackages";
	/**
	 * makeIDLJar uses this name for its recursive contents node.
	 */
	public static final String PACKAGE_CONTENTS_WILDCARD_OLD = "Package contents - dynamic";
	public static final String PACKAGE_CONTENTS_WILDCARD_RECURSIVE_OLD = "Package and subpackages - dynamic";

	private AgoRsrcMgr m_IC;
	private URL m_serverURL;
	private URL m_webbaseURL;
	private AgiStatusDisplay m_statusDisplay;
	/**
	 * Holds warnings from the latest createJAR call only.
	 */
	private Vector m_warnings;

	/**
		Creates a JarHelper for sending jars to the specified webbase
	*/
	public JarHelper(URL serverURL, URL webbaseURL, AgiStatusDisplay statusDisplay)
	{
		m_serverURL = serverURL;
		m_webbaseURL = webbaseURL;
		m_IC = JarHelperResources.getIC();
		m_statusDisplay = statusDisplay;
		m_warnings = new Vector();
	}

	/**
		Convert a ui safe name into an internal name for directories
	*/
	public static String UIToInternalName(String name, String contentType, HashMap map)
	{
		String internalName;
		if ( isDirectory(contentType) )
		{
			// Only directory names are mapped, and names missing from the map pass through
			// unchanged. map must be non-null when the content type is a directory.
			internalName = (String)map.get(name);
			if ( internalName == null )
				internalName = name;
		}
		else
		{
			internalName = name;
		}
		return internalName;
	}

	/**
		Additional resources only affect the jar contents, not the JarMeta stored in the webbase. 
		To add new entries that can be found as properties of the jar, the JarMeta must be updated
	*/
	private void addAdditionalResourceItems(List items, AgiResourceRetriever retriever, List resNames, Map excludedClasses)
		throws Exception
	{
		// Meta items are listed first and duplicates by name are dropped. An additional resource
		// that shares a name with a meta item is therefore ignored.
		int count = resNames.size();
		for (int ndx = 0; ndx < count; ndx++)
		{
			String name = (String)resNames.get(ndx);
			JarEntry je = new JarEntry(name, retriever);
			JarHelper.addEntryIfUnique(items, je);
		}
	}

	/**
		Adds the deployment descriptor to the JarOutputStream. Does not close the stream.
	*/
	private void addDeploymentDescriptorToJar(ZipOutputStream zos, String descriptor, List addedItems)
		throws IOException
	{
		addStringEntryToJar(zos, DESCRIPTOR_NAME, descriptor, addedItems);
	}


	// Check for duplicate objects
	// Only check the resource name since different JARs with the same contents
	// could have different URLs
	private static void addEntryIfUnique(List jarEntries, JarEntry newje)
	{
		// The name comparison is case sensitive here, unlike the lower-cased addedItems list. The
		// scan is linear, so n entries cost O(n²) comparisons.
		String newname = newje.getName();
		newje.getURL();
		int count = jarEntries.size();
		for (int i = 0; i < count; i++)
		{
			JarEntry je = (JarEntry)jarEntries.get(i);
			if ( newname.equals(je.getName()) )
			{
				return;
			}
		}
		jarEntries.add(newje);
	}
	
	/**
		Adds the given jar entry to the JarOutputStream, closes the given input stream after
		the contents have been read. Does not close the output stream.
	 */
	private void addItemToJar(URL jarDestURL, ZipOutputStream zos, JarEntry je, List addedItems, Map excludedClasses)
		throws Exception
	{
		InputStream input = null;
		try
		{
			boolean add = true;

			String name = je.getName();

			// The name is recorded before the exclusion check and before the fetch. So an excluded
			// or missing item still stops a same-named entry from a nested jar being copied later.
			addToAddedItems(addedItems, name);

			if ( isExcludedClassResource(excludedClasses, name) )
				return;

			URL url = je.getURL();

			if (url != null)
			{
				URLConnection uc = url.openConnection();
				uc.setDoInput(true);
				try
				{
					input = uc.getInputStream();
					AgoURLHelper.checkForServerError(url, uc, null, null, 26);
				}
				catch(AgoUnrecoverableSystemException ex)
				{
					// A missing resource is skipped; a warning is recorded unless it is a class entry
					if (ex.getStatus() == HttpURLConnection.HTTP_NOT_FOUND)
					{
						if (je.getType() != 2)
						{
							String warning = m_IC.buildMessage(0,je.getName(), null);
							m_warnings.addElement(warning);
						}
						add = false;
					}
					else
					{
						throw ex;
					}
				}
			}
			else
			{
				AgiResourceRetriever retriever = je.getRetriever();
				try
				{
					input = retriever.getResourceAsInputStream(name);
				}
				catch ( ResourceNotFoundException notFound )
				{
					String warning = m_IC.buildMessage(0, name, null);
					m_warnings.addElement(warning);
					add = false;
				}
			}

			if ( add )
			{
				// The finally block closes this wrapper, which also closes the connection stream
				// beneath it.
				input = new BufferedInputStream(input);
				
				// Items of type 3 are expanded: their entries are copied one by one rather than
				// stored as a single nested jar.
				if ( je.getType() == 3 )
				{
					putJarZipEntry(input, zos, addedItems, excludedClasses);
				}
				else
				{
					putZipEntry(name, input, zos);
				}
				// Closes the entry opened by putZipEntry or, after an expansion, the last entry
				// copied from the nested jar.
				zos.closeEntry();
			}
		}
		finally
		{
			if (input != null)
			{
				input.close();		// will close the network connection
			}
		}
	}

	/**
	 * Adds the item of the passed Cursor to the passed MetaData object.  The newly created
	 * MetaData object is returned.
	 * @param cursor	Cursor to get the item from.
	 * @param addTo		MetaData to add to.
	 * @return			The MetaData created. Added to addTo.
	 */
	public MetaData addItemToMetaData(DataCursor cursor, URL cursorURL, MetaData addTo)
	{
		return addItemToMetaData(cursor, cursorURL, addTo, null);
	}
	
	/**
	 * Adds the item of the passed Cursor to the passed MetaData object.  The newly created
	 * MetaData object is returned.
	 * @param cursor	Cursor to get the item from.
	 * @param addTo		MetaData to add to.
	 * @return			The MetaData created. Added to addTo.
	 */
	public MetaData addItemToMetaData(DataCursor cursor, URL cursorURL, MetaData addTo, HashMap uiToInternalNameMap)
	{
		// Element 2 of the split URL is stored as the item's URL, the same element makeIDLJar
		// stores.
		String webbaseURL[] = AgoURLHelper.splitWebbaseURL(cursorURL);
		return JarHelper.addItemToMetaData((String)cursor.getProperty("Name"),
						(String)cursor.getProperty("Content-Type"),
						webbaseURL[2],
						addTo, uiToInternalNameMap);
	}

	/**
	 * Adds a single item's properties to passed parentMeta.  Created MetaData object is
	 * returned.
	 * @param entryName			Name of node, can be a jar/class or jar entry.
	 * @param contentType		MimeType for desNode.
	 * @param relativeUrlStr	Relative URL of item. 
	 * @param parentMeta		MetaData to add to.
	 * @return					MetaData object created and added to parentMeta.
	 */
	public static MetaData addItemToMetaData(String entryName, String contentType, String relativeUrlStr, MetaData parentMeta)
	{
		return(addItemToMetaData(entryName, contentType, relativeUrlStr, parentMeta, null));
	}
	
	/**
	 * Adds a single item's properties to passed parentMeta.  Created MetaData object is
	 * returned.
	 * @param entryName			Name of node, can be a jar/class or jar entry.
	 * @param contentType		MimeType for desNode.
	 * @param relativeUrlStr	Relative URL of item. 
	 * @param parentMeta		MetaData to add to.
	 * @param uiToInternalMap	Mapping of UI Safe names to internal names.
	 * @return					MetaData object created and added to parentMeta.
	 */
	public static MetaData addItemToMetaData(String entryName, String contentType, String relativeUrlStr, 
			MetaData parentMeta, HashMap uiToInternalMap) 
	{
		MetaData child = new MetaData();
		if ( uiToInternalMap != null )
			entryName = UIToInternalName(entryName, contentType, uiToInternalMap);
		child.setProperty("Name", entryName);
		child.setProperty("URL", relativeUrlStr);
		// A missing content type is treated as a directory
		if ( contentType == null )
			contentType = "text/x-silver-dir";
		child.setProperty("Content-Type", contentType);
		parentMeta.addChild(child);
		return( child );
	}

	/**
		Adds the manifest to the JarOutputStream. Does not close the stream.
	*/
	private void addManifestToJar(ZipOutputStream zos, String manifest, List addedItems)
		throws IOException
	{
		addStringEntryToJar(zos, JarFile.MANIFEST_NAME, manifest, addedItems);
	}

	/**
		Adds a string to the JarOutputStream with the specified name. Does not close the stream.
	 */
	private void addStringEntryToJar(ZipOutputStream zos, String entryName, String entryContents, List addedItems)
		throws IOException
	{
		// The string is encoded as UTF-8, so non-ASCII descriptor or manifest text is kept.
		byte[] bytes = entryContents.getBytes("UTF-8");
		ZipEntry ze = new ZipEntry(entryName);
		zos.putNextEntry(ze);
		zos.write(bytes, 0, bytes.length);
		zos.closeEntry();
		addToAddedItems(addedItems, entryName);
	}

	/**
		Add the given string to a list
	*/
	private void addToAddedItems(List addedItems, String name)
	{
		// Names are stored lower-case so that lookups ignore case
		addedItems.add(name.toLowerCase());
	}

	// When adding the contents of a non-recursive wildcard directory, if any
	// of the ancestors of the directory being added also contain a recursive
	// wildcard child, then we need to disallow adding of the wildcard node.
	private boolean checkIfRecursiveAtHigherLevel(DataCursor lhsCurrent, DataCursor rhsObjCursor)
	{
		// Works on a copy so the caller's cursor is not moved, and starts at the parent of
		// lhsCurrent.
		DataCursor lhsCursor = lhsCurrent.copyCursor();
		DataCursor rhsCurrent = null;
		lhsCursor.gotoParent();
		do
		{
			String packageID = (String) lhsCursor.getProperty("UUID");
			if ( packageID != null )
			{
				rhsCurrent = findChildCursorRecursive(rhsObjCursor, "UUID", packageID);
				if ( rhsCurrent != null )
				{
					// Now, if the sub-packages node exists, then treat it as though it was at this 
					// level for the purposes of checking if it's okay to add a non-recursive 
					// package contents.
					rhsCurrent.gotoChildNT();
					// Only the first child of the matching package is examined.
					if ( isRecursiveWildcardNode(rhsCurrent, null) )
						return false;
				}
			}
			else
			{
				int type = getType(lhsCursor);
				// The first ancestor of type 3 ends the walk. Only the first child of the
				// right-hand Objects node is checked there.
				if ( type == 3 )
				{
					rhsCurrent = rhsObjCursor.copyCursor();
					rhsCurrent.gotoChildNT();
					if ( isRecursiveWildcardNode(rhsCurrent, null) )
						return false;
					return true;
				}
			}
				
		} while ( lhsCursor.gotoParent() );

		//All checks for the target being a non-recursive package contents failed, so return true.
		return true;
	}
	
	/**
		Create and upload the jar to the DES
	*/
	private boolean createAndUpload(String jarName, MetaData jarMeta, List additionalResources, Map excludedClasses, 
			AgiResourceRetriever retriever, URL jarDestURL, String method, boolean useMeta) throws Exception
	{
		// Get all items
		ArrayList itemsToAdd = new ArrayList();
		// When useMeta is false, only additionalResources supply entries. jarMeta then contributes
		// only its descriptor and manifest properties.
		if (useMeta)
			getItemsFromMeta(jarMeta, itemsToAdd, null);

		if (additionalResources != null)
		{
			// additional resources specified - add them too
			addAdditionalResourceItems(itemsToAdd, retriever, additionalResources, excludedClasses);
		}

		int size = itemsToAdd.size();
		// There has to be *something* besides meta data to build a jar from
		if (size == 0) {
			// Thrown before any connection is opened, so nothing is sent for an empty jar.
			throw new AgoException(m_IC, 2);
		}

		boolean error = false;
		HttpURLConnection uc = null;
		OutputStream os = null;
		BufferedOutputStream bos = null;
		ZipOutputStream zos = null;
		boolean manifest = false;
		try
		{
			// The cast requires jarDestURL to be an HTTP or HTTPS URL.
			uc = (HttpURLConnection)jarDestURL.openConnection();
			uc.setDoOutput(true);
			uc.setRequestMethod(method);
			uc.setRequestProperty("Content-Type", "application/x-silver-jar");

			os = uc.getOutputStream();
			bos = new BufferedOutputStream(os);
			zos = new ZipOutputStream(bos);
			zos.setLevel(Deflater.BEST_COMPRESSION);

			// Jar entries whose contents are added after all other items
			ArrayList otherJars = new ArrayList();
			// Should be the list of names (no URL, not object)
			ArrayList addedItems = new ArrayList();

			// Add deployment descriptor, but only if it exists.
			String deployDescContents = (String)jarMeta.getProperty("EJBDescriptor");
			if (deployDescContents == null)
			{
				deployDescContents = (String)jarMeta.getProperty("EJBOriginalDescriptor");
			}
			// The descriptor is written first, so a nested jar's own descriptor is later skipped;
			// putJarZipEntry gives no warning for that name.
			if (deployDescContents != null)
			{
				addDeploymentDescriptorToJar(zos, deployDescContents, addedItems);
			}

			// Add items, but delay doing jars since their contents are expanded
			for (int i = 0; i < size; i++)
			{
				JarEntry je = (JarEntry)itemsToAdd.get(i);
				// A type 4 item counts as a manifest supplied by the items. Combining it with a
				// Manifest property is rejected below.
				if (je.getType() == 4)
					manifest = true;
				if (je.getType() == 3)
				{
					otherJars.add(je);
				}
				else
				{
					addItemToJar(jarDestURL, zos, je, addedItems, excludedClasses);
				}
			}

			// Add manifest
			String mfContents = (String)jarMeta.getProperty("Manifest");
			if (mfContents != null)
			{
				if (manifest)
				{
					// manifest specified as a jar item as well - return an error
					throw new AgoException(m_IC, 3);
				}
				addManifestToJar(zos, mfContents, addedItems);
				manifest = true;	// count it as existing for the return code
			}

			// Now do the foreign references
			size = otherJars.size();
			for (int i = 0; i < size; i++)
			{
				JarEntry je = (JarEntry)otherJars.get(i);
				addItemToJar(jarDestURL, zos, je, addedItems, excludedClasses);
			}
			// Returning still runs the finally block, which closes the zip and reads the server
			// response. An exception raised there replaces this return value.
			return manifest;
		} 
		catch (Exception ex) 
		{ 
			// Marks that an exception is already on its way, so a failure during cleanup cannot
			// replace it.
			error = true; 
			throw ex; 
		}
		finally 
		{
			try 
			{ 
				// Close the stream and check the server's response; errors here are only
				// reported if no earlier error occurred.
				if (zos != null) zos.close(); 
				if (uc != null) 
				{
					// The response is read only after zos.close() has finished the request body. A
					// rejected upload is reported here, after the try block has already completed.
					AgoURLHelper.checkForServerError(jarDestURL, uc, uc.getInputStream(), null, 26);
				}
			} 
			catch (Exception ex) 
			{	
				if (!error) 
					throw(ex);
			}
		}

	}


	/**
		Creates a jar with the given name at the currently-set webbase, using the given JarMeta to
		determine the contents
	*/
	public boolean createJAR(String jarName, MetaData jarMeta, String contentType)
		throws Exception
	{
		return createJAR(jarName, jarMeta, null, null, contentType);
	}

	/**
		Creates a jar with the given name at the currently-set webbase, using the given JarMeta to
		determine the contents and the given additionalResources resolved by the given class loader
		(contingent upon its type)
	*/
	public boolean createJAR(String jarName, MetaData jarMeta, List additionalResources, AgiResourceRetriever retriever, String contentType)
		throws Exception
	{
		return createJAR(jarName, jarMeta, additionalResources, null, retriever, contentType);
	}

	/**
		Creates a jar with the given name at the currently-set webbase, using the given JarMeta to
		determine the contents and the given additionalResources resolved by the given class loader
		(contingent upon its type)
	*/
	public boolean createJAR(String jarName, MetaData jarMeta, List additionalResources, AgiResourceRetriever retriever, boolean create, String contentType)
		throws Exception
	{
		return createJAR(jarName, jarMeta, additionalResources, null, retriever, create, contentType);
	}

	/**
		Creates a jar with the given name at the currently-set webbase, using the given JarMeta to
		 determine the contents and the given additionalResources resolved by the given class loader
		(contingent upon its type). Classes in the excludedClasses map will be excluded from the
		jar.
	*/
	public boolean createJAR(String jarName, MetaData jarMeta, List additionalResources, Map excludedClasses, AgiResourceRetriever retriever, String contentType)
		throws Exception
	{
		String dbName = AgoURLHelper.getUrlName(m_webbaseURL);
		URL jarMetaDestURL = getJarMetaLocation(m_serverURL, dbName, jarName);

		// The jar is created when its metadata does not exist yet, and updated otherwise.
		boolean create = !AgoURLHelper.exists(jarMetaDestURL);

		return createJAR(jarName, jarMeta, additionalResources, excludedClasses, retriever, create, contentType);
	}

	/**
		Creates a jar with the given name at the currently-set webbase, using the given JarMeta to
		 determine the contents and the given additionalResources resolved by the given class loader
		(contingent upon its type). Classes in the excludedClasses map will be excluded from the
		jar.
	*/
	public boolean createJAR(String jarName, MetaData jarMeta, List additionalResources, Map excludedClasses, AgiResourceRetriever retriever, boolean create, String contentType)
		throws Exception
	{
		String method = "PUT";
		boolean	overwrite = false;

		// Cleared per call so getWarnings reflects only this call.
		m_warnings.removeAllElements();

		if ( create )
		{
			normalizeJarName(jarName);
		}
		else
		{
			// Updating uses POST and lets the metadata upload overwrite the existing entry.
			method = "POST";
			overwrite = true;
		}

		String dbName = AgoURLHelper.getUrlName(m_webbaseURL);
		getJarMetaLocation(m_serverURL, dbName, jarName);
		URL jarDestURL = getJarLocation(m_serverURL, dbName, jarName);

		// Create and upload the jar itself
		boolean manifest = createAndUpload(jarName, jarMeta, additionalResources, excludedClasses, retriever, jarDestURL, method, true);

		JarInfo jarInfo = null;
		// if the jar contained a manifest, load the beans from the jar
		if (manifest)
		{
			// A bean loading failure only adds a warning. jarInfo stays null and the metadata is
			// still uploaded.
			try
			{
				jarInfo = loadBeansFromJar(jarDestURL, jarName);
			}
			catch(Exception ex)
			{
				String msg = m_IC.getString(4);
				msg = msg + " " + ex.getMessage();
				m_warnings.addElement(msg);
			}
		}

		// Send the metadata last
		BeanImporter.uploadJarMeta(m_webbaseURL, jarMeta, jarInfo, jarName, overwrite, contentType);

		//Invalidate the retriever cache
		PvResourceRetrieverCache.updateJarRetrievers(jarDestURL);

		// Always true when no exception is thrown; the manifest flag is not passed on.
		return true;
	}

	/**
		Creates a jar with the given name at the currently-set webbase, optionally using the given
		JarMeta to determine the contents, and the given additionalResources resolved by the given
		retriever. Classes in the excludedClasses map will be excluded from the jar.
	*/
	public boolean createJAR(String jarName, MetaData jarMeta, List additionalResources, Map excludedClasses,
			boolean create, String contentType, String sourceJarFileName, AgiResourceRetriever retriever, boolean addItemsFromJarMeta)
		throws Exception
	{
		String method = "PUT";
		boolean	overwrite = false;

		m_warnings.removeAllElements();

		if ( create )
		{
			normalizeJarName(jarName);
		}
		else
		{
			method = "POST";
			overwrite = true;
		}

		String dbName = AgoURLHelper.getUrlName(m_webbaseURL);
		getJarMetaLocation(m_serverURL, dbName, jarName);
		URL jarDestURL = getJarLocation(m_serverURL, dbName, jarName);

		// Create and upload the jar itself
		createAndUpload(jarName, jarMeta, additionalResources, excludedClasses, retriever, jarDestURL, method, addItemsFromJarMeta);

		// This variant never loads beans, so the metadata is always sent without jar info.
		JarInfo jarInfo = null;

		// Send the metadata last
		BeanImporter.uploadJarMeta(m_webbaseURL, jarMeta, jarInfo, jarName, overwrite, contentType );

		//Invalidate the retriever cache
		PvResourceRetrieverCache.updateJarRetrievers(jarDestURL);

		return true;
	}

	
	/**
		Creates a jar with the given name at the currently-set webbase, using the given JarMeta to
		determine the contents
	*/
	public boolean createJAR(String jarName, MetaData jarMeta, boolean create, String contentType)
		throws Exception
	{
		return createJAR(jarName, jarMeta, null, null, create, contentType);
	}

	/**
		Returns true if the jar with the given name exists at the currently-set webbase
	*/
	public boolean doesJarExist(String jarName) throws Exception
	{
		String dbName = m_webbaseURL.getFile();
		URL jarDestURL = getJarLocation(m_serverURL, dbName, jarName);
		try
		{
			return AgoURLHelper.exists(jarDestURL);
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}

	private DataCursor findChildCursorRecursive(DataCursor parent, String propName, Object propValue)
	{
		// Searches depth-first through parent, its descendants and its following siblings, and
		// returns a copy at the first match. The parent cursor is never moved; null means no
		// match.
		DataCursor current = parent.copyCursor();
		DataCursor save = null; 
		do
		{
			// Do for children
			save = current.copyCursor();
			Object obj = current.getProperty(propName);
			if ( Misc.equals(obj, propValue) )
			{
				return current;
			}
			else
			{
				if ( current.gotoChildNT() )
				{
					current = findChildCursorRecursive(current, propName, propValue);
					if (current != null)
						return current;
				}
			}
			// Next sibling
			current = save.copyCursor();
		} while ( current.gotoNextNT() );

		return null;
	}


	/**
		Returns the URL of the given item
	*/
	public URL getItemURL(DataCursor cursor, MetaData meta) throws Exception
	{
		return getItemURL(cursor, meta, m_webbaseURL);
	}
	
	/**
		Returns the URL of the given item
	*/
	public static URL getItemURL(DataCursor cursor, MetaData meta, URL webbaseURL) throws Exception
	{
		// The cursor takes precedence over meta. A String URL is resolved against webbaseURL, a
		// URL is used as is, and any other value gives null.
		URL itemURL = null;
		if (cursor != null)
		{
			Object objURL = cursor.getProperty("URL");
			if (objURL instanceof String)
			{
				itemURL = AgoURLHelper.buildUrlWithRelative(webbaseURL, (String)objURL);
			}
			else if (objURL instanceof URL)
			{
				itemURL = (URL)objURL;
			}
		}
		else if (meta != null)
		{
			String relative = (String)meta.getProperty("URL");
			itemURL = AgoURLHelper.buildUrlWithRelative(webbaseURL, relative);
		}
		return itemURL;
	}
	
	/**
		Take the metadata passed in and fill the List 'items' with all the jar entries described
	*/
	private void getItemsFromMeta(MetaData contentsMeta, List items, URL parentURL) throws Exception
	{
		boolean isObjects;
		URL itemURL = null;
		String name;

		if (contentsMeta == null) 
			return;

		MetaData meta = contentsMeta.getFirstChild();
		while (meta != null)
		{
			if ( meta.getType().equals("") )
			{
				isObjects = JarHelper.isObjectsNode(null, meta);

				itemURL = getItemURL(null, meta);
				//If we have a dir node check if its children are wildcard entries
				if ( JarHelper.isDirectory(null, meta) && !isObjects)
				{
					// A directory without its own URL passes on its parent's URL, so names below
					// it still resolve.
					getItemsFromMeta(meta, items, itemURL == null ? parentURL : itemURL);
				}
				else
				{	// If this is not a directory we have to be either a 
					// package of some kind (standard or wildcard), the
					// root Objects dir or a regular node
					name = (String)meta.getProperty("Name");
					// Builds the URL from the parent URL and the name only when the node has none
					// of its own.
					if ( itemURL == null && name != null && parentURL != null )
					{
						itemURL = AgoURLHelper.buildUrlWithRelative(parentURL, name);
					}
					if (ContentType.isPackage(null, meta) || isObjects)
					{
						//If this is a package, check the children for wildcards and follow properly,
						//meaning if ->*, just check the current package, and if ->**, recurse
						MetaData child = meta.getFirstChild();
						while ( child != null )
						{
							if ( JarHelper.isSimpleWildcardNode(null, child) )
							{
								getPackageItemsFromMeta(items, itemURL, false);
							}
							else if ( JarHelper.isRecursiveWildcardNode(null, child) )
							{
								getPackageItemsFromMeta(items, itemURL, true);
							}
							// If we have a non-wildcard node we start the walk out again.
							else
							{
								// Walks every child of this package, not only the current one.
								// Entries from repeated walks are removed by addEntryIfUnique.
								getItemsFromMeta(meta, items, itemURL);
							}
							child = child.getNextMetaData();
						}
					}
					// Else we must have a regular node
					else if ( !JarHelper.isSimpleWildcardNode(null, meta) &&
							!JarHelper.isRecursiveWildcardNode(null, meta) )
					{
						// An empty content type is passed for regular nodes.
						JarHelper.getJarEntriesForItem(itemURL, items, "");
					}
				}
			}
			meta = meta.getNextMetaData();
		}
	}

	/**
		Adds the jar entries associated with the given URL to the given list. Returns 0 if
		no entries were found, otherwise the number of entries plus one.
	*/
	public static int getJarEntriesForItem(URL itemURL, List jarEntries, String contentType)
		throws Exception
	{
		int count = 0;

		//Bail out for the ping agent
		if ( itemURL != null )
		{
			String url = itemURL.toString();
			if ( url.endsWith( AGC.getInvokedAgentsPath() + "AgDBPing" ) )
				return count;
		
			//Request info from agent
			URL[] contents = DesObjectInfoHelper.getJarContentsURLs(itemURL, contentType);
			if (contents != null)
			{
				String itemName;
				count = contents.length;
				for (int i = 0; i < count; i++)
				{	
					//Add a JarEntry to the list for each entry
					itemName = AgoURLHelper.getResourceName(contents[i]);
					JarEntry je = new JarEntry(itemName, contents[i]);
					// Check to see if we already have it
					JarHelper.addEntryIfUnique(jarEntries, je);
				}
			}
		}
		// Returns 0 when nothing was found, else the entry count plus one: 3 URLs give 4.
		// Duplicates dropped by addEntryIfUnique are still counted.
		return count == 0 ? count : ++count;
	}

	public static URL getJarLocation(URL serverURL, String dbName, String jarName) throws MalformedURLException
	{
		return AgoURLHelper.getJarURL(AgoURLHelper.buildUrlWithRelative(serverURL, dbName), jarName, false);
	}

	public static URL getJarMetaLocation(URL serverURL, String dbName, String jarName) throws MalformedURLException
	{
		return AgoURLHelper.getJarURL(AgoURLHelper.buildUrlWithRelative(serverURL, dbName), jarName, true);
	}

	/**
		Retrieves and adds all jar entries in the given package URL, recursing into
		subpackages if requested.
	 */
	private void getPackageItemsFromMeta(List items, URL itemURL, boolean recurse)
		throws Exception
	{
		MetaData rootMeta = new MetaData();
		MetaData pkgMeta =  MetaDataParser.fromURL(itemURL, rootMeta);
		MetaData	meta = pkgMeta;
		String		name;
		URL			childURL = null;
		String		contentType;
		
		// Walks the parsed node and its following siblings. Subpackages are entered only when
		// recurse is true; other items are passed with their own content type.
		while (meta != null)
		{
			name = (String)meta.getProperty("Name");
			childURL = AgoURLHelper.buildUrlWithRelative(itemURL, name);
			if ( ContentType.isPackage(null, meta) )
			{
				if ( recurse )
				{
					getPackageItemsFromMeta(items, childURL, recurse);
				}
			}
			else
			{
				contentType = (String)meta.getProperty("Content-Type");
				JarHelper.getJarEntriesForItem(childURL, items, contentType);
			}
			
			meta = meta.getNextMetaData();
		}
	}

	private int getType(DataCursor cursor)
	{
		// Returns -1 when Type is absent or not an Integer, a value no caller tests for.
		Object obj = cursor.getProperty("Type");
		if ( !(obj instanceof Integer) )
			return -1;
		return ((Integer)obj).intValue();
	}

	/**
		Retrieves all the warnings encounterd during the jar creation
	*/
	public Vector getWarnings()
	{
		// Returns the live vector, which the next createJAR call clears.
		return m_warnings;
	}

	/**
		Convert an internal name into a ui safe name for directories
	*/
	public static String internalToUIName(String name, String contentType, HashMap map)
	{
		String uiName;
		if ( isDirectory(contentType) )
		{
			// Mirror of UIToInternalName; map must be non-null for directories.
			uiName = (String)map.get(name);
			if ( uiName == null )
				uiName = name;
		}
		else
		{
			uiName = name;
		}
		return uiName;
	}

	/**
		Does a quick check to validate that this is the right kind of object
	
	*/
	public static boolean isAgJar(DataCursor cursor, MetaData meta)
	{
		return isJar(cursor, meta, 
			"application/x-silver-jar");
	}


	public static boolean isDirectory(DataCursor cursor, MetaData meta)
	{
		String contentType = null;

		// The cursor takes precedence over meta; with neither, the result is false.
		if (cursor != null)
		{
			contentType = (String)cursor.getProperty("Content-Type");
		}
		else
		{
			if (meta != null)
			{
				contentType = (String)meta.getProperty("Content-Type");
			}
			else
			{
				return false;
			}
		}
		return isDirectory(contentType);
	}

	public static boolean isDirectory(String contentType)
	{
		contentType = MimeType.getExactType(contentType);
		if (contentType == null)
		{
			return false;
		}
		if ("text/x-silver-dir".equals(contentType))
		{
			return true;
		}
		return false;
	}

	private static boolean isExcludedClassResource(Map excludedClasses, String classResourceName)
	{
		// A null map excludes nothing. Keys are class names, so the resource name is converted
		// first.
		if (excludedClasses != null)
		{
			String classname = PvResourceRetriever.resourceNameToClassName(classResourceName);
			if (excludedClasses.containsKey(classname))
			{
				return true;
			}
		}
		return false;
	}


	/**
		Does a quick check to validate that this is the right kind of object
	
	*/
	public static boolean isJar(DataCursor cursor, MetaData meta, String type)
	{
		boolean isJar = false;
		String contentType = null;
		if (cursor != null)
		{
			contentType = (String)cursor.getProperty("Content-Type");
		}
		else
		{
			if (meta != null)
			{
				contentType = (String)meta.getProperty("Content-Type");
			}
		}
		
		if (contentType != null)
		{
			if ((type != null && type.equals(contentType)) || (type != null && contentType.startsWith(type)))
			{
				isJar = true;
			}
			else
			{
				contentType = MimeType.getExactType(contentType);

				if (type == null)
				{
					if (contentType.equals("application/x-silver-jar") ||
						contentType.equals(MimeType.SILVERSTREAM_IMPORTED_JAR))
					{	
						isJar = true;
					}
				}
				else
				{
					if (type.equals(contentType))
						isJar = true;
				}
			}
		}
		return isJar;
	}


	/**
		Returns true if the given node is the Objects root node
	*/
	public static boolean isObjectsNode(DataCursor cursor, MetaData meta)
	{
		String name = null;
		String contentType = null;
		if (cursor != null)
		{
			name = (String)cursor.getProperty("Name");
			// The name must be exactly "Objects" (case sensitive) and the node must be a
			// directory.
			if ( !"Objects".equals(name) )
				return false;
			contentType = (String)cursor.getProperty("Content-Type");
		}
		else
		{
			if ( meta != null )
			{
				name = (String)meta.getProperty("Name");
				if ( !"Objects".equals(name) )
					return false;
				contentType = (String)meta.getProperty("Content-Type");
			}
			else
				return false;
		}
		contentType = MimeType.getExactType(contentType);
		if ("text/x-silver-dir".equals(contentType))
			return true;
		return false;
	}

	/**
		Returns true if the given item is a recursive package description type
	*/
	public static boolean isRecursiveWildcardNode(DataCursor cursor, MetaData meta)
	{
		String contentType = null;
		if (cursor != null)
		{
			contentType = (String)cursor.getProperty("Content-Type");
		}
		else
		{
			if ( meta != null )
			{
				contentType = (String)meta.getProperty("Content-Type");
			}
			else
				return false;
		}
		contentType = MimeType.getExactType(contentType);
		if ("text/x-silver-package-contents-recursive".equals(contentType))
			return true;
		return false;
	}


	/**
		Returns true if the given item is a simple package description type
	*/
	public static boolean isSimpleWildcardNode(DataCursor cursor, MetaData meta)
	{
		String contentType = null;
		if (cursor != null)
		{
			contentType = (String)cursor.getProperty("Content-Type");
		}
		else
		{
			if ( meta != null )
			{
				contentType = (String)meta.getProperty("Content-Type");
			}
			else
				return false;
		}
		contentType = MimeType.getExactType(contentType);
		if ("text/x-silver-package-contents".equals(contentType))
			return true;
		return false;
	}


	private boolean itemHasBeenAdded(List addedItems, String name)
	{
		// Compare as lower-case, as the names were stored
		return addedItems.contains(name.toLowerCase());
	}


	private JarInfo loadBeansFromJar(URL jarDestURL, String jarName)
		throws AgoBeanIntrospectionException
	{
		JarInfo jarInfo = null;
		// load the beans out of the jar
		try
		{
			BeanImporter beanImporter = new BeanImporter(m_statusDisplay);
			jarInfo = beanImporter.loadBeansFromJar(jarDestURL, jarName, m_webbaseURL);
		}
		catch(Throwable th)
		{
			// Any Throwable, Errors included, is wrapped, so createJAR's catch of Exception can
			// turn a bean loading failure into a warning.
			throw new AgoBeanIntrospectionException(th, BeanStrings.getIC(),
				BeanStrings.ERR_BEAN_INTROSPECTION_ERROR);
		}
		return jarInfo;
	}

	private URL makeCursorURL(DataCursor cursor, URL baseCursorURL) throws Exception
	{
		String name = (String)cursor.getProperty("Name");
		String cursorURLString = baseCursorURL.toString();
		// A slash is added only when the base lacks one: ".../pkg" and "A.class" give
		// ".../pkg/A.class".
		if ( !cursorURLString.endsWith("/") )
			name = "/" + name;
		URL cursorURL;
		//We add the filename up until the point where we find the first wildcard. Then we stop.
		if ( isSimpleWildcardNode(cursor, null) || isRecursiveWildcardNode(cursor, null) )
			cursorURL = new URL(cursorURLString);
		else
			cursorURL = new URL(cursorURLString + name);
		return cursorURL;
	}


	/**
		Make a jar file for runtime IDLImporter and putJar
	*/
	public static void makeIDLJar(MetaData meta, URL webbaseURL) throws Exception
	{
		String pkg = meta.getStringValue("PackageName");
		String jarName = meta.getStringValue("JarFileName");
		// Falls back to Name when JarFileName is missing or empty. pkg must be non-null for the
		// replace call.
		if(jarName == null || jarName.length() == 0)
			jarName = meta.getStringValue("Name");

		URL classesURL = DesURLHelper.getDirectoryURL(3, webbaseURL);
		// Package dots become path separators, e.g. "a.b" gives "a/b".
		URL pkgURL = new URL(classesURL, pkg.replace('.', '/'));

		MetaData newMeta = new MetaData();
		MetaData jarMeta = newMeta.addChild();
		MetaData objMeta = jarMeta.addChild();
		objMeta.setValue("Name", "Objects");
		String r[] = AgoURLHelper.splitWebbaseURL(classesURL);
		// The tree built here is the jar node, then the Objects directory, the package, and a
		// recursive contents node. The last two share the package URL.
		objMeta.setValue("URL", r[2]);
		objMeta.setValue("Content-Type", "text/x-silver-dir");

		MetaData pkgMeta = objMeta.addChild();
		pkgMeta.setValue("Name", pkg);
		r = AgoURLHelper.splitWebbaseURL(pkgURL);
		pkgMeta.setValue("URL", r[2]);
		pkgMeta.setValue("Content-Type", "text/x-silver-package");

		MetaData contentMeta = pkgMeta.addChild();
		contentMeta.setValue("Name",
			JarHelper.PACKAGE_CONTENTS_WILDCARD_RECURSIVE_OLD);
		contentMeta.setValue("URL", r[2]);
		contentMeta.setValue("Content-Type", "text/x-silver-package-contents-recursive");


		// Example: a Name of "Foo" gives "Foo.jar".
		jarName += JAR_EXTENSION;
		URL serverURL = AgoURLHelper.getServerURL(webbaseURL);
		JarHelper jarHelper = new JarHelper(serverURL, webbaseURL, null);
		boolean create = !jarHelper.doesJarExist(jarName);
		// PUT is used when the jar is absent, POST when it exists.
		jarHelper.createJAR(jarName, jarMeta, create, "application/x-silver-jar");
	}


	/**
		A JAR does not have to have the extension ".jar".  The JAR name may contain the
		characters "$-+!*'(),.". If the jar doesn't have an extension, ".jar" will be appended.
	 */
	public static String normalizeJarName(String jarName)
	{
		// We only allow certain characters.
		jarName = StringMisc.removeBadCharacters(jarName, "$-.+!*'(),");
		// The extension test is case sensitive: "lib" gives "lib.jar", and "lib.JAR" gives
		// "lib.JAR.jar".
		if (!jarName.endsWith(JAR_EXTENSION))
		{
			jarName += JAR_EXTENSION;
		}
		return jarName;
	}


	/**
		Determines whether or not the contents represented by the right hand side cursor can be added
		as content to the left hand side cursor
	*/
	public boolean okToAdd(DataCursor lhsCursor, DataCursor rhsCursor) throws AgoException
	{
		//Bail out if the target (lhsCursor) is a jar, can't add to a jar right now
		int type = -1;
		if ( lhsCursor != null )
		{
			type = getType(lhsCursor);
			if ( type == 3 )
				return false;

			//Bail out if the target (lhsCursor) is a standard package
			if ( ContentType.isPackage(lhsCursor) )
				return false;

			boolean lhsWildcardSimple = isSimpleWildcardNode(lhsCursor, null);
			// Simple and recursive are kept exclusive, so at most one flag is true.
			boolean lhsWildcardRecursive = lhsWildcardSimple ? false : isRecursiveWildcardNode(lhsCursor, null); 

			// Everything is good to add if the LHS is not a wildcard
			if ( !lhsWildcardSimple && !lhsWildcardRecursive )
				return true;

			DataCursor rhsObjCursor = null;
			DataCursor lhsCurrent = null;
			DataCursor rhsCurrent = null;
			String name = null;

			if ( rhsCursor != null )
			{
				// The Objects node is searched in rhsCursor, its descendants and its following
				// siblings.
				rhsObjCursor = findChildCursorRecursive(rhsCursor, "Name", "Objects");
				if ( rhsObjCursor != null )
				{
					// This level first to check if a recursive wildcard
					rhsCurrent = rhsObjCursor.copyCursor();
					// Only the first child decides whether the right side already holds a wildcard
					// at this level.
					rhsCurrent.gotoChildNT(); // Grab first
					boolean rhsWildcardSimple = JarHelper.isSimpleWildcardNode(rhsCurrent, null);
					boolean rhsWildcardRecursive = JarHelper.isRecursiveWildcardNode(rhsCurrent, null); 
				
					lhsCurrent = lhsCursor.copyCursor();
					if ( lhsCurrent.gotoParent() )
					{
						type = getType(lhsCurrent);
						// A parent of type 3 means the wildcard sits directly under the jar, so it
						// is compared against the Objects level.
						if ( type == 3 )
						{
							return okToAddForPackageHierarchy(lhsWildcardSimple, rhsWildcardSimple, rhsWildcardRecursive, rhsObjCursor);
						}
						else 
						{
							String packageID = (String) lhsCurrent.getProperty("UUID");
							if ( packageID != null )
							{
								DataCursor rhsPkgCursor = findChildCursorRecursive(rhsObjCursor, "UUID", packageID);
								if ( rhsPkgCursor != null )
								{
									// Now, if the sub-packages node exists, then treat it as though it was at this 
									// level for the purposes of checking if it's okay to add
									rhsCurrent = rhsPkgCursor.copyCursor();
									rhsCurrent.gotoChildNT();
									rhsWildcardSimple = JarHelper.isSimpleWildcardNode(rhsCurrent, null);
									rhsWildcardRecursive = rhsWildcardSimple ? false : JarHelper.isRecursiveWildcardNode(rhsCurrent, null);
									
									return okToAddForPackageHierarchy(lhsWildcardSimple, rhsWildcardSimple, rhsWildcardRecursive, rhsPkgCursor);
								}
								else
								{
									// The target package does not exist in the source, so we can add the wildcard if no 
									// recursive wildcards exist at a higher level
									return checkIfRecursiveAtHigherLevel(lhsCurrent, rhsObjCursor);
								}
							}
						}
					}
				}
			}
		}
		// Reached for a null target, a null or Objects-less right side, or a parent that is
		// neither type 3 nor has a UUID.
		return true;
	}

	// Decides whether a wildcard node may be added given the wildcard already present
	// under rootNodeCursor. Returns false if an equivalent or broader wildcard already exists;
	// otherwise deletes what the new node supersedes, where applicable, and returns true.
	private boolean okToAddForPackageHierarchy(boolean lhsWildcardSimple, boolean rhsWildcardSimple, 
			boolean rhsWildcardRecursive, DataCursor rootNodeCursor) 
			throws AgoException
	{
		// Outcomes with an existing wildcard: both simple, or an existing recursive one, returns
		// false. A recursive left side over an existing simple one deletes the subtree at
		// rootNodeCursor and returns true. This call
		// can change the right-hand tree, not only answer a question.
		if ( rhsWildcardSimple || rhsWildcardRecursive )
		{
			// Don't add if both are simple or if the existing one is recursive
			if ( lhsWildcardSimple && rhsWildcardSimple ||
				rhsWildcardRecursive )
				return false;
			else
			{
				// Delete the tree rooted at rootNodeCursor
				rootNodeCursor.delete();
				return true;
			}
		}
		// No wildcard exists under rootNodeCursor. Since the left side is always a wildcard here,
		// false means recursive, and only then is the subtree deleted; a simple left side leaves
		// it in place.
		if ( !lhsWildcardSimple )
		{	
			// Delete the sub-package or the RHS Objects node if LHS not Package Contents.
			rootNodeCursor.delete();
		}
		return true;
	}

	/**
		This method writes all entries from the jar read from the given
		InputStream to the OutputStream. Manifests, excluded classes and
		items in 'addedItems' are NOT streamed.
	*/
	private void putJarZipEntry(InputStream is, ZipOutputStream zos, List addedItems, Map excludedClasses)
		throws Exception
	{
		ZipInputStream zis = null;
		try
		{
			zis = new ZipInputStream(is);
			ZipEntry ent;

			while ((ent = zis.getNextEntry()) != null)
			{
				String name = ent.getName();
				// If we find an imbedded manifest, just ignore it.
				if (name.equalsIgnoreCase(JarFile.MANIFEST_NAME)
						|| isExcludedClassResource(excludedClasses, name))
				{
					continue;
				}
				else if (itemHasBeenAdded(addedItems, name))
				{
					// Only put out warnings if it isn't the descriptor
					if (!name.equalsIgnoreCase(DESCRIPTOR_NAME))
					{
						String warning = m_IC.buildMessage(1, name, null);
						m_warnings.addElement(warning);
					}
					continue;
				}
				// Output the entry
				putZipEntry(name, zis, zos);
				// Add it to the added list.
				addToAddedItems(addedItems, name);
			}
		}
		finally
		{
			// Closing the zip stream also closes the stream passed in, which the caller closes
			// again in its finally block.
			if ( zis != null )
				zis.close();
		}
	}


	/**
		Stores the data read from the stream in the JAR file as an entry with the given name.
	 */
	private void putZipEntry(String name, InputStream is, ZipOutputStream zos) throws Exception
	{
		ZipEntry ze = new ZipEntry(name);
		zos.putNextEntry(ze);

		// use BUFFER to read/write out
		int len = 0;
		int offset = 0;

		// Copies until read returns 0 or -1. Neither the entry nor the stream is closed here; the
		// caller must close the entry.
		while ((len = is.read(BUFFER, 0, BUFFER_SIZE)) > 0)
		{
			zos.write(BUFFER, 0, len);
			offset += len;
		}
	}


	/**
	 * Rebuild the jar as if we were running from the command line.
	 * @param serverURLStr	the server URL
	 * @param webbaseStr	the webbase
	 * @param jarName		the jar name
	 * @param display		status or message display
	 * @return				an AgiProcessor that contains useful information (like an error exception)
	 * @exception			various exceptions thrown
	 */
	public static AgiProcessor rebuildJar(String serverURLStr, String webbaseStr, String jarName, AgiMessageDisplay display)
		throws Exception
	{
		AgRebuildJar rebuildJarFactory = new AgRebuildJar();
		AgiProcessor rebuildJar = rebuildJarFactory.getCommandProcessor();
		rebuildJar.init(false, display);
		// Arguments are, in order, the server URL, the webbase and the jar name.
		AgoArgument[] args = new AgoArgument[3];
		args[0] = new AgoArgument(0, AgoArgument.TYPE_SERVER);
		args[1] = new AgoArgument(1, AgoArgument.TYPE_STRING);
		args[2] = new AgoArgument(2, AgoArgument.TYPE_STRING);
		args[0].paramData = serverURLStr;
		args[1].paramData = webbaseStr;
		args[2].paramData = jarName;
		rebuildJar.go(args);
		return(rebuildJar);
	}
	
	/**
		Saves the selection to the passed path.
	*/
	public void saveSelection(DataCursor cursor, URL baseCursorURL, MetaData addTo)
		throws Exception
	{
		saveSelection(cursor, baseCursorURL, addTo, null);
	}
	
	/**
		Saves the selection to the passed path.
	*/
	public void saveSelection(DataCursor cursor, URL baseCursorURL, MetaData addTo, HashMap uiToInternalNameMap)
		throws Exception
	{
		URL cursorURL = null;
		
		if ( cursor.gotoChildNT() )
		{
			DataCursor current = cursor.copyCursor();

			do
			{
				// Recursion works on a copy, so it cannot move the cursor that drives the sibling
				// loop.
				cursor = current.copyCursor();
				cursorURL = makeCursorURL(cursor, baseCursorURL);
				
				MetaData newChild = addItemToMetaData(current, cursorURL, addTo, uiToInternalNameMap);
				
				//Add children then go back up
				saveSelection(cursor, cursorURL, newChild, uiToInternalNameMap);
				
			} while (current.gotoNext());
		}
	}


}
