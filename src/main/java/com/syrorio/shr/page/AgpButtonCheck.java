package com.syrorio.shr.page;

import com.syrorio.rt.util.Misc;
import com.syrorio.shr.http.AgiHttpServletRequest;
import com.syrorio.shr.http.AgiHttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;

public class AgpButtonCheck extends AgpButton {
    static final long serialVersionUID = -811381479963706801L;
    /*----------------------------------*\
	|*  Instance data members           *|
	\*----------------------------------*/
	// The view panel in which we exist, if any.
	transient AgpViewPanel m_ParentView;
	/**
	 * Set when HTML is generated during the current request. At request end it is copied to
	 * m_generatedHTMLPreviously, which the next request's post handling reads.
	 */
	transient boolean m_generatedHTML;
	transient boolean m_generatedHTMLPreviously;
	
	/*----------------------------------*\
	|*  Construction & initialization   *|
	\*----------------------------------*/

	/**
	 * Constructor
	 */
	public AgpButtonCheck() {
	   super();
	   setProperty("TYPE","CHECKBOX");
	}

	/**
	 * Generates HTML contents representing this control.
	 * @param namespace namespace of this object
	 * @param writer destination stream for generated HTML content
	 * @throws IOException if there is an input/output error
	 */
	@Override
	public void generateHTML(String namespace, PrintWriter writer)
			 throws IOException, ServletException
    {
	  // The flag is recorded before delegating, so it reflects this request even if generation
	  // throws.
	  m_generatedHTML = getEnableHTMLGeneration();
	  super.generateHTML(namespace,writer);
   }

	/**
	 * Gets the checkbox state as a Boolean object
	 * @return value of AgpButtonCheck state as a Boolean object
	 */
	public Boolean getBooleanState() { return Misc.getBoolean(getState()); }
		
	/**
	 * Package-private. The parent view is assigned through setParentView and is null for a
	 * standalone checkbox.
	 */
	AgpViewPanel getParentView() { return m_ParentView; }
	/**
	 * Gets the object default name prefix
	 * @return prefix for generated object name
	 */
	public String getPrefix() { return "CheckBox"; }
	/**
	 * Determines whether checkbox is checked.
	 * @return <code>true</code> when checkbox is checked.
	 */
	public boolean getState() { return getBoolProperty("CHECKED"); }
	/**
	 * Determines whether current page is submitted when checkbox's condition
	 * is changed.
	 * @return true if the form is submitted when current page is notified that a change has occurred.
	 */
	public boolean getSubmitOnChange() { 
		return getBoolProperty("$SUBMITONCHANGE"); 
	}
	/**
	 * Applies custom processing logic on page load of this object.
	 * @param owner page instance containing this control
	 * @param req current user HTTP request instance.
	 * @param resp current user HTTP response instance.
	 */
	public int notifyPageLoaded(AgpPage owner, AgiHttpServletRequest req,
		    AgiHttpServletResponse resp) throws ServletException, IOException
  {
	   int flags = super.notifyPageLoaded(owner,req,resp);
	   // Both request notifications are required, because they reset and then roll forward the
	   // generated-HTML flag on every request.
	   flags |= AgiPageControl.NOTIFY_REQUEST_BEGIN|AgiPageControl.NOTIFY_REQUEST_END;
	   // A browser posts nothing for an unchecked box. A standalone checkbox therefore asks for
	   // its post value always, so that the absence still arrives as a null value.
	   if(m_ParentView==null)
		 flags |= AgiPageControl.NOTIFY_POST_VALUE_ALWAYS;
	   return flags;
    }
	/**
	 * Notifies this control that the request is beginning.
	 * @param req current user HTTP request instance.
	 * @param resp current user HTTP reponse instance.
	 */
	public void notifyPageRequestBegin(AgiHttpServletRequest req,
			 						   AgiHttpServletResponse resp)
			 				   throws IOException, ServletException
    {
	   super.notifyPageRequestBegin(req, resp);
	   // Cleared at the start of each request so a stale value from an earlier request is never
	   // carried forward.
	   m_generatedHTML = false;
    }
	/**
	 * Notifies that current request is ending.
	 * @param req current user HTTP request instance.
	 * @param resp current user HTTP response instance.
	 */
	public void notifyPageRequestEnd(AgiHttpServletRequest req,
			 						 AgiHttpServletResponse resp)
			 				throws IOException, ServletException
    {
	   super.notifyPageRequestEnd(req,resp);
	   // Saved for the next request, where it decides whether a missing value may clear the box.
	   m_generatedHTMLPreviously = m_generatedHTML;
    }
	/**
	 * Applies custom processing logic when a posted value is received;
	 * a missing value means the checkbox is unchecked.
	 * @param key key of this control on page if different from this control's name.
	 * @param value value that was on HTML form for key
	 * @return always null
	 */
	public AgiPageSubmitProcessor notifyPostValue(String key, String value)
   {
	   // A standalone checkbox whose HTML was not sent in the previous response cannot have been
	   // posted. In that case a missing value must not clear it.
	   if(m_ParentView==null && !m_generatedHTMLPreviously)
		     return null;
	   else {
		   getState();
		   // Any posted value, even an empty one, means checked. Only null means unchecked.
		   boolean newvalue = (value!=null);
		   setState(newvalue);
		   // Only checked boxes are reported to the parent view.
		   if(newvalue && m_ParentView!=null)
			   m_ParentView.markControl(this);
	   }
	   // Always null, so a checkbox never becomes the submit processor.
	   return null;
   }
	/**
	 * Sets the checkbox state from a Boolean object
	 * @param state AgpButtonCheck state as a Boolean object
	 */
	public void setBooleanState(Boolean state) { setState(state); }
	void setParentView(AgpViewPanel view) { m_ParentView=view; }
	/**
	 * Sets the state of this checkbox.
	 * @param state if <code>true</code>, checkbox is on, else off.
	 */
	public void setState(boolean state) 
    {
	   // The STATE event fires only on a real change. Setting the same state again is silent.
	   boolean oldvalue = getState();
	   setBoolProperty("CHECKED",state);
	   if(state!=oldvalue)
	       firePropertyChangeEvent("STATE",
	    		   			   Misc.getBoolean(oldvalue),
	    		   			   Misc.getBoolean(state));
    }
	/**
	 * Sets whether form is submitted when this checkbox's condition is changed.
	 * @param submit_on_change if true, then the form is submitted when this checkbox's condition
	 * is changed; otherwise, the application manually submits the form.
	 */
	public void setSubmitOnChange(boolean submit_on_change) 
    {
	    setBoolProperty("$SUBMITONCHANGE",submit_on_change);
	    // The handler submits the first form in the document. Turning the option off removes the
	    // whole onclick property, including any handler set by other means.
	    if(submit_on_change)
	      setProperty("onclick","document.forms[0].submit()");
	    else
	      removeProperty("onclick");
    }
}
