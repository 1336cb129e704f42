package com.syrorio.srvtools.deploy.ejb.codegen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/** An object to store data in a tree structure on which it is easy to implement goto-parent/goto-child (aka step-up/step-down) operations.
 */
public class WalkupTree {

  /** Name-value pairs.  Each Map entry represents a leaf
   *  in this tree. */
  private HashMap m_props;

  private HashMap m_names;

  /** All the children in pairs in a single list. Name first
   *  followed by the child node second. */
  private ArrayList m_children;

  /** The parent node, null for the root. */
  private WalkupTree m_parent;

  /** Ctor for creating a root node. */
  public WalkupTree() {
    m_props= new HashMap();
    m_names= new HashMap();
    m_children= new ArrayList();
  }

  /** Ctor for creating with a parent */
  private WalkupTree(WalkupTree parent) {
    // Only addChild() creates non-root nodes, so m_parent is null only for the root.
    m_parent= parent;
    m_props= new HashMap();
    m_names= new HashMap();
    m_children= new ArrayList();
  }

  /** Append this as the child of the current node.
   */
  public WalkupTree addChild(String name) {
    WalkupTree child= new WalkupTree(this);
    // The name sits at an even index and its node at the next odd index. Duplicate names are
    // allowed.
    m_children.add(name);
    m_children.add(child);
    return child;
  }

  /** Add a key-value to the current hashmap */
  public void addProperty(String name, String value) {
    // Adding an existing name overwrites its value.
    m_props.put(name, value);
  }

  /** Find all the children with the given name */
  public List findChildren(String name) {
    int n= m_children.size();
    ArrayList foundchildren= new ArrayList(n/2);
    // Children come back in insertion order, so foreach visits them in the order they were added.
    for (int i= 0; i < n; i+=2) { // go by twos to get name and object
      if (name.equals(m_children.get(i))) {
        foundchildren.add(m_children.get(i+1));
      }
    }
    return foundchildren;
  }

  /** Find the first child with this name */
  public WalkupTree findFirstChild(String name) {
    int n= m_children.size();
    for (int i= 0; i < n; i+=2) { // go by twos to get name and object
      if (name.equals(m_children.get(i))) {
        return (WalkupTree) m_children.get(i+1);
      }
    }
    return null;
  }

  /** Returns a set of all properties */
  public Collection getAllProperties() {
    // This is the map's entry-set view, so it reflects later addProperty() calls.
    return m_props.entrySet();
  }

  /** Returns the node above this one. */
  public WalkupTree getParent() {
    return m_parent;
  }

  /** Return the given property, or null if it is not set.
   */
  public String getProperty(String name) {
    return (String) m_props.get(name);
  }

}
