/*
 * Loads an ejb-jar deployment descriptor from a file, reader or string, and parses it into a DOM
 * with a validating Xerces parser. Before parsing, the text is given an XML declaration and an
 * ejb-jar DOCTYPE if it lacks them. Parser messages become ErrorDesc entries in a vector the
 * caller passes in. When the bundled DTD was resolved, the root element is wrapped in an
 * EJBJarDesc. Many static helpers read child element text as strings or int codes, and add, set or
 * remove children in DTD order while keeping tab indentation. getXML writes the document back out
 * through the inner XMLStreamer, using the DOCTYPE and XML declaration captured while loading.
 */
package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.des.impl.ejbvalidator.Resources;
import com.syrorio.rt.util.AgConvert;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.PatternMatcher;
import com.syrorio.rt.util.StreamHelper;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.util.ErrorDesc;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.xerces.framework.XMLParser;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class EJBDeploymentDesc implements ErrorHandler
{
  /**
   * Class cache passed to EJBJarDesc; setXML reuses it when it re-parses.
   */
  private EJBClassCache         m_cache;
  /**
   * Jar metadata; when not null, init stores the serialized descriptor in it under
   * "EJBDescriptor".
   */
  private MetaData              m_meta;
  /**
   * Parsed DOM; init replaces it only when DTDResolver has served the ejb-jar DTD, so a failed
   * reload keeps the previous document.
   */
  private Document              m_document;
  /**
   * DTD version text read from the DOCTYPE public id, or CURRENT_DTD_VERSION when no ejb-jar
   * DOCTYPE was found.
   */
  private String                m_versionStr;
  /**
   * Filled by parseVersion from m_versionStr; -1 when the text has no dot or is not numeric.
   */
  private int                   m_majorVersion;
  private int                   m_minorVersion;
  /**
   * Built from the root element at the end of init, unless m_usingAltDD is set.
   */
  private EJBJarDesc            m_jarDesc;
  /**
   * Target for parser callbacks; it is non-null only while init runs and is cleared at its end.
   */
  private Vector                m_errs;
  /**
   * True when the DOCTYPE was treated as added; getExceptionMessage then lowers reported line
   * numbers by one.
   */
  private boolean               m_addedDOCTYPE;
  /**
   * Set by DTDResolver when it supplies the ejb-jar DTD; init treats false as a fatal descriptor
   * error.
   */
  private boolean               m_resolvedDtd;
  private boolean               m_dirty;
  /**
   * When true, init keeps the parsed document but builds no EJBJarDesc.
   */
  private boolean               m_usingAltDD;

  /**
   * Static, so it applies to every instance; init feeds it to the parser's validation feature on
   * each parse.
   */
  private static boolean        m_validatingXML = true;

  /**
   * Passed unchanged to every ErrorDesc this class creates.
   */
  public static final String[]  m_errParagraph = { "16" };

	/**
	 * System ids matching this pattern are answered by DTDResolver with the bundled ejb-jar.dtd.
	 */
	private static final String m_doctypeSystemIdPattern = "*/ejb-jar*.dtd|*\\ejb-jar*.dtd";
  /**
   * Detects a DOCTYPE keyword followed by a space or a tab anywhere in the text.
   */
  static final String           m_doctypeXMLPattern  = "*<!DOCTYPE *|*<!DOCTYPE\t*";
  /**
   * Default DOCTYPE, inserted when the input has none; its version agrees with
   * CURRENT_DTD_VERSION.
   */
  static final String           m_doctypeXML         = "<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 1.1//EN\" \"http://java.sun.com/j2ee/dtds/ejb-jar_1_1.dtd\">";
  /**
   * Text just before the version number in the public id; checkForDoctypeInXML reads the version
   * starting right after it.
   */
  static final String           m_doctypeXMLPrefix   = "<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans";
  /* Same as m_doctypeXMLPrefix, but with single quotes around the public id. */
  static final String           m_doctypeXMLPrefixSglQuote   = "<!DOCTYPE ejb-jar PUBLIC '-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans";

  /**
   * Default XML declaration; the trailing newline keeps the DOCTYPE on its own line when
   * prepended.
   */
  static final String           m_xmlVersionString   = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
  /**
   * XML declaration taken from the input up to its first '>' plus a newline, or the default;
   * checkForXMLVersion puts it back in front of serialized output.
   */
  private String                m_tmpVersionStr;
  static final String           m_xmlVersionPrefix   = "<?xml version";
  /**
   * Used to decide whether the input already carries an XML declaration.
   */
  static final String           m_startXMLPattern  = "*<?xml *|*<!xml\t*";
  /**
   * Located to find where the existing declaration ends, so the DOCTYPE can be inserted after it.
   */
  static final String           m_startXMLPrefix  = "<?xml";

  public static final String    CURRENT_DTD_VERSION        = "1.1";
  public static final int       CURRENT_MAJOR_DTD_VERSION  = 1;
  public static final int       CURRENT_MINOR_DTD_VERSION  = 1;

  /**
   * DOCTYPE text written by XMLStreamer for the document type node: the input's own statement up
   * to its first '>', or the default.
   */
  private String                m_docTypeStmt;

  /**
   * Lazily filled String class, used as the element type when Misc.vectorToArray builds String
   * arrays.
   */
  static Class		stringClass;

  private EJBDeploymentDesc(EJBClassCache cache, File descFile, Vector errMsgs) throws Exception
  {
		// The finally block closes the reader whether or not init succeeds; a failure in close is
		// ignored.
		Reader	input = null;

		try {
				input = new FileReader(descFile);
		init(cache, input, null, errMsgs);
		} finally {
				try {
						if (input != null) {
								input.close();
						}
				} catch (IOException e) {
				}
		}
  }

  EJBDeploymentDesc(EJBClassCache cache, Reader input, MetaData jarMeta, 
                                                                Vector errMsgs) throws Exception
  {
		// init reads the whole reader while checking the DOCTYPE; closing it is left to the
		// caller.
		init(cache, input, jarMeta, errMsgs);
  }

  static Element addAssemblyDesc(Element jarElem)
  {
		// NB: No relativeTo needed for the assembly-descriptor...
		return addChild(jarElem, "assembly-descriptor", null);
  }

  /**
   * A null relativeTo appends; an empty array inserts before the first child element; otherwise
   * the child goes before the first existing child with one of the listed tags.
   */
  private static Element addChild(Element elem, String childTag, String[] relativeTo)
  {
		return addChildBefore(elem, childTag, findRelativeChild(elem, relativeTo));
  }

  private static Element addChildBefore(Element elem, String childTag, Element relativeTo)
  {
		// The child is created by the parent's owner document so it can be inserted into that
		// tree.
		Document        document            = elem.getOwnerDocument();
		Element         child               = document.createElement(childTag);

		return addChildBefore(elem, child, relativeTo);
  }

  /**
   * Keeps pretty-printed layout: the new child gets one tab more than the indentation text that
   * precedes the parent.
   */
  private static Element addChildBefore(Element elem, Element child, Element relativeTo)
  {
		Document        document            = elem.getOwnerDocument();
		// Computed for the child count check but not used below.
		boolean         hasNonwhiteChildren = findRelativeChild(elem, StringMisc.m_emptyStrArray) != null;
		Node            whitespace          = getPrevWhitespaceNode(elem); 
		String          origIndent;

		// Example: a parent preceded by "\n\t" gives the new node the text "\n\t\t"; a parent with
		// no preceding whitespace gives "\n\t".
		origIndent = (whitespace == null) ? "\n" : whitespace.getNodeValue();		
		whitespace = document.createTextNode(origIndent + "\t");		
		
		// An empty child receives the indentation node as its first text child; setElementText
		// later overwrites that node's value with the real text. A clone is then used in the
		// parent.
		if (child.getFirstChild() == null) {
				child.appendChild(whitespace); // Write new indentation node to <value> node
				whitespace = whitespace.cloneNode(true);
		}

		// Order becomes child, indentation, relativeTo, so the indentation now sits in front of
		// the element that follows.
		if (relativeTo != null) {
				elem.insertBefore(child, relativeTo);	// Insert into parent		
				elem.insertBefore(whitespace, relativeTo);
		} else {
				// When appending, a trailing whitespace node (the indentation before the parent's
				// end tag) stays last, giving indentation, child, trailing whitespace.
				Node	node = elem.getLastChild();		

				if (node == null || !isWhitespace(node)) {
						node = null;
				} 
				elem.insertBefore(whitespace, node);
				elem.insertBefore(child, node);
		}

		return child;
  }

  static Element addContainerTransaction(Element assemblyElem)
  {
    // getLegalFollowingTags returns null for container-transaction, so it is always appended at
    // the end.
    String[]     relativeTo = getLegalFollowingTags(assemblyElem, "container-transaction");

    return addChild(assemblyElem, "container-transaction", relativeTo);  
  }

  static Element addEJBRef(Element beanElem)
  {
    // Placed before any security-role-ref or resource-ref already present.
    String[]     relativeTo = getLegalFollowingTags(beanElem, "ejb-ref");

    return addChild(beanElem, "ejb-ref", relativeTo);  
  }

  static Element addEnterpriseBeans(Element jarElem)
  {
    // Placed before an existing assembly-descriptor, otherwise appended.
    String[]     relativeTo = { "assembly-descriptor" };

    return addChild(jarElem, "enterprise-beans", relativeTo);  
  }

  static Element addEntityBean(Element beansElem)
	{
    // session and entity are not required so no predecessor...
		return addChild(beansElem, "entity", null);
	}

  static Element addFieldRef(Element beanElem) 
  {
    // Placed before the first primkey-field, env-entry, ejb-ref, security-role-ref or resource-ref
    // found.
    String[]     relativeTo = getLegalFollowingTags(beanElem, "cmp-field");

    return addChild(beanElem, "cmp-field", relativeTo);  
  }

  static Element addMethodPermission(Element assemblyElem) 
  {
    // Placed before the first container-transaction, so permissions stay ahead of transactions.
    String[]     relativeTo = getLegalFollowingTags(assemblyElem, "method-permission");

    return addChild(assemblyElem, "method-permission", relativeTo);  
  }

  static Element addMethodRef(Element methodsElem)
  {
    // Inside a container-transaction the method goes before trans-attribute; for any other parent
    // the tag list is null and it is appended.
    String[]     relativeTo = getLegalFollowingTags(methodsElem, "method");

    return addChild(methodsElem, "method", relativeTo);  
  }

  // Properties are stored as env-entry elements
  static Element addProperty(Element beanElem) 
  {
    // Placed before any ejb-ref, security-role-ref or resource-ref already present.
    String[]     relativeTo = getLegalFollowingTags(beanElem, "env-entry");

    return addChild(beanElem, "env-entry", relativeTo);  
  }

  static Element addResourceRef(Element beanElem)
  {
		return addChild(beanElem, "resource-ref", null);
  }

  static Element addRole(Element assemblyElem)
  {
    // security-role gets an empty tag list, so it is inserted before the first child element of
    // the assembly descriptor.
    String[]    relativeTo = getLegalFollowingTags(assemblyElem, "security-role");

    return addChild(assemblyElem, "security-role", relativeTo);  
  }

  static Element addRoleRef(Element beanElem) 
  {
    // Placed before the first resource-ref, if any.
    String[]     relativeTo = getLegalFollowingTags(beanElem, "security-role-ref");

    return addChild(beanElem, "security-role-ref", relativeTo);  
  }

  static Element addSessionBean(Element beansElem)
	{
    // session and entity are not required so no predecessor...
		return addChild(beansElem, "session", null);
	}

  // int value		
  static void addValue(Element elem, String childTag, int value)
  {
		// Written as plain decimal text, e.g. 42 becomes "42".
		addValue(elem, childTag, String.valueOf(value)); 
  }

  // string value		
  static void addValue(Element elem, String childTag, String value)
  {
    // Adds one more child without removing existing ones; setValue removes them first.
    String[]     relativeTo = getLegalFollowingTags(elem, childTag);
    Element      child;

		child = addChild(elem, childTag, relativeTo);
		setElementText(child, value);
  }
    
  // boolean value		
  static void addValue(Element elem, String childTag, boolean value)
  {
		// Writes lower-case "true"/"false"; setValue writes "True"/"False".
		addValue(elem, childTag, (value) ? "true" : "false");
  } 

  // string array value...		
  static void addValue(Element elem, String childTag, String[] value)
  {
    // The first element goes at its DTD position; each later one is inserted before the first
    // element after the previous one, so the values stay together in array order.
    String[]     relativeTo = getLegalFollowingTags(elem, childTag);
    Element      child;
		int          ndx;

		// An empty array adds no element at all.
		if (value.length > 0) {
				child = addChild(elem, childTag, relativeTo);
				setElementText(child, value[0]);
				for (ndx = 1; ndx < value.length; ndx++) {
						// Example: with a following res-ref element, value[1] goes before that
						// element, just after value[0]; at the end of the list it is appended.
						child = addChildBefore(elem, childTag, getNextElement(child));
						setElementText(child, value[ndx]);
				}
				return;
		}
  } 

  static Element appendChild(Element elem, Element child)
  {
		// A null relativeTo makes addChildBefore append before any trailing whitespace.
		return addChildBefore(elem, child, null);
  }

  private Reader checkForDoctypeInXML(Reader reader) throws IOException
  {
		// The whole input is read into memory so its header can be checked and edited as a string
		// before parsing.
		StringWriter    writer = new StringWriter();

		StreamHelper.copyOut(reader, writer);

		String          str    = writer.toString();
		StringBuffer    buf;  
		int             insPos;

		buf                     = new StringBuffer(str);

		/*
		** Start with the default doc decl string, which allows version handling etc.
		*/
    m_docTypeStmt = m_doctypeXML;

    // Without a declaration the default one is used and the descriptor is marked dirty, since
    // saving will change its text.
    if ((PatternMatcher.isMatch(str, m_startXMLPattern, true)) == false) {
			/*
			** If <?xml version ...> is missing, use a default decl.
			*/
			m_tmpVersionStr = new String(m_xmlVersionString);
			setDirty(true);
    } else {
			// Make sure XML decl ends in a newline
			m_tmpVersionStr = str.substring(0, str.indexOf('>') + 1);
			m_tmpVersionStr += "\n";
		}

		/*
		** Insert the default <!DOCTYPE...> after the xml version if it's missing.
		*/
    if (PatternMatcher.isMatch(str, m_doctypeXMLPattern, true)) {
				int		ndx, end, docTypeStart;

				// Either quote style is accepted around the public id; ndx stays negative when the
				// DOCTYPE is not an ejb-jar one.
				ndx         = str.indexOf(m_doctypeXMLPrefix); 
				if (ndx < 0) {
						ndx = str.indexOf(m_doctypeXMLPrefixSglQuote); 
				}
				docTypeStart = ndx;
				if (ndx >= 0) {
						// Example: a public id ending in "JavaBeans 2.0//EN" gives ndx at '2', end
						// at the last '0' before "//", so m_versionStr is "2.0".
						ndx = StringMisc.skipWhite(str, ndx + m_doctypeXMLPrefix.length());
						end = str.indexOf("//", ndx);
						end = StringMisc.revSkipWhite(str, end - 1);
      
						m_versionStr	= str.substring(ndx, end + 1);
						if (m_versionStr == null) {
								throw new NullPointerException("Couldn't parse version str!");
						}
						// Keeps the original DOCTYPE statement so the writer reproduces its ids
						// instead of the default.
						end = str.indexOf('>', docTypeStart);
						if (end > 0) {
								m_docTypeStmt = str.substring(docTypeStart, end + 1);
						}
						m_addedDOCTYPE = false;
          } else {
              // A DOCTYPE that is not for ejb-jar is left in the text; the version falls back to
              // the current one and the added flag is set.
              m_versionStr = CURRENT_DTD_VERSION;
              m_addedDOCTYPE = true;
          }
    } else {
				int		ndx, end;

				// The DOCTYPE must follow the XML declaration, so it is inserted right after the
				// declaration's closing '>' or at offset 0 when there is none.
				if (PatternMatcher.isMatch(str, m_startXMLPattern, true)) {
						ndx = str.indexOf(m_startXMLPrefix);
						insPos = 0;
						if (ndx >= 0) {
								end = str.indexOf('>', ndx);
								insPos = end + 1;
						}
				} else {
						insPos = 0;
				}
        // Example: for input starting with <?xml version="1.0"?> (21 characters) insPos is 21.
        buf.insert(insPos, m_doctypeXML + "\n");
        m_versionStr = CURRENT_DTD_VERSION;
        m_addedDOCTYPE = true;
    }
    // Sets m_majorVersion and m_minorVersion from the version found or assumed above.
    parseVersion(m_versionStr);
		// Trimming drops whitespace ahead of the declaration, which must be the first thing in an
		// XML document.
		return new StringReader(buf.toString().trim());
  }

  /**
   * Serialized DOM text carries no XML declaration, so the one captured while loading, or the
   * default, is prepended here.
   */
  private String checkForXMLVersion(String str)
  {
		StringBuffer    buf;  

		buf = new StringBuffer(str);
		/*
		** If it's not there, just insert it (into the string!!)
		*/
		if (m_tmpVersionStr == null) {
				/*
 				** If <?xml version ...> is missing, use a default decl.
				*/
			m_tmpVersionStr = new String(m_xmlVersionString);
			setDirty(true);
		}	
    // Text that already starts with a declaration is returned unchanged apart from trimming.
    if (PatternMatcher.isMatch(str, m_startXMLPattern, true) == false) {
				buf.insert(0, m_tmpVersionStr);
			if (m_document != null) {
				m_document.createProcessingInstruction("xml", "version=\"1.0\" encoding=\"UTF-8\"");
			}
		}
		return buf.toString().trim();
  }

  public void error(SAXParseException exception) throws SAXException
  {
		// Recoverable parse errors become ErrorDesc entries in m_errs instead of exceptions.
		handleParserMsg(8, EJBIntrospectRSrc.getString(EJBIntrospectRSrc.STR_PARSER_ERROR) + 
																	getExceptionMessage(exception), exception);
  }

  public void fatalError(SAXParseException exception) throws SAXException
  {
		// Fatal parse errors are recorded the same way as ordinary errors.
		error(exception);
  }

  static Element findChild(Element root, String tagName)
  {
    // Wraps the single tag in an array so both overloads share one search.
    return findChild(root, StringMisc.toStringArray(tagName));
  }

  static Element findChild(Element root, String[] tagNames)
  {
    // Returns the first element the enumeration yields whose tag matches any name, ignoring case;
    // null when none matches.
    Enumeration 		     enumeration = new ElementEnumeration(root);
    Element            node;

    while (enumeration.hasMoreElements()) {
        node = (Element) enumeration.nextElement();
				if (StringMisc.containsIgnoreCase(tagNames, node.getTagName())) {
						return node;
				}
    }
    return null;
  }

  static Element findLastChild(Element root)
  {
    // Walks the whole enumeration and keeps the last element; null when there is none.
    Enumeration 		     enumeration = new ElementEnumeration(root);
    Element            node, lastNode = null;

    while (enumeration.hasMoreElements()) {
        node = (Element) enumeration.nextElement();
				lastNode = node;
    }
    return lastNode;
  }

  private static Element findRelativeChild(Element parent, String[] tags)
  {
		// Tag lists come from getLegalFollowingTags: null means append, empty means before the
		// first child element, otherwise before the first listed tag found.
		Enumeration			children;
		
		if (tags == null) {
				return null;
		} else if (tags.length == 0) {
				children = getChildren(parent);
				return (Element) children.nextElement();
		} else {
				children = getChildren(parent, tags);
				return (Element) children.nextElement();
		}
  }

  static Element getAssemblyDesc(Element jarElem)
  {
		Element     child = findChild(jarElem, "assembly-descriptor");

    return child;
  }

  static String getBeanName(Element bean)
  {
    return getElementText(findChild(bean, "ejb-name"));
  }

  static boolean getBooleanValue(Element elem, String childTag, boolean defValue)
  {
		Boolean     value;
		String      text  = getChildElementText(elem, childTag);

		// Returns defValue when the child is missing or AgConvert cannot turn its text into a
		// Boolean.
		if (text != null && (value = AgConvert.toBoolean(text)) != null) {
				return value.booleanValue();
		}
		return defValue;
  }

  static String getChildElementText(Element element, String tagName)
  {
		return getElementText(findChild(element, tagName));
  }

  static Enumeration getChildren(Element elem)
  {
		return new ElementEnumeration(elem);
  }

  static Enumeration getChildren(Element elem, String type)
  {
		return new ElementEnumeration(elem, type);
  } 

  static Enumeration getChildren(Element elem, String[] types)
  {
		return new ElementEnumeration(elem, types);
  } 

  static int getContainerTransactionAttr(Element trans)
  {
		// Codes, compared ignoring case: 0 for missing or unknown text, then NotSupported 1,
		// Supports 2, Required 3, RequiresNew 4, Mandatory 5, Never 6.
		String      text = getChildElementText(trans, "trans-attribute");

		if (text == null) {
				return 0;
		}
		
		if (text.equalsIgnoreCase("NotSupported")) {
				return 1;
		} else if (text.equalsIgnoreCase("Supports")) {
				return 2;
		} else if (text.equalsIgnoreCase("Required")) {
				return 3;
		} else if (text.equalsIgnoreCase("RequiresNew")) {
				return 4;
		} else if (text.equalsIgnoreCase("Mandatory")) {
				return 5;
		} else if (text.equalsIgnoreCase("Never")) {
				return 6;
		}
 	  return 0;
  }

  static Enumeration getContainerTransactionMethods(Element trans)
  {
    return getChildren(trans, "method");
  }

  static Enumeration getContainerTransactions(Element assemblyDesc)
  {
    return getChildren(assemblyDesc, "container-transaction");
  }
  
  static String getDescription(Element element)
  {
    return getElementText(findChild(element, "description"));
  }

  static Element getEJBBeans(Element jarElem)
  {
		Element     child = findChild(jarElem, "enterprise-beans");

    return child;
  }

  static String getEJBRefHomeClassName(Element ejbRef)
  {
    return getElementText(findChild(ejbRef, "home"));
  }

  static String getEJBRefLink(Element ejbRef)
  {
    return getElementText(findChild(ejbRef, "ejb-link"));
  }

  static String getEJBRefName(Element ejbRef)
  {
    return getElementText(findChild(ejbRef, "ejb-ref-name"));
  }

  static String getEJBRefRemoteClassName(Element ejbRef)
  {
    return getElementText(findChild(ejbRef, "remote"));
  }

  static int getEJBRefType(Element ejbRef)
  {
    // Entity maps to 1 and Session to 0, ignoring case; anything else, missing included, gives -1.
    String      text = getElementText(findChild(ejbRef, "ejb-ref-type"));

    if (text != null) {
        if (text.equalsIgnoreCase("Entity")) {
            return 1;
        } else if (text.equalsIgnoreCase("Session")) {
            return 0;
        }
    } 
    return -1;
  }

  static Enumeration getEJBRefs(Element bean)
  {
		return getChildren(bean, "ejb-ref");
  }

  static String getElementText(Element node)
  {
		// Only the first child is read, and only when it is a text node; a missing element or one
		// starting with another kind of node gives null.
		Node        textNode = getElementTextNode(node);
		
		if (textNode != null) {
			return textNode.getNodeValue();
		}
		return null;
	}

  static Node getElementTextNode(Element node)
  {
		if (node != null) {
				Node    textNode = node.getFirstChild();

				// Text after a leading comment or a second text node is not considered.
				if (textNode != null && textNode.getNodeType() == Node.TEXT_NODE) {
						return textNode;
				}
		}
		return null;
	}

	static Enumeration getEnvironment(Element bean)
	{
		return getChildren(bean, "env-entry");
	}

  /**
   * Builds the message shown to the user from the exception's ids, line and column.
   */
  private String getExceptionMessage(SAXParseException exception)
  {
		String  publicId = exception.getPublicId();
		String  systemId = exception.getSystemId();
		int     lineNumber = exception.getLineNumber();
		int     columnNumber = exception.getColumnNumber();
		String  location = "";
		String  msg;

		if (publicId != null) {
				location += " '" + publicId + "'";
		}
		if (systemId != null) {
				location += " '" + systemId + "'";
		}
		if (lineNumber != -1) {
				/* Since we add a doctype, but don't tell the user that, user line numbers will be off
				** by one...
				*/
				if (m_addedDOCTYPE) {
						lineNumber -= 1;
				}
				location += " line " + lineNumber;
		}
		if (columnNumber != -1) {
				location += " column " + columnNumber;
		}
		// A wrapped exception's message is preferred, since it names the underlying cause.
		Exception	ex = exception;

		if (exception.getException() != null) {
				ex = exception.getException();
		} 
		msg = ex.getMessage();
		// Some exceptions carry no message; the class name is used so the entry is never empty.
		if (msg == null) {
				msg = "An XML error occurred: " + ex.getClass().getName() + ".";
		}
		if (location.length() > 0) {
				msg += " Error location:" + location;
		}
		return msg;
  }

	/**
	 * Each getFollowing helper appends the tags that may come after one tag and then calls the
	 * helper of the last tag it added, so the list covers every later sibling in DTD order.
	 */
	private static void getFollowingAssemblyDesc(Vector v)
	{
		v.addElement("ejb-client-jar");
	}

	private static void getFollowingDisplayName(Vector v)
	{
		v.addElement("small-icon");
		getFollowingSmallIcon(v);
	}

	private static void getFollowingEJBClass(Vector v)
	{
		v.addElement("session-type");
		v.addElement("transaction-type");
		v.addElement("persistence-type");
		getFollowingPersistenceType(v);
	}

	/**
	 * ejb-name appears both in a bean and in a method element, so the followers for both contexts
	 * are added.
	 */
	private static void getFollowingEJBName(Vector v)
	{
		v.addElement("home");
		v.addElement("method-intf");
		getFollowingHome(v);
		getFollowingMethodInterface(v);
	}

	private static void getFollowingEJBRef(Vector v)
	{
		v.addElement("security-role-ref");
		getFollowingRoleRef(v);
	}

	private static void getFollowingEJBRefName(Vector v)
	{
		v.addElement("ejb-ref-type");
		getFollowingEJBRefType(v);
	}

	/**
	 * Example: for ejb-ref-type the list starts home, remote, ejb-link, ejb-class, session-type,
	 * and goes on through the bean's later tags.
	 */
	private static void getFollowingEJBRefType(Vector v)
	{
		v.addElement("home");
		getFollowingHome(v);
	}

	private static void getFollowingEnterpriseBeans(Vector v)
	{
		v.addElement("assembly-descriptor");
		getFollowingAssemblyDesc(v);
	}

	private static void getFollowingEnvProp(Vector v)
	{
		v.addElement("ejb-ref");
		getFollowingEJBRef(v);
	}

	private static void getFollowingEnvPropName(Vector v)
	{
		v.addElement("env-entry-type");
		getFollowingEnvPropType(v);
	}

	private static void getFollowingEnvPropType(Vector v)
	{
		v.addElement("env-entry-value");
	}

	private static void getFollowingField(Vector v)
	{
		v.addElement("primkey-field");
		getFollowingPrimKeyField(v);
	}

	private static void getFollowingHome(Vector v)
	{
		v.addElement("remote");
		getFollowingRemote(v);
	}

	private static void getFollowingLargeIcon(Vector v)
	{
		v.addElement("enterprise-beans");
		getFollowingEnterpriseBeans(v);
	}

	private static void getFollowingMethodInterface(Vector v)
	{
		v.addElement("method-name");
		getFollowingMethodName(v);
	}

	private static void getFollowingMethodName(Vector v)
	{
		v.addElement("method-params");
	}

	private static void getFollowingPersistenceType(Vector v)
	{
		v.addElement("prim-key-class");
		getFollowingPrimKeyClass(v);
	}

	private static void getFollowingPrimKeyClass(Vector v)
	{
		v.addElement("reentrant");
		getFollowingReentrant(v);
	}

	private static void getFollowingPrimKeyField(Vector v)
	{
		v.addElement("env-entry");
		getFollowingEnvProp(v);
	}

	private static void getFollowingReentrant(Vector v)
	{
		v.addElement("cmp-field");
		getFollowingField(v);
	}

	/**
	 * ejb-link (inside ejb-ref) and ejb-class (inside a bean) both follow remote; only tags
	 * present in the real parent affect where the insertion happens.
	 */
	private static void getFollowingRemote(Vector v)
	{
		v.addElement("ejb-link");
		v.addElement("ejb-class");
		getFollowingEJBClass(v);
	}

	private static void getFollowingResourceRefName(Vector v)
	{
		v.addElement("res-type");
		getFollowingResourceType(v);
	}

	private static void getFollowingResourceType(Vector v)
	{
		v.addElement("res-auth");
	}

	/**
	 * role-link follows role-name in a security-role-ref; method follows it in a
	 * method-permission.
	 */
	private static void getFollowingRoleName(Vector v)
	{
		v.addElement("method");
		v.addElement("role-link");
	}

	private static void getFollowingRoleRef(Vector v)
	{
		v.addElement("resource-ref");
	}

	private static void getFollowingSessionType(Vector v)
	{
		v.addElement("transaction-type");
		getFollowingTransactionType(v);
	}

	private static void getFollowingSmallIcon(Vector v)
	{
		v.addElement("large-icon");
		getFollowingLargeIcon(v);
	}

	private static void getFollowingTransactionType(Vector v)
	{
		v.addElement("env-entry");
		getFollowingEnvProp(v);
	}

  static String getHomeClassName(Element bean) {
		return getElementText(findChild(bean, "home"));
  }

  static String getImplClassName(Element bean) {
		return getElementText(findChild(bean, "ejb-class"));
  }

  static int getIntValue(Element elem, String childTag, int defValue)
  {
		Integer     value;
		String      text  = getChildElementText(elem, childTag);

		if (text != null && (value = AgConvert.toInteger(text)) != null) {
				return value.intValue();
		}
		return defValue;
  }

  public EJBJarDesc getJarDesc()
  {
    return m_jarDesc;
  }

  static Element getJarDesc(Element rootElem)
  {
    return findChild(rootElem, "ejb-jar");
  }

  /**
   * Gives the tags that may follow childTag inside elem, so addChild can insert it before the
   * first of them that exists.
   */
  private static String[] getLegalFollowingTags(Element elem, String childTag)
  {
		Vector      v = new Vector();
		String      elemTag = elem.getTagName();

		// description and security-role go first, so an empty list inserts them before every other
		// child element.
		if (childTag.equalsIgnoreCase("description") || childTag.equalsIgnoreCase("security-role")) {
				return StringMisc.m_emptyStrArray;
		} else if (childTag.equalsIgnoreCase("ejb-client-jar") ||
			childTag.equalsIgnoreCase("session") ||
			childTag.equalsIgnoreCase("entity") ||
			childTag.equalsIgnoreCase("field-name") ||
			childTag.equalsIgnoreCase("env-entry-value") ||
			childTag.equalsIgnoreCase("ejb-link") ||
			childTag.equalsIgnoreCase("role-link") ||
			childTag.equalsIgnoreCase("resource-ref") ||
			childTag.equalsIgnoreCase("res-auth") ||
			childTag.equalsIgnoreCase("method-param") ||
			childTag.equalsIgnoreCase("method-params") ||
			childTag.equalsIgnoreCase("container-transaction") ||
			childTag.equalsIgnoreCase("trans-attribute")) {
				// No known following tags
				return null;
		} else if (childTag.equalsIgnoreCase("method")) {
				// In a method-permission, method is the last tag, so it is appended; in a
				// container-transaction it comes before trans-attribute.
				if (!elemTag.equalsIgnoreCase("container-transaction")) {
						return null;
				}
				v.addElement("trans-attribute");
		} else if (childTag.equalsIgnoreCase("role-name")) {
				// Inside a security-role, role-name is the last tag and is appended.
				if (elemTag.equalsIgnoreCase("security-role")) {
						return null;
				}
				getFollowingRoleName(v);
		} else if (childTag.equalsIgnoreCase("security-role-ref")) {
				getFollowingRoleRef(v);
		} else if (childTag.equalsIgnoreCase("method-permission")) {
				v.addElement("container-transaction");
		} else if (childTag.equalsIgnoreCase("env-entry-name")) {
				getFollowingEnvPropName(v);
		} else if(childTag.equalsIgnoreCase("env-entry-type")) {
				getFollowingEnvPropType(v);
		} else if(childTag.equalsIgnoreCase("res-ref-name")) {
				getFollowingResourceRefName(v);
		} else if (childTag.equalsIgnoreCase("res-type")) {
				getFollowingResourceType(v);
		} else if (childTag.equalsIgnoreCase("env-entry")) {
				getFollowingEnvProp(v);
		} else if (childTag.equalsIgnoreCase("ejb-ref")) {
				getFollowingEJBRef(v);
		} else if (childTag.equalsIgnoreCase("ejb-ref-name")) {
				getFollowingEJBRefName(v);
		} else if (childTag.equalsIgnoreCase("display-name")) {
				getFollowingDisplayName(v);
		} else if (childTag.equalsIgnoreCase("small-icon")) {
				getFollowingSmallIcon(v);
		} else if (childTag.equalsIgnoreCase("large-icon")) {
				getFollowingLargeIcon(v);
		} else if (childTag.equalsIgnoreCase("enterprise-beans")) {
				getFollowingEnterpriseBeans(v);
		} else if (childTag.equalsIgnoreCase("assembly-descriptor")) {
				getFollowingAssemblyDesc(v);
		} else if (childTag.equalsIgnoreCase("ejb-ref-type")) {
				getFollowingEJBRefType(v);
		} else if (childTag.equalsIgnoreCase("ejb-name")) {
				getFollowingEJBName(v);
		} else if (childTag.equalsIgnoreCase("home")) {
				getFollowingHome(v);
		} else if (childTag.equalsIgnoreCase("remote")) {
				getFollowingRemote(v);
		} else if (childTag.equalsIgnoreCase("ejb-class")) {
				getFollowingEJBClass(v);
		} else if (childTag.equalsIgnoreCase("persistence-type")) {
				getFollowingPersistenceType(v);
		} else if (childTag.equalsIgnoreCase("session-type")) {
				getFollowingSessionType(v);
		} else if (childTag.equalsIgnoreCase("transaction-type")) {
				getFollowingTransactionType(v);
		} else if (childTag.equalsIgnoreCase("prim-key-class")) {
				getFollowingPrimKeyClass(v);
		} else if (childTag.equalsIgnoreCase("reentrant")) {
				getFollowingReentrant(v);
		} else if (childTag.equalsIgnoreCase("cmp-field")) {
				getFollowingField(v);
		} else if (childTag.equalsIgnoreCase("primkey-field")) {
				getFollowingPrimKeyField(v);
		} else if (childTag.equalsIgnoreCase("method-intf")) {
				getFollowingMethodInterface(v);
		} else if (childTag.equalsIgnoreCase("method-name")) {
				getFollowingMethodName(v);
		} else if (childTag.equalsIgnoreCase("role-name")) {
				getFollowingRoleName(v);
		} 
		// The Vector becomes a String array; an empty list leads addChild to insert before the
		// first child element.
		return (String[]) Misc.vectorToArray(v, 
								(stringClass != null) ? stringClass : (stringClass =
                classForName("java.lang.String")));
  }    
    
  public int getMajorVersion()
  {
    return m_majorVersion;
  }    

  static String getMethodBeanName(Element method)
  {
		return getChildElementText(method, "ejb-name");
  }

  static int getMethodInterface(Element method)
  {
		// Codes: 0 when method-intf is missing, 1 for home, 2 for remote, ignoring case, -1 for
		// any other text.
		String      value = getChildElementText(method, "method-intf");
	
		if (value == null) {
				return 0;
		} else if (value.equalsIgnoreCase("home")) {
				return 1;
		} else if (value.equalsIgnoreCase("remote")) {
				return 2;
		}
		return -1;
  }

  static String getMethodName(Element method)
  {
		return getChildElementText(method, "method-name");
  }

  static String[] getMethodParams(Element method)
  {
		Element     methodParams;
		
		methodParams = findChild(method, "method-params");
		// A method without method-params yields an empty array; an empty method-param element
		// yields a null entry.
		if (methodParams == null) {
				return StringMisc.m_emptyStrArray;
		}
    Enumeration enumeration = new ElementEnumeration(methodParams, "method-param");
    Vector      v = new Vector();
    Element     elem;

    while (enumeration.hasMoreElements()) {
        elem = (Element) enumeration.nextElement();
        v.addElement(getElementText(elem));
    }
		return (String[]) Misc.vectorToArray(v, 
								(stringClass != null) ? stringClass : (stringClass =
                classForName("java.lang.String")));
  }

  static Enumeration getMethodPermissionMethods(Element methodPerm)
  {
    return new ElementEnumeration(methodPerm, "method");
  }

  static String[] getMethodPermissionRoleNames(Element methodPerm)
  {
    // Collects each role-name's text in document order; an empty role-name gives a null entry.
    Enumeration enumeration = new ElementEnumeration(methodPerm, "role-name");
    Vector      v = new Vector();
    Element     roleName;

    while (enumeration.hasMoreElements()) {
        roleName = (Element) enumeration.nextElement();
        v.addElement(getElementText(roleName));
    }
		return (String[]) Misc.vectorToArray(v, 
								(stringClass != null) ? stringClass : (stringClass =
                classForName("java.lang.String")));
  }

  static Enumeration getMethodPermissions(Element assemblyDesc)
  {
    return getChildren(assemblyDesc, "method-permission");
  }

  public int getMinorVersion()
  {
    return m_minorVersion;
  }    

	static Element getNextElement(Element elem)
	{
		if (elem == null) {
				return null;
		}
		Node	node; 

		// Skips text, comment and other non-element siblings; returns null at the end of the
		// parent.
		for (node = elem.getNextSibling(); node != null && node.getNodeType() != Node.ELEMENT_NODE; 
																				node = node.getNextSibling());

		return (Element) node;
	}

	static String getNodeTypeStr(int nodeType)
  {
		switch (nodeType) {
		case Node.ATTRIBUTE_NODE:
			return "ATTRIBUTE_NODE";
		case Node.CDATA_SECTION_NODE:
			return "CDATA_SECTION_NODE";
		case Node.COMMENT_NODE:
			return "COMMENT_NODE";
		case Node.DOCUMENT_FRAGMENT_NODE:
			return "DOCUMENT_FRAGMENT_NODE";
		case Node.DOCUMENT_NODE:
			return "DOCUMENT_NODE";
		case Node.DOCUMENT_TYPE_NODE:
			return "DOCUMENT_TYPE_NODE";
		case Node.ELEMENT_NODE:
			return "ELEMENT_NODE";
		case Node.ENTITY_NODE:
			return "ENTITY_NODE";
		case Node.ENTITY_REFERENCE_NODE:
			return "ENTITY_REFERENCE_NODE";
		case Node.NOTATION_NODE:
			return "NOTATION_NODE";
		case Node.PROCESSING_INSTRUCTION_NODE:
			return "PROCESSING_INSTRUCTION_NODE";
		case Node.TEXT_NODE:
			return "TEXT_NODE ";
		}
    // Unknown codes come out as the number followed by " ???".
    return nodeType + " ???";
  }

	static int getPersistenceType(Element bean)
	{
    // Codes: Bean 0, Container 1, ignoring case; missing or other text gives -1.
    String      strType = getElementText(findChild(bean, "persistence-type"));

    if (strType == null) {
      return -1;
    }
    if (strType.equalsIgnoreCase("Bean")) {
        return 0;
    } else if (strType.equalsIgnoreCase("Container")) {
        return 1;
    }
    return -1;
	}

  static Enumeration getPersistentFields(Element entityBean)
  {
    return getChildren(entityBean, "cmp-field");
  }

	static Node getPrevWhitespaceNode(Element elem)
	{
		if (elem == null) {
				return null;
		}

		// Only the directly preceding sibling counts, and only if it is whitespace-only text; this
		// is the indentation that addChildBefore copies.
		Node	node = elem.getPreviousSibling();

		if (node == null || !isWhitespace(node)) {
				return null;
		}
		return node;
	}

  static String getPrimaryKeyClassName(Element bean)
  {
    return getElementText(findChild(bean, "prim-key-class"));
  }

  static String getPrimaryKeyField(Element bean)
  {
    return getElementText(findChild(bean, "primkey-field"));
  }

  static String getRemoteClassName(Element bean) {
		return getElementText(findChild(bean, "remote"));
  }

  static int getResourceAuthType(Element resRef)
  {
		String      type = getElementText(findChild(resRef, "res-auth"));

		// Empty or missing res-auth gives -1; Application 0, Container 1, ignoring case; other
		// text -1.
		if (StringMisc.isEmpty(type)) {
				return -1;
		}
		if (type.equalsIgnoreCase("Application")) {
				return 0;
			} else if (type.equalsIgnoreCase("Container")) {
					return 1;
			}
			return -1;
  }

  static String getResourceRefName(Element resRef) {
		return getElementText(findChild(resRef, "res-ref-name"));
  }

  static Enumeration getResourceRefs(Element bean)
  {
		return getChildren(bean, "resource-ref");
  }

  static String getResourceType(Element resRef) {
		return getElementText(findChild(resRef, "res-type"));
  }

  static Enumeration getRoleRefs(Element bean)
  {
    return getChildren(bean, "security-role-ref");
  }

  static Enumeration getRoles(Element assemblyDesc)
  {
    return getChildren(assemblyDesc, "security-role");
  }

	Element getRootElement()
	{
		// Depends on m_document, which is set only after a parse in which the DTD was resolved.
		return m_document.getDocumentElement();
	}

  static int getSessionType(Element bean)
	{
    String      strType;

    // Entity beans have no session type.
    if (isEntityBean(bean)) {
        return -1;
    }
		strType = getElementText(findChild(bean, "session-type"));
		// A missing session-type counts as stateful (1); isStatefulSessionBean instead returns
		// false in that case.
		if (strType == null || strType.equalsIgnoreCase("Stateful")) {
				return 1;
			} else if (strType.equalsIgnoreCase("Stateless")) {
					return 0;
			}
			return -1;
  }

	static String[] getStringArrayValue(Element elem, String childTag, String[] defValue)
  {
    // Texts are returned in document order; elements without a leading text node give null
    // entries.
    Enumeration 		     enumeration = new ElementEnumeration(elem, childTag);
    Vector             v = new Vector();

    while (enumeration.hasMoreElements()) {
        v.addElement(getElementText((Element) enumeration.nextElement()));
    }
		return (String[]) Misc.vectorToArray(v, 
								(stringClass != null) ? stringClass : (stringClass =
                classForName("java.lang.String")));
  }
  	
	static String getStringValue(Element elem, String childTag, String defValue)
  {
		String      text  = getChildElementText(elem, childTag);

		return (text == null) ? defValue : text;
  }

  static int getTransactionType(Element bean)
	{
    String      strType;

    if (isEntityBean(bean)) {
        return -1;
    }
		strType = getElementText(findChild(bean, "transaction-type"));
		// Entity beans give -1; a missing transaction-type counts as container managed (1), Bean
		// is 0, other text -1.
		if (strType == null || strType.equalsIgnoreCase("Container")) {
				return 1;
			} else if (strType.equalsIgnoreCase("Bean")) {
					return 0;
			}
			return -1;
  }

  public static boolean getValidatingMode()
  {
    return m_validatingXML;
  }

  public String getVersionStr()
  {
    return m_versionStr;
  }

  String getXML()
  {
		CharArrayWriter   writer = new CharArrayWriter();
		// Serializes the current DOM, then checkForXMLVersion puts the XML declaration back in
		// front.
		XMLStreamer       streamer = new XMLStreamer();

		streamer.write(m_document, writer);

		return checkForXMLVersion(writer.toString());
  }

  private void handleParserMsg(int level, String msg, Exception e)
  {
    // Appends to m_errs, so it only works while init holds the caller's error vector.
    m_errs.addElement(new ErrorDesc(level, msg, e, Resources.getIC().getString(136),
                                         m_errParagraph, StringMisc.toStringArray(EJBIntrospectRSrc.getString(EJBIntrospectRSrc.STR_XML_DESC))));
  }

  private void init(EJBClassCache cache, Reader input, MetaData jarMeta, Vector errMsgs) throws Exception
  {
		// Must run first: it sets the version fields, m_docTypeStmt, m_tmpVersionStr and
		// m_addedDOCTYPE, which the error messages and the writer rely on.
		input = checkForDoctypeInXML(input);

	m_cache = cache;
	m_meta  = jarMeta;
		
		DOMParser	parser = new DOMParser();

		// Validation follows the static flag, so setValidatingMode changes every later parse in
		// every instance.
		parser.setFeature("http://xml.org/sax/features/validation", m_validatingXML);
		((XMLParser) parser).setErrorHandler(this);

		// Parses the edited text returned above, not the original reader.
		InputSource   source = new InputSource(input);

    ((XMLParser) parser).setEntityResolver(new DTDResolver());

    // Set before parsing so error, warning and fatalError have a vector to append to.
    m_errs = errMsgs;

    // Exceptions escaping the parser are recorded as catastrophic entries, not rethrown, so init
    // carries on to the DTD check.
    try {
        ((XMLParser) parser).parse(source);
    } catch (Exception ex) {
        String  msg = ex.getMessage();

        if (ex instanceof SAXParseException) {
            msg = getExceptionMessage((SAXParseException) ex);
        }	
        errMsgs.addElement(new ErrorDesc(ErrorDesc.ED_LEVEL_CATASTROPHIC, EJBIntrospectRSrc.getString(EJBIntrospectRSrc.STR_PARSER_ERROR) + 
					msg, ex, Resources.getIC().getString(136),
					m_errParagraph, StringMisc.toStringArray(EJBIntrospectRSrc.getString(EJBIntrospectRSrc.STR_XML_DESC))));
    }
  
    // The DTD is served only through DTDResolver; if it never ran for an ejb-jar system id, the
    // descriptor is reported as lacking a usable DOCTYPE and the earlier document is kept.
    if (!m_resolvedDtd) {
				fatalError(new SAXParseException(
								EJBIntrospectRSrc.getIC().getString(EJBIntrospectRSrc.ERR_EXCEPTION_DOCTYPE_XML_STMT), null, null, 0, 0));
    } else {
				m_document = parser.getDocument();
				if (!m_usingAltDD) {
						m_jarDesc = new EJBJarDesc(m_cache, m_document.getDocumentElement(), jarMeta);
				}
				if (m_meta != null) {
						// Stores the text as getXML produces it, so it includes any declaration or
						// DOCTYPE added during loading.
						m_meta.setValue("EJBDescriptor", getXML());
				}
    }
    // Cleared so later parser callbacks cannot reach the caller's vector.
    m_errs = null;
  }

  public boolean isDirty() {
      return m_dirty;
  }

	static boolean isEntityBean(Element bean) {
    return bean.getTagName().equalsIgnoreCase("entity");
	} 

	static boolean isReentrant(Element bean)
	{
    String strText = getElementText(findChild(bean, "reentrant"));
      
    // Only a missing element or "False" (any case) gives false; any other text, such as "yes",
    // counts as reentrant.
    if (strText == null || strText.equalsIgnoreCase("False")) {
        return false;
    }
    return true;
	}

	static boolean isStatefulSessionBean(Element bean)
	{
    // A missing session-type yields false here, unlike getSessionType.
    return "Stateful".equalsIgnoreCase(getChildElementText(bean, "session-type"));
	}

	static boolean isStatelessSessionBean(Element bean)
	{
    return "Stateless".equalsIgnoreCase(getChildElementText(bean, "session-type"));
	}

	private static boolean isWhitespace(Node node)
	{
		return (node.getNodeType() == Node.TEXT_NODE && StringMisc.isWhitespace(node.getNodeValue()));
	}

  void merge(EJBDeploymentDesc desc, MetaData jarMeta, Vector errors)
  {
		// A descriptor without a jar description contributes nothing; otherwise merging needs this
		// one's jar description.
		EJBJarDesc	theirJarDesc = desc.getJarDesc();

		if (theirJarDesc == null) {
				return;
		}
		EJBJarDesc	jarDesc = getJarDesc();
		jarDesc.merge(theirJarDesc, jarMeta, errors);
  }

  private void parseVersion(String versionStr)
  {
    int      ndx;

    // Example: "1.1" sets major 1 and minor 1; "2" has no dot and "1.x" fails to parse, both
    // giving -1 for each.
    ndx = versionStr.indexOf('.');
    try {
      if (ndx > 0) {
          m_majorVersion = Integer.parseInt(versionStr.substring(0, ndx));
          m_minorVersion = Integer.parseInt(versionStr.substring(ndx+1));
      } else {
          m_minorVersion = -1;
          m_majorVersion = -1;
      }
    } catch (NumberFormatException e) {
      m_minorVersion = -1;
      m_majorVersion = -1;
    }
  }

  public void print(int indent)
  {
  System.out.println(Misc.getIndent(indent) + "EJBDeploymentDesc:");
  // Requires m_jarDesc, which exists only after a successful load.
  m_jarDesc.print(indent + 1);
  }

  static void remove(Element elem)
  {
		// A detached element has no parent and is left as is.
		Node      parent = elem.getParentNode();

		if (parent == null) {
				return;
		}

		Node      precedingWhitespaceNode = elem.getPreviousSibling();

		// The preceding indentation node is removed too, so no empty indented line is left behind.
		if (precedingWhitespaceNode != null && isWhitespace(precedingWhitespaceNode)) {
				parent.removeChild(precedingWhitespaceNode);
		}
		parent.removeChild(elem);
	}

  static void removeValue(Element elem, String childTag)
  {
    // Removes every child with this tag, not only the first.
    Enumeration children = getChildren(elem, childTag);
		Element			child;

		while (children.hasMoreElements()) {
				child = (Element) children.nextElement();
				remove(child);
		}
  }

  static void removeValue(Element elem, String childTag, String value)
  {
    Enumeration children = getChildren(elem, childTag);
		Element			child;

		while (children.hasMoreElements()) {
				child = (Element) children.nextElement();
				String  text = getElementText(child);

				// Unlike tag matching, the value comparison is exact and case-sensitive.
				if (text != null && text.equals(value)) {
						remove(child);
				}
		}
  }

	static void setDescription(Element element, String desc) {
		setValue(element, "description", desc);
	}

  void setDirty(boolean isDirty) {
      m_dirty = isDirty;
  }

  static void setElementText(Element elem, String text)
  {
		// Overwrites the first text child (often the indentation node added by addChildBefore), or
		// appends a new text node when there is none.
		Node	textNode = getElementTextNode(elem);

		if (textNode == null) {
			textNode = elem.getOwnerDocument().createTextNode("");
			elem.appendChild(textNode);
		}
		textNode.setNodeValue(text);
	}

  static void setMethodParams(Element method, String[] params)
  {
		Element     methodParams = findChild(method, "method-params");

		// A null array removes the whole method-params element; an empty array keeps or creates an
		// empty method-params element.
		if (params == null) {
				if (methodParams != null) {
						remove (methodParams);
				}
				return;
		}
		// Existing params are cleared so the new list replaces them instead of being added after
		// them.
		if (methodParams != null) {
				removeValue(methodParams, "method-param");
		} else {
				String[]        relativeTo = getLegalFollowingTags(method, "method-params");

				methodParams = addChild(method, "method-params", relativeTo);
		}
		addValue(methodParams, "method-param", params);
  }

    public static boolean setValidatingMode(boolean useValidating)
    {
        // Returns the previous mode so callers can restore it.
        boolean result = m_validatingXML;

        m_validatingXML = useValidating;
        return result;
    }

    // int value		
    static void setValue(Element elem, String childTag, int value)
    {
				setValue(elem, childTag, String.valueOf(value)); 
    }

    // string value		
    static void setValue(Element elem, String childTag, String value)
    {
				// Removes all existing children with the tag first, so exactly one remains
				// afterwards.
				removeValue(elem, childTag);
				addValue(elem, childTag, value);
    }
    
    // boolean value		
    static void setValue(Element elem, String childTag, boolean value)
    {
				// Writes capitalized "True"/"False", unlike addValue's lower-case form.
				setValue(elem, childTag, (value) ? "True" : "False");
    } 

    // string array value...		
    static void setValue(Element elem, String childTag, String[] value)
    {
				removeValue(elem, childTag);
				addValue(elem, childTag, value);
    } 

    void setXML(AgoEditBuffer buf, Vector errMsgs)
    {
				// Uses the buffer's text and re-parses it through the string overload.
				setXML(buf.toString(), errMsgs);
    }

    public void setXML(File altDDFile, Vector errMsgs)
    {
			Reader          input = null;

			try {
        input = new FileReader(altDDFile);

        // Re-parses and replaces the document and jar description; exceptions from init are caught
        // and not rethrown, so problems show up only in errMsgs.
        init(m_cache, input, m_meta, errMsgs);
        setDirty(true);
			} catch (Exception e) {
			} finally {
				try {
						if (input != null) {
								input.close();
						}
				} catch (IOException e) {
				}
			}
    }

    void setXML(String str, Vector errMsgs)
    {
			try {
        Reader    input = new StringReader(str);

        // Same reload as the file overload, reading from the given text.
        init(m_cache, input, m_meta, errMsgs);
        setDirty(true);
			} catch (Exception e) {
			}
    }

  public void warning(SAXParseException exception) throws SAXException
  {
		// Warnings are recorded like errors but at level 1 instead of 8.
		handleParserMsg(1, EJBIntrospectRSrc.getString(EJBIntrospectRSrc.STR_PARSER_WARNING) + 
																getExceptionMessage(exception), exception);
  }   

	static Class classForName(String className)
	{
		try {
				return Class.forName(className);
		} catch (ClassNotFoundException forName) {
				// Turns the checked exception into an error so the lazy stringClass initializers
				// need no try block.
				throw new NoClassDefFoundError(forName.getMessage());
		}
	}

	/** Escapes the characters that XML text cannot hold as they are. */
	static String escapeText(String text)
	{
		StringBuffer	buf = new StringBuffer();

		// Example: "a<b&c" becomes "a&lt;b&amp;c"; quotes are left as they are, which text content
		// permits.
		for (int ndx = 0; ndx < text.length(); ndx++) {
				char	ch = text.charAt(ndx);

				if (ch == '&') {
						buf.append("&amp;");
				} else if (ch == '<') {
						buf.append("&lt;");
				} else if (ch == '>') {
						buf.append("&gt;");
				} else {
						buf.append(ch);
				}
		}
		return buf.toString();
	}

  /**
   * Inner class so it can set the outer instance's m_resolvedDtd when it serves the DTD.
   */
  private class DTDResolver implements EntityResolver {
    private PatternMatcher m_systemIdMatcher = 
										    new PatternMatcher(m_doctypeSystemIdPattern, true);

    public InputSource resolveEntity(String publicId, String systemId) {
      // Only ejb-jar DTD system ids are answered from the bundled resource, so no network fetch is
      // attempted for them.
      if (systemId != null && m_systemIdMatcher.isMatch(systemId)) {
          try {
              InputStream istream = 
								EJBIntrospectRSrc.getDataStream("ejb-jar.dtd");
	      // A missing resource returns null, which leaves resolution to the parser and leaves
	      // m_resolvedDtd false.
	      if (istream == null) {
							return null;
	      }
              m_resolvedDtd = true;
              // The bundled DTD is read as UTF-8.
              Reader reader = new InputStreamReader(istream, "UTF8");
	    				return new InputSource(reader);
          } catch (UnsupportedEncodingException e) {
          }
      }
      // Other external entities are not loaded
      return new InputSource(new StringReader(""));
    }
  }

  /**
   * Writes a DOM back as XML text by walking it depth first.
   */
  private class XMLStreamer
  {
    public XMLStreamer()
    {
    }

    public void write(Document desc, File file)
    throws FileNotFoundException, IOException 
    {
      FileOutputStream stream;

      stream = new FileOutputStream(file);
      // The stream is closed after writing; a PrintWriter wrapper flushes it first.
      write(desc, stream);
      stream.close();
    }

    public void write(Document desc, OutputStream output)
    {
      write(desc, new PrintWriter(output));
    }

    public void write(Document desc, Writer writer)
    {
      PrintWriter pwriter;

      // Reuses an existing PrintWriter, otherwise wraps the writer; the flush pushes buffered text
      // through either way.
      if (!(writer instanceof PrintWriter)) {
          pwriter = new PrintWriter(writer);
      } else {
          pwriter = (PrintWriter) writer;
      }
      writeNode(pwriter, desc);
      pwriter.flush();
    }

    public void write(Document desc, String fileName)
    throws FileNotFoundException, IOException 
    {
      write(desc, new File(fileName));
    }

    /**
     * Prints each node's own markup, then its children in order, then the end tag for elements.
     */
    private void writeNode(PrintWriter output, Node node)
    {
      if (node == null) {
          return;
      }

      int       nodeType = node.getNodeType();
      String    nodeName = node.getNodeName();

      // handle the node, close tags later
      switch (nodeType) {
	case Node.ELEMENT_NODE: {
			// Each element is written as a start tag carrying only its name.
			output.print("<" + nodeName + ">");
			break;
	} // ELEMENT NODE      
	case Node.TEXT_NODE:
			// Text goes through escapeText so '&', '<' and '>' in values do not break the output.
			output.print(escapeText(node.getNodeValue()));
			break;
	case Node.PROCESSING_INSTRUCTION_NODE:
			output.println("<?" + nodeName + " " + node.getNodeValue() + "?>");
			break;
	case Node.COMMENT_NODE:
			output.print("<!--" + node.getNodeValue() + "-->");
			break;
	// The document node prints nothing; its children carry all the content.
	case Node.DOCUMENT_NODE:
			break;
	// m_docTypeStmt is written instead of rebuilding the DOCTYPE from the node, which keeps the
	// public and system ids as loaded.
	case Node.DOCUMENT_TYPE_NODE:
			output.println(m_docTypeStmt);
			break;
	default:
			// Other node types, such as CDATA sections, are left out with a console warning,
			// though their children are still visited.
			System.out.println("XMLStreamer:Warning: skipping XML node of type: " +
													getNodeTypeStr(nodeType));
			break;
      }

      // print children
      NodeList children = node.getChildNodes();

      for (int ndx = 0; ndx < children.getLength(); ndx++) {
				writeNode(output, children.item(ndx));
      }

      // finally close node, if needed
      if (nodeType == Node.ELEMENT_NODE) {
					output.print("</" + nodeName + ">");
      }
    }
  }
}
