/*
 * Reads XML text into an edit buffer, parses that same text with Xerces into a DOM, and copies the
 * DOM into a MetaData tree whose nodes carry the XML name, value, DOM node type and attributes as
 * properties. The static parse overloads drive the flow: readStream fills m_mainBuf, parseDOM
 * builds the Document with a catalog-backed entity resolver and a separate instance that collects
 * errors, and parseParsedXML walks the Document recursively. When positional info is requested,
 * each element also gets a BufPos giving the character span of its markup in m_mainBuf.
 * getPosition finds that span by searching forward from the end of the previous sibling or the
 * parent's opening tag, so siblings must be filled in document order.
 */
package com.syrorio.des.impl.dom;

import com.syrorio.des.impl.dom.gui.TreeViewer;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgiMetaData;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.MetaData;
import com.syrorio.shr.xml.DTDCatalog;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringBufferInputStream;
import java.io.StringReader;
import java.util.LinkedList;

import org.apache.xerces.framework.XMLParser;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Instances play two roles: one holds the buffer for a single parse call, another only collects
 * parser errors inside parseDOM.
 */
public class XMLToMetaDataParser implements ErrorHandler
{
    /**
     * Copies of the DOM node type codes, compared against getNodeType() in parseParsedXML and
     * stored under META_DOM_TYPE.
     */
    public static final short ELEMENT_NODE = Node.ELEMENT_NODE;
    public static final short ATTRIBUTE_NODE = Node.ATTRIBUTE_NODE;
    public static final short TEXT_NODE = Node.TEXT_NODE;
    public static final short CDATA_SECTION_NODE = Node.CDATA_SECTION_NODE;
    public static final short ENTITY_REFERENCE_NODE = Node.ENTITY_REFERENCE_NODE;
    public static final short ENTITY_NODE = Node.ENTITY_NODE;
    public static final short PROCESSING_INSTRUCTION_NODE = Node.PROCESSING_INSTRUCTION_NODE;
    public static final short COMMENT_NODE = Node.COMMENT_NODE;
    public static final short DOCUMENT_NODE = Node.DOCUMENT_NODE;
    public static final short DOCUMENT_TYPE_NODE = Node.DOCUMENT_TYPE_NODE;
    public static final short DOCUMENT_FRAGMENT_NODE = Node.DOCUMENT_FRAGMENT_NODE;
    public static final short NOTATION_NODE = Node.NOTATION_NODE;

    /**
     * Property keys written on each MetaData node; META_XML_STRING is set only when DEBUG is on.
     */
    public static final String META_DOM_TYPE = "AgDomType";
    public static final String META_XML_NAME = "AgXMLName";
    public static final String META_XML_VALUE = "AgXMLValue";
    public static final String META_BUFPOS = "Buffer_Position";
    public static final String META_XML_STRING = "XML_STRING";
    
    /**
     * Full input text; every BufPos offset indexes into it, and parse feeds its toString() to the
     * DOM parser so offsets and DOM come from the same characters.
     */
    private AgoEditBuffer m_mainBuf = new AgoEditBuffer();
    /**
     * Filled by error and fatalError; parseDOM throws the whole collection after the parse if it
     * is non-empty.
     */
    private SaxExceptionCollection exceptions = new SaxExceptionCollection();
    /**
     * Set from the mvc.debug system property; Boolean's string constructor gives true only for
     * "true" in any letter case.
     */
    private static boolean DEBUG = new Boolean(System.getProperty("mvc.debug","false"));

    /**
     * Instances are created only inside this class, by parse or parseDOM.
     */
    private XMLToMetaDataParser() {}
    
    /**
     * Used to reject a name match that is only the prefix of a longer name, e.g. a search for item
     * landing on items.
     */
    private static boolean isNameChar(char c) {
    	return Character.isLetterOrDigit(c) || "-_.:".indexOf(c) != -1;
    }

    private static void DEBUGDump(AgiMetaData meta) {
    	if(DEBUG) meta.DEBUGDump();
    }
    private static void debugPrint(String s) {
    	if(DEBUG) System.err.println(s);    	
    }
    
    /**
     * Errors are stored rather than thrown here, and warning ignores its argument, so the parser
     * itself decides whether to go on.
     */
    public void     error(SAXParseException exception)  throws SAXException  {
    	 exceptions.addException(exception);
    }                                 

    public void     fatalError(SAXParseException exception)  throws SAXException  {
    	exceptions.addException(exception);
    }
    
    private SaxExceptionCollection getExceptions()  { 
    	return exceptions;
    }
    
    /**
     * Returns the span [start, end) of the element's markup, searching from startAt; end is just
     * past its closing tag, or just past the opening tag's '>' when that tag ends with '/' or the
     * node is a document type.
     */
    private BufPos getPosition(int startAt,String element,short domtype) throws Exception {    	
		debugPrint(m_mainBuf.toString());
    	debugPrint(new StringBuffer("getPosition(").append(startAt).append(", ")
    		.append(element).append(")").toString());
    	BufPos pos = new BufPos();
        // A match followed by a name character belongs to a longer name, so the search moves on
        // one character at a time.
        int elStart = m_mainBuf.indexOf(element,startAt,false);
        while (elStart != -1 && elStart + element.length() < m_mainBuf.length()
        	&& isNameChar(m_mainBuf.charAt(elStart + element.length())))
        	elStart = m_mainBuf.indexOf(element,elStart + 1,false);
        debugPrint(new StringBuffer("m_mainBuf.indexOf(")
        	.append(element).append(",").append(startAt)
        	.append(",false): ").append(elStart).toString());
        char brace = m_mainBuf.charAt(elStart);

	// Steps backward from the name toward the '<' that opens the tag.
	for (boolean inChars = false;(brace = m_mainBuf.charAt(elStart)) != '<' && !inChars;elStart--) {
	   if (inChars) inChars = false;
	   if (brace == '>') inChars = true;
    	}
    	debugPrint(new StringBuffer("elStart: ").append(elStart).toString());
    	pos.setStart(elStart);

		//Now find where tag ends which is the failsafe bet. 
		int elEnd = m_mainBuf.indexOf(">",elStart,false);
		// Provisional end just past the opening tag's '>', kept as the final end for a self-ending
		// tag.
		pos.setEnd(elEnd +1);
		char ebrace = m_mainBuf.charAt(elEnd);
		
		boolean selfEndingTag = false;
		
		// Skip whitespace backwards from the closing brace to see whether the tag ends with '/'
		int trimEnd;
		for (trimEnd = elEnd - 1;(ebrace = m_mainBuf.charAt(trimEnd)) == ' ' ||
			(ebrace = m_mainBuf.charAt(trimEnd)) == '\t';trimEnd--);
		ebrace = m_mainBuf.charAt(trimEnd);
		// Only spaces and tabs are skipped, so a '/' separated from '>' by a newline is not seen.
		selfEndingTag = (ebrace == '/');
		debugPrint(new StringBuffer("domtype: ").append(domtype).toString());
		// A document type declaration has no closing tag, so its span is the declaration alone.
		if (domtype == DOCUMENT_TYPE_NODE)  selfEndingTag = true;
		
		debugPrint(new StringBuffer("selfEndingTag: ").append(selfEndingTag).toString());
		debugPrint(new StringBuffer("pos: ").append(pos).toString());

	    if (selfEndingTag) {
	    	//we've got a self ending tag
	    	return pos;
	    }

	    //So .. now look for the following </element
	    int possibleEnd = m_mainBuf.indexOf("</" + element + ">",elStart,false);
	    //Look for the next </element
	    if (m_mainBuf.indexOf(element,elEnd,false)+2 == possibleEnd)  {
	    	// The next occurrence of the name after the opening tag sits inside that first closing
	    	// tag, two past its '<', so nothing same-named is nested; e.g. "<a>x</a>" at offset 0
	    	// gives possibleEnd 4 and end 4 + 1 + 3 = 8, covering "</", the name and ">".
	    	pos.setEnd(possibleEnd + element.length() + 3);
	    	return pos;
	    }
	    
	    //OK now the hard part. This would looks somethng like:
	    //<element>
	    //  <element>
	    //  </element>
	    //</element>
	    // In other words the same tag encapsulates itself
	    // So now we must find how deep this is. Let look for
	    // /element>
	    // and keep a count is possibleEnd != spot found
	    // we have to decrement the possible end until we get 
	    // to the right end point.
	    int linpos = 0;
	    int colpos = 0;
	    // Each pass steps past one "/element>" that is not the closing tag found above; with none
	    // left the closing tag is missing.
	    while (m_mainBuf.indexOf("/" + element + ">",elStart,false) != possibleEnd + 1) {
	    	debugPrint(new StringBuffer(String.valueOf(
	    		m_mainBuf.indexOf("/" + element + ">",elStart,false))).append(" != ")
	    		.append(possibleEnd + 1).append(": ")
	    		.append(m_mainBuf.indexOf("/" + element + ">",elStart,false) != possibleEnd + 1).toString());
	    	// Reached when no closing tag for the name can be found after the element.
	    	if (m_mainBuf.indexOf("/" + element + ">",elStart,false) == -1) { 
		    	 int lincount = 0;
			     linpos = 0;    	 
			     colpos = 0;    	 
			     while((linpos=m_mainBuf.indexOf("\n",linpos)) <= startAt && linpos != -1){
			     	lincount++;
			     	linpos++;
			        if(m_mainBuf.indexOf("\n",linpos) >= startAt){
			    	  colpos = startAt - linpos;
			        } 
			     }  
	         throw new XMLEndTagNotFoundException(element,lincount,colpos);
	    	}
	    	elStart += element.length() + 1;
	    	elEnd = m_mainBuf.indexOf(element,elEnd,false);
	    }
	    
	    // Each same-named opening tag, not self-ending, that comes before the closing tag found so
	    // far is nested, so the element's own closing tag is the next one.
	    elEnd = possibleEnd;
	    for (int open = m_mainBuf.indexOf("<" + element,elStart + 1,false); open != -1 && open < elEnd;
	    	open = m_mainBuf.indexOf("<" + element,open + 1,false)) {
	    	// The character after "<" plus the name must end the name, and a tag counts as
	    	// self-ending only with '/' directly before its '>'.
	    	if (!isNameChar(m_mainBuf.charAt(open + element.length() + 1))
	    		&& m_mainBuf.charAt(m_mainBuf.indexOf(">",open,false) - 1) != '/')
	    		elEnd = m_mainBuf.indexOf("</" + element + ">",elEnd + 1,false);
	    }
	    // E.g. "<a><a></a></a>" from 0: possibleEnd is 6, the inner "<a" at 3 is neither a longer
	    // name nor self-ending, so elEnd moves to the "</a>" at 10 and the span ends at 10 + 1 + 3
	    // = 14.
	    pos.setEnd(elEnd + element.length() + 3);
	    debugPrint(new StringBuffer("element: ").append(element).append(": pos : ").append(pos).toString());
	    return pos;
    }

    /**
     * A "-g" anywhere initialises AgRuntime and hands the other arguments to TreeViewer; otherwise
     * args[0] is opened as a file, parsed without positions and dumped.
     */
    public static void main (String[] args)
    {
		if (args.length == 0) {  printUsage();  return; }
		try {      
			boolean validate = true;
	    	for(int i=0;i<args.length;i++) {
	    		if(args[i].equals("-validate=false")) validate = false;
				if(args[i].equals("-g")) {
					AgRuntime.init(null,args,null);
					String[] newargs = new String[args.length-1];
					LinkedList nargs = new LinkedList();
					for(int j=0;j<args.length;j++) {
						if(j==i) continue;
						nargs.add(args[j]);
					}
					nargs.toArray(newargs);
					TreeViewer.main(newargs);					
					return;
				}
	    	}
			FileInputStream fis = new FileInputStream(args[0]);
			MetaData meta = parse(fis,false,validate);
			meta.DEBUGDump();
		}  catch (Exception e) {
	    	System.err.println(e.getMessage());
	    	e.printStackTrace();
		}
    }

	/**
	 * Shorthands defaulting to no positional info and to validate set to true.
	 */
	public static MetaData parse(InputStream in) throws Exception{
		return parse(in,false);
	}
	public static MetaData parse(InputStream in,boolean includePositionalInfo) throws Exception {
	  return parse(in,includePositionalInfo,true);
	}
   	/**
   	 * Decoding by InputStreamReader and encoding by getBytes both use the platform default
   	 * charset, so the DOM parser sees the same characters the buffer holds.
   	 */
   	public static MetaData parse(InputStream in,boolean includePositionalInfo,boolean validate) throws Exception {
		MetaData meta = null;
		XMLToMetaDataParser parser = new XMLToMetaDataParser();
		parser.readStream(in);
		ByteArrayInputStream sbin = new ByteArrayInputStream(parser.toString().getBytes());
		// Empty input yields a fresh MetaData without invoking the DOM parser.
		if (parser.toString().length() < 1) return new MetaData();
		debugPrint(new StringBuffer("parser.toString(): ").append(parser.toString()).toString());
		Document doc = parseDOM(sbin,validate);
		// The root MetaData stands for the Document node, so the top element and any doctype
		// become its children.
		meta = parser.parseParsedXML(doc,new MetaData(),includePositionalInfo);
		return meta;
    }
 	public static MetaData parse(String xmlBuffer) throws Exception{
		return parse(xmlBuffer,false);
	}
	public static MetaData parse(String xmlBuffer,boolean includePositionalInfo) throws Exception {
	  return parse(xmlBuffer,includePositionalInfo,true);
	}
 	public static MetaData parse(String xmlBuffer,boolean includePositionalInfo,boolean validate) throws Exception {
 		// Encoded with the platform default charset, matching the decoding in readStream.
 		ByteArrayInputStream temp = new ByteArrayInputStream(xmlBuffer.getBytes());
	    MetaData meta =  parse(temp,includePositionalInfo,validate);
	    debugPrint("\n\n=========Here is the first round of parsed XML\n\n");
	    DEBUGDump(meta);
	    return meta;	   		
 	}

    /**
     * Builds the whole DOM; errors go to a separate instance, and if any were collected that
     * collection is thrown even though parse returned normally.
     */
    public static Document parseDOM(InputStream in,boolean validation) throws Exception {
	    DOMParser parser = new DOMParser();
    	((XMLParser)parser).setEntityResolver(catalogResolver());
	    Document document = null;
        XMLToMetaDataParser errHandler = new XMLToMetaDataParser();
        // With deferred expansion off the parser builds every node up front.
        parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
        parser.setFeature("http://apache.org/xml/features/continue-after-fatal-error", false);
        // Allow Java encoding names
        parser.setFeature("http://apache.org/xml/features/allow-java-encodings", true);
   	    ((XMLParser)parser).setErrorHandler(errHandler);
       	parser.setFeature("http://xml.org/sax/features/validation", false);
        try { ((XMLParser)parser).parse(new InputSource(in));  }
		catch (SAXException ex) {
			// A SAXException is printed and rethrown; the resource message appears only if
			// printing the stack trace itself fails.
			try {
				ex.printStackTrace();
			}catch(Throwable e) {
			   System.err.println(Resources.getString(Resources.ERR_PARSER_OFFLINE));	        	
			}
			throw ex;
		}     
		if (errHandler.getExceptions().size() > 0)
		  throw errHandler.getExceptions();
	  return parser.getDocument();
    }

    /**
     * Delegates to DTDCatalog and, when it has no match, returns an empty input, so an unlisted
     * DTD or entity resolves to nothing rather than being opened by its system id.
     */
    private static EntityResolver catalogResolver() {
        final EntityResolver catalog = new DTDCatalog();
        return new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                InputSource source = catalog.resolveEntity(publicId, systemId);
                return source != null ? source : new InputSource(new StringReader(""));
            }
        };
    }
    
    /**
     * Fills meta from node and recurses into each child with a new entry from meta.addChild();
     * returns null for text and comment nodes, whose entry is removed again.
     */
    private MetaData parseParsedXML(Node node,MetaData meta,boolean includePositionalInfo) throws Exception {
    	if (node.getNodeType() == ELEMENT_NODE || node.getNodeType() == DOCUMENT_TYPE_NODE) {
	    	int posInBuffer=0;	
	    	debugPrint(new StringBuffer("posInBuffer: ").append(posInBuffer).toString());
    		if (includePositionalInfo) {
				// The search starts at the end of the span stored on the node returned by
				// getPrevMetaData, which holds only if earlier siblings were filled first.
				MetaData sibling = meta.getPrevMetaData();
		    	BufPos sibPos = null;
		    	if (sibling != null) sibPos = (BufPos)sibling.getProperty(META_BUFPOS);
		    	if (sibPos != null) {
			    	posInBuffer = sibPos.getEnd();
					debugPrint(new StringBuffer("sibPos.getEnd(): ").append(sibPos.getEnd()).toString());
					debugPrint(new StringBuffer("m_mainBuf.substring(posInBuffer -1,posInBuffer + 1): ")
						.append(m_mainBuf.substring(posInBuffer -1,posInBuffer + 1)).toString());
			    	while (m_mainBuf.substring(posInBuffer -1,posInBuffer + 1).equals("/>")) {
						debugPrint(new StringBuffer("m_mainBuf.substring(posInBuffer -1,posInBuffer + 1): ")
							.append(m_mainBuf.substring(posInBuffer -1,posInBuffer + 1)).toString());
			    		posInBuffer++;
			    		posInBuffer= m_mainBuf.indexOf(">",sibPos.getStart());
			    	}
		    	}
	    	
		    	debugPrint(new StringBuffer("posInBuffer: ").append(posInBuffer).toString());
				MetaData parent = meta.getParentMetaData();
				BufPos parentPos = null;
				if (parent != null) {
					debugPrint(new StringBuffer("parent ")
						.append(parent.getProperty(META_XML_NAME)).toString());
			    	parentPos = (BufPos)parent.getProperty(META_BUFPOS);
					debugPrint(new StringBuffer("parentPos: ").append(parentPos).toString());
				}
				// With no preceding span, the search starts at the '>' ending the parent's opening
				// tag; a parent starting at 0, such as the Document node with its 0-to-length
				// span, leaves the search at 0.
				if ((posInBuffer==0) && parentPos != null && parentPos.getStart() != 0) {
					posInBuffer = m_mainBuf.indexOf(">",parentPos.getStart());
					debugPrint(new StringBuffer("parentPos.getStart(): ").append(parentPos.getStart()).toString());
					debugPrint(new StringBuffer("m_mainBuf.substring(posInBuffer -1,posInBuffer + 1): ")
						.append(m_mainBuf.substring(posInBuffer -1,posInBuffer + 1)).toString());
			    	while (m_mainBuf.substring(posInBuffer -1,posInBuffer + 1).equals("/>")) {
			    		debugPrint(new StringBuffer("m_mainBuf.substring(posInBuffer -1,posInBuffer + 1): ")
			    			.append(m_mainBuf.substring(posInBuffer -1,posInBuffer + 1)).toString());
			    		posInBuffer++;
			    		posInBuffer= m_mainBuf.indexOf(">",sibPos.getStart());
			    	}
				}  
		    	debugPrint(new StringBuffer("posInBuffer: ").append(posInBuffer).toString());
    		}
	    	
            // Element and doctype nodes both take this path.
            meta.setType(node.getNodeName());
	    	meta.setProperty(META_XML_NAME,node.getNodeName());
	    	meta.setProperty(META_XML_VALUE,node.getNodeValue());
	    	meta.setProperty(META_DOM_TYPE,new Short(node.getNodeType()));
	    	if (includePositionalInfo) {
				debugPrint(new StringBuffer("posInBuffer last: ").append(posInBuffer).toString());
		    	BufPos pos = getPosition(posInBuffer,node.getNodeName(),node.getNodeType());
				debugPrint(new StringBuffer("pos: ").append(pos).toString());
		    	meta.setProperty(META_BUFPOS,pos);
		    	if(DEBUG) meta.setProperty(META_XML_STRING,m_mainBuf.substring(pos.getStart(),pos.getEnd()));
	    	}
            // Attributes are written after the fixed keys, so an attribute named like a META_ key
            // replaces that value.
            NamedNodeMap attributes = node.getAttributes();
			if (attributes != null) {
				for(int i=0;i<attributes.getLength();i++){
		            meta.setProperty(attributes.item(i).getNodeName(),attributes.item(i).getNodeValue());
				}
			}
		} else if (node.getNodeType() == TEXT_NODE) {
			debugPrint(new StringBuffer("node.getNodeType(): ")
				.append(node.getNodeType()).toString());
            // Text children are appended to the parent's META_XML_VALUE in order, e.g.
            // "<a>x<b/>y</a>" leaves "xy" on a; an element's own node value is null, so the first
            // text replaces it.
            Object prevValue = ((MetaData)meta.getParent()).getProperty(META_XML_VALUE);
            ((MetaData)meta.getParent()).setProperty(META_XML_VALUE,
            	prevValue == null ? node.getNodeValue() : prevValue + node.getNodeValue());
			meta.remove();	
			return null;
		} else if (node.getNodeType() == COMMENT_NODE) {
			debugPrint(new StringBuffer("node.getNodeType(): ")
				.append(node.getNodeType()).toString());
			// Comments leave no entry in the tree.
			meta.remove();
			return null;
		} else {
			// Every other node type, such as the Document itself, processing instructions or CDATA
			// sections, is kept with its name and value, and its span, if asked for, covers the
			// whole buffer.
			debugPrint(new StringBuffer("node.getNodeType(): ")
				.append(node.getNodeType()).toString());
            meta.setType(node.getNodeName());
	    	meta.setProperty(META_XML_NAME,node.getNodeName());
	    	meta.setProperty(META_XML_VALUE,node.getNodeValue());
	    	meta.setProperty(META_DOM_TYPE,new Short(node.getNodeType()));
	    	if (includePositionalInfo) meta.setProperty(META_BUFPOS,new BufPos(0,m_mainBuf.length()));				
		}
		// Children are visited in DOM order, which the sibling-based position search depends on.
		if (node.hasChildNodes()) {
	    	NodeList children = node.getChildNodes();
		   	for(int i=0;i<children.getLength();i++) parseParsedXML(children.item(i),meta.addChild(),includePositionalInfo);
	    }
        return meta;
    } 


    private static void printUsage ()
    {
		System.out.println("com.syrorio.des.impl.dom.XMLToMetaDataParser: \n"
		+ "This will parse your XML into MetaData and then print the MetaData.\n"
		+ "This parser is validating.\n\n"
		+ "For a GUI version please use the -g switch.\n\n"
		+ "P.S. Don't forget to specify -ss_root."
		+ ""
		);
    }
 
	/**
	 * The buffer is filled once per instance, at offset 0.
	 */
	private void readStream(InputStream in) throws IOException {
		Reader reader= new InputStreamReader(in);
        m_mainBuf.insertFromReader(reader,0);
    }
    
    /**
     * parse relies on this returning the buffer text, both for the emptiness check and for the DOM
     * input.
     */
    public String toString() {
    	return m_mainBuf.toString();
    }

	public void warning(SAXParseException exception) throws SAXException {
	}
}
