package com.syrorio.srvtools.deploy;

import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoHTTPStatusException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.AgoVersionUnsupportedException;
import com.syrorio.rt.util.ContentType;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.Preferences;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rt.util.ThreadTeamManager;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Deploy target backed by a server directory URL. Each call resolves a location against m_target.
 * Deploys run on a thread team, and their failures surface only through getDeploymentException.
 */
public class AgoSilverServerDeploymentTarget implements AgiDeploymentTarget {
    private String m_target;
    private ThreadTeamManager m_threadTeamManager; // controls the threaded deploys & undeploys
    // flags whether or not m_target has been updated to the URL reported by the server
    private boolean m_dispatched = false;

    /** Primary constructor.
     *  @param target representation of the deployment target (a SilverServer directory)
     */
    public AgoSilverServerDeploymentTarget(String target) {
        m_target = target;

        int num = getPrefsThreadNumber();
        // The team size comes from the preferences, and a missing or non-positive setting falls
        // back to 4.
        m_threadTeamManager = new ThreadTeamManager(ThreadTeamManager.STOP_ON_FIRST_EXCEPTION, num);
    }

    /**
     * Create the parent directory of the given URL
     * if it is not already there.
     * 
     * @param url representation of the target's URL
     * @throws Exception
     */
    static void createServerDirectory(URL url)
        throws Exception {
        String urlString = url.toString();
        int endSlash = urlString.lastIndexOf('/'); // find the last "/"
        if (endSlash == -1) // it doesn't exists
            return;

        String dirURLString = urlString.substring(0, endSlash);
        URL dirURL = new URL(dirURLString);

        // short circuit if it's already there
        if (AgoURLHelper.exists(dirURL)) {
            return;
        }

        endSlash = dirURLString.lastIndexOf('/'); // find the last "/"
        String name = dirURLString.substring(endSlash+1);

        // build a default mime type
        String mimeType = "text/x-silver-dir";

        // The subtype is what marks the new resource as an EAR directory rather than a plain one.
        mimeType = ContentType.setSubtype(mimeType, "EARDirectory");
        MetaData meta = new MetaData();

        meta.setProperty("Name", name);

        // may throw any number of exceptions 
        MetaDataStreamer.toURL(meta, dirURL, null, 0,
            "com.syrorio.srv.ambry.ResourceClass.Directory", mimeType, null, false);
    }

    /**
     *  Implementation of the deploy method of the AgiDeploymentTarget class.
     *
     *  @param location The objects name.
     *  @param meta Resource's meta data.
     *  @param mimeType The mime type the resource is.  This is used when the resource
     *  has no default mime type.
     *  @throws AgoDeploymentException thrown when there is a problem deploying the resource
     */
    public void deploy(String location, MetaData meta, String mimeType)
        throws AgoDeploymentException {
        // Must run before m_target is read, because the dispatch may replace its protocol, host
        // and port.
        dispatchIfNecessary();

        URL locationURL = null;

        try {
            locationURL = new URL(m_target + "/" + encode(location));
        }
        catch(MalformedURLException ex) {
            throw new AgoDeploymentException(ex);
        }

        try {
            // The parent directory is created synchronously, so a failure here is thrown to the
            // caller before any task is queued.
            createServerDirectory(locationURL);
        }
        catch(Exception ex) {
            throw new AgoDeploymentException(ex);
        }

        MetaDataDeploymentTask metaDataDeploymentTask = new MetaDataDeploymentTask();
        MetaDataDeploymentInfo metaDataDeploymentInfo = new MetaDataDeploymentInfo(
                                    locationURL, meta, mimeType);

        // The upload happens later on a worker thread. Its errors are not thrown here and must be
        // collected with getDeploymentException.
        m_threadTeamManager.addTask(metaDataDeploymentTask, metaDataDeploymentInfo);
    }

    /**
     *  Implementation of the deploy method of the AgiDeploymentTarget class.
     *
     *  @param location The objects name.
     *  @param inputStream Assumed to contain a jar file i.e. application/x-jar-file.
     *  @param mimeType The mime type for the jar.  It should thus be the same
     *  as the jars mime type.
     *  @throws AgoDeploymentException thrown when there is a problem deploying the resource
     */
    public void deploy(String location, InputStream inputStream, String mimeType)
        throws AgoDeploymentException {
        dispatchIfNecessary();

        URL locationURL = null;

        try {
            locationURL = new URL(m_target + "/" + encode(location));
        }
        catch(MalformedURLException ex) {
            throw new AgoDeploymentException(ex);
        }

        try {
            createServerDirectory(locationURL);
        }
        catch(Exception ex) {
            throw new AgoDeploymentException(ex);
        }


        JarDeploymentTask jarDeploymentTask = new JarDeploymentTask();
        JarDeploymentInfo jarDeploymentInfo = new JarDeploymentInfo(
                                    locationURL, inputStream, mimeType);

        // The stream is handed to the task rather than read here, so the task reads it after this
        // method returns.
        m_threadTeamManager.addTask(jarDeploymentTask, jarDeploymentInfo);
    }

    /**
     *  Implementation of the deploy method of the AgiDeploymentTarget class.
     *  This method is more general that the corresponding deploy methods above.
     *  It leaves to the implementation the job of accepting or rejecting the
     *  object based on the class of the deployee.  The recognized
     *  classes are MetaData (with a String mimeType as info) and
     *  InputStream (with a String mimeType as info).
     *  <p>
     *  
     * @param location The objects name.
     * @param deployee The info to be used to create the object
     * @throws AgoDeploymentException if the deployee is of an unrecognized type
     * @see AgiDeploymentTarget#deploy(String, Object, Object)
     */
    public void deploy(String location, Object deployee, Object info)
        throws AgoDeploymentException {
        // The info argument is cast to String in both branches, so non-String info fails with
        // ClassCastException.
        if (deployee instanceof MetaData) {
            deploy(location, (MetaData)deployee, (String)info);
        } else if (deployee instanceof InputStream) {
            deploy(location, (InputStream)deployee, (String)info);
        } else {
            throw new AgoDeploymentException(DeployResources.getIC().buildMessage(
                            DeployResources.UNKNOWN_DEPLOYMENT_OBJECT_TYPE,
                            deployee.getClass().getName(),
                            null));
        }
    }

    /**
     *  Called before any of the methods that use the m_target field.
     *  Exchanges version info with the server and updates the target URL.
     *  If this dispatch has already been called then this is a no-op.
     *
     *  @throws AgoDeploymentException wrapping either a MalformedURLException,
     *  an AgoVersionUnsupportedException or an AgoApiException
     */
    private void dispatchIfNecessary()
        throws AgoDeploymentException {
        try {
            // m_dispatched is set only after a successful exchange, so a failed exchange is
            // retried on the next call.
            if (!m_dispatched) {
                URL targetURL = new URL(m_target);
                URL serverURL = AgoURLHelper.getServerURL(targetURL);

                Object[] verInfo = AgoURLHelper.exchangeVersionInfo(serverURL);

                String file = targetURL.getFile();

                targetURL = (URL)verInfo[1];
                if (!StringMisc.isEmpty(file)) {
                    targetURL = new URL(targetURL.getProtocol(), targetURL.getHost(), targetURL.getPort(), file);
                }
    
                m_target = targetURL.toString();
    
                m_dispatched = true;
            }
        }
        catch(MalformedURLException ex) {
            throw new AgoDeploymentException(ex);
        }
        catch(AgoVersionUnsupportedException ex) {
            throw new AgoDeploymentException(ex);
        }
        catch(AgoApiException ex) {
            throw new AgoDeploymentException(ex);
        }
    }

    /**
     * URLEncode each path segment that appears in the input.
     * @param input is the String containing the hierarchy names.
     * @return the encoded input string.
     */
    static String encode(String input) {
        // Encodes each segment separately so the slashes survive. "a b/c" gives "a+b/c", "dir/"
        // gives "dir/", "/" gives "/", and "a//b" keeps its empty segment. The one-argument
        // URLEncoder.encode uses the platform default charset.
        int index = input.indexOf("/"); // find the first "/"

        if (index == -1) { // it doesn't exists
            return URLEncoder.encode(input);
        }

        // else encode the first chunk and move on
        if (index == 0) {
            if (input.length() == 1)
                return "/";

            return new StringBuffer("/").append(encode(input.substring(1))).toString();
        }

        if ( (index + 1) == input.length()) { // it's the last seg and empty
            return new StringBuffer(encode(input.substring(0, index))).append("/").toString();
        }

        return new StringBuffer(URLEncoder.encode(input.substring(0, index))).append("/").
            append(encode(input.substring(index + 1))).toString();
    }

    /**
     *  Implementation of the getDeployedObject method of the AgiDeploymentTarget class.
     *
     *  @param location Location of the deployed object.
     *  @return Result will be a meta data object.
     *  @throws AgoDeploymentException thrown when there is a problem getting the resource
     */
    public Object getDeployedObject(String location)
        throws AgoDeploymentException {
        dispatchIfNecessary();

        try {
            return MetaDataParser.fromURL(new URL(m_target + "/" + encode(location)));
        }
        catch(AgoUnrecoverableSystemException ex) {
            // A 404 means "not deployed" and yields null. Any other status is wrapped and thrown.
            if (ex.getStatus() == 404) { // returning null will indicate resource not found
                return null;
            }

            throw new AgoDeploymentException(ex);
        }
        catch(Exception ex) {
            ex.printStackTrace();
            throw new AgoDeploymentException(ex);
        }
    }

    /**
     *  Implementation of the getDeployedObjectType method of the AgiDeploymentTarget class.
     *
     *  @param location Location of the resource.
     *  @return The object's type code, 0 if unknown.
     *  @throws AgoDeploymentException thrown when there is a problem getting the resource
     */
    public int getDeployedObjectType(String location)
        throws AgoDeploymentException {
        dispatchIfNecessary();

        URL locationURL = null;

        try {
            locationURL = new URL(m_target + "/" + encode(location));
        }
        catch(MalformedURLException ex) {
            throw new AgoDeploymentException(ex);
        }

        String contentType = null;

        try {
            contentType = AgoURLHelper.getContentType(locationURL);
        }
        catch(AgoUnrecoverableSystemException ex) {
            // Unlike getDeployedObject, a missing object here is an error, not a null result.
            if (ex.getStatus() == 404)
                throw new AgoDeploymentException(ex, "Either the database or the object doesn't exist on server.");
            throw new AgoDeploymentException(ex);
        }
        catch(Exception e) { throw new AgoDeploymentException(e); }

        if (contentType == null)
            throw new AgoDeploymentException(DeployResources.getString(DeployResources.CONTENT_TYPE_UNKNOWN));

        // Type codes: 6 for a plain jar, 3 WAR, 5 EAR, 4 RAR, 1 CAR, 2 EJBDeployedObject, and 0
        // for anything not matched. Both silver base types share one subtype mapping.
        int type = 0;

        if (ContentType.getBasicType(contentType).equals("application/x-jar-file"))
            type = 6;

        if (ContentType.getBasicType(contentType).equals("application/x-silver-jar")) {
            String subtype = ContentType.getSubtype(contentType);
            if ("WAR".equals(subtype))
                type = 3;
            else if ("EAR".equals(subtype))
                type = 5;
            else if ("RAR".equals(subtype))
                type = 4;
            else if ("CAR".equals(subtype))
                type = 1;
            else if ("EJBDeployedObject".equals(subtype))
                type = 2;
        } else if (ContentType.getBasicType(contentType).equals("text/x-silver-deployed-obj")) {
            String subtype = ContentType.getSubtype(contentType);

            if ("WAR".equals(subtype))
                type = 3;
            else if ("EAR".equals(subtype))
                type = 5;
            else if ("RAR".equals(subtype))
                type = 4;
            else if ("CAR".equals(subtype))
                type = 1;
            else if ("EJBDeployedObject".equals(subtype))
                type = 2;
        }

        return type;
    }

    /**
     * Get the sub resources from a target.
     * @param location The location of the parent resource.
     * @return a meta data object that contains the immediate descendants
     *
     * @throws AgoDeploymentException if an exception occurs
     */
    public Object getDeployedObjects(String location)
        throws AgoDeploymentException {
        dispatchIfNecessary();

        try {
            MetaData list = new MetaData();

            // The parsed listing fills the fresh MetaData, and a 404 gives null as in
            // getDeployedObject.
            MetaDataParser.fromURL(new URL(m_target + "/" + encode(location)), list);

            return list;
        }
        catch(AgoUnrecoverableSystemException ex) {
            if (ex.getStatus() == 404) { // returning null will indicate resource not found
                return null;
            }

            throw new AgoDeploymentException(ex);
        }
        catch(Exception ex) {
            ex.printStackTrace();
            throw new AgoDeploymentException(ex);
        }
    }

    /**
     *  Called to detect if any exceptions occurred during deployment or
     *  undeployment.  Note:  This will block until all threads have completed.
     */
    public Exception getDeploymentException() {
        // Blocks until every queued deploy and undeploy task has finished. Only the first recorded
        // exception is reported.
        m_threadTeamManager.waitForCompletion();

        Exception ex = m_threadTeamManager.getFirstException();
        if (ex instanceof AgoHTTPStatusException) { // attempt to extract additional info
                                                    // to display to the gui
            AgoDeploymentException newEx = processStatusException((AgoHTTPStatusException)ex);
            if (newEx != null) {
                m_threadTeamManager.reset();
                return newEx;
            }
        }

        m_threadTeamManager.reset(); // clear the fields of the threadManager
                                     // to insure that there are no errors left onit

        return ex;
    }

    /**
     *  Used to look up the number of threads to use from the preferences.
     */
    private static int getPrefsThreadNumber() {
        // must initialize the prefs with the name
        // of the app that contains them
        Preferences.needsInitialization("DEPLOYER");

        // return the proper prefs for the app
        MetaData comp = Preferences.getPreferences("DEPLOYER");
        int num = 0;

        if (comp != null)
            num = comp.getIntValue("ThreadNumber", 0);

        // Zero, a negative value or a missing preference all give 4 threads.
        if (num < 1)
            num = 4;

        return num;
    }

    /**
     *  Returns the target of this deployer.
     */
    public String getTarget() {
        return m_target;
    }

    /**
     *  Returns true if a Web resource with the given name exists at this deployment
     *  target and false otherwise.
     */
    public boolean isDeployed(String location)
        throws AgoDeploymentException {
        dispatchIfNecessary();

        URL locationURL = null;

        try {
            locationURL = new URL(m_target + "/" + encode(location));
        }
        catch(MalformedURLException ex) {
            throw new AgoDeploymentException(ex);
        }

        try {
            return AgoURLHelper.exists(locationURL);
        }
        catch(Exception e) {
            throw new AgoDeploymentException(e);
        }
    }

    /**
     *  Attempt to extract the link to additional info from the HTML of an
     *  AgoHTTPStatusException. The pattern looked for is: A HREF="...">
     *
     *  @param ex that will be attempted to be processed
     */
    private AgoDeploymentException processStatusException(
        AgoHTTPStatusException ex)  {
        // the error pattern is 'A HREF="someencodeddata1;2;3">'
        // we need to grab the 'someencodeddata' string
        String strMessage = ex.getHTML();

        if (strMessage != null) {
            // The match is case-sensitive. From '... A HREF="abc">' the link is "abc". The j > i
            // test rejects an empty link, and a null return makes the caller report the original
            // exception.
            int i = strMessage.indexOf("A HREF=\"");

            if (i != -1) {
                i += "A HREF=\"".length();

                int j = strMessage.indexOf("\">", i);

                if (j != -1) {
                    if (j > i) {
                        String strLink = strMessage.substring(i, j);

                        return new AgoDeploymentException(ex,
                            "Additional technical details about this error are available at "
                                + strLink);
                    }
                }
            }
        }
        return null;
    }

    /**
     *  Sets the target of this deployer.  The m_dispatched flag is reset
     *  to force a redispatch based on the new server.
     */
    public void setTarget(String target) {
        m_target = target;
        // Clearing the flag makes the next call exchange version info again with the new server.
        m_dispatched = false;
    }

    /**
     *  Return this deployment target in String form.
     */
    public String toString() {
        return new StringBuffer("AgoSilverServerDeploymentTarget: ").append(m_target).toString();
    }

    /**
     *  Implementation of the undeploy method of the AgiDeploymentTarget class.
     *  Removes all resources contained at the specified location.
     *
     *  @param location The objects name.
     *  @throws AgoDeploymentException thrown when there is a problem building the resource URL
     */
    public void undeploy(String location)
        throws AgoDeploymentException {
        dispatchIfNecessary();

        URL locationURL = null;

        try {
            locationURL = new URL(m_target + "/" + encode(location));
        }
        catch(MalformedURLException ex) {
            throw new AgoDeploymentException(ex);
        }

        try {
            // Only a bad location URL reaches the caller. Errors from the delete itself are
            // dropped.
            AgoURLHelper.deleteURL(locationURL, true);
        }
        catch(Exception e) { // failures while deleting are ignored
        }
    }
}
