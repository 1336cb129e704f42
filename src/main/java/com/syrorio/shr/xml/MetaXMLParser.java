package com.syrorio.shr.xml;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgiMetaDataParser;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.ByteBuffer;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rt.util.TreeNode;
import com.syrorio.shr.codec.Base64Decoder;
import com.syrorio.shr.codec.Base64FormatException;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.AttributeList;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * MetaXMLParser parses an XML file into a MetaData object.
 * <p>
 * MetaXMLParser IMPLEMENTS AgiMetaDataParser: use it to read MetaData objects
 * that are stored in a file with XML.
 * 
 */
public class MetaXMLParser implements AgiMetaDataParser, ContentHandler, ErrorHandler {
    private static final String PROPERTY = "metaprop";

    private static final String METATYPE = "metatype";

    private static final String NAME = "name";

    private static final String BASE64 = "Base64Type";

    private InputStream m_in;

    private Object m_sourceLocation;

    private TreeNode m_root; // TreeNode is the base class of MetaData

    private boolean m_rootSupplied;

    private AgoException m_error;

    private String m_driverName;

    private Stack m_stack = new Stack(); // holds MetaData objs as parser is
                                         // parsing

    private Stack m_propertyOrElementStack = new Stack(); // true if it is an
                                                          // object

    private Object m_arg;

    private DTDCatalog m_catalog;

    private class PropertyDesc {
        String name; // property name, from attribute

        String type; // property type, from attribute

        StringBuffer text = new StringBuffer(); // text between tags while
                                                // parsing, or
                                                // Base64 encoded data

        Object data; // decoded value of text

        boolean ready; // true means we are waiting for character data
    }

    private PropertyDesc m_propertyDesc = new PropertyDesc();

    private ArrayList m_arrayList = new ArrayList();

    private AttributeList m_atts; // workspace

    private static final String[] PARSERS = { "com.sun.xml.parser.Parser",
            "com.ibm.xml.parsers.SAXParser",
            "com.jclark.xml.sax.Driver"
    };

    // timing info, for main method:
    private static long[] m_times = new long[PARSERS.length];

    // timing info, for main method:
    private static long[] m_times2 = new long[PARSERS.length];

    /**
     * Create a MetaXMLParser that uses the Xerces SAX driver.
     */
    public MetaXMLParser() {
        this("org.apache.xerces.parsers.SAXParser");
    }

    /**
     * Create a MetaXMLParser.
     * 
     * @param saxDriverName
     *            The name of the SAX implementation to use. Implementations
     *            available:
     *            <ul>
     *            <li><code>com.jclark.xml.sax.Driver</code>
     *            <li><code>com.ibm.xml.parsers.SAXParser</code>
     *            <li><code>com.ibm.xml.parsers.ValidatingSAXParser</code>
     *            </ul>
     */
    public MetaXMLParser(String saxDriverName) {
        m_driverName = saxDriverName;
    }

    /**
     * Handle characters. Part of the org.xml.sax.ContentHandler
     * interface.
     * 
     * @param ch
     *            definition in org.xml.sax.ContentHandler
     * @param start
     *            definition in org.xml.sax.ContentHandler
     * @param length
     *            definition in org.xml.sax.ContentHandler
     * @throws SAXException
     *             definition in org.xml.sax.ContentHandler
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        try {
            handleCharacters(ch, start, length);
        } catch (AgoException ex) {
            throw new SAXException(ex);
        }
    }

    /**
     * Handle the end of the document. Part of the org.xml.sax.ContentHandler
     * interface.
     * 
     * @throws SAXException
     *             definition in org.xml.sax.ContentHandler
     */
    public void endDocument() throws SAXException {
    }

    /**
     * Handle the end of an element. Part of the org.xml.sax.ContentHandler
     * interface. Take actions according to tag, using m_stack and
     * m_propertyOrElementStack to follow tags.
     * 
     * @param namespaceURI
     *            definition in org.xml.sax.ContentHandler
     * @param localName
     *            definition in org.xml.sax.ContentHandler
     * @param qName
     *            definition in org.xml.sax.ContentHandler
     * @throws SAXException
     *             definition in org.xml.sax.ContentHandler
     */
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        try {
            handleEndElement(qName);
        } catch (AgoException ex) {
            throw new SAXException(ex);
        }
    }

    /**
     * Part of the org.xml.sax.ContentHandler interface.
     * 
     * @param prefix
     *            definition in org.xml.sax.ContentHandler
     * @throws SAXException
     *             definition in org.xml.sax.ContentHandler
     */
    public void endPrefixMapping(String prefix) throws SAXException {
    }

    /**
     * Handle an error. Part of the org.xml.sax.ErrorHandler interface.
     * 
     * @param exception
     *            definition in org.xml.sax.ErrorHandler
     * @throws SAXException
     *             definition in org.xml.sax.ErrorHandler
     */
    public void error(SAXParseException exception) throws SAXException {
        System.out.println("XML Error: " + getExceptionMessage(exception));
    }

    /**
     * Handle a fatal parsing error. Part of the org.xml.sax.ErrorHandler
     * interface.
     * 
     * @param exception
     *            definition in org.xml.sax.ErrorHandler
     * @throws SAXException
     *             definition in org.xml.sax.ErrorHandler
     */
    public void fatalError(SAXParseException exception) throws SAXException {
        String msg = getExceptionMessage(exception);
        Exception ex = exception;

        /*
         * Some parser drivers make an exception contain its real one.
         */
        if (exception.getException() != null) {
            ex = exception.getException();
        }

        m_error = new AgoException(ex, msg);
    }

    /**
     * Return a useful message, from the SAXParseException data.
     * 
     * @param exception
     * @return The displayable message, including location information. If no
     *         message exists, it names the exception class.
     */
    private String getExceptionMessage(SAXParseException exception) {
        String publicId = exception.getPublicId();
        String systemId = exception.getSystemId();
        int lineNumber = exception.getLineNumber();
        int columnNumber = exception.getColumnNumber();

        String location = "";

        if (publicId != null) {
            location += " '" + publicId + "'";
        }

        if (systemId != null) {
            location += " '" + systemId + "'";
        }

        if (lineNumber != -1) {
            location += " line " + lineNumber;
        }

        if (columnNumber != -1) {
            location += " column " + columnNumber;
        }

        Exception ex = exception;

        /*
         * Some parser drivers make an exception contain its real one.
         */
        if (exception.getException() != null) {
            ex = exception.getException();
        }

        String msg = ex.getMessage();

        if (msg == null) {
            msg = "An XML error occurred: " + ex.getClass().getName() + ".";
        }

        if (location.length() > 0) {
            msg += " Error location:" + location;
        }

        return msg;
    }

    /**
     * Get the final value of the property, which may be different from what we
     * store in m_propertyDesc.data. This is called just before the property is
     * inserted into the MetaData object.
     * 
     * @return The final property value.
     * @throws IOException
     *             if an I/O error occurs reading the data
     */
    private Object getFinalPropertyValue() throws IOException {
        String type = m_propertyDesc.type;
        Object value = m_propertyDesc.data;

        if (type.equalsIgnoreCase("StringArray")) {
            ArrayList list = m_arrayList;
            String[] array = new String[m_arrayList.size()];
            m_arrayList.toArray(array);
            value = array;
        } else if (type.equalsIgnoreCase("IntegerArray")) {
            ArrayList list = m_arrayList;
            int size = list.size();
            int[] array = new int[size];

            for (int i = 0; i < size; i++) {
                array[i] = ((Integer) list.get(i)).intValue();
            }

            value = array;
        } else if (isArrayType()) { // a ByteArray sent as <el> elements
            ArrayList list = m_arrayList;
            int size = list.size();
            byte[] array = new byte[size];

            for (int i = 0; i < size; i++) {
                array[i] = ((Integer) list.get(i)).byteValue();
            }

            value = (type.equalsIgnoreCase("ByteArray")) ? (Object) array : MetaData.deserializeObject(array);
        }

        return value;
    }

    /**
     * Get a MetaData structure read from our InputStream (you must have
     * called init() first).
     * 
     * @param arg
     *            An argument to the MetaData's preparse and postparse
     *            methods.
     * @return A MetaData object. This is usually the toplevel MetaData
     *         object, or null if no single toplevel object was read.
     * @throws AgoException
     *             if a parsing error occurred
     * @throws IOException
     *             if an I/O error occurs while reading XML data
     */
    public MetaData getMetaData(Object arg) throws AgoException, IOException {
        m_arg = arg;
        m_error = null;

        try {
            parse();
        } catch (Exception ex) {
            throw new AgoException(ex, "An error occurred while trying to parse the XML file.");
        }

        if (m_error != null) {
            throw m_error;
        }

        // if the root was supplied, return its first child; otherwise detach
        // the single child of the temporary root.
        return (m_rootSupplied) ? (MetaData) m_root.getHead()
                : (m_root.getHead() == m_root.getTail() && m_root.getHead() != null) ? (MetaData) m_root.getHead()
                        .remove() : null;
    }

    /**
     * Handle characters from parser.
     * 
     * @param ch
     *            The characters.
     * @param start
     *            The start position in the array.
     * @param length
     *            The number of characters to use.
     * @throws AgoException
     *             if unexpected character data is found
     */
    private void handleCharacters(char[] ch, int start, int length) throws AgoException {
        if (!readyForProperty(ch, start, length)) {
            return;
        }

        m_propertyDesc.text.append(ch, start, length);
    }

    /**
     * Handle end of element that parser found.
     * 
     * @param name
     *            Element name, from parser.
     * @throws AgoException
     *             if the element's value cannot be stored
     */
    private void handleEndElement(String name) throws AgoException {
        if (startsWithObj(name) || m_propertyOrElementStack.pop() == Boolean.TRUE) { // handle
                                                                                     // </OBJ>
            MetaData meta = (MetaData) m_stack.pop();
            meta.postparse(m_arg);
            m_atts = null;
        } else if (name.equalsIgnoreCase("el")) { // handle <EL> tags specially
            storePropertyElementValue();
            m_propertyDesc.ready = false; // we got the data for this element
        } else /* Property tag */{
            m_stack.pop(); // should match m_propertyDesc here

            // if the property is an array, we already stored data, so don't do
            // it again:
            if (!isArrayType()) {
                storePropertyElementValue();
            }

            Object value = null;
            try {
                value = getFinalPropertyValue();
            } catch (IOException e) {
                throw new AgoException(e, e.getMessage());
            }

            MetaData meta = ((MetaData) m_stack.peek()); // the owning object
            meta.setValue(m_propertyDesc.name, value);
        }
    }

    /**
     * Handle start of an element that the parser has found.
     * 
     * @param name
     *            Element name, from parser.
     * @param atts
     *            From parser.
     * @throws AgoException
     *             if the XML format is incorrect
     */
    private void handleStartElement(String name, Attributes atts) throws AgoException {
        // Note: currently we don't do anything with namespaces: they are
        // already
        // prepended to "name" by the parser.

        if (m_stack.peek() == m_propertyDesc && !name.equalsIgnoreCase("el")) {
            if (!m_catalog.foundDTD() && m_stack.size() <= 2) { // Handle
                                                                // missing DTD
                                                                // situation
                throw new AgoException("Element '"
                        + m_propertyDesc.name
                        + "' is a property, and cannot contain the child element '"
                        + name
                        + "'. Make sure the XML file includes the correct DOCTYPE declaration. See the documentation for more information.");
            } else {
                throw new AgoException("Element '" + m_propertyDesc.name
                        + "' is a property, and cannot contain the child element '" + name
                        + "'. Make sure the elements' names are correct.");
            }
        }

        if (startsWithObj(name) || hasIsObjectAttribute(atts)) { // handle <OBJ>
            m_propertyOrElementStack.push(Boolean.TRUE);
            String metatype = "";
            if (startsWithObj(name)) {
                int chop = "obj".length();

                if (name.length() > chop) // at least '_'
                {
                    chop++;
                }

                metatype = name.substring(chop);
            } else {
                metatype = name;
            }

            if (metatype.equals("")) // if this is empty, grab the metatype
                                     // from the metatype attribute
            {
                metatype = atts.getValue(METATYPE);
            }

            String classname = atts.getValue("classname");
            MetaData metaChild = MetaData.createMetaData(classname);
            metaChild.preparse(m_arg);
            metaChild.setType(metatype);
            TreeNode treeNodeParent = (TreeNode) m_stack.peek();
            treeNodeParent.appendTail(metaChild);
            m_stack.push(metaChild);
        } else if (name.equalsIgnoreCase("el")) { // handle <EL> tags specially
            m_propertyOrElementStack.push(Boolean.FALSE);
            m_propertyDesc.text.setLength(0);
            m_propertyDesc.ready = true;
        } else {
            m_propertyOrElementStack.push(Boolean.FALSE);

            String type = (atts != null) ? atts.getValue("type") : null;

            if (type == null) {
                type = "String";
            }

            if (name.equalsIgnoreCase("metaprop")) {
                name = atts.getValue(NAME);
            }

            if (type.equalsIgnoreCase("ByteArray")) {
                String transferEncoding = atts.getValue("transfer_encoding");

                if ("base64".equalsIgnoreCase(transferEncoding)) {
                    type = BASE64;
                }
            }

            m_propertyDesc.name = name;
            m_propertyDesc.type = type;
            m_propertyDesc.text.setLength(0);

            if (isArrayType()) {
                m_arrayList.clear();
                m_propertyDesc.data = m_arrayList;
                m_propertyDesc.ready = false;
            } else {
                m_propertyDesc.data = null;
                m_propertyDesc.ready = true;
            }

            m_stack.push(m_propertyDesc);
        }
    }

    /**
     * An object is marked either by an "<OBJ>" tag or by any tag with an
     * attribute named isObject. This method returns true if the attributes
     * have an isObject attribute set to true.
     */
    private boolean hasIsObjectAttribute(Attributes atts) {
        String isObject = atts.getValue("isObject");
        return isObject != null && (isObject.equals("true") || isObject.equalsIgnoreCase("true"));
    }

    /**
     * Handle ignorable whitespace. Part of the org.xml.sax.ContentHandler
     * interface.
     * 
     * @param ch
     *            definition in org.xml.sax.ContentHandler
     * @param start
     *            definition in org.xml.sax.ContentHandler
     * @param length
     *            definition in org.xml.sax.ContentHandler
     * @throws SAXException
     *             definition in org.xml.sax.ContentHandler
     */
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        characters(ch, start, length);
    }

    /**
     * Init the MetaXMLParser with an InputStream. The MetaData read from the
     * stream is appended to the object passed to init. You may pass null as
     * parent: a temporary root is then used, and getMetaData returns its
     * single child.
     * 
     * @param in
     *            The input stream.
     * @param parent
     *            MetaData will be appended to the tail of this object.
     * @param sourceLocation
     *            A description of where the XML stream came from.
     */
    public void init(InputStream in, TreeNode parent, Object sourceLocation) {
        m_in = in;
        m_sourceLocation = sourceLocation;

        m_rootSupplied = (parent != null);

        if (!m_rootSupplied) {
            parent = new MetaData(); // temporary parent to add to; its first
                                     // child is removed and returned.
        }

        m_root = parent;
    }

    /**
     * @return true if the property known by the PropertyDesc is one of the
     *         array types.
     */
    private boolean isArrayType() {
        String type = m_propertyDesc.type;
        return (type.equalsIgnoreCase("StringArray")) || (type.equalsIgnoreCase("IntegerArray"))
                || (type.equalsIgnoreCase("ByteArray"));
    }

    /**
     * Return true if the characters within the characters are all white
     * space.
     * 
     * @param ch
     *            The characters.
     * @param start
     *            The start position in the array.
     * @param length
     *            The number of characters to check.
     * @return true if the characters are all either space, tab, newline or
     *         carriage return.
     */
    private boolean isWhitespace(char[] ch, int start, int length) {
        for (int i = 0; i < length; i++) {
            char c = ch[start + i];

            if (!(c == ' ' || c == '\t' || c == '\n' || c == '\r')) {
                return false;
            }
        }

        return true;
    }

    /**
     * Parse some xml. @param args Command line: options and a file or
     * directory.
     */
    public static void main(String[] args) {
        try {
            AGC.initFromApplication(null, null, args);
            parse(args);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Call this based on result of readyForProperty() when that returns
     * false.
     * 
     * @param ch
     *            The characters.
     * @param start
     *            The start position in the array.
     * @param length
     *            The number of characters.
     * @param msg
     *            The message to go in the exception.
     * @return always false
     * @throws AgoException
     *             if something unexpected happened
     */
    private boolean nopeNotReadyForProperty(char[] ch, int start, int length, String msg) throws AgoException {
        if (isWhitespace(ch, start, length)) {
            return false;
        }

        throw new AgoException("Unexpected character data: '" + new String(ch, start, length) + "'." + msg);
    }

    /**
     * Parse m_in using m_driverName and make a MetaData object out of it,
     * storing the MetaData object in m_root.
     * 
     * @throws Exception
     *             definition in "throws".
     */
    private void parse() throws Exception {
        XMLReader parser = XMLReaderFactory.createXMLReader(m_driverName);
        parser.setContentHandler(this);
        parser.setErrorHandler(this);

        // set the EntityResolver to handle caching of DTD:
        m_catalog = new DTDCatalog();
        parser.setEntityResolver(m_catalog);

        // Parse the input stream, but first wrap it in an InputSource.
        InputSource source = new InputSource(m_in);

        m_catalog.setSystemId(source);

        try {
            parser.parse(source);
        } catch (SAXException ex) {
            if (ex.getException() != null) {
                throw ex.getException();
            }

            throw ex;
        }
    }

    /**
     * @param p
     *            A parser.
     * @param file
     *            File to read.
     * @param quiet
     *            If false, print MetaData after reading.
     * @param validate
     *            Whether the parser validates.
     * @throws Exception
     *             definition in "throws".
     */
    private static void parse(MetaXMLParser p, File file, boolean quiet, boolean validate) throws Exception {
        if (validate) {
            System.out.println("Validating " + file + ".\n");
        } else {
            System.out.println("Reading " + file + " without validation.\n");
        }

        InputStream in = new FileInputStream(file);
        p.init(in, null, file);
        MetaData m = p.getMetaData(null);
        in.close();

        if (!quiet) {
            m.DEBUGDump();
        }
    }

    /**
     * Parse some xml. @param args Command line: options and a file or
     * directory. @throws Exception definition in "throws".
     */
    private static void parse(String[] args) throws Exception {
        AgoCmdLine cmdline = AgoCmdLine.getCmdLine(args, "vq?", "");

        if (cmdline.getArgCount() == 0 || cmdline.hasSwitch('?')) {
            System.out.println("Usage: java com.syrorio.shr.xml.MetaXMLParser [options] fileOrDir");
            System.out.println("     -v: validate");
            System.out.println("     -q: quiet mode (don't print MetaData results)");
            System.out.println("     fileOrDir: XML file, or directory of XML files to read");
            return;
        }

        File file = new File(cmdline.getArgString(0));
        boolean validate = cmdline.hasSwitch('v');

        MetaXMLParser p;

        if (validate) {
            p = new MetaXMLParser("com.ibm.xml.parsers.ValidatingSAXParser");
        } else {
            p = new MetaXMLParser("com.ibm.xml.parsers.SAXParser");
        }

        boolean quiet = cmdline.hasSwitch('q');

        if (!file.isFile()) {
            File[] list = file.listFiles();

            if (list == null) {
                System.out.println("Cannot read " + file + ".");
                return;
            }

            for (int i = 0; i < list.length; i++) {
                if (list[i].getName().endsWith(".xml")) {
                    parse(p, list[i], quiet, validate);
                }
            }
        } else {
            parse(p, file, quiet, validate);
        }
    }

    /**
     * Process an instruction. Part of the org.xml.sax.ContentHandler
     * interface.
     * 
     * @param target
     *            definition in org.xml.sax.ContentHandler
     * @param data
     *            definition in org.xml.sax.ContentHandler
     * @throws SAXException
     *             definition in org.xml.sax.ContentHandler
     */
    public void processingInstruction(String target, String data) throws SAXException {
    }

    /**
     * Read Base64 text and return its value.
     * 
     * @param text
     *            Base64 encoded input
     * @return Raw data for the decode of this text.
     * @throws AgoException
     *             if base64 text is invalid
     */
    private byte[] readBase64(String text) throws AgoException {
        ByteBufferInputStream in = new ByteBufferInputStream(text);
        ByteBufferOutputStream out = new ByteBufferOutputStream();

        try {
            Base64Decoder dec = new Base64Decoder(in, out);
            dec.process();
            return out.toByteArray();
        } catch (IOException ex) {
            Assert.exception(ex, "readBase64 got IOException");
        } catch (Base64FormatException ex) {
            throw new AgoException(ex, "The Base 64 encoded value was invalid. ");
        }

        return null;
    }

    /**
     * This parser uses the m_stack to follow tags. Characters are only
     * interesting when we still have a metaprop on the top of the stack.
     * This method puts the ready determination logic in one place.
     * 
     * @param ch
     *            The characters.
     * @param start
     *            The start position in the array.
     * @param length
     *            The number of characters.
     * @return true if the m_propertyDesc is ready for characters.
     * @throws AgoException
     *             if m_propertyDesc is not ready for characters
     */
    private boolean readyForProperty(char[] ch, int start, int length) throws AgoException {
        Object top = m_stack.peek();

        if (top != m_propertyDesc) {
            return nopeNotReadyForProperty(ch, start, length, "");
        }

        if (!m_propertyDesc.ready) {
            return nopeNotReadyForProperty(ch, start, length, " (Array elements must be inside <EL> tags.)");
        }

        return true;
    }

    /**
     * Init the Locator. Part of the org.xml.sax.ContentHandler interface.
     * 
     * @param locator
     *            definition in org.xml.sax.ContentHandler
     */
    public void setDocumentLocator(Locator locator) {
    }

    /**
     * Hook for setting the system id of the source; does nothing.
     * 
     * @param source
     *            The InputSource we will parse.
     * @throws MalformedURLException
     *             if the stored URL is malformed
     */
    private void setSystemId(InputSource source) throws MalformedURLException {
    }

    /**
     * Handle skipped entity. Part of the org.xml.sax.ContentHandler
     * interface.
     * 
     * @param name
     *            definition in org.xml.sax.ContentHandler
     * @throws SAXException
     *             definition in org.xml.sax.ContentHandler
     */
    public void skippedEntity(String name) throws SAXException {
    }

    /**
     * Handle the start of a document. Part of the org.xml.sax.ContentHandler
     * interface.
     * 
     * @throws SAXException
     *             definition in org.xml.sax.ContentHandler
     */
    public void startDocument() throws SAXException {
        m_stack.push(m_root);
    }

    /**
     * Called when we get a Start Element tag. Part of the
     * org.xml.sax.ContentHandler interface. Take actions, updating m_stack
     * and m_propertyOrElementStack with data.
     * 
     * @param namespaceURI
     *            definition in org.xml.sax.ContentHandler
     * @param localName
     *            definition in org.xml.sax.ContentHandler
     * @param qName
     *            definition in org.xml.sax.ContentHandler
     * @param atts
     *            definition in org.xml.sax.ContentHandler
     * @throws SAXException
     *             definition in org.xml.sax.ContentHandler
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
            throws SAXException {
        try {
            handleStartElement(qName, atts);
        } catch (AgoException ex) {
            throw new SAXException(ex);
        }
    }

    /**
     * Part of the org.xml.sax.ContentHandler interface.
     * 
     * @param prefix
     *            definition in org.xml.sax.ContentHandler
     * @param uri
     *            definition in org.xml.sax.ContentHandler
     * @throws SAXException
     *             definition in org.xml.sax.ContentHandler
     */
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
    }

    /**
     * Return true if the name is obj or starts with the obj_ prefix.
     * 
     * @param name
     *            The tag.
     * @return true if name starts with obj.
     */
    private boolean startsWithObj(String name) {
        return name.equalsIgnoreCase("obj") || StringMisc.startsWithIgnoreCase(name, "obj_");
    }

    /**
     * Store the text into the data according to the type. Called when we know
     * we've seen all the text data, that is, when we see the closing tag.
     * 
     * @throws AgoException
     *             if the representation of data is incorrect
     */
    private void storePropertyElementValue() throws AgoException {
        String type = m_propertyDesc.type;
        String text = m_propertyDesc.text.toString();

        if (type.equalsIgnoreCase("String")) {
            if (text == null) {
                text = "";
            }

            m_propertyDesc.data = text;
        } else if (type.equalsIgnoreCase("Integer")) {
            Integer value = new Integer(text.trim());
            m_propertyDesc.data = value;
        } else if (type.equalsIgnoreCase("Long")) {
            Long value = new Long(text.trim());
            m_propertyDesc.data = value;
        } else if (type.equalsIgnoreCase("Double")) {
            Double value = new Double(text.trim());
            m_propertyDesc.data = value;
        } else if (type.equalsIgnoreCase("Boolean")) {
            Boolean value = Misc.getBoolean(text.trim().equalsIgnoreCase("true"));
            m_propertyDesc.data = value;
        } else if (type.equalsIgnoreCase("StringArray")) {
            if (text == null) {
                text = "";
            }

            ArrayList list = m_arrayList;
            list.add(text);
        } else if (type.equalsIgnoreCase("IntegerArray") || type.equalsIgnoreCase("ByteArray")) {
            Integer value = new Integer(text.trim());
            ArrayList list = m_arrayList;
            list.add(value);
        } else if (type.equalsIgnoreCase(BASE64)) {
            byte[] value = readBase64(text);
            m_propertyDesc.data = value;
        } else if (type.equalsIgnoreCase("Color")) {
            // expecting a hex RGB value (ex: 00FF00 is green)
            int dec = Integer.parseInt(text.trim(), 16);
            Color value = new Color(dec);
            m_propertyDesc.data = value;
        } else if (type.equalsIgnoreCase("SerializedObject")) {
            byte[] byteArray = readBase64(text);

            try {
                m_propertyDesc.data = MetaData.deserializeObject(byteArray);
            } catch (IOException e) {
                throw new AgoException(e, e.getMessage());
            }
        } else {
            throw new RuntimeException("Unknown type: " + type);
        }
    }

    /**
     * Time the parsing of the given file with one of the PARSERS. If the
     * filename ends in '.xml' it is parsed directly, otherwise it is read in
     * the internal format and streamed to the parser.
     * 
     * @param file
     *            The filename.
     * @param parser
     *            An index into PARSERS[].
     * @throws Exception
     *             definition in "throws".
     */
    private static void timeTest(String file, int parser) throws Exception {
        String parserName = PARSERS[parser];

        InputStream in = null;

        if (file.endsWith(".xml")) {
            in = new FileInputStream(file);
        } else {
            MetaData x = MetaDataParser.fromFileNE(file);
            ByteBuffer buf = MetaDataStreamer.toByteBuffer(x, null, 256 * 1024);
            in = new ByteBufferInputStream(buf);
        }

        System.gc();

        long time = System.currentTimeMillis();
        MetaXMLParser p = new MetaXMLParser(parserName);
        p.init(in, null, new File(file));
        p.getMetaData(null);
        in.close();

        time = (System.currentTimeMillis() - time);

        if (m_times[parser] != 0) {
            m_times2[parser] += time;
        }

        m_times[parser] += time;
        System.out.println(parserName + "\t " + time + "\t " + m_times[parser] + "\t " + m_times2[parser]);
    }

    /**
     * Time test driver. With no args, list the parsers; with a file, run
     * all parsers against it 20 times; with a file and an index, run a
     * single parser.
     * 
     * @param args
     *            Args from main method.
     * @throws Exception
     *             definition in "throws".
     */
    private static void timeTest(String[] args) throws Exception {
        if (args.length == 0) {
            for (int i = 0; i < PARSERS.length; i++) {
                System.out.println(PARSERS[i]);
            }

            System.exit(0);
        }

        if (args.length == 1) {
            for (int j = 0; j < 20; j++) {
                System.out.println();

                for (int i = 0; i < PARSERS.length; i++) {
                    timeTest(args[0], i);
                }
            }

            System.exit(0);
        }

        timeTest(args[0], Integer.parseInt(args[1]));
        System.exit(0);
    }

    /**
     * Handle a warning. Part of the org.xml.sax.ErrorHandler interface.
     * 
     * @param exception
     *            definition in org.xml.sax.ErrorHandler
     * @throws SAXException
     *             definition in org.xml.sax.ErrorHandler
     */
    public void warning(SAXParseException exception) throws SAXException {
        System.out.println("XML Warning: " + getExceptionMessage(exception));
    }
}
