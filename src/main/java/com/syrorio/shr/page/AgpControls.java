/*
 * Maps control names to page controls in a Hashtable. It is written as an int version followed by
 * the whole table, and it is read back in the same order; the version that is read does not change
 * how the table is read.
 */
package com.syrorio.shr.page;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * List of Page Controls.
 */
public class AgpControls implements Externalizable {

  static final long serialVersionUID = 998762840L;

  private Hashtable m_Controls = new Hashtable();

  public AgiPageControl getControl(String name) {
    return (AgiPageControl)m_Controls.get(name);
  }

  public Enumeration getNames() {
    return m_Controls.keys();
  }

  /**
   * Putting a name that is already present replaces its control.
   */
  public void putControl(String name, AgiPageControl control) {
    m_Controls.put(name, control);
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    int version = in.readInt();
    m_Controls = (Hashtable)in.readObject();
  }

  public void removeControl(String name) {
    m_Controls.remove(name);
  }

  public int size() {
    return m_Controls.size();
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    int version = 1;
    out.writeInt(version);
    out.writeObject(m_Controls);
  }
}
