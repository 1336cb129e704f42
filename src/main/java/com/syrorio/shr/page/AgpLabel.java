package com.syrorio.shr.page;

import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoHTTPHelper;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.http.AgiHttpServletRequest;
import com.syrorio.shr.http.AgiHttpServletResponse;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * Renders one of three forms chosen by the TYPE property: plain text, an anchor to LINKTARGET, or
 * an event link that posts back to the page.
 */
public class AgpLabel extends AgpControlBase {
	static String EVENT_LINK_PARAM = "AgEventLink";
	static final long serialVersionUID = 803493499605961470L;

	boolean m_dontwriteendtag; // predefined HTML - don't write close tag

	/**
	 * The event listeners for this label.
	 */
	private transient Vector m_elinkListeners;

	/**
	 * Type values - display the raw text
	 */
	public static final String TYPE_LABEL = "LABEL";
	/**
	 * Type values - display an expression evaluation link
	 */
	public static final String TYPE_EXPRESSION_LINK = "EXPRESSION_LINK";
	/**
	 * Type values - display an event link
	 */
	public static final String TYPE_EVENT_LINK = "EVENT_LINK";

	/** Type values - display the raw text */
	public static final int LABELTYPE_LABEL = 0;
	/** Type values - display an expression evaluation link */
	public static final int LABELTYPE_EXPRESSION_LINK = 1;
	/** Type values - display an event link */
	public static final int LABELTYPE_EVENT_LINK = 2;
	/** the current event link counter */
	private transient int m_eventLinkCounter;
	/** does the label show raw HTML (and if so don't escape it)? */
	private transient boolean m_rawmode;
	/** the optional parameter names for the event */
	private transient String[] m_linkParamNames;
	/** the optional parameter values for the event */
	private transient String[] m_linkParamValues;

	public void addAgiEventLinkListener(AgiEventLinkListener listener) {
		// lazy init
		if (m_elinkListeners == null)
			m_elinkListeners = new Vector();
		// A listener that is already registered is not added again, so it is called once per
		// event.
		if (!m_elinkListeners.contains(listener))
			m_elinkListeners.addElement(listener);
	}
	/**
	 * Calls the event handler in the page when an event link is triggered.
	 */
	protected void fireEventLinkPerformed(AgiHttpServletRequest req) throws ServletException {
		if (m_elinkListeners == null)
			return;
		// The size is read once, so a listener added while the event is firing is not called in
		// this pass.
		int count = m_elinkListeners.size();
		if (count <= 0)
			return;
		AgpEventLinkEvent event = new AgpEventLinkEvent(this, req);
		for (int i = 0; i < count; i++) {
			AgiEventLinkListener listener = (AgiEventLinkListener) m_elinkListeners.elementAt(i);
			try {
				listener.eventLinkPerformed(event);
			}
			catch (Exception ex) {
				// A failing listener ends the loop, and the listeners after it are not called for
				// this event.
				throw new AgoPageWrapperException(ex);
			}
		}
	}
	public void generateHTML(String namespace, PrintWriter writer) throws AgoApplicationException {
		if (!getEnableHTMLGeneration())
			return;
		// This runs first so that LINKTARGET already holds the session-encoded URL when it is read
		// below.
		updateProperties(namespace);
		String sText = getText();
		int iType = getType();
		switch (iType) {
			case LABELTYPE_EXPRESSION_LINK :
				String sLinkTarget = getLinkTarget();
				if (StringMisc.isEmpty(sLinkTarget))
					throw new AgoApplicationException(null, PageRsrc.getIC(), 16, getName(), null);
				writer.print("<A ");
				writer.print(" HREF=\"");
				writer.write(sLinkTarget);
				if (m_linkParamNames != null && m_linkParamNames.length > 0) {
					writer.write('?');
					for (int i = 0; i < m_linkParamNames.length; i++) {
						// Null names are skipped. A null value still writes "name=" with nothing
						// after it, so names {"a","b"} with values {"1", null} give "?a=1&b=".
						if (m_linkParamNames[i] == null)
							continue;
						writer.write(m_linkParamNames[i]);
						writer.write('=');
						if (m_linkParamValues[i] != null)
							writer.print(AgoHTTPHelper.escape(m_linkParamValues[i]));
						if (i < m_linkParamNames.length - 1)
							writer.write('&');
					}
				}
				writer.print("\"");
				String sTargetFrame = getTargetFrame();
				if (!StringMisc.isEmpty(sTargetFrame)) {
					writer.print(" TARGET=\"");
					writer.print(sTargetFrame);
					writer.print("\"");
				}
				// this hack is necessary because for this type, we 
				// don't use the property
				removeProperty("LINKTARGET");
				removeProperty("TYPE");
				emitProperties(writer);
				setProperty("LINKTARGET", sLinkTarget);
				setType(LABELTYPE_EXPRESSION_LINK);
				writer.write('>');
				if (!StringMisc.isEmpty(sText)) {
					if (m_rawmode)
						writer.print(sText);
					else
						AgpTag.escapeHTML(writer, sText);
				}
				// Set by initFromProperties, so labels built from properties leave the anchor
				// open.
				if (!m_dontwriteendtag)
					writer.print("</A>");
				break;
			case LABELTYPE_EVENT_LINK :
				AgiHttpServletResponse resp = getPage().getCurrentResponse();
				// we need to alias the url if necessary
				String thisURL = ((HttpServletResponse) resp).encodeURL(getPage().getTopmostPage().getPageURL().getFile());
				writer.print("<A HREF=\"");
				writer.print(((HttpServletResponse) m_Page.getCurrentResponse()).encodeURL(thisURL));
				writer.write('?');
				// page event - the event is taken from the param defined here
				// and fired.
				writer.print(EVENT_LINK_PARAM);
				// every event has a unique number for identification
				writer.print(m_eventLinkCounter);
				// assign the namespace to the event so we can identify it
				// without saving the throbal namespace
				writer.write('=');
				// The namespace is the parameter value, so the event can be matched to this label
				// without storing it elsewhere.
				writer.print(namespace);
				// finally add the rest of the params
				if (m_linkParamNames != null && m_linkParamNames.length > 0) {
					for (int i = 0; i < m_linkParamNames.length; i++) {
						writer.write('&');
						writer.print(m_linkParamNames[i]);
						writer.write('=');
						writer.print(AgoHTTPHelper.escape(m_linkParamValues[i]));
					}
				}
				writer.write("\">");
				if (m_rawmode)
					writer.print(sText);
				else
					AgpTag.escapeHTML(writer, sText);
				writer.println("</A>");
				m_eventLinkCounter++;
				break;
			default :
				if (!StringMisc.isEmpty(sText)) {
					if (m_rawmode)
						writer.print(sText);
					else
						AgpTag.escapeHTML(writer, sText);
					writer.println();
				} else {
					// With no text, a label with a NAME property becomes an anchor target. No
					// closing tag is written.
					String sName = getStringProperty("NAME");
					if (!StringMisc.isEmpty(sName)) {
						writer.print("<A NAME=\"");
						writer.print(sName);
						writer.print("\">");
					}
				}
		} // switch
	}

	/**
	 * Gets the value of a link parameter
	 * @param index 0-based parameter index
	 */
	public String getLinkParameterValue(int index) {
		// An index past the end, or no parameters at all, gives null.
		if (m_linkParamValues != null && m_linkParamValues.length > index)
			return m_linkParamValues[index];
		return null;
	}

	/**
	 * Returns the link target
	 * @return the link target - can be null
	 */
	public String getLinkTarget() {
		return getStringProperty("LINKTARGET");
	}

	/**
	 * Returns the label prefix
	 * @return "Label" constant
	 */
	public String getPrefix() {
		return "Label";
	}

	/**
	 * Gets a flag indicating if raw HTML should be shown when the label is
	 * rendered.
	 * @return false if the text is escaped when shown in the browser. True if
	 * the text is raw HTML.
	 */
	public boolean getRawHTMLMode() {
		return m_rawmode;
	}
	
	public String getTargetFrame()
	{
		return getStringProperty("TARGET");
	}

	/**
	 * Returns the text of the label.
	 * @return the text of the label (can be null)
	 */
	public String getText() {
		return getStringProperty("TEXT");
	}

	/**
	 * Returns the type of label: raw HTML, evaluation expression, or event.
	 * @return one of LABELTYPE_LABEL, LABELTYPE_EXPRESSION_LINK
	 * or LABELTYPE_EVENT_LINK
	 */
	public int getType() {
		// A missing or unrecognised TYPE counts as LABELTYPE_LABEL.
		int retval = LABELTYPE_LABEL;
		String sType = getStringProperty("TYPE");
		if (TYPE_LABEL.equals(sType))
			retval = LABELTYPE_LABEL;
		if (TYPE_EXPRESSION_LINK.equals(sType))
			retval = LABELTYPE_EXPRESSION_LINK;
		if (TYPE_EVENT_LINK.equals(sType))
			retval = LABELTYPE_EVENT_LINK;
		return retval;
	}

	/**
	 * Translates legacy properties (HREF) into the current properties.
	 */
	protected void initFromProperties() {
		String href = getStringProperty("HREF");
		if (href != null) {
			setType(LABELTYPE_EXPRESSION_LINK);
			setProperty("LINKTARGET", href);
			removeProperty("HREF");
		}
		// Close tag is not desired
		m_dontwriteendtag = true;
	}
	/**
	 * Assigns the parameters to the event link
	 * @param linkParamNames a list of parameters or null
	 */
	public void initLinkParameters(String[] linkParamNames) {
		// Null clears both arrays. An empty array leaves the current ones in place. Otherwise
		// every value is reset to null.
		if (linkParamNames != null) {
			int len = linkParamNames.length;
			if (len > 0) {
				// The names are copied, so later changes to the caller's array do not reach this
				// label.
				m_linkParamNames = new String[len];
				System.arraycopy(linkParamNames, 0, m_linkParamNames, 0, len);
				m_linkParamValues = new String[len];
			}
		} else {
			m_linkParamNames = null;
			m_linkParamValues = null;
		}
	}
	/**
	 * Called when a value is posted
	 */
	public AgiPageSubmitProcessor notifyPostValue(String full_fieldname, String value) throws IOException, ServletException {
		// Only the posted value is compared. The field name is not checked.
		if (EVENT_LINK_PARAM.equals(value))
			fireEventLinkPerformed(getPage().getCurrentRequest());
		return null;
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		// m_rawmode is transient, so it is restored from the $RAWMODE property that writeExternal
		// stored.
		m_rawmode = getBoolProperty("$RAWMODE");
	}

	public void removeAgiEventLinkListener(AgiEventLinkListener listener) {
		if (m_elinkListeners != null)
			m_elinkListeners.removeElement(listener);
	}

	/**
	 * Assigns a parameter value for the event link
	 * @param paramValue the value of the parameter
	 * @param index 0-based index
	 */
	public void setLinkParameterValue(String paramValue, int index) {
		// An index past the end, or no parameters set, is ignored without error.
		if (m_linkParamValues != null && m_linkParamValues.length > index)
			m_linkParamValues[index] = paramValue;
	}

	/**
	 * Sets the link target.
	 * @param target the new link target - can be null
	 */
	public void setLinkTarget(String target) {
		setProperty("LINKTARGET", target);
		invalidateHTML();
	}

	/**
	 * Sets the raw mode
	 * @param israw raw HTML (true) or simple text (false)
	 */
	public void setRawHTMLMode(boolean israw) {
		m_rawmode = israw;
	}
	
	public void setTargetFrame(String targetFrame)
	{
		setProperty("TARGET", targetFrame);
		invalidateHTML();
	}

	/**
	 * Sets the text
	 * @param text the new label's text
	 */
	public void setText(String text) {
		String oldValue = getText();
		setProperty("TEXT", text);
		firePropertyChangeEvent("TEXT", oldValue, text);
	}

	/**
	 * Sets the label's type
	 * @param type one of LABELTYPE_LABEL, LABELTYPE_EXPRESSION_LINK
	 * or LABELTYPE_EVENT_LINK
	 */
	public void setType(int type) {
		switch (type) {
			case LABELTYPE_LABEL :
				setProperty("TYPE", TYPE_LABEL);
				break;
			case LABELTYPE_EXPRESSION_LINK :
				setProperty("TYPE", TYPE_EXPRESSION_LINK);
				break;
			case LABELTYPE_EVENT_LINK :
				setProperty("TYPE", TYPE_EVENT_LINK);
				break;
			// An unknown type leaves TYPE unchanged, but the HTML is still invalidated.
			default :
		}
		invalidateHTML();
	}
	
	public void updateProperties(String namespace) {
		super.updateProperties(namespace);
		String src = getLinkTarget();
		if (src == null || src.length() <= 0)
			return;
		AgiHttpServletResponse resp = getPage().getCurrentResponse();	
		// The fragment is split off so that encodeURL only sees the path and query.
		// "page.html#top" becomes encodeURL("page.html") + "#top".
		int sIdx = src.indexOf('#');
		String fragment = null;
		if (sIdx != -1) {
			fragment = src.substring(sIdx);
			src = src.substring(0, sIdx);
		}
		String encoded = ((HttpServletResponse) resp).encodeURL(src);
		if (fragment != null)
			encoded += fragment;
		
		// This invalidates the HTML on every update, even when the encoded target is unchanged.
		setLinkTarget(encoded);
	}
	public void writeExternal(ObjectOutput out) throws IOException {
		// The flag must be in the properties before super writes them, or readExternal cannot
		// restore it.
		setBoolProperty("$RAWMODE", m_rawmode);
		super.writeExternal(out);
	}
}
