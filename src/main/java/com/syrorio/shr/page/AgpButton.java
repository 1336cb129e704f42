package com.syrorio.shr.page;

import com.syrorio.shr.http.AgoServletException;

/**
 * A button turns a form submission into a page action event for its registered listeners.
 */
public class AgpButton extends AgpControlBase 
		implements AgiPageSubmitProcessor {
	static final long serialVersionUID = 6901670894226988288L;

	/*----------------------------------*\
	|*  Instance data members           *|
	\*----------------------------------*/
	private transient PageActionHelper m_helper = null;
	
	/*----------------------------------*\
	|*  Construction & initialization   *|
	\*----------------------------------*/

	/**
	 * Constructor; initializes tag name to input
	 */
	protected AgpButton() {
		super();
  	    // Listeners are held by the helper, which must exist before any add, remove or fire call.
  	    m_helper = new PageActionHelper(this);
		setTagName("INPUT");
	}

	/*----------------------------------*\
	|*  Page action methods             *|
	\*----------------------------------*/

	/**
	 * Adds a page action listener to receive notification of this button's events
	 * @param listener listener to be added
	 */
	public void addPageActionListener(AgiPageActionListener listener) {
		m_helper.add(listener);
	}
	/**
	 * Fires a page action event to all registered listeners
	 * @throws AgoServletException if error is thrown by listener
	 */
	public void firePageActionEvent() throws AgoServletException {
		m_helper.fire();
	}
	/**
	 * Removes a page action listener from receiving notifications of this button's events
	 * @param listener listener to be removed
	 */
	public void removePageActionListener(AgiPageActionListener listener) {
		m_helper.remove(listener);
	}

	/*----------------------------------*\
	|*  AgiPageControl method overrides *|
	\*----------------------------------*/

	/**
	 * Gets the prefix to which the object count is appended to get the object's default name.
	 * @return prefix for generated object name
	 */
	@Override
	public String getPrefix() {
		return "Button";
	}

	/*----------------------------------*\
	|*  AgpControlBase method overrides *|
	\*----------------------------------*/

	/**
	 * Applies custom processing logic when an object's request is submitted.
	 * @param key generated name for object for which the string is being supplied
     * @param value String containing data that was posted in the HTTP header
	 * @return this object, or null if key is null
	 */
	@Override
	public AgiPageSubmitProcessor notifyPostValue(String key, String value) {
      // Returning this makes the button the processor for the posted value. A null key yields
      // null.
      return ((key == null) ? null : this);
    }

	/**
	 * Pushes an event out to interested listeners when its request is submitted.
	 */
	@Override
	public void notifySubmit() throws AgoServletException {
	  // Fires to every registered listener. An AgoServletException thrown by a listener propagates
	  // to the caller.
	  firePageActionEvent();
	}
}
