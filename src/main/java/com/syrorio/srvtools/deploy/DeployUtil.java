package com.syrorio.srvtools.deploy;

import com.syrorio.rt.util.MetaData;
import com.syrorio.shr.xml.DTDCatalog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Static helpers for deployment: EJB references in meta data, file copying, reading JDOM children
 * into lists, arrays and maps, and XML parsing.
 */
public class DeployUtil {
	
	/**
	 * Add EJB References to the given meta data.
	 * 
	 * @param ejbRefs The ejb refs map - key is name and value is link
	 * @param metaData The parent meta data object under which the elements
	 *        will be added
	 */
	public static void addEJBRefs(Map ejbRefs, MetaData metaData) {
		if(ejbRefs == null || ejbRefs.size() == 0) {
			// nothing to do
			return;
		}
		
		MetaData refListMeta = metaData.getTypedMetaData("EJBRefs", true);
		Iterator itr = ejbRefs.entrySet().iterator();
		
		// One child is added under EJBRefs for each map entry, in the map's iteration order.
		while(itr.hasNext()) {
			MetaData ejbRefRunMeta = refListMeta.addChild();
			Map.Entry entry = (Map.Entry)itr.next();
			// Keys and values must be Strings; any other type throws ClassCastException partway
			// through, leaving the earlier children in place.
			ejbRefRunMeta.setValue("Name", (String)entry.getKey());
			ejbRefRunMeta.setValue("EJBLink", (String)entry.getValue());
		}
	}

	/**
	 * Copy an individual file. This uses File.exists to determine whether the
	 * file exists - so symlinks may be an issue.
	 * 
	 * @param source The File object for the file that needs to be copied
	 * @param destination The destination File object
	 * @exception IOException Thrown if the source does not exist or the
	 *            destination cannot be opened
	 * @exception IllegalArgumentException Thrown if source or destination
	 *            is null
	 */
	public static void copyFile(File source, File destination) throws IOException {
		if(source == null || destination == null) {
			// invalid arguments
			throw new IllegalArgumentException();
		}
		
		// Reported with message 31 so the caller sees the file name rather than the stream's own
		// exception.
		if(!source.exists()) {
			// file does not exist
			throw new IOException(
					DeployResources.getIC().buildMessage(DeployResources.SOURCE_FILE_DOES_NOT_EXIST, source.getName(), null));
		}

		FileInputStream fis = null;
		FileOutputStream fos = null;

		// copy
		try {
			fis = new FileInputStream(source);
			// Opened after the source, so a source that cannot be opened leaves the destination
			// untouched; an existing destination is truncated.
			fos = new FileOutputStream(destination);
			
			int bufSize = 1024;
			byte[] buf = new byte[bufSize];
			int count = 0;
			
			// read may return fewer bytes than the buffer holds, so only count bytes are written
			// each pass.
			while((count = fis.read(buf)) != -1) {
				fos.write(buf, 0, count);
			}
		} finally {
			if(fis != null) {
				fis.close();
			}
			if(fos != null) {
				fos.close();
			}
		}
	}
	
	/**
	 * Get all the children of the given element as a list. If el is null, an
	 * empty list is returned
	 * 
	 * @param el The parent element
	 * @param name The name of the children to be returned, null if all the
	 *        children are required
	 * @return A list of elements
	 */
	public static List getElementChildrenAsList(Element el, String name) {
		List list = null;
		
		// A null element gives a new empty list, never null, unlike the array helpers below which
		// return null.
		if(el == null) {
			return new ArrayList();
		}

		if(name == null) {
			list = el.getChildren();
		} else {
			list = el.getChildren(name);
		}

		return list;
	}
	
	/**
	 * Get trimmed text values of all the children of the given element matching
	 * the given name as a String array.
	 * 
	 * @param el The parent element
	 * @param name The name of the children to be returned, null if all the
	 *        children are required
	 *        
	 * @return A String array of text values or null if el is null
	 */
	public static String[] getElementChildrenTextAsStringArray(
			Element el, String name) {
		if(el == null) {
			return null;
		}
		
		List children = null;
		
		if(name != null) {
			children = el.getChildren(name);
		} else {
			children = el.getChildren();
		}
		
		// One slot per matching child; a null name takes every child.
		String[] childrenText = new String[children.size()];

		int index = 0;
		Iterator itr = children.iterator();
		while(itr.hasNext()) {
			Element subEl = (Element)itr.next();
			childrenText[index++] = subEl.getTextTrim();
		}
		
		return childrenText;
	}
	
	/**
	 * Get the text of the named child of each element in the list as a
	 * String array.
	 * 
	 * @param list The list of elements
	 * @param name The name of the child whose text is returned.
	 *        
	 * @return A String array of text values or null if the list is null or
	 *         empty
	 */
	public static String[] getElementListChildrenTextAsStringArray(
			List list, String name) {
		
		// An empty list gives null, not an empty array, so callers must check for null either way.
		if(list == null || list.size() == 0) {
			return null;
		}
		
		String[] childrenText = new String[list.size()];

		int index = 0;
		Iterator itr = list.iterator();
		while(itr.hasNext()) {
			Element el = (Element)itr.next();
			// An element without the named child leaves null in its slot.
			childrenText[index++] = el.getChildText(name);
		}
		
		return childrenText;
	}
	
	/**
	 * Get a list of elements as a String array.
	 * 
	 * @param list The list of elements
	 * @return The text contents as a String array. null if empty list.
	 */
	public static String[] getElementListTextAsStringArray(List list) {
		if(list == null || list.size() == 0) {
			return null;
		}
		
		String[] text = new String[list.size()];

		int index = 0;
		Iterator itr = list.iterator();
		while(itr.hasNext()) {
			Element el = (Element)itr.next();
			// Untrimmed text, unlike getElementChildrenTextAsStringArray.
			text[index++] = el.getText();
		}
		
		return text;
	}
	
	/**
	 * Get name / value pairs of children as a map. The children are selected
	 * by typeProp; the text of each child's nameProp child is the key and the
	 * text of its valProp child (or the child itself) is the value.
	 * <p>
	 * Returns an empty map if there are no children and null if element passed
	 * is null.
	 * 
	 * @param element Element containing all the children containing type,
	 *        name and value properties
	 * @param typeProp The name of the type property in the XML document
	 * @param nameProp The name of the name property in the XML document
	 * @param valProp The name of the value property in the XML document, null
	 * 		  if the children are compound elements
	 * @return Name value pair as a map or null if element is null
	 */
	public static HashMap getMap(
			Element element, String typeProp, String nameProp, String valProp) {

		if(element == null) {
			return null;
		}
		
		HashMap map = new HashMap();
		
		Iterator itr = element.getChildren(typeProp).iterator();
		while(itr.hasNext()) {
			Element el = (Element)itr.next();
			
			// A child missing nameProp gives a null key; duplicate names keep only the last
			// child's value.
			String name = el.getChildText(nameProp);
			Object value = null;
			if(valProp != null) {
				value = el.getChildText(valProp);
			} else {
				// With no valProp the child element itself is stored, so callers can read compound
				// values.
				value = el;
			}
			
			map.put(name, value);
		}

		return map;
	}

	/**
	 * Parses an XML document using a File object.
	 * 
	 * @param xmlFile The file to parse
	 * @param validate true if document is to be validated
	 * @return The document, or null if the file is null or does not exist
	 * @exception AgoDeploymentException Thrown if a parser error occurs
	 */
	public static Document parseXMLFile(File xmlFile, boolean validate)
			throws AgoDeploymentException {
		// A null or missing file returns null instead of throwing.
		if (xmlFile != null && xmlFile.exists()) {
			try {
				SAXBuilder builder = new SAXBuilder(validate);
				// Same builder setup as parseXMLStream; keep the two in step.
				builder.setEntityResolver(new DTDCatalog());
				return builder.build(xmlFile);
			} catch(JDOMException ex) {
				throw new AgoDeploymentException(
						DeployResources.getIC().buildMessage(
								DeployResources.ERROR_PARSING_XML,
								xmlFile.getName(),
								ex.getMessage()));
			}
		}
		
		return null;
	}

	/**
	 * Parses an XML document from a stream.
	 * 
	 * @param is XML Source
	 * @param validate true if document is to be validated
	 * 
	 * @return The document, or null if the stream is null
	 * @exception AgoDeploymentException Thrown if a parser error occurs
	 */
	public static Document parseXMLStream(InputStream is, boolean validate)
			throws AgoDeploymentException {

		if (is == null) {
		     return null;
		}
		
		try {
			SAXBuilder builder = new SAXBuilder(validate);
			builder.setEntityResolver(new DTDCatalog());
			return builder.build(is);
		} catch(JDOMException ex) {
			// A stream has no name, so the parser message fills the first slot of message 30 and
			// the second is null.
			throw new AgoDeploymentException(DeployResources
					.getIC().buildMessage(
							DeployResources.ERROR_PARSING_XML,
							ex.getMessage(),
							null));
		}
	}

	/**
	 * Convert a List to a String array. Returns null if the list is null.
	 * 
	 * @param list The list to be converted to a String array. If this list
	 *        consists of Strings and was created with an ArrayList, calling
	 *        this function will be more efficient than populating a String[].
	 * @return A String array equivalent to the list or null if the parameter
	 *         is null.
	 */
	public static String[] stringArrayFromList(List list) {
		if(list == null) {
			// null list
			return null;
		}
		
		// Non-String elements fail on either path: ArrayStoreException here, ClassCastException in
		// the loop below.
		if(list instanceof ArrayList) {
			// this is efficient
			return (String[])list.toArray(new String[list.size()]);
		}
		
		// only ArrayList is optimized
		Iterator itr = list.iterator();
		// Sized before iterating, so the list must not change during the loop.
		String[] array = new String[list.size()];
		int index = 0;
		
		while(itr.hasNext()) {
			array[index++] = (String)itr.next();
		}
		
		return array;
	}
}
