package com.syrorio.shr.page;

import com.syrorio.shr.http.AgiHttpServletRequest;
import com.syrorio.shr.http.AgiHttpServletResponse;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletException;

/**
 * <code>AgpFileUpload</code> is the HTML file input control.
 * <P>
 * Uploaded content is kept for the current request and reported
 * to registered file upload listeners.
 */
public class AgpFileUpload extends AgpControlBase {
    /**
     * Keeps the uploaded file for the current request only and reports each upload to registered
     * listeners.
     */
    static final long serialVersionUID = -155712859695459650L;

    /** the content type, used with m_content */
    protected String m_contenttype;
	/** the file content of this upload */
	protected byte[] m_content;
	/**
	 * Non-null exactly while an upload has been received in the current request.
	 */
	protected String m_originalfile;

    private Vector m_Listeners;

	/**
	 * Create a new FileUpload object
	 */
	public AgpFileUpload() {
	    super();
	    setTagName("INPUT");
	    setProperty("TYPE", "FILE");
		// Default maximum length is 256.
		setProperty("MAXLENGTH", "256");
	}

	/**
	 * adds a listener for file upload events
	 */
	public void addAgiFileUploadListener(AgiFileUploadListener lis) {
		// The list is created on the first registration. Adding the same listener twice has no
		// effect.
		if (this.m_Listeners == null) {
		    this.m_Listeners = new Vector();
		}
		if (!this.m_Listeners.contains(lis)) {
		    this.m_Listeners.addElement(lis);
		}
	}
	
	protected void fireFileUploaded() {
		if (this.m_Listeners == null) {
			return;		
		}
		int n = this.m_Listeners.size();
		if (n == 0) {
			return;
		}
	
		// One event is shared by all listeners, and it carries the same content array the control
		// holds.
		AgpFileUploadEvent event = new AgpFileUploadEvent(this, 
			m_originalfile, m_contenttype, m_content);
		for (int i = 0; i < n; i++) {
			AgiFileUploadListener x = 
				(AgiFileUploadListener) this.m_Listeners.elementAt(i);
			x.fileUploaded(event);
		}
	}

	public String getAccept() {
		return getStringProperty("ACCEPT");
	}
	
	/**
	 * returns the data that makes up the uploaded file
	 */
	public byte[] getContent() {
		return this.m_content;
	}

	/**
	 * returns the mime type of the uploaded file
	 */
	public String getContentType() {
		return this.m_contenttype;
	}

	public int getMaxLength() {
		return getIntProperty("MAXLENGTH");
	}
	
	/**
	 * returns name of the original file
	 */
	public String getOriginalPath() {
		return this.m_originalfile;
	}
	
	/**
	 * Get the prefix of this control.
	 *
	 * @return prefix used for title of this control
	 */
	public String getPrefix() {
		return "File";
	}
	
	/**
	 * Returns the size of the control's input field
	 */
	public int getSize() {
		return getIntProperty("SIZE");
	}
	
	/**
	 * Returns true if the user has uploaded a file
	 */
	public boolean hasFileBeenUploaded() {
		return this.m_originalfile != null;
	}
	
	
	public int notifyPageLoaded(AgpPage parentpage, AgiHttpServletRequest req,
			AgiHttpServletResponse resp) throws ServletException, IOException {
		// File inputs need a multipart form so the file content is posted at all. Flag 2 is added
		// to whatever the base class returns.
		parentpage.setUseMultipartFormData(true);
		return 2 | super.notifyPageLoaded(parentpage, req, resp);
	}

	public void notifyPageRequestEnd(AgiHttpServletRequest req,
			AgiHttpServletResponse resp) throws IOException, ServletException {
		// Upload data lives for one request. Clearing it here makes hasFileBeenUploaded false
		// again.
		this.m_contenttype = null;
		this.m_content = null;
		this.m_originalfile = null;
		super.notifyPageRequestEnd(req, resp);
	}

	/**
	 * A plain text post value is ignored. File content arrives through the four-argument overload.
	 */
	public AgiPageSubmitProcessor notifyPostValue(String postfield, String value) {
		return null;
	}

	protected AgiPageSubmitProcessor notifyPostValue(String control,
			String fullfile, String mimetype, byte[] content) {
		// Fields are set before listeners fire, so the getters already return the new upload
		// inside a listener.
		this.m_originalfile = fullfile;
		this.m_contenttype = mimetype;
		this.m_content = content;
		fireFileUploaded();
		return null;
	}

    /**
	 * removes a listener for file upload events
	 */
	public void removeAgiFileUploadListener(AgiFileUploadListener lis) {
		if (this.m_Listeners == null) {
			return;
		}
		this.m_Listeners.removeElement(lis);
	}

    public void setAccept(String types) {
        setStringProperty("ACCEPT", types);
        invalidateHTML();
    }

	public void setMaxLength(int maxlen) {
		setIntProperty("MAXLENGTH", maxlen);
		invalidateHTML();
	}
	
	/**
	 * Set the size of the control's input field.
	 */
	public void setSize(int newsize) {
		setIntProperty("SIZE", newsize);
		invalidateHTML();
	}
	
}
