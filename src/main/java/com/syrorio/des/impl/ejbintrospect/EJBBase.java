/*
 * Base node for the deployment-descriptor model: each node holds one DOM element and sits in a
 * TreeNode list of sibling nodes. Value reads and writes go through EJBDeploymentDesc's static
 * helpers on m_element. Every change to the tree or to a value then calls setDescriptorDirty,
 * which follows cache, jar and deployment descriptor to mark the descriptor dirty. Child lookups
 * walk the direct children from the head, by class, tag name or not at all.
 */
package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.TreeNode;

import java.util.Enumeration;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class EJBBase extends TreeNode implements Cloneable {
    /**
     * May be null, as with the no-argument constructor; getJar then returns null and marking the
     * descriptor dirty does nothing.
     */
    EJBClassCache m_cache;
    Element m_element;

    EJBBase() {}

    EJBBase(EJBClassCache cache, Element descElem) {
        m_cache = cache;
        m_element = descElem;
    } // EJBBase

    /**
     * Maps a DOMException code to its constant name for messages; an unknown code such as 99 gives
     * "99 ?".
     */
    String DOMExceptionCodeToString(int code) {
        switch (code) {
        case DOMException.DOMSTRING_SIZE_ERR:
            return "DOMSTRING_SIZE_ERR";
        case DOMException.HIERARCHY_REQUEST_ERR:
            return "HIERARCHY_REQUEST_ERR";
        case DOMException.INDEX_SIZE_ERR:
            return "INDEX_SIZE_ERR";
        case DOMException.INUSE_ATTRIBUTE_ERR:
            return "INUSE_ATTRIBUTE_ERR";
        case DOMException.INVALID_CHARACTER_ERR:
            return "INVALID_CHARACTER_ERR";
        case DOMException.NO_DATA_ALLOWED_ERR:
            return "NO_DATA_ALLOWED_ERR";
        case DOMException.NO_MODIFICATION_ALLOWED_ERR:
            return "NO_MODIFICATION_ALLOWED_ERR";
        case DOMException.NOT_FOUND_ERR:
            return "NOT_FOUND_ERR";
        case DOMException.NOT_SUPPORTED_ERR:
            return "NOT_SUPPORTED_ERR";
        case DOMException.WRONG_DOCUMENT_ERR:
            return "WRONG_DOCUMENT_ERR";
        default:
            return new StringBuffer(String.valueOf(code)).append(" ?").toString();
        }
    } // DOMExceptionCodeToString

    /**
     * Appends to the end of the sibling list and returns the same child so callers can chain.
     */
    protected EJBBase addChild(EJBBase child) {
        appendTail(child);
        setDescriptorDirty();
        return child;
    } // addChild

    /**
     * The base node accepts no children by tag; subclasses such as EJBAssemblyDesc override this.
     */
    public EJBBase addChild(String childTag) {
        return null;
    } // addChild

    public void addValue(String childTag, int value) {
        EJBDeploymentDesc.addValue(m_element, childTag, value);
        setDescriptorDirty();
    } // addValue

    public void addValue(String childTag, String value) {
        EJBDeploymentDesc.addValue(m_element, childTag, value);
        setDescriptorDirty();
    } // addValue

    public void addValue(String childTag, boolean value) {
        EJBDeploymentDesc.addValue(m_element, childTag, value);
        setDescriptorDirty();
    } // addValue

    public void addValue(String childTag, String value[]) {
        EJBDeploymentDesc.addValue(m_element, childTag, value);
        setDescriptorDirty();
    } // addValue

    /**
     * Builds the copy through document's factory methods so every new node belongs to the target
     * document, because DOM will not append a node owned by another document. Only the tag name
     * and child nodes of an element are carried over.
     */
    private static Node cloneNode(Document document, Node node) {
        Node newNode = null;
        boolean hasChildren = false;

        switch (node.getNodeType()) {
        case Node.CDATA_SECTION_NODE:
            newNode = document.createCDATASection(node.getNodeValue());
            break;
        case Node.COMMENT_NODE:
            newNode = document.createComment(node.getNodeValue());
            break;
        case Node.ELEMENT_NODE:
            newNode = document.createElement(((Element) node).getTagName());
            hasChildren = true;
            break;
        case Node.TEXT_NODE:
            newNode = document.createTextNode(node.getNodeValue());
            break;
        default:
            // Node types other than the four above are logged and yield null, which the loop below
            // skips.
            System.out.println(
                    new StringBuffer("EJBBase.cloneNode node type ").append(EJBDeploymentDesc.getNodeTypeStr(node.getNodeType()))
                        .append(" not supported.")
                        .toString());

            return null;
        }

        if (hasChildren) {
            NodeList children = node.getChildNodes();
            if (children != null) {
                int count = children.getLength();
                for (int ndx = 0; ndx < count; ndx++) {
                    Node child = children.item(ndx);
                    // unsupported node types are skipped
                    Node childCopy = cloneNode(document, child);
                    if (childCopy != null)
                        newNode.appendChild(childCopy);
                }
            }
        }
        return newNode;
    } // cloneNode

    /**
     * Copies the other node's element into this node's document and appends it under m_element,
     * returning the new element.
     */
    protected Element copyInto(EJBBase object) {
        Element newElem = (Element) cloneNode(m_element.getOwnerDocument(), object.m_element);
        EJBDeploymentDesc.appendChild(m_element, newElem);
        return newElem;
    } // copyInto

    public boolean getBooleanValue(String childTag, boolean defValue) {
        return EJBDeploymentDesc.getBooleanValue(m_element, childTag, defValue);
    } // getBooleanValue

    /**
     * Linear scan of direct children; a subclass of type also matches, and the first match wins.
     */
    protected EJBBase getChild(Class type) {
        for (EJBBase obj = (EJBBase) getHead(); obj != null; obj = (EJBBase) obj.getNext()) {
            if (type.isAssignableFrom(obj.getClass()))
                return obj;
        }
        return null;
    } // getChild

    protected Enumeration getChildren() {
        return new EJBBaseEnumeration(this);
    } // getChildren

    protected Enumeration getChildren(Class theClass) {
        return new EJBBaseEnumeration(this, theClass);
    } // getChildren

    /**
     * Tag names are matched ignoring case by EJBBaseEnumeration.
     */
    protected Enumeration getChildren(String tagName) {
        return new EJBBaseEnumeration(this, tagName);
    } // getChildren

    public String getDescription() {
        return EJBDeploymentDesc.getDescription(m_element);
    } // getDescription

    public int getIntValue(String childTag, int defValue) {
        return EJBDeploymentDesc.getIntValue(m_element, childTag, defValue);
    } // getIntValue

    /**
     * Use this method to retrieve the jar. It may be null if the cache was not passed to the constructor.
     */
    public Jar getJar() {
        return (m_cache == null) ? null : m_cache.getJar();
    } // getJar

    public String[] getStringArrayValue(String childTag, String[] defValue) {
        return EJBDeploymentDesc.getStringArrayValue(m_element, childTag, defValue);
    }

    public String getStringValue(String childTag, String defValue) {
        // Surrounding whitespace is trimmed, so "  Bean " comes back as "Bean"; a null result
        // stays null.
        String retn = EJBDeploymentDesc.getStringValue(m_element, childTag, defValue);
        if (retn != null) {
            retn = retn.trim();
        }
        return retn;
    } // getStringValue

    protected String getTagName() {
        return m_element.getTagName();
    } // getTagName

    protected int getType() {
        return m_element.getNodeType();
    } // getType

    /**
     * An existing value always wins: the new one is added only when none is present.
     */
    public void mergeValue(String childTag, String value) {
        if (value != null && getStringValue(childTag, null) == null) {
            addValue(childTag, value);
        }
    } // mergeValue

    public void print(int indent) {}

    public void printNode(int indent) {
        printNode(m_element, indent);
    } // printNode

    /**
     * Prints each node's toString, one indent level deeper per tree level.
     */
    public static void printNode(Node node, int indent) {
        if (node == null)
            return;

        System.out.println(new StringBuffer(String.valueOf(Misc.getIndent(indent))).append(node).toString());

        NodeList list = node.getChildNodes();
        for (int ndx = 0; ndx < list.getLength(); ndx++)
            printNode(list.item(ndx), indent + 1);
    } // printNode

    public TreeNode remove() {
        return remove(false);
    } // remove


    public TreeNode remove(boolean removeParentIfEmpty) {
        // Parent and sibling links are read before super.remove() unlinks this node.
        EJBBase parent = (EJBBase) getParent();
        boolean onlyChild = ((getPrev() == null) && (getNext() == null));

        EJBDeploymentDesc.remove(m_element);
        super.remove();

        // Removal moves up the tree: if A's only child B is removed with true, A is removed as
        // well, then A's parent if A was its only child, and so on.
        if (removeParentIfEmpty && onlyChild && parent != null) {
            parent.remove(true);
        }

        setDescriptorDirty();
        return this;
    } // remove

    public void removeAllChildren() {
        // The enumeration moves on to the next sibling before it returns the current one, so
        // removing the returned child does not break the loop.
        Enumeration e = getChildren();
        while (e.hasMoreElements()) {
            EJBBase child = (EJBBase) e.nextElement();
            child.remove();
        }
    } // removeAllChildren

    public void removeValue(String childTag) {
        EJBDeploymentDesc.removeValue(m_element, childTag);
        setDescriptorDirty();
    } // removeValue

    public void removeValue(String childTag, String value) {
        EJBDeploymentDesc.removeValue(m_element, childTag, value);
        setDescriptorDirty();
    } // removeValue

    public void setDescription(String desc) {
        EJBDeploymentDesc.setDescription(m_element, desc);
        setDescriptorDirty();
    }

    protected void setDescriptorDirty() {
        // Every link in cache, jar and deployment descriptor may be null; at any null the dirty
        // flag is left unchanged.
        Jar jar = getJar();
        if (jar != null) {
            EJBDeploymentDesc desc = jar.getDeploymentDesc();
            if (desc != null)
                desc.setDirty(true);
        }
    } // setDescriptorDirty

    public Object setValue(String childTag, int value) {
        // the value being overwritten is returned to the caller
        int previ = getIntValue(childTag, 0);
        Integer prev = new Integer(previ);
        EJBDeploymentDesc.setValue(m_element, childTag, value);
        setDescriptorDirty();
        return (prev);
    } // setValue

    public Object setValue(String childTag, String value) {
        // the value being overwritten is returned to the caller
        Object prev = getStringValue(childTag, null);
        EJBDeploymentDesc.setValue(m_element, childTag, value);
        setDescriptorDirty();
        return (prev);
    } // setValue

    public Object setValue(String childTag, boolean value) {
        // the value being overwritten is returned to the caller
        boolean prevb = getBooleanValue(childTag, false);
        Object prev = new Boolean(prevb);
        EJBDeploymentDesc.setValue(m_element, childTag, value);
        setDescriptorDirty();
        return (prev);
    } // setValue

    public Object setValue(String childTag, String[] value) {
        // the value being overwritten is returned to the caller
        Object prev = getStringArrayValue(childTag, null);
        EJBDeploymentDesc.setValue(m_element, childTag, value);
        setDescriptorDirty();
        return (prev);
    } // setValue

} // EJBBase
