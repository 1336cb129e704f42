package com.syrorio.des.impl.model;

import com.syrorio.des.impl.dom.AgElement;
import com.syrorio.des.impl.dom.BufPos;
import com.syrorio.des.impl.dom.XMLToMetaDataParser;
import com.syrorio.rt.util.AgiMetaData;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.QSortCompare;

import java.util.Enumeration;

import org.apache.xerces.dom.ElementImpl;
import org.apache.xerces.dom.NodeImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Text model over an XML buffer which keeps a MetaData tree of the elements
 * and their buffer positions for random access.
 */
public class XMLModel extends TextModel implements AgiMetaData {
    protected XMLModel m_model;
    // MetaData name used to record the Node itself
    public static final String META_XMLNODE = "Node";
    public static final String META_XML_ELEMENT = "AgXMLElement";
    public static final String META_XMLDOMNODE = "DomNode";
    private static final String META_MODELPOS = "AgModelPosition";
    /**
     * The current node. Navigation methods move it and return this instead of a separate object,
     * so every caller shares one cursor, and a failed move (null result) leaves it where it was.
     */
    private MetaData m_meta = new MetaData();

    // Number of leading private properties whose names may not be changed
    private static final int PRIVATE_ELM_COUNT = 4;
    // Meta Flag indicating that this elements text was unparseable
    private static final String META_ELM_NOPARSE = "AgMeta: This element was unparseable";
    private static final String META_ELM_NOPARSE_REASON = "AgMeta: This element was unparseable for the following reason";

    protected Document m_document;
    // Display debug output
    private static boolean DEBUG = new Boolean(
            System.getProperty("mvc.debug", "false")).booleanValue();

    public XMLModel(String buffer) throws Exception {
        dp("\n\nHere we go... Let's parse some XML!\n\n");

        m_mainBuf = new AgoEditBuffer(buffer);
        dp("m_mainBuf.length(): " + m_mainBuf.length());

        m_meta = XMLToMetaDataParser.parse(buffer, true);

        // If the result is null or there is no DOM type property
        if ((m_meta == null)
                || (m_meta.getProperty("AgDomType") == null)) {
            // Create the document node
            m_meta = new MetaData();
            m_meta.setProperty("AgXMLName", "#document");
            // Later code reads AgDomType and Buffer_Position on the root without null checks, so a
            // minimal document node is supplied.
            m_meta.setProperty("AgDomType", new Short(
                    Node.DOCUMENT_NODE));
            m_meta
                    .setProperty("Buffer_Position", new BufPos(0,
                            0));
        }
    }

    public void DEBUGDump() {
        dp(this.toString());
        m_meta.DEBUGDump();
    }

    private static void DEBUGDump(AgiMetaData meta) {
        if (XMLModel.DEBUG) {
            if (meta != null) {
                meta.DEBUGDump();
            } else {
                dp("DEBUGDump: " + meta);
            }
        }
    }

    /**
     * Dumps the whole buffer and the MetaData tree from its root.
     */
    public void DEBUGDumpAll() {
        if (!DEBUG)
            return;
        // Walks up to the root so the whole tree is dumped wherever the cursor is.
        MetaData temp = m_meta;
        MetaData toDump = temp;
        while ((temp = temp.getParentMetaData()) != null) {
            toDump = temp;
        }
        System.out.println(this.toString());
        toDump.DEBUGDump();
    }

    /**
     * Removes the current element.
     */
    public void clear() {
        // Removing the current element leaves the cursor on its parent.
        removeMeta();
    }

    /**
     * Compares using the current MetaData.
     */
    public int compare(QSortCompare other, Object userdata) {
        return m_meta.compare(other, userdata);
    }

    /**
     * Removes the indexed property from the value list.
     */
    public boolean deleteProperty(int index) {
        // Always returns true, whatever the named delete did.
        deleteProperty(getName(index));
        return true;
    }

    /**
     * Removes the named property from the value list.
     */
    public synchronized Object deleteProperty(String name) {
        // Names are matched ignoring case; the name and the buffer position can never be removed.
        if (name.equalsIgnoreCase("AgXMLName")) {
            throw new RuntimeException(
                    "Having a name without a name is invalid");
        } else if (name.equalsIgnoreCase("Buffer_Position")) {
            throw new RuntimeException("Deleting this property is illegal");
        }

        AgElement elm = parseElement(m_meta);
        // The value is cleared rather than removed as an attribute.
        if (name.equalsIgnoreCase("AgXMLValue")) {
            elm.setNodeValue("");
        } else {
            elm.removeAttribute(name);
        }

        BufPos pos = (BufPos)m_meta.getProperty("Buffer_Position");
        this.m_mainBuf.replace(pos.getStart(), pos.getEnd() - pos.getStart(), elm.toString());
        m_meta.setProperty("Buffer_Position", new BufPos(pos.getStart(), pos.getStart() + elm.length()));
        // lastChangeInSize is the change in the element's text length caused by the edit above.
        reposition(m_meta, elm.lastChangeInSize());

        this.setChanged();
        this.notifyObservers(new AgoModelChangeEvent(this, TextModel.EVT_DELETE,
                0));
        return m_meta.deleteProperty(name);
    }

    public void deleteString(int start, int end) throws Exception {
        replace("", start, end);
    }

    public boolean deleteString(String s, int offset) throws Exception {
        if (m_mainBuf.substring(offset, offset + s.length()).equals(s)) {
            replace("", offset, offset + s.length());
            return true;
        }
        return false;
    }

    /**
     * Returns an enumeration of all child elements of this node.
     */
    public Enumeration depthFirstElements() {
        return m_meta.depthFirstElements();
    }

    private static void dp(String s) {
        if (DEBUG) {
            System.err.println("XMLModel..." + s);
        }
    }

    private static void dp(Throwable e) {
        if (DEBUG) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the model to the element containing the given buffer position.
     */
    public AgiMetaData elementAtCursor(int position)
            throws NotInElementException {
        dp("elementAtCursor( " + position + ")");
        // Save a clone of the current meta state so the model can be put
        // back how it was if the cursor is not inside an element
        MetaData save = (MetaData) m_meta.clone();
        try {
            return elementAtCursorAfterSave(position);
        } catch (NotInElementException e) {
            // Since we're not in the element the cursor is
            // referring to, we shouldn't change our model position
            m_meta = save;
            // Rethrow the exception so the caller knows the cursor
            // isn't in an XML element
            throw e;
        }
    }

    private AgiMetaData elementAtCursorAfterSave(int position)
            throws NotInElementException {
        //
        // The initial m_meta may not have a position. If this is the case
        // then we move to the first child.
        //
        BufPos pos = (BufPos)m_meta.getProperty("Buffer_Position");
        // A document node has no position, so the search restarts from its first child through
        // elementAtCursor. That call takes its own save first.
        if (pos == null) {
            m_meta = m_meta.getFirstChild();
            return elementAtCursor(position);
        }
        dp("pos.inside(" + position + "): " + pos.inside(position));
        dp(position + " > " + pos.getEnd() + " = "
                + (position > pos.getEnd()));
        //
        // Walk out until the range is large enough for us to work
        // our way down looking for the element.
        //
        if ((!pos.inside(position)) || (position > pos.getEnd())) {
            MetaData temp = m_meta;
            //
            // Eventually we will get to the document node and then
            // the null check ends the walk
            //
            while ((temp = (MetaData) temp.getParent()) != null) {
                m_meta = temp;
                pos = (BufPos)temp.getProperty("Buffer_Position");
                if ((pos != null) && (pos.inside(position) || (position > pos.getEnd()))) {
                    break;
                }
            }
        }

        // elmAtCursor returns null when the position lies past the last top-level node, because it
        // then returns that node's parent, which is null.
        m_meta = elmAtCursor(m_meta, position);

        if (m_meta == null) {
            //
            // We've dived outside of a well-formed document.
            //
            throw new NotInElementException();
        }
        return this;
    }

    /**
     * Same search as elementAtCursor, but the result is returned instead of installed. Only the
     * document-node case moves m_meta, to its first child.
     */
    private MetaData elementAtCursorNoShift(int position) {
        DEBUGDump(m_meta);
        BufPos pos = (BufPos)m_meta.getProperty("Buffer_Position");
        if (pos == null) {
            m_meta = m_meta.getFirstChild();
            return elementAtCursorNoShift(position);
        }

        dp(pos + ".inside(" + position + "): " + pos.inside(position));
        dp(position + " > " + pos.getEnd() + " = "
                + (position > pos.getEnd()));

        //
        // Walk out until the range is large enough for us to work
        // our way down looking for the element, without moving m_meta.
        //
        MetaData shift = m_meta;
        if ((!pos.inside(position)) || (position > pos.getEnd())) {
            dp(String.valueOf(shift.getProperty("AgXMLName")));
            MetaData temp = shift;
            //
            // Eventually we will get to the document node and then
            // the null check ends the walk
            //
            while ((temp = temp.getParentMetaData()) != null) {
                shift = temp;
                pos = (BufPos)temp.getProperty("Buffer_Position");
                if (pos == null) {
                    continue;
                }
                dp(pos + ".inside(" + position + "): "
                        + pos.inside(position));
                if (pos.inside(position) || (position > pos.getEnd())) {
                    break;
                }
            }
        }
        MetaData parent = shift;
        shift = elmAtCursor(shift, position);
        // When nothing is found, the root of the tree is returned, so replace always gets a node
        // to work from.
        if (shift == null) {
            // Fall back to the root of the tree
            shift = parent;
            while ((parent = parent.getParentMetaData()) != null) {
                shift = parent;
            }
            return shift;
        }
        return shift;
    }

    /**
     * Recursive descent. A node containing the position is returned itself when it has no
     * children, or when the position is before its first child or after its last child. Otherwise
     * the search goes into its children. Every node visited must carry a Buffer_Position.
     */
    private MetaData elmAtCursor(MetaData meta, int position) {
        dp("meta: " + meta.getProperty("AgXMLName"));
        BufPos pos = (BufPos)meta.getProperty("Buffer_Position");
        //
        // Check and see if we are in this child. If we are not we will have
        // to go to the next sibling or return the parent
        //
        if (pos.inside(position)) {
            MetaData temp = meta.getFirstChild();
            //
            // If we do not have a firstChild, then this is the deepest
            // we can possibly go down. Time to return.
            //
            if (temp == null) {
                return meta;
            }
            BufPos firstPos = (BufPos)temp.getProperty("Buffer_Position");
            if (position < firstPos.getStart()) {
                return meta;
            }
            // Walks to the last sibling of the first child; temp2 ends up as that sibling, or
            // stays null when the first child is the only one.
            MetaData lastChild = temp;
            MetaData temp2 = null;

            dp("temp: " + temp.getProperty("AgXMLName"));
            while ((lastChild = lastChild.getNextMetaData()) != null) {
                dp("Inside while");
                dp("lastChild: "
                        + lastChild.getProperty("AgXMLName"));
                if (temp2 == lastChild) {
                    //
                    // The same node came back again, so there is no
                    // further sibling.
                    //
                    break;
                }
                temp2 = lastChild;
            }
            //
            // Check for a position beyond the last child, meaning the
            // position lies in this node itself.
            //
            if (temp2 != null) {
                BufPos lastPos = (BufPos)temp2.getProperty("Buffer_Position");
                if (position > lastPos.getEnd()) {
                    return meta;
                }
            } else if (position > firstPos.getEnd()) {
                return meta;
            }
            dp("About to dive into the child.");
            return elmAtCursor(temp, position);
        } else {
            //
            // We are not in this child
            //
            MetaData temp = meta.getNextMetaData();
            if (temp != null) {
                return elmAtCursor(temp, position);
            } else {
                // The position is past every sibling, so it belongs to the enclosing node; at top
                // level this is null.
                return meta.getParentMetaData();
            }
        }
    }

    public boolean equals(Object obj) {
        // Equality is that of the current node, so the result depends on where the cursor is.
        return m_meta.equals(obj);
    }

    public AgiMetaData findAgiMetaChild(String targetType, String targetProp,
            Object target, boolean recursive, boolean ignorecase) {
        MetaData meta = m_meta.findChild(targetType, targetProp, target,
                recursive, ignorecase);
        if (meta == null)
            return null;
        m_meta = meta;
        return this;
    }

    public AgiMetaData getAgiMetaChild(int index) {
        MetaData meta = m_meta.getChild(index);
        if (meta == null)
            return null;
        m_meta = meta;
        return this;
    }

    public boolean getBooleanValue(String name, boolean defaultValue) {
        return m_meta.getBooleanValue(name, defaultValue);
    }

    public double getDoubleValue(String name, int defaultValue) {
        return m_meta.getDoubleValue(name, defaultValue);
    }

    /**
     * Moves to the first child of this Node.
     */
    public AgiMetaData getFirstAgiMetaChild() {
        MetaData meta = m_meta.getFirstChild();
        // Check for a null return before returning
        if (meta == null)
            return null;
        m_meta = meta;
        return this;
    }

    /**
     * Returns the index of the named property.
     */
    public int getIndex(String name) {
        return m_meta.getIndex(name);
    }

    public int[] getIntArrayValue(String name) {
        return m_meta.getIntArrayValue(name);
    }

    public int getIntValue(String name, int defaultValue) {
        return m_meta.getIntValue(name, defaultValue);
    }

    /**
     * Returns the property name at the given index.
     */
    public String getName(int index) {
        return m_meta.getName(index);
    }

    /**
     * Moves to the next sibling node.
     */
    public AgiMetaData getNextAgiMetaData() {
        MetaData meta = m_meta.getNextMetaData();
        if (meta == null)
            return null;
        m_meta = meta;
        return this;
    }

    /**
     * Returns the XML name of the current node.
     */
    public String getNodeName() {
        return (String)m_meta.getProperty("AgXMLName");
    }

    /**
     * Moves to the MetaData parent of this node.
     */
    public AgiMetaData getParentAgiMeta() {
        MetaData meta = m_meta.getParentMetaData();
        if (meta == null)
            return null;
        m_meta = meta;
        return this;
    }

    /**
     * Returns the model position of the current element, creating it on
     * first use.
     */
    public ModelPosition getPosition() {
        // Created on first use and kept on the node, so later calls for the same node return the
        // same ModelPosition.
        if (m_meta.getProperty(XMLModel.META_MODELPOS) == null) {
            m_meta.setProperty(XMLModel.META_MODELPOS, new ModelPosition(
                    (BufPos)m_meta.getProperty("Buffer_Position")));
        }
        return (ModelPosition)m_meta
                .getProperty(XMLModel.META_MODELPOS);
    }

    /**
     * Moves to the previous sibling node.
     */
    public AgiMetaData getPrevAgiMetaData() {
        MetaData meta = m_meta.getPrevMetaData();
        if (meta == null)
            return null;
        m_meta = meta;
        return this;
    }

    public Object getProperty(int index) {
        return getProperty(getName(index));
    }

    /**
     * Returns the named property.
     */
    public Object getProperty(String name) {
        // The position is hidden from callers; internal code reads it from m_meta directly.
        if (name.equalsIgnoreCase("Buffer_Position")) {
            throw new RuntimeException("Buffer_Position is not an allowed property name.");
        }
        return m_meta.getProperty(name);
    }

    public String[] getStringArrayValue(String name) {
        return m_meta.getStringArrayValue(name);
    }

    public String getStringValue(String name) {
        return m_meta.getStringValue(name);
    }

    public String getStringValue(String name, String defaultValue) {
        return m_meta.getStringValue(name, defaultValue);
    }

    /**
     * Returns the type of the element.
     */
    public String getType() {
        return m_meta.getType();
    }

    /**
     * Moves to the child of the given type. Creation is not supported.
     */
    public AgiMetaData getTypedAgiMetaData(String type, boolean create) {
        // Only lookup is supported; the underlying call never creates a node.
        if (create) {
            throw new RuntimeException("Operation not yet supported");
        }
        MetaData meta = m_meta.getTypedMetaData(type, false);
        if (meta == null)
            return null;
        m_meta = meta;
        return this;
    }

    /**
     * Returns the number of properties.
     */
    public int getValueCount() {
        return m_meta.getValueCount();
    }

    /**
     * Extends the root node's position to the end of the buffer.
     */
    private void growDocumentNode() throws Exception {
        // Walks to the root and sets its end to the length of the buffer. For a buffer of 100
        // characters, the end becomes 100.
        MetaData current = m_meta;
        while (current.getParentMetaData() != null) {
            current = current.getParentMetaData();
        }
        BufPos bp = (BufPos)current.getProperty("Buffer_Position");
        bp.setEnd(m_mainBuf.length());
    }

    /**
     * Is this position within the current node
     */
    public boolean inCurrentElement(int position) {
        // This check has a side effect: on a document node, the cursor moves to its first child.
        BufPos pos = (BufPos)m_meta.getProperty("Buffer_Position");
        //
        // Document nodes have no position, so move to the first child
        //
        if (pos == null) {
            m_meta = m_meta.getFirstChild();
            return inCurrentElement(position);
        }
        return pos.inside(position);
    }

    /**
     * Inserts a new empty child element of the given type into the current
     * element.
     * @param type
     */
    public synchronized void insertChild(String type) throws Exception {
        dp("======>insertChild(" + type + ") at "
                + m_meta.getProperty("AgXMLName"));
        if ((type == null) || (type.trim().length() == 0)){
            throw new RuntimeException("Type must be a string of greater then 0 length.");
        }
        //
        // If the element was unparseable, we do not want to try to insert a
        // child as this may lose data in an unrecoverable fashion
        //
        if (!isParsed(m_meta)) {
            throw new RuntimeException((String)m_meta
                    .getProperty(XMLModel.META_ELM_NOPARSE_REASON));
        }

        AgElement el = parseElement(m_meta);

        BufPos pos = (BufPos)m_meta.getProperty("Buffer_Position");

        //
        // Split the element if needed so it can hold children.
        //
        if (el.splitIfNeeded()) {
            dp("!!!!!!!!!!!!!We have to split");
            dp("m_mainBuf.substring(pos.getStart(),pos.getEnd()): "
                    + m_mainBuf.substring(pos.getStart(), pos.getEnd()));
            this.m_mainBuf.replace(pos.getStart(), pos.getEnd() - pos.getStart(), el.toString());
            // Reflect the new nodes length in m_meta after the split has
            // happened.
            m_meta
                    .setProperty("Buffer_Position", new BufPos(pos
                            .getStart(), pos.getStart() + el.length()));
            reposition(m_meta, el.lastChangeInSize());
            DEBUGDumpAll();
        }

        // Re-read because the split stored a new BufPos.
        pos = (BufPos)m_meta.getProperty("Buffer_Position");
        dp("pos.getStart(): " + pos.getStart());
        dp("el.childInsertPoint(): " + el.childInsertPoint());
        // childInsertPoint is relative to the element start; an element at 40 with insert point 5
        // receives the child at 45. The insert goes through replace, which reparses the tree.
        insertString("<" + type + " />", el.childInsertPoint() + pos.getStart());
        dp("||||||||||||||Done inserting child");
        DEBUGDumpAll();
    }

    /**
     * Inserts an element before or after the current element.
     */
    public void insertElement(String element, boolean before) {
        // The new node is built from the element text directly instead of reparsing the buffer. If
        // inserted after a current node ending at 50 and the text is "<x />", the new node spans 50..55.
        AgElement m_newElement = new AgElement(element);
        // Layout the metadata structure for the provided element.
        MetaData meta = new MetaData(((ElementImpl)m_newElement)
                .getNodeName());
        meta.setProperty("AgXMLName",
                ((ElementImpl)m_newElement).getNodeName());
        meta.setProperty("AgDomType", new Short(
                Node.ELEMENT_NODE));
        BufPos pos = (BufPos)m_meta.getProperty("Buffer_Position");
        int at = before ? pos.getStart() : pos.getEnd();
        // Place the element at the point of its insertion.
        meta.setProperty("Buffer_Position", new BufPos(
                at, at + element.length()));
        // Store off the value of this element
        meta.setProperty("AgXMLValue", (
                (NodeImpl)m_newElement).getNodeValue());

        // Only keep the original xml string when debugging
        if (DEBUG) {
            meta.setProperty("XML_STRING", element);
        }

        // Store off the AgElement for later use.
        meta.setProperty(XMLModel.META_XML_ELEMENT, m_newElement);
        if (before) {
            m_meta.insertBefore(meta);
        } else {
            m_meta.insertAfter(meta);
        }

        // Move the internal tracking to the newly created node.
        m_meta = meta;
        // Insert the actual text of the element.
        m_mainBuf.insert(at, element);
        dp("m_mainBuf: " + m_mainBuf);
        // The new node's own range was set above; this shifts its later siblings and ancestors by
        // the inserted length.
        reposition(m_meta, element.length());

        this.setChanged();
        // Alert the views
        this.notifyObservers(new AgoModelChangeEvent(this, TextModel.EVT_INSERT,
                at + 1));
    }

    /**
     * Inserts an empty sibling element of the given type
     * @param type
     * @param before
     */
    public void insertSibling(String type, boolean before) {
        if ((type == null) || (type.trim().length() == 0)){
            throw new RuntimeException("Type must be a string of greater then 0 length.");
        }
        insertElement("<" + type + " />", before);
    }

    /**
     * Insert string at location
     */
    public void insertString(String s, int location) throws Exception {
        // An insert is a replacement of the empty range [location, location).
        this.replace(s, location, location);
    }

    /**
     * @param meta
     * @return whether the element was parseable
     */
    private boolean isParsed(MetaData meta) {
        if (meta.getProperty(XMLModel.META_ELM_NOPARSE) == null) {
            return true;
        }
        return false;
    }

    /**
     * Length of buffer
     */
    public int length() {
        return m_mainBuf.length();
    }

    /**
     * Marks the model position of the given element as obsolete.
     */
    private void obsoleteModel(MetaData meta) {
        ModelPosition pos = (ModelPosition) meta
                .getProperty(XMLModel.META_MODELPOS);
        if (pos != null) {
            pos.obsolete();
        }
    }

    /**
     * Parses the element at the start of the buffer and restores the
     * current position.
     * @throws Exception
     */
    public void parseAll() throws Exception {
        // The current position is saved first because elementAtCursor moves the cursor; position()
        // puts it back.
        ModelPosition pos = this.getPosition();
        this.elementAtCursor(0);
        MetaData currentElm = m_meta;
        parseElement(currentElm);
        this.position(pos);
    }

    /**
     * Returns an AgElement for the provided meta
     */
    private AgElement parseElement(MetaData currentElm) {
        // The parsed element is cached on the node, so later edits reuse it. Without a cache
        // entry, the node's buffer text [start, end) is parsed.
        if (currentElm.getProperty(XMLModel.META_XML_ELEMENT) != null) {
            return (AgElement)currentElm
                    .getProperty(XMLModel.META_XML_ELEMENT);
        }
        BufPos pos = (BufPos)currentElm.getProperty("Buffer_Position");
        String elementText = m_mainBuf.substring(pos.getStart(), pos.getEnd());
        dp("Parsing " + elementText);
        AgElement elm = new AgElement(elementText);
        currentElm.setProperty(XMLModel.META_XML_ELEMENT, elm);
        return elm;
    }

    /**
     * Returns false when the ModelPosition has no range or no element is found. The probe is one
     * past the start, so an element starting at 10 is looked up through 11.
     */
    public boolean position(ModelPosition mpos) {
        BufPos pos = mpos.getPos();
        if (pos == null)
            return false;

        try {
            elementAtCursor(pos.getStart() + 1);
        } catch (NotInElementException e) {
            return false;
        }
        return true;
    }

    /**
     * Removes the current element
     */
    public void removeElement() throws Exception {
        BufPos pos = (BufPos)m_meta.getProperty("Buffer_Position");
        // Goes through replace, so the tree is reparsed around the removed text.
        deleteString(pos.getStart(), pos.getEnd());
    }

    public AgiMetaData removeMeta() {
        // Used to remove the current element at cursor...
        AgElement el = this.parseElement(m_meta);
        MetaData temp = m_meta;
        m_meta = m_meta.getParentMetaData();
        BufPos pos = (BufPos)temp.getProperty("Buffer_Position");
        // delete takes a start and a count, so 20..35 becomes delete(20, 15).
        this.m_mainBuf.delete(pos.getStart(), pos.getEnd() - pos.getStart());
        // The shift runs before temp.remove(), while temp's later siblings and parent are still
        // reachable from it.
        reposition(temp, -el.length());
        // Remove the model pos from this element
        obsoleteModel(temp);
        temp.remove();
        this.setChanged();
        // Alert the views
        this.notifyObservers(new AgoModelChangeEvent(this, TextModel.EVT_DELETE, 0));
        return this;
    }

    /**
     * Renames a property, keeping its index.
     */
    public boolean renameProperty(String existingName, String newName) {
        setName(getIndex(existingName), newName);
        return true;
    }

    /**
     * Replaces the region from start with String s
     */
    public void replace(String s, int start) throws Exception {
        replace(s, start, start + s.length());
    }

    public void replace(String s, int start, int end) throws Exception {
        // A parse failure is thrown to the caller only after the model
        // has been updated
        Exception shouldThrow = null;
        dp("\n\nXMLModel.replace(" + s + ", " + start + ", " + end + ")");
        // A null replacement is treated as an empty string, which makes the call a deletion.
        if (s == null)
            s = "";

        // Locate the elements at both ends, then walk up looking for the
        // first common parent.
        MetaData smeta = elementAtCursorNoShift(start);

        dp("Starting tag: "
                + smeta.getProperty("AgXMLName"));

        MetaData emeta = elementAtCursorNoShift(end);

        dp("Ending tag: "
                + emeta.getProperty("AgXMLName"));

        BufPos pstart = (BufPos)smeta.getProperty("Buffer_Position");
        BufPos pend = (BufPos)emeta.getProperty("Buffer_Position");

        // Walk up trees until there is a common parent for the both metas
        if (pstart.getStart() != pend.getStart()) {
            while (pstart.getStart() != pend.getStart()) {
                // Compare the start values for the sibling stuff
                if (pstart.getStart() < pend.getStart()) {
                    // Continue to walk up endtag
                    emeta = emeta.getParentMetaData();
                    pend = (BufPos)emeta
                            .getProperty("Buffer_Position");
                    dp("emeta bump: "
                            + emeta
                                    .getProperty("AgXMLName"));
                } else {
                    // Continue to walk up the startTag
                    smeta = smeta.getParentMetaData();
                    pstart = (BufPos)smeta
                            .getProperty("Buffer_Position");
                    dp("smeta bump: "
                            + smeta
                                    .getProperty("AgXMLName"));
                }
            }
        } else {
            dp("\n=============\n We were already at the LCM\n==========\n\n");
        }
        // If these are the same, then we want to go to the parent.
        if ((smeta == emeta) && (smeta.getParentMetaData() != null)) {
            smeta = emeta = smeta.getParentMetaData();
            pstart = (BufPos)smeta.getProperty("Buffer_Position");
            pend = (BufPos)emeta.getProperty("Buffer_Position");
        }

        dp("The containing element is: "
                + smeta.getProperty("AgXMLName"));
        dp("The end element is: "
                + emeta.getProperty("AgXMLName"));
        dp("smeta.getProperty(XMLToMetaDataParser.META_DOM_TYPE): "
                + smeta.getProperty("AgDomType"));
        dp("emeta.getProperty(XMLToMetaDataParser.META_DOM_TYPE): "
                + emeta.getProperty("AgDomType"));

        //
        // Otherwise the whole buffer and model are rebuilt
        //
        if (((((Short)smeta
                .getProperty("AgDomType")).shortValue() != Node.DOCUMENT_NODE) && 
                (((Short)emeta
                .getProperty("AgDomType")).shortValue() != Node.DOCUMENT_NODE))
                || (start != 0) || (s.length() <= m_mainBuf.length())) {
            dp("m_mainBuf.replace( " + start + ", " + end + ", " + s + " )");
            dp("m_mainBuf.length(): " + m_mainBuf.length());
            // The buffer is changed before reparsing, while pstart still holds the pre-edit range;
            // padding bridges the two.
            m_mainBuf.replace(start, end - start, s);
            dp("m_mainBuf: " + m_mainBuf);

            // Compute the padding
            int padding = 0;
            if (s.length() == 0) {
                // No new text in deletion so subtract the entire thing
                padding = -(end - start);
            } else if (s.length() < (end - start)) {
                // The new text is smaller than the old text
                padding = -(end - start) + s.length();
            } else if (s.length() >= (end - start)) {
                // The new text is bigger than the old text
                padding = (s.length()) - (end - start);
            }
            dp("s.length(): " + s.length());
            dp("pstart.getStart(): " + pstart.getStart());
            dp("pstart.getEnd(): " + pstart.getEnd());
            dp("padding: " + padding);
            dp(m_mainBuf.substring(pstart.getStart(), pstart.getEnd()
                    + padding));
            MetaData newElm = null;
            try {
                // The containing node's old range, with its end moved by the net change, covers
                // exactly the edited text in context. For example, a container at 120..180 with
                // padding -3 reparses 120..177.
                String toParse = m_mainBuf.substring(pstart.getStart(),
                        pstart.getEnd() + padding);
                newElm = XMLToMetaDataParser.parse(toParse, true, false);
                dp("==================newElm is================");
                DEBUGDump(newElm);

                // If the parse was sucessful, we may either have parsed a fragment
                // or entire document
                Short domType = (Short) newElm
                        .getProperty("AgDomType");
                // The parser may wrap a fragment in a document node and a doctype node; both are
                // stepped over to reach the first real node.
                if ((domType != null)
                        && (domType.shortValue() == Node.DOCUMENT_NODE)) {
                    newElm = newElm.getFirstChild();
                    dp("We were at a document node type so we are going to child");
                    DEBUGDump(newElm);
                }
                dp("newElm.getProperty(XMLToMetaDataParser.META_XML_NAME): "
                        + ((newElm == null) ? null : newElm.getProperty("AgXMLName")));
                dp("newElm.getParentMetaData(): "
                        + ((newElm == null) ? null : newElm.getParentMetaData()));
                if ((newElm != null) && (newElm.getParentMetaData() != null)) {
                    dp("newElm.getParentMetaData().getProperty(XMLToMetaDataParser.META_XML_NAME): "
                                    + newElm.getParentMetaData()
                                            .getProperty("AgXMLName"));
                }
                if (newElm != null
                        && ((Short) newElm
                                .getProperty("AgDomType"))
                                .shortValue() == Node.DOCUMENT_TYPE_NODE) {
                    dp("We were at the document type node so we are going to next");
                    newElm = newElm.getNextMetaData();
                    DEBUGDump(newElm);
                }
                // When the parse yields nothing past the document and doctype nodes, the tree is
                // left as it is and only the root is widened. No change event is sent on this
                // path.
                if (newElm == null) {
                    //
                    // If parse was sucessful and we have no new element,
                    // treat it like we're expanding the document and get out.
                    //
                    growDocumentNode();
                    return;
                }
                dp("newElm.getProperty(XMLToMetaDataParser.META_XML_NAME): "
                        + newElm.getProperty("AgXMLName"));
            } catch (Exception e) {
                //
                // Keep the text in the model, but flag this node as
                // unparseable so it will not be changed.
                //
                dp("\n\n\n"
                        + "!!!!XMLModel.replace got exception\n\n\n");
                dp("Trying to replace " + s + ", " + start + ", " + end
                        + ")");
                dp(e.getMessage());
                dp(e);
                newElm = new MetaData();
                newElm.setProperty(XMLModel.META_ELM_NOPARSE, new Integer(1));
                // The reason is the exception message, or the exception class name when the
                // message is null or empty. The mutators later throw it as their message.
                if ((e.getMessage() != null) && (e.getMessage().length() > 0)) {
                    newElm.setProperty(XMLModel.META_ELM_NOPARSE_REASON, e
                            .getMessage());
                } else {
                    newElm.setProperty(XMLModel.META_ELM_NOPARSE_REASON, e
                            .getClass().getName());
                }
                newElm.setProperty("AgXMLName",
                        smeta.getProperty("AgXMLName"));
                newElm.setProperty("AgDomType", new Short(
                        (short) -1));
                newElm.setProperty("Buffer_Position", pstart);
                shouldThrow = e;
            }
            dp("m_mainBuf.substring("
                    + pstart.getStart() + ","
                    + (pstart.getEnd() + padding) + ": "
                    + m_mainBuf.substring(pstart.getStart(), pstart.getEnd()
                            + padding));
            dp("-------------Debug Dump of newElm----------");
            DEBUGDump(newElm);
            BufPos pos = null;
            // A document node has no element text of its own, so the edit is applied to its first
            // child, or to the node after a doctype.
            if (((Short) smeta
                    .getProperty("AgDomType")).shortValue() == Node.DOCUMENT_NODE) {
                dp("-----------We're at the document node so we're going to child");
                smeta = m_meta = smeta.getFirstChild();
            }
            DEBUGDump(smeta);
            if (((Short) smeta
                    .getProperty("AgDomType")).shortValue() == Node.DOCUMENT_TYPE_NODE) {
                dp("-----------We're at the document type node so we're going to child");
                smeta = m_meta = smeta.getNextMetaData();
                pstart = (BufPos)smeta
                        .getProperty("Buffer_Position");
                dp("pstart: " + pstart);

                pos = (BufPos)newElm.getProperty("Buffer_Position");
                int change = pstart.getStart() - pos.getStart();
                pos.setStart(pstart.getStart());
                pos.setEnd(pstart.getEnd() + padding);
                dp("Position of replaced element: " + pos);
                dp("m_mainBuf.substring(pos.getStart(),pos.getEnd(): "
                        + m_mainBuf.substring(pos.getStart(), pos.getEnd()));
                repositionNoChildren(newElm, padding);

            } else { // we are replacing a non-document type node
                m_meta = smeta;
                // Remove the model position from the original element
                obsoleteModel(m_meta);
                pstart = (BufPos)smeta.getProperty("Buffer_Position");
                dp("pstart: " + pstart);

                pos = (BufPos)newElm.getProperty("Buffer_Position");
                int change = pstart.getStart() - pos.getStart();
                pos.setStart(pstart.getStart());
                pos.setEnd(pstart.getEnd() + padding);
                dp("Position of replaced element: " + pos);
                dp("m_mainBuf.substring(pos.getStart(),pos.getEnd(): "
                        + m_mainBuf.substring(pos.getStart(), pos.getEnd()));
                // Parsed positions count from the start of toParse, so the new tree is shifted by
                // the container's start in the buffer. A child parsed at 3 inside a container at
                // 120 ends up at 123.
                reposition(newElm, pstart.getStart());
            }

            // Reset newElm's position so its beginning is lined up with
            // the replacement text.
            newElm.setProperty("Buffer_Position", pos);

            //
            // From here on out we copy newElm's tree into the current
            // meta, after clearing it.
            //
            m_meta.clear();
            dp("newElm.getProperty(XMLToMetaDataParser.META_XML_NAME): "
                    + newElm.getProperty("AgXMLName"));
            if (newElm.getFirstChild() != null) {
                dp("newElm.getFirstChild().getProperty(XMLToMetaDataParser.META_XML_NAME): "
                                + newElm.getFirstChild()
                                        .getProperty("AgXMLName"));
            }
            newElm.copyInto(m_meta);
            m_meta.setType(newElm.getType());
            dp("++++++++m_meta: " + m_meta);
            DEBUGDump(m_meta);
            DEBUGDumpAll();
            // Children were placed above, so only later siblings and ancestors are shifted by the
            // net change.
            repositionNoChildren(m_meta, padding);
            // After every partial replace, the root's end is reset from the buffer length instead
            // of being adjusted by padding.
            growDocumentNode();
            this.notifyObservers(new AgoModelChangeEvent(this,
                    TextModel.EVT_REPLACE, pstart.getStart()));
            // A parse failure reaches the caller only after the buffer, the tree and the views
            // have been updated.
            if (shouldThrow != null) {
                throw shouldThrow;
            }
        } else {
            // Rebuild the entire model
            dp("\n\n\n"
                    + "Replacing entire Buffer!!!  Hope you meant it.\n\n\n");
            // The rebuild replaces the whole tree and leaves the cursor at the new root.
            m_mainBuf.replace(0, m_mainBuf.length(), s);
            m_meta = XMLToMetaDataParser.parse(s, true, false);
            this.notifyObservers(new AgoModelChangeEvent(this,
                    TextModel.EVT_REPLACE, 0));
        }
    }

    /**
     * Repositions the elements bounds, where dif is the amount it needs to be
     * shifted, positive or negative.
     */
    private void reposition(MetaData changed, int dif) {
        dp("==============reposition " + dif);
        if (dif == 0)
            return;
        repositionChildren(changed, dif);
        repositionSiblings(changed, dif);
        repositionParents(changed, dif);
    }

    /**
     * Follows the first-child chain down; at each level, repositionSiblings shifts the later
     * siblings and, through them, their subtrees.
     */
    private void repositionChildren(MetaData changed, int dif) {
        MetaData child = changed.getFirstChild();
        if (child == null) {
            return;
        }
        do {
            dp("Repositioning child: "
                    + child.getProperty("AgXMLName") + ": "
                    + dif);
            BufPos pos = (BufPos)child.getProperty("Buffer_Position");
            dp("dif: " + dif);
            dp("pos.getStart(): " + pos.getStart());
            dp("pos.getEnd(): " + pos.getEnd());
            pos.reposition(dif);
            dp("pos.getStart(): " + pos.getStart());
            dp("pos.getEnd(): " + pos.getEnd());
            dp("m_mainBuf: |" + m_mainBuf + "|");
            dp("m_mainBuf.length(): " + m_mainBuf.length());
            dp("m_mainBuf.substring(" + pos.getStart() + ", " + pos.getEnd()
                    + "): '" + m_mainBuf.substring(pos.getStart(), pos.getEnd())
                    + "'");

            // Reposition all your siblings
            // At the same time reposition the children of all your siblings
            repositionSiblings(child, dif);
        } while ((child = child.getFirstChild()) != null);
    }

    private void repositionNoChildren(MetaData changed, int dif) {
        dp("==============repositionNoChildren " + dif);
        if (dif == 0)
            return;
        repositionSiblings(changed, dif);
        repositionParents(changed, dif);
    }

    /**
     * Grows every non-document parent by dif and shifts the siblings
     * following each parent.
     */
    private void repositionParents(MetaData changed, int dif) {
        // Every ancestor's later siblings are shifted too, since they follow the changed text.
        // Document nodes are never grown here.
        MetaData parent = changed;
        while ((parent = (MetaData) parent.getParent()) != null) {
            if (((Short) parent
                    .getProperty("AgDomType")).shortValue() != Node.DOCUMENT_NODE) {
                dp("Repositioning parent "
                        + parent.getProperty("AgXMLName") + ": "
                        + dif);
                BufPos pos = (BufPos)parent.getProperty("Buffer_Position");
                pos.grow(dif);
                dp("m_mainBuf.length(): " + m_mainBuf.length());
                dp(m_mainBuf.substring(pos.getStart(), pos.getEnd()));
            }
            // repositionSiblings of this parent
            repositionSiblings(parent, dif);
        }
    }

    /**
     * Shifts all of the siblings after the changed node over. This method
     * will not touch preceeding siblings.
     */
    private void repositionSiblings(MetaData changed, int dif) {
        MetaData sibling = changed;
        while ((sibling = sibling.getNextMetaData()) != null) {
            dp("Repositioning sibling: "
                    + sibling.getProperty("AgXMLName") + ": "
                    + dif);
            BufPos pos = (BufPos)sibling.getProperty("Buffer_Position");
            pos.reposition(dif);
            dp("m_mainBuf.substring(" + pos.getStart() + ", " + pos.getEnd()
                    + "): " + m_mainBuf.substring(pos.getStart(), pos.getEnd()));
            // repositionChild for each of my siblings
            repositionChildren(sibling, dif);
        }
    }

    public void setElement(String elm) {
        BufPos orig = (BufPos)m_meta
                .getProperty("Buffer_Position");
        // Remove the modelPosition of this element
        obsoleteModel(m_meta);
        m_meta.clear();
        AgElement el = new AgElement(elm);
        m_meta.setProperty("AgXMLName", ((ElementImpl)el)
                .getNodeName());
        m_meta.setProperty("AgXMLValue", ((NodeImpl)el)
                .getNodeValue());
        m_meta.setProperty("AgDomType", new Short(
                Node.ELEMENT_NODE));
        m_meta.setProperty("Buffer_Position", new BufPos(orig
                .getStart(), orig.getStart() + elm.length()));
        m_mainBuf.replace(orig.getStart(), orig.getEnd() - orig.getStart(), elm);
        reposition(m_meta, elm.length() - orig.length());
    }

    /**
     * Renames the property at the given index. Names under
     * PRIVATE_ELM_COUNT may not be changed.
     */
    public synchronized void setName(int index, String name) {
        // If the element was unparseable, we do not want to change the name
        // as this may lose data in an unrecoverable fashion
        if (!isParsed(m_meta)) {
            throw new RuntimeException((String)m_meta
                    .getProperty(XMLModel.META_ELM_NOPARSE_REASON));
        }
        // Do not allow the name of a private element to change
        if (index < XMLModel.PRIVATE_ELM_COUNT) {
            throw new RuntimeException("Not allowed to change a name under "
                    + XMLModel.PRIVATE_ELM_COUNT);
        }
        // Do not respond to setName commands if the name is and was the
        // same
        if (name.equalsIgnoreCase(getName(index))) {
            return;
        }
        BufPos pos = (BufPos)m_meta.getProperty("Buffer_Position");
        AgElement elm = parseElement(m_meta);
        String value = elm.getAttribute(getName(index));
        elm.removeAttribute(getName(index));
        elm.setAttribute(name, value);
        this.m_mainBuf.replace(pos.getStart(), pos.getEnd() - pos.getStart(), elm.toString());
        m_meta.setProperty("Buffer_Position", new BufPos(pos.getStart(), pos.getStart() + elm.length()));
        m_meta.setName(index, name);
        reposition(m_meta, elm.length() - (pos.getEnd() - pos.getStart()));

        // Alert the views
        this.notifyObservers(new AgoModelChangeEvent(this,
                TextModel.EVT_REPLACE, 0));
    }

    /**
     * Sets the named property on the current element and updates the buffer.
     */
    public synchronized boolean setProperty(String name, Object value) {
        // If the element was unparseable, we do not want to change any
        // properties as this may lose data in an unrecoverable fashion
        if (!isParsed(m_meta)) {
            throw new RuntimeException((String)m_meta
                    .getProperty(XMLModel.META_ELM_NOPARSE_REASON));
        }
        dp("setProperty( " + name + ", " + value + ")");

        // Non-element nodes and null values are declined with false rather than an exception.
        if (((Short)m_meta.getProperty("AgDomType"))
                .shortValue() != Node.ELEMENT_NODE) {
            return false;
        }

        if (value == null) {
            return false;
        }
        dp("setProperty(" + name + ", " + value + ")");
        DEBUGDump(m_meta);
        dp("setProperty on node type: "
                + m_meta.getProperty("AgDomType"));
        if (((Short)m_meta.getProperty("AgDomType"))
                .shortValue() != Node.ELEMENT_NODE) {
            throw new RuntimeException(
                    "Unable to set properties in non-element nodes.");
        }

        if (name.equalsIgnoreCase("Buffer_Position")) {
            throw new RuntimeException("Buffer_Position is not an allowed property name.");
        }

        AgElement el = parseElement(m_meta);
        dp("Finished parsing element");
        //
        // If we are changing a well-known property, then do it through a 'named'
        // method
        //
        if (name.equalsIgnoreCase("AgXMLName")) {
            el.setNodeName(value.toString());
        } else if (name.equalsIgnoreCase("AgXMLValue")) {
            el.setNodeValue(value.toString());
        } else {
            el.setAttribute(name, value.toString());
        }
        m_meta.setProperty(name, value);
        // Insert the text of the element in its proper location
        dp("el.toString(): " + el.toString());
        BufPos pos = (BufPos)m_meta.getProperty("Buffer_Position");
        dp("m_mainBuf.replace(" + pos.getStart() + ","
                + pos.getEnd() + "," + el.toString() + ")");
        // The element's serialized text replaces its old range, and the node's end is recomputed
        // from the new length. An element at 10..30 whose text grows to 25 characters becomes
        // 10..35, and lastChangeInSize shifts everything after it by +5.
        this.m_mainBuf.replace(pos.getStart(), pos.getEnd() - pos.getStart(), el.toString());
        // Update the position to reflect the new value
        m_meta.setProperty("Buffer_Position", new BufPos(pos
                .getStart(), pos.getStart() + el.length()));
        reposition(m_meta, el.lastChangeInSize());

        this.setChanged();
        dp("hasChanged(): " + this.hasChanged());
        // Alert the views
        this.notifyObservers(new AgoModelChangeEvent(this,
                TextModel.EVT_REPLACE, 0));
        return true;
    }

    /**
     * Sets the type of the current element, which is also its XML name.
     */
    public synchronized void setType(String type) {
        // If the element was unparseable, we do not want to change any
        // name as this may lose data in an unrecoverable fashion
        if (!isParsed(m_meta)) {
            throw new RuntimeException((String)m_meta
                    .getProperty(XMLModel.META_ELM_NOPARSE_REASON));
        }
        AgElement el = parseElement(m_meta);
        el.setNodeName(type);
        reposition(m_meta, el.lastChangeInSize());
        // setProperty writes the renamed element's text into the buffer.
        this.setProperty("AgXMLName", type);
        m_meta.setType(type);
        // Alert the views
        this.notifyObservers(new AgoModelChangeEvent(this,
                TextModel.EVT_REPLACE, 0));
    }

    public void setValue(int index, Object o) {
        setProperty(getName(index), o);
    }

    /**
     * @return a copy of the edit buffer
     */
    public AgoEditBuffer toBuffer() {
        // The copy is built from a String, so edits to it never reach m_mainBuf.
        return new AgoEditBuffer(m_mainBuf.toString());
    }

    /**
     * Flatten the edit buffer into a string.
     */
    public String toString() {
         return m_mainBuf.toString();
    }
}
