package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rts.adminapi.AgiAdmContainer;
import com.syrorio.rts.adminapi.AgiAdmElementBase;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Essentially, convenience methods for concrete
 * implementations of AgiAdmContainer.
 * @see AgiAdmContainer
 *
 */
class PvAdmContainer extends PvAdmElement implements AgiAdmContainer {
	protected PvAdmContainer() {
	}

	/**
	 * Not supported.
	 */
	public void addChild(String name, String type, Hashtable props) throws
			AgoUnrecoverableSystemException, AgoSecurityException {
		// This always throws, so the base class never accepts new children. A subclass that allows
		// them must override this method.
		throw new AgoApplicationException(null, m_IC,
				3, m_IC.getString(4), null);
	}
	
	/**
	 * Not supported
	 */
	protected PvAdmElement createChildObject(String name, String type) throws
			AgoUnrecoverableSystemException, AgoSecurityException {
		// This always throws, so getChild and getChildren fail on the base class. A subclass
		// overrides it to build real child objects.
		throw new AgoApplicationException(null, m_IC,
				3, m_IC.getString(4), null);
	}
	
	/**
	 * Returns an object that exists in the context of <code>this</code> object
	 * (meaning that the object exists on the Platform somewhere beneath
	 * <code>this</code> object's location). Here, this method is simply a wrapper
	 * to the protected <code>createChildObject()</code> method.
	 * @see PvAdmContainer#createChildObject
	 */
	public AgiAdmElementBase getChild(String childName, String childType, Hashtable props)
			throws AgoUnrecoverableSystemException, AgoSecurityException {
		return(createChildObject(childName, childType));
	}

	/**
	 * Returns an Enumeration of objects that exist as children of 
	 * <code>this</code> object. Here, this method builds upon the
	 * PvAdmElement.getFromURL() and PvAdmContainer.metaDataToElements()
	 * methods.
	 */
	@SuppressWarnings("rawtypes")
	public Enumeration getChildren(int flags) throws
			AgoUnrecoverableSystemException, AgoSecurityException {
		Enumeration contents = null;
		MetaData meta = null;
		try {
			meta = new MetaData();
			PvAdmElement.getFromURL(getChildrenLocation(flags), meta);
			// Only bit 1 of flags is read here, to sort by "Name". The whole value is also passed
			// to getChildrenLocation.
			if((flags & 1) != 0) {
				// sort by name
				meta.sortChildren("Name");
			}
			contents = metaDataToElements(meta);
		}
		catch(Exception ex) {
			// If handleException returns instead of throwing, the method returns null rather than
			// an empty enumeration.
			PvAdmHelper.handleException(ex, m_IC, 53);
		}
		return(contents);
	}

	/**
	 * Returns the URL of <code>this</code> object's children. Here, this is
	 * the URL of <code>this</code> object's location; subclasses may override it.
	 */
	protected URL getChildrenLocation(int flags) throws MalformedURLException {
		return(m_url);
	}
	
	/**
	 * Just like it says.
	 */
	public String getUniqueName() {
		// The format is "ClassName:name:type:serverUniqueName". Two elements of different classes
		// never share a unique name.
		String un = (new StringBuffer(getClass().getName())).append(":").toString();
		un = new StringBuffer(un).append(m_name).append(":").append(m_type).append(":").
				append(m_server.getUniqueName()).toString();
		return(un);
	}

	/**
	 * Take a MetaData object representing children and turns it into an
	 * Enumeration of children objects. Here, it delegates to the 
	 * <code>PvAdmContainer.createChildObject()</code> method. That ends up farming
	 * out the creation of child objects to subclasses, which might do something
	 * radically different from simply creating <code>PvAdmXYZ</code> objects.
	 * @see PvAdmContainer#createChildObject
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Enumeration metaDataToElements(MetaData meta) throws
			AgoUnrecoverableSystemException, AgoSecurityException {
		Enumeration contents = null;
		MetaData child = null;
		PvAdmElement element = null;
		String name = null;
		String contentType = null;
		Vector v = new Vector();
		
		// Children keep their MetaData order, so after sortChildren the enumeration comes out in
		// name order.
		for(child = meta.getFirstChild(); child != null ; child = child.getNextMetaData()) {
			name = child.getStringValue("Name");
			contentType = child.getStringValue("Content-Type");
			element = createChildObject(name, contentType);
			// A child whose createChildObject returns null is left out, which lets a subclass
			// filter out types it does not handle.
			if(element != null) {
				v.addElement(element);
			}
		}
		
		contents = v.elements();
		return(contents);
	}

}
