package com.syrorio.shr.page;

import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;

import java.io.IOException;
import java.io.Serializable;

/**
 * Per-session page services. Callers of newSubPage must handle a null result. The session-managed
 * page methods report problems by throwing AgoApiException rather than by returning null.
 * invokeDataSourceObject carries both its argument and its result as Serializable, so anything
 * passed through it must be serializable.
 */
public interface AgiPageManager {
    /**
     * Sets up an object's data source.
     * @param page Page object instance to which the data source is assigned
     * @param object_name name of the data source to be created
     * @param presentation the object definition of the data source
     */
    public void createDataSources(AgpPage page, String object_name, 
            String presentation) throws AgoException;
    /**
     * Gets a dynamic HTML tag to generate a Panther applet.
     * @param presentation the AGPPRES presentation file to be rendered by the applet.
     * @return An applet tag string ready to be inserted into output HTML.
     */
    public String getPresentationAppletTag(AgpPresentation presentation) 
            throws AgoException;
    /**
     * If the page is database capable, returns one instance of the page that is 
     * currently active for the current user session.
     * @param page_id id of the desired page
     * @return the user-managed page instance
     * @throws AgoApiException if the page is not database capable.
     */
    public AgpPage getSessionManagedPage(String page_id) throws AgoApiException;
    /**
     * Gets the ID of the user currently logged on to this session
     * @return the name of the user as entered in the browser based log-in dialog.
     * May be an empty string if logon security is disabled.
     */
    public String getUser();
    /**
     * Calls the specified method on the object instance linked to the specified 
     * object array entry on the current page.
     * The purpose of this function is to allow developers to invoke methods via 
     * XML content over HTTP from areas in the page for which a name is not known 
     * or that have been created dynamically, such as on an HTML table.
     * @param object_name name of the control whose method you want to call
     * @param method_name name of the method to be called.
     * @param params serializable object to pass in as parameter 1
     * @return the return value (must be serializable)
     * @throws IOException if an input/output error occurs
     */
    public Serializable invokeDataSourceObject(String object_name, 
            String method_name, Serializable params)
            throws AgoUnrecoverableSystemException, IOException;
    /**
     * Factory method to create a sub-page instance derived from another.
     * This method returns a new page that is identical to the specified page, except
     * that the new page will get scrolling parameters from the current request,
     * as appropriate.
     * @param page_id id of the page for which you want to create a sub-page
     * @return a new page instance or null if none was found.
     */
    public AgpPage newSubPage(String page_id) throws AgoApiException;
    /**
     * Removes the page from the current user's session under the specified name.
     * @param key the name under which the page was stored.
     */
    public void removeSessionManagedPage(String key) 
            throws AgoApiException;
    /**
     * Called when a new user log on is detected.
     *
     */
    public void reset();
    /**
     * Tests whether the current user is in the group specified
     * @param groupName group whose membership is being tested against the 
     * authenticated user.
     * @return true if the authenticated user is in the specified group.
     */
    public boolean userInGroup(String groupName);
}
