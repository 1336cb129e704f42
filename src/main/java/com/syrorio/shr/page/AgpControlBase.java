/*
 * Keeps a per-control list of property change listeners and fires change events to them; the
 * control's name is stored as the "$NAME" string property. The list is transient and created on
 * the first registration. A clone starts with no listeners, so listeners on the original hear
 * nothing about changes made to the copy.
 */
package com.syrorio.shr.page;

import com.syrorio.rt.event.AgoPropertyChangeEvent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

/**
 * Property Change Event Support for AgoControl.
 */
public class AgpControlBase extends AgpTag {
    
  static final long serialVersionUID = 802493499605961469L;

  private transient Vector m_pclisteners;

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    // A listener that is already registered is not added again, so it receives each event once.
    if (m_pclisteners == null)
      m_pclisteners = new Vector();   // never null after this point
    if (!m_pclisteners.contains(listener))
      m_pclisteners.addElement(listener);
  }

  /**
    * Creates a clone of this Control.
    * @return Clone of this Control. */
  public AgiPageControl cloneControl() {
    AgpControlBase obj = (AgpControlBase)super.cloneControl();
    // Clearing the list keeps the clone from sharing the original's listener Vector.
    obj.m_pclisteners = null;
    return obj;
  }

  /** Fires a property change. */
  protected void firePropertyChangeEvent(String propertyname, Object oldval, Object newval) {
    // Sanity checks
    if (m_pclisteners == null)
      return;
    // Firing works on a snapshot array, so a listener that adds or removes listeners inside
    // propertyChange does not disturb the loop.
    Object[] targets = m_pclisteners.toArray();
    int count = targets.length;
    if (count <= 0)
      return;
    // Create event and fire it
    PropertyChangeEvent event = new AgoPropertyChangeEvent(this, propertyname, oldval, newval, 2);
    int i;
    PropertyChangeListener listener;
    for(i = 0; i < count; i++) {
      listener = (PropertyChangeListener)targets[i];
      listener.propertyChange(event);
    }
  }

  public String getName() {
    return getStringProperty("$NAME");
  }
  
  public String getPrefix() {
    return "Control";
  }

  /**
   * Removing before any listener was added, or removing an unknown listener, does nothing.
   */
  public void removePropertyChangeListener(PropertyChangeListener listener) {
    if (m_pclisteners == null)
      return;
    m_pclisteners.removeElement(listener);
  }

  public void setName(String name) {
    setProperty("$NAME", name);
  }
}
