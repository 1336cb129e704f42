package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoHTTPHelper;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rt.util.StringSort;
import com.syrorio.rts.adminapi.AgiAdmElementBase;
import com.syrorio.rts.adminapi.AgiAdmStatContainer;
import com.syrorio.rts.rtsutil.RtsUtilHelper;
import com.syrorio.rts.rtsutil.StatHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Stat element that can hold children. Children are built locally from the names the server
 * returns, and equality rests on getUniqueName().
 */
class PvAdmStatContainer extends PvAdmStatElement implements AgiAdmStatContainer {
    ///
    ///  Private constants.
    ///

    private static final String ACTION_GETSTATCHILDREN = "action=getStatChildren";
    private static final String ACTION_GETCHILDSUBTYPES = "action=getChildSubtypes";

    private static final String PARAM_SUBTYPE = "subtype";


    ///
    ///  Private members
    ///

    private String[] m_childSubtypes;
    /**
     * Starts true so the first getChildSubtypes() call asks the server. It is cleared only when
     * the server answers null, so no later call repeats the request. A failed request leaves both
     * fields unchanged, and the next call tries again.
     */
    private boolean m_bSubtypesDefined = true;


    ///
    ///  Constructors
    ///

    PvAdmStatContainer(String name, String type, String path) throws MalformedURLException {
        super(name, type, path);
    }


    ///
    ///  Public methods
    ///

    /**
     *  Adds a new stat element to this container.  This operation is
     *  not supported.
     *
     *  @throws AgoUnrecoverableSystemException  Always.
     *  @throws AgoSecurityException  If the caller is not authorized
     *                                to perform this operation.
     */

    public void addChild(String name, String type, Hashtable props) throws
            AgoUnrecoverableSystemException, AgoSecurityException {
        throw new AgoUnrecoverableSystemException("Not supported");
    }

    /**
     *  Test for equality.  Two PvAdmStatContainer objects are considered
     *  to be the same if their unique names are the same.
     *
     *  @see PvAdmStatContainer#getUniqueName()
     */

    public boolean equals(Object obj) {
        boolean eq = false;

        // The instanceof test already rejects null. A PvAdmStatElement never matches here, and the
        // unique name holds the class name, so mixed classes never compare equal.
        if (obj != null && obj instanceof PvAdmStatContainer) {
            PvAdmStatContainer info = (PvAdmStatContainer)obj;

            if (getUniqueName().equals(info.getUniqueName())) {
                eq = true;
            }
        }

        return (eq);
    }

    /**
     *  Gets a pointer to the stat element with the specified name and type.
     *
     *  @param  name Name of the stat element to retrieve
     *  @param  type Type of the stat element to retrieve
     *  @param  info  Not used
     *
     *  @return  A PvAdmStatContainer or PvAdmStatElement object for the
     *           specified element.
     *
     *  @throws AgoApplicationException  If the specified name or type is
     *                                   empty, the specified type is not a
     *                                   valid child type, the specified name
     *                                   is not valid for the specified type,
     *                                   or an error occurs retrieving the
     *                                   requested element.
     *  @throws AgoUnrecoverableSystemException  If an internal error occurs.
     *  @throws AgoSecurityException  If the caller is not authorized
     *                                to perform this operation.
     */

    public AgiAdmElementBase getChild(String name, String type, Hashtable info)
            throws AgoUnrecoverableSystemException, AgoSecurityException {
        PvAdmStatElement element = null;
        String path;

        if (StringMisc.isEmpty(name)) {
            throw new AgoApplicationException("Missing name");
        }

        if (StringMisc.isEmpty(type)) {
            throw new AgoApplicationException("Missing type");
        }

        // The type must be one that StatHelper lists as a child of this container's own type.
        String childTypes[] = StatHelper.lookupChildTypes(m_type);

        if (!Misc.contains(childTypes, type)) {
            throw new AgoApplicationException("Invalid child type");
        }

        boolean bWellKnown = StatHelper.isWellKnownType(type);

        // A well-known type accepts only one name, the type string itself.
        if (bWellKnown && !name.equals(type)) {
            throw new AgoApplicationException("Invalid name for the specified type.");
        }

        boolean bIsContainer = StatHelper.isContainer(type);
        // Joins with exactly one slash: "/s" or "/s/" plus "a" both give "/s/a". This matches the
        // parentPath rule in internalGetChildren, so children built either way have equal paths
        // and compare equal.
        path = (m_path.endsWith("/")) ?
                new StringBuffer(m_path).append(name).toString() :
                new StringBuffer(m_path).append("/").append(name).toString();

        try {
            // The class follows StatHelper.isContainer, so a caller may cast the result to
            // AgiAdmStatContainer only for container types.
            element = (bIsContainer) ?
                    new PvAdmStatContainer(name, type, path) :
                    new PvAdmStatElement(name, type, path);
        } catch (Exception ex) {
            // Construction can fail on the URL derived from the path. If handleException returns,
            // null is returned.
            PvAdmHelper.handleException(ex, m_IC, 67, true);
        }

        return (element);
    }

    /**
     *  Gets all the child subtypes that are valid for this element.  If
     *  subtype are not valid for the stat elements contained by this
     *  element null is returned.
     *
     *  @return The list of valid child subtypes.  If the valid child
     *          subtypes for the contained stat elements are not
     *          defined or are unknown, null is returned.
     *
     *  @throws AgoUnrecoverableSystemException  If an internal error occurs.
     *  @throws AgoSecurityException  If the caller is not authorized
     *                                to perform this operation.
     */

    public String[] getChildSubtypes() throws AgoUnrecoverableSystemException, AgoSecurityException {
        // Queries only while subtypes are still unknown and the server has not already answered
        // with none.
        if (m_bSubtypesDefined && m_childSubtypes == null) {
            try {
                URL url = AgoURLHelper.createAgHttpURL(
                        new StringBuffer(m_statsURL.toString())
                            .append("?")
                            .append(ACTION_GETCHILDSUBTYPES)
                            .append("&")
                            .append(PARAM_PATH)
                            .append("=")
                            .append(AgoHTTPHelper.escape(m_path)).toString());

                ClassLoader cl = Class.forName("com.syrorio.rts.adminclient.PvAdmStatContainer").getClassLoader();
                m_childSubtypes = (String[]) RtsUtilHelper.fromURLWithObject(url, cl);

                // A null reply means the server defines no subtypes for these children. The flag
                // then stays false for this object's life.
                if (m_childSubtypes == null) {
                    m_bSubtypesDefined = false;
                }
            } catch (Exception ex) {
                PvAdmHelper.handleException(ex, m_IC, 54);
            }
        }

        return (m_childSubtypes);
    }

    /**
     *  Gets all the child stat elements contained by this element.
     *
     *  @param  options  Optional flags.  Valid values are:<br>
     *                   <br>
     *                   OPT_ELEMENT_SORTED<br>
     *                   If set the returns enumeration contains
     *                   child elements in lexicographical order based
     *                   on the current dialect's locale.<br>
     *                   <br>
     *                   For example, when this method returns an
     *                   AgiAdmStatElement object the following call returns
     *                   a pointer to the first contained object, based on
     *                   sort order:
     *                   <pre>
     *                       (AgiAdmStatElement)e.nextElement();
     *                   </pre>
     *
     *  @return The list of stat elements contained by the in the form of
     *          an enumeration (see the javadoc for the java.util.Enumeration
     *          class).  The objects iterated by this enumeration are as
     *          follows:<br>
     *          <br>
     *          Element type        Object type in enumeration<br>
     *          ------------        ---------------------------<br>
     *          Containers          AgiAdmStatContainer<br>
     *          Elements            AgiAdmStatElement<br>
     *
     *  @throws AgoUnrecoverableSystemException  If an internal error occurs.
     *  @throws AgoSecurityException  If the caller is not authorized
     *                                to perform this operation.
     */

    public Enumeration getChildren(int options) throws AgoUnrecoverableSystemException,
                                                       AgoSecurityException {
        // A null subtype leaves the subtype parameter off the request, so every child is returned.
        return (internalGetChildren(options, null));
    }

    /**
     *  Gets all the child stat elements contained by this element that
     *  have a subtype that matches the specified subtype.
     *
     *  @param  options  Optional flags.  Valid values are:<br>
     *                   <br>
     *                   OPT_ELEMENT_SORTED<br>
     *                   If set the returns enumeration contains
     *                   child elements in lexicographical order based
     *                   on the current dialect's locale.<br>
     *                   <br>
     *                   For example, when this method returns an
     *                   AgiAdmStatElement object the following call returns
     *                   a pointer to the first contained object, based on
     *                   sort order:
     *                   <pre>
     *                       (AgiAdmStatElement)e.nextElement();
     *                   </pre>
     *  @param  subtype  The subtype to match.
     *
     *  @return The list of stat elements contained by the in the form of
     *          an enumeration (see the javadoc for the java.util.Enumeration
     *          class).  The objects iterated by this enumeration are as
     *          follows:<br>
     *          <br>
     *          Element type        Object type in enumeration<br>
     *          ------------        ---------------------------<br>
     *          Containers          AgiAdmStatContainer<br>
     *          Elements            AgiAdmStatElement<br>
     *
     *  @throws AgoApplicationException  If the specified subtype is
     *                                   invalid.
     *  @throws AgoUnrecoverableSystemException  If an internal error occurs.
     *  @throws AgoSecurityException  If the caller is not authorized
     *                                to perform this operation.
     */

    public Enumeration getChildren(int options, String subtype)
            throws AgoUnrecoverableSystemException, AgoSecurityException {
        // An empty subtype is rejected before any server call.
        if (StringMisc.isEmpty(subtype)) {
            throw new AgoApplicationException(null, m_IC, 1);
        }

        //
        // If we haven't defined any child subtypes for this element go out
        // and see if the server returns any.
        //

        if (m_bSubtypesDefined && m_childSubtypes == null) {
            getChildSubtypes();
        }

        // A subtype must be one the server reported. If the server reported none, or the lookup
        // failed, every subtype is rejected.
        if (m_childSubtypes == null ||
            !Misc.contains(m_childSubtypes, subtype)) {
            throw new AgoApplicationException(null, m_IC, 55, subtype, null);
        }

        return (internalGetChildren(options, subtype));
    }

    /**
     *  Gets a string of information that describes this object.  Currently,
     *  the information returned is:
     *  <ul>
     *    <li> Object type
     *    <li> Element name
     *    <li> Element type
     *    <li> Element path
     *  </ul>
     */

    public String toString() {
        // The hex code comes from hashCode(), which derives from the unique name, so equal objects
        // print the same prefix.
        String str = new StringBuffer(getClass().getName())
                            .append("@")
                            .append(Integer.toHexString(hashCode()))
                            .append(": ").toString();

        String summary[] = new String[3];
        summary[0] = m_name;
        summary[1] = getTypeDesc(m_type);
        summary[2] = m_path;

        str = new StringBuffer(str).append(m_IC.buildMessage(241, summary)).toString();

        return(str);
    }

    /**
     *  Gets a human-readable string describing the specified stat type.
     */

    private String getTypeDesc(String type) {
        // String 211 is the fallback for types not listed below. This list covers container types
        // only; leaf types are mapped in PvAdmStatElement.
        String typeDesc = m_IC.getString(211);

        if ("Cluster".equals(type)) {
            typeDesc = m_IC.getString(242);

        } else if ("Database".equals(type)) {
            typeDesc = m_IC.getString(243);

        } else if ("Databases".equals(type)) {
            typeDesc = m_IC.getString(244);

        } else if ("EJB".equals(type)) {
            typeDesc = m_IC.getString(245);

        } else if ("EJB2".equals(type)) {
            typeDesc = m_IC.getString(247);

        } else if ("EjbJar".equals(type)) {
            typeDesc = m_IC.getString(246);

        } else if ("Ejb2Jar".equals(type)) {
            typeDesc = m_IC.getString(248);

        }  else if ("Objects".equals(type)) {
            typeDesc = m_IC.getString(249);

        }  else if ("Server".equals(type)) {
            typeDesc = m_IC.getString(250);

        }  else if ("Sessions".equals(type)) {
            typeDesc = m_IC.getString(251);

        }  else if ("Threads".equals(type)) {
            typeDesc = m_IC.getString(252);
        }

        return (typeDesc);
    }

    /**
     *  Gets a name that is guaranteed to be unique for each and every
     *  PvAdmStatContainer object.
     */

    public String getUniqueName() {
        // Includes the runtime class name, so a container and a leaf with the same name, type and
        // path stay distinct. Name "a", type "T", path "/s/a" gives
        // "com.syrorio.rts.adminclient.PvAdmStatContainer: a:T:/s/a".
        String un = new StringBuffer(getClass().getName()).append(": ").toString();
        un = new StringBuffer(un).append(m_name)
                                 .append(":")
                                 .append(m_type)
                                 .append(":")
                                 .append(m_path).toString();
        return (un);
    }

    /**
     *  Overridden to return a hash code that is consistent with
     *  PvAdmStatContainer.equals().
     */

    public int hashCode() {
        // Built from the same string as equals(), so equal objects always share a hash code.
        return (getUniqueName().hashCode());
    }


    ///
    ///  Private methods
    ///

    /**
     *  Helper method to retrieve the child statistic elements contained
     *  by this container.  If the optional subtype is specified, then only
     *  those elements with the specified subtype are returned.
     */

    private Enumeration internalGetChildren(int options, String subtype)
            throws AgoUnrecoverableSystemException, AgoSecurityException {
        Vector vChildren = new Vector();
        URL url;
        String[] children;
        String[] types;
        int i;
        boolean bIsContainer;
        String childType = null;
        PvAdmStatElement element;

        // Ensures exactly one slash between parent path and child name, as in getChild.
        String parentPath = (m_path.endsWith("/")) ? m_path : new StringBuffer(m_path).append("/").toString();

        try {
            String strURL = new StringBuffer(m_statsURL.toString())
                                .append("?")
                                .append(ACTION_GETSTATCHILDREN)
                                .append("&")
                                .append(PARAM_PATH)
                                .append("=")
                                .append(AgoHTTPHelper.escape(m_path)).toString();

            // The subtype is escaped like the path, so reserved characters do not break the query
            // string.
            if (subtype != null) {
                strURL = new StringBuffer(strURL)
                                .append("&")
                                .append(PARAM_SUBTYPE)
                                .append("=")
                                .append(AgoHTTPHelper.escape(subtype)).toString();
            }

            url = AgoURLHelper.createAgHttpURL(strURL);

            ClassLoader cl = Class.forName("com.syrorio.rts.adminclient.PvAdmStatContainer").getClassLoader();
            children = (String[]) RtsUtilHelper.fromURLWithObject(url, cl);

            // A null or empty reply yields an empty enumeration, never null.
            if (children != null && children.length > 0) {
                //
                //  If requested, sort the elements by name.
                //

                if ((options & 1) != 0) {
                    Locale locale = AGC.codeToLocale(AGC.getDialectCode());
                    StringSort sorter = new StringSort(locale);
                    sorter.sort(children, false);
                }

                //
                //  Lookup the valid childy types for this container.
                //

                types = StatHelper.lookupChildTypes(m_type);

                //
                //  Create the appropriate type of element for each item returned.
                //

                for (i = 0; i < children.length; i++) {
                    //
                    //  If there is more than one child type, the child's name
                    //  is used as its type.  Otherwise, every child has the
                    //  single valid child type.
                    //

                    childType = (types.length > 1) ? children[i] : types[0];
                    bIsContainer = StatHelper.isContainer(childType);

                    //
                    //  Create the appropriate type of stat element.
                    //

                    element = (bIsContainer) ?
                            new PvAdmStatContainer(children[i], childType, new StringBuffer(parentPath).append(children[i]).toString()) :
                            new PvAdmStatElement(children[i], childType, new StringBuffer(parentPath).append(children[i]).toString());

                    vChildren.addElement(element);
                }
            }
        } catch (Exception ex) {
            // If handleException returns, the children built before the failure are still
            // returned.
            PvAdmHelper.handleException(ex, m_IC, 53);
        }

        return (vChildren.elements());
    }
}
