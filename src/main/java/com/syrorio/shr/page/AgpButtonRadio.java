package com.syrorio.shr.page;

import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.http.AgiHttpServletRequest;
import com.syrorio.shr.http.AgiHttpServletResponse;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.servlet.ServletException;

public class AgpButtonRadio extends AgpButton {
  static final long serialVersionUID = -4664468561312533554L;

  /*----------------------------------*\
  |*  Public constants                *|
  \*----------------------------------*/
  /**
   * Property name for retrieving ebnv-enabled group name
   */
  public  static final String	PROP_GROUPNAME = "$GROUP";
  /**
   * Property name for EBNV-enabled radiogroup value
   */
  public  static final String	PROP_CHECKEDVALUE = "$CHECKVALUE";


  /*----------------------------------*\
  |*  Instance data members           *|
  \*----------------------------------*/

  // Value through which this button propagates its data
  private transient String m_checkedvalue;
  /**
   * Assigned in notifyPageLoaded. Until then it is null, and the group-related methods do nothing
   * or return null.
   */
  private transient PvpRadioGroup m_group;
  /**
   * Cached copy of CHECKED. getState reads only this field, so every state change must update
   * both.
   */
  private transient boolean m_checked;
  transient String m_namespace;

  /*----------------------------------*\
  |*  Construction & initialization   *|
  \*----------------------------------*/

  /**
   * Constructor; initializes type property to "radio"
   */
  public AgpButtonRadio() {
	  super();
	  setProperty("TYPE","RADIO");
  }

  /*----------------------------------*\
  |*  Property definition such as     *|
  |*  getter/setters/notifiers        *|
  \*----------------------------------*/

  void _setState(boolean state) {
    // Updates the property and the cached flag together so that getState stays in step.
    setBoolProperty("CHECKED", state);
    m_checked = state;
  }
  /**
   * Gets the checked value of this radio button
   * @return value associated with this button when attached to a PVP radio group
   * to be applied to the corresponding Basic data variable
   */
  public String getCheckedValue() {
	  return m_checkedvalue;
  }
  /**
   * Gets the group that owns this radio button
   * @return PvpRadioGroup object that owns this button
   */
  PvpRadioGroup getGroup() {
	  return m_group;
  }
  /**
   * Gets the name of the EBNV radio group which owns this button
   * @return name of the PVP radio group to which this buton belongs
   */
  public String getGroupName() {
	  return getStringProperty(PROP_GROUPNAME);
  }
  /**
   * Gets the object default name prefix
   * @return prefix for generated object name
   */
  public String getPrefix() {
	  return "RadioButton";
  }
  /**
   * Determines whether this radio button is selected
   * @return <code>true</code> if radio button is selected
   */
  public boolean getState() {
	  // Reads the cached flag, not the CHECKED property. The two are kept in sync by _setState,
	  // readExternal and writeExternal.
	  return m_checked;
  }
  /**
   * Determines whether the radio button group is submitted when the value changes.
   * @return true if notification messages are propagated to the server for the master page object
   * of which this object is an array element.
   */
  public boolean getSubmitOnChange() {
	  return getBoolProperty("$SUBMITONCHANGE");
  }
  /**
   * Gets the value of the radio group or null if not defined.
   * @return value of group
   */
  public Object getValue() {
    if(m_group!=null)
      return m_group.getGroupValue();
    return null;
  }
  /**
   * Applies custom processing logic when <code>pageLoaded</code> notification is received.
   * @param owning_page page that contains this object
   * @param req current HTTP request
   * @param resp current HTTP response object; use this object to generate any output
   * @return AGIPAGECTL flags that identify whether object wants to receive other notifications
   * following pageLoaded notification
   * @throws ServletException if error encountered inserting control into page.
   */
  public int notifyPageLoaded(AgpPage owning_page, AgiHttpServletRequest req,
                             AgiHttpServletResponse resp) 
                      throws ServletException, IOException
  {
    int flags = super.notifyPageLoaded(owning_page,req,resp);
    String groupname = getGroupName();
    // Joins the page's radio group by group name on every page load. The group then supplies the
    // shared NAME and handles posted values.
    m_group = owning_page.addRadioButton(this,groupname);
    return flags;
  }
  /**
   * Applies custom processing logic when a posted value is received.
   * @param key identifies the object which this object notified. Returned value may be a
   * different object than the one that invoked this method.
   * @param value value assigned to this object on the HTTP request.
   */
  public AgiPageSubmitProcessor notifyPostValue(String key, String value) {
   // The group, not the button, handles the posted value. Before the first page load there is no
   // group, and the value is dropped.
   return (m_group == null ? null : m_group.notifyPostValue(value));
  }
  /**
   * Reads properties from input stream while restoring the object.
   * @param in input stream from which to read properties
   * @throws IOException if error occurs
   * @throws ClassNotFoundException if error occurs
   */
  public void readExternal(ObjectInput in) throws IOException,
                                               ClassNotFoundException {
    super.readExternal(in);

    m_checkedvalue = getStringProperty(PROP_CHECKEDVALUE);
    // An empty checked value is stored as null, so callers need only test for null.
    m_checkedvalue = (StringMisc.isEmpty(m_checkedvalue) ? null : m_checkedvalue);

    // Restores the cached flag, which is not written separately from the properties.
    m_checked = getBoolProperty("CHECKED");
  }
  /**
   * Sets checked value for use with EBNV-PVP interface
   * @param checkedvalue value assigned with this button to the data binding variable
   */
  public void setCheckedValue(String checkedvalue) {
   setProperty(PROP_CHECKEDVALUE, checkedvalue);
   // Applies the same empty-to-null rule as readExternal.
   m_checkedvalue = (StringMisc.isEmpty(checkedvalue) ? null : checkedvalue);
  }

  /**
   * Sets name of the PVP group with which to associate this button
   * @param group name of the group
   */
  public void setGroupName(String group) {
	  setStringProperty(PROP_GROUPNAME, group);
  }
  /**
   * Sets state of the radio button.
   * @param state if true, button is selected
   */
  public void setState(boolean state)
  {
	   // Selection with a group is delegated to the group. Deselection, or any change on a button
	   // without a group, affects only this button.
	   if (m_group!=null && state)
	     m_group.setGroupState(this);
	   else
	     _setState(state);
  }
  /**
   * Sets whether radio button group is submitted when the value changes.
   * @param submit_on_change if true, then notification messages are propagated to the server for the master page object
   * of which this object is an array element.
   */
  public void setSubmitOnChange(boolean submit_on_change) {
      setBoolProperty("$SUBMITONCHANGE",submit_on_change);
      if(submit_on_change)
        setProperty("onclick","document.forms[0].submit()");
      else
        removeProperty("onclick");
  }
  /**
   * Does nothing when the button has no group.
   */
  public void setValue(Object value)
  {
    if(m_group!=null)
      m_group.setGroupValue(value);
  }
  /**
   * Updates properties before bean is sent down to client.
   * @param namespace Object name generated by the page manager.
   * All referenced objects inherit this base name and are assigned
   * the name in the $DEFAULTID property.
   */
  public void updateProperties(String namespace) {
    // Every member of a group writes the group namespace, so the last button updated sets it.
    m_namespace=namespace;
    if(m_group!=null)
      m_group.setGroupNamespace(namespace);
    // All members share the group's NAME, which makes the browser treat them as one radio set.
    // Without a group, the button is named after its own namespace.
    if(m_group!=null)
      setProperty("NAME",m_group.getGroupNamespace());
    else
      setProperty("NAME",namespace);
    // VALUE is the button's own namespace, so the posted value identifies which button was chosen.
    setProperty("VALUE",namespace);
  }
  /**
   * Writes properties to output stream when bean is persisted.
   * @param out output stream to which properties are written
   * @throws IOException if error occurs
   */
  public void writeExternal(ObjectOutput out) throws IOException {
    // The cached fields are copied back into properties before the base class writes them. This
    // mirrors readExternal.
    setStringProperty(PROP_CHECKEDVALUE,m_checkedvalue);

    setBoolProperty("CHECKED",m_checked);
    super.writeExternal(out);
  }
}
