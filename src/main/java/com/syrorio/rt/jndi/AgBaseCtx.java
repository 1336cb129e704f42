package com.syrorio.rt.jndi;

import com.syrorio.orb.util.AgoOrbSingleton;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.StringMisc;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.CannotProceedException;
import javax.naming.CompositeName;
import javax.naming.CompoundName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributesException;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.spi.DirectoryManager;
import javax.naming.spi.NamingManager;

/**
 * Base for this package's directory contexts. Every public operation resolves its name here and
 * calls a protected *_Ex method only with a single component, or with "" meaning this context. An
 * empty name and a CompositeName are handled first. A CompoundName of one component stays local,
 * and a longer one is passed, minus its first component, to the context that its first component
 * names.
 */
public abstract class AgBaseCtx implements DirContext,
                                           Serializable
{
    protected Hashtable m_Env;
    protected MetaData       m_Meta;
    protected BasicAttributes m_defAttrs;
    protected NameParser m_Parser;

    public final static int       GET_ALL        = -1;
    /* Generic attributes */
    public final static String ATTRID_DESCRIPTION = "Description";
    public final static String ATTRID_SUBCONTEXT = "SubContext";

    public final static String ATTR_SS_SECURITY = "SilverSecurity";
    public final static String ATTR_SS_USERS = "SilverUsers";
    public final static String ATTR_SS_GROUPS = "SilverGroups";

    /* Users */
    public final static String ATTRID_SS_USERGROUPS = "Silver User Groups";
    public final static String ATTRID_SS_GROUPUSERS = "Silver Group Users";
    public final static String ATTRID_SS_PASSWORD = "Silver User Password";

    /* Authority */
    public final static String SILVERSTREAM_SERVER = "SilverStream Server";

    public final static String ATTR_NT_SECURITY = "NTSecurity";
    public final static String ATTR_NT_USERS = "NTUsers";
    public final static String ATTR_NT_GROUPS = "NTGroups";

    /* Users */
    public final static String ATTRID_NT_USERGROUPS = "NT User Groups";
    public final static String ATTRID_NT_GROUPUSERS = "NT Group Users";

    /* Authority */
    public final static String ENV_NT_AUTHORITY = "NT Authority";
    public final static String ENV_NT_DOMAINTYPE = "NT Domain Type";
    public final static String NT_PRIMARY_DOMAIN = "NT Primary Domain";
    public final static String NT_LOCAL_DOMAIN = "NT Local Domain";
    public final static String NT_TRUSTED_DOMAIN = "NT Trusted Domain";

    /* LDAP Top Level Objects */
    public final static String ATTR_LDAP_SECURITY = "LDAPSecurity";
    public final static String ATTR_LDAP_USERS = "LDAPUsers";
    public final static String ATTR_LDAP_GROUPS = "LDAPGroups";

    /* LDAP Context */
    public final static String ENV_LDAP_AUTHORITY = "LDAP Authority";

    /* LDAP Environment */
    public static final String LDAP_CONTEXT_FACTORY
                    = "com.sun.jndi.ldap.LdapCtxFactory";
    public static final String LDAP_PROVIDER_URL_PREFIX 
                    = "ldap://";

    /* NISPLUS Top Level Objects */
    public final static String ATTR_NISPLUS_SECURITY = "NISPLUSSecurity";
    public final static String ATTR_NISPLUS_USERS = "NISPLUSUsers";
    public final static String ATTR_NISPLUS_GROUPS = "NISPLUSGroups";

    /* NISPLUS Context */
    public final static String ENV_NISPLUS_AUTHORITY = "NisPlus Authority";

    /* NISPLUS Environment */
    public final static String NISPLUS_CONTEXT_FACTORY
                    = "com.sun.jndi.nisplus.NisPlusCtxFactory";
    public final static String NISPLUS_PROVIDER_URL_PREFIX 
                    = "nisplus://";

    /* Certificates */
    public final static String ATTR_CERT_SECURITY = "CertificateSecurity";
    public final static String ATTR_CERT_USERS = "CertificateUsers";
    public final static String ATTRID_CERT_USERGROUPS = "Certificate User Groups";

    /* Databases */
    public final static String ENV_DB_WEBBASENAME = "Webbase Name";
    public final static String ENV_DB_TYPE = "Webbase Type";
    public final static String DB_MASTER = "Master Database";
    public final static String DB_NORMAL = "User Database";
    public final static String ATTR_DB_LIST = "DataBases";
    public final static String ATTR_DATA_SOURCE = "DataSource";

    /* EJBs */
    public final static String ATTR_EJB_HOME = "EJBHome";
    public final static String ATTR_SECURITY = "Security";

    public final static String CONTEXT_META_DATA = "SilverStream Context MetaData";
    public final static String META_INITIAL_CONTEXT_FACTORY = "InitialContextFactory";
    public final static String META_INITIAL_CONTEXT = "InitialContext";
    public final static String DEFAULT_INITIAL_CONTEXT_FACTORY
        = "com.syrorio.rt.jndi.AgInitCtxFactory";
    public final static String DEFAULT_INITIAL_CONTEXT
          = "com.syrorio.rt.jndi.AgInitCtx";
    public  final static String NAME_SERVICE_PORT
          = "NameServicePort";

    /**
       Constructor, sets up an empty environment, attribute set and
       name parser.
    */
    public AgBaseCtx()
    {
        // m_Meta starts null; lookup of the empty name passes it on to AgCtx.init.
        m_Env = new Hashtable();
        m_Meta = null;
        m_defAttrs = new BasicAttributes();
        m_Parser = new AgNameParser();
    }

    public final static String     SSSW_URL_PKG_PREFIXES =
        "com.syrorio.rt.jndi:com.syrorio.jbroker.web.naming";

    /**
     * Static, so setDebug switches debug output for every context in the JVM at once.
     */
    protected static boolean m_debug;

    public Object addToEnvironment(String propName, Object propVal)
        throws NamingException
    {
        // The environment is created again on demand, so the context can still take properties
        // after close().
        if (m_Env == null)
            m_Env = new Hashtable(5, 0.75f);

        // Hashtable rejects null keys and values, so a null propName or propVal throws
        // NullPointerException. The return value is the previous value for the key, or null.
        return m_Env.put(propName, propVal);
    }

    /**
         Binds a name object to a context with the name string.  The
         binding operation fails if there's already a binding that
         matches the name.

         @param name   The string to bind the object object to.
         @param obj    The object to bind to.
    */
    public void bind(String name, Object obj)
        throws NamingException
    {
        bind(m_Parser.parse(name), obj);
    }

    /**
     * Binds an attributed object to a context in a context.
     *
     * @param name    The string to bind the object object to.
     * @param obj     The object to bind to.
     * @param attrs   Any attributes to pass into the bound object.
     *
     * @exception NamingException Thrown if an enclosed operation failed.
     */
    public void bind(String name, Object obj, Attributes attrs)
        throws NamingException
    {
        bind(m_Parser.parse(name), obj, attrs);
    }

    /**
     * Binds a name object to a context in a context.
     *
     * @param name    The string to bind the object object to.
     * @param obj     The object to bind to.
     *
     * @exception NamingException Thrown if an enclosed operation failed.
     */
    public void  bind(Name name, Object obj)
        throws NamingException
    {
        if (name.isEmpty())
        {
            String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.BIND_EMPTY_NAME, null, null);
            throw new InvalidNameException(msg);
        }

        if (name instanceof CompositeName)
        {
            try
            {
                // The composite name is turned back into a string and re-parsed by m_Parser
                // through the String overload. This relies on m_Parser never producing a
                // CompositeName; if it did, this call would recurse without end.
                bind(name.toString(), obj);
                return;
            }
            catch (NamingException eNE)
            {
                // Any NamingException from the local attempt sends the whole composite name to the
                // continuation context. That includes a failure raised by bind_Ex itself, not only
                // a parse failure. The continuation context is chosen by NamingManager from the
                // exception, and eNE is not attached to anything.
                CannotProceedException eCPE = new CannotProceedException();
                eCPE.setRemainingName(name);
                Context cctx = NamingManager.getContinuationContext(eCPE);
                try
                {
                    cctx.bind(name, obj);
                }
                finally
                {
                    closeContext(cctx);
                }
                return;
            }
        }

        // A CompoundName of one component is bound directly by bind_Ex. A longer one needs its
        // first component to name a Context, which then receives the rest of the name.
        if (name instanceof CompoundName)
        {
            String sName = name.get(0);

            if (name.size() == 1)
            {
                bind_Ex(sName, obj);
                return;
            }

            Object objTmp = lookup(sName);

            if (objTmp instanceof Context) {
                try
                {
                    ((Context)objTmp).bind(name.getSuffix(1), obj);
                }
                finally
                {
                    // The intermediate context came from lookup in this call, so it is closed here
                    // once the delegated operation has finished.
                    closeContext((Context)objTmp);
                }
            }
            else
            {
                String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.BIND_NOT_A_CONTEXT, sName, null);
                throw new NotContextException(msg);
            }
        }
        else
        {
            String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.BIND_INVALID_NAME_TYPE, null, null);
            throw new NamingException(msg);
        }
    }

    /**
     * Binds an attributed object to a context in a context.
     *
     * @param name    The string to bind the object object to.
     * @param obj     The object to bind to.
     * @param attrs   Any attributes to pass into the bound object.
     *
     * @exception NamingException Thrown if an enclosed operation failed.
     */
    public void bind(Name name, Object obj, Attributes attrs)
        throws NamingException
    {
        if (name.isEmpty()) {
            String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.BIND_EMPTY_NAME, null, null);
            throw new InvalidNameException(msg);
        }

        if (name instanceof CompositeName)
        {
            try
            {
                bind(name.toString(), obj, attrs);
                return;
            }
            catch (NamingException eNE)
            {
                CannotProceedException eCPE = new CannotProceedException();
                eCPE.setRemainingName(name);
                DirContext cctx = DirectoryManager.getContinuationDirContext(eCPE);
                try
                {
                    cctx.bind(name, obj, attrs);
                }
                finally
                {
                    closeContext(cctx);
                }
                return;
            }
        }

        if (name instanceof CompoundName)
        {
            String sName = name.get(0);

            if (name.size() == 1)
            {
                bind_Ex(sName, obj, attrs);
                return;
            }

            Object objTmp = lookup(sName);

            // With attributes, the first component has to be a DirContext, because a plain Context
            // cannot accept attributes.
            if (objTmp instanceof DirContext) {
                try
                {
                    ((DirContext)objTmp).bind(name.getSuffix(1), obj, attrs);
                }
                finally
                {
                    closeContext((Context)objTmp);
                }
            }
            else
            {
                String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.BIND_NOT_A_CONTEXT, sName, null);
                throw new NotContextException(msg);
            }
        }
        else
        {
            String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.BIND_INVALID_NAME_TYPE, null, null);
            throw new NamingException(msg);
        }
    }

    /**
     * Receives exactly one component. An empty or multi-component name never reaches this method.
     */
    protected abstract void  bind_Ex(String name, Object obj)
        throws NamingException;

    protected abstract void bind_Ex(String name, Object obj, Attributes attrs)
        throws NamingException;

    /**
     * Copies each entry into this environment through addToEnvironment, overwriting keys that
     * already exist. Keys must be Strings, and null values throw as described in addToEnvironment.
     * A null table is ignored.
     */
    public void cloneEnvironment(Hashtable env)
        throws NamingException
    {
        if (env == null)
            return;

        Enumeration eName = env.keys();
        while (eName.hasMoreElements())
        {
            String name = (String)eName.nextElement();
            Object objValue = env.get(name);
            addToEnvironment(name, objValue);
        }
    }

    /**
         Force a context to close all resources.

         @exception NamingException Thrown if an enclosed operation failed.
    */
    public void close() throws NamingException
    {
        // Closing only drops the environment. Bindings and attributes are untouched, and
        // getEnvironment or addToEnvironment will start a new, empty table.
        m_Env = null;
    }

    /**
     * Close failures are swallowed, so closing a temporary context never hides the result or the
     * exception of the operation it served. A null context is ignored.
     */
    protected static void closeContext(Context ctx)
    {
        if (ctx != null)
        {
            try
            {
                ctx.close();
            }
            catch (NamingException eNE) {}
        }
    }

    /**
         Composes the name of an object with a prefix.

         @param name   The object to compose the name with.
         @param prefix The prefix to compose the name with.

         @return the composed name.
         @exception NamingException Thrown if an enclosed operation failed.
    */
    public String composeName(String name, String prefix)
        throws NamingException
    {
        // Both strings are parsed as composite names here, not with m_Parser, so the result is
        // built from '/'-separated composite components.
        Name result = composeName(new CompositeName(name), new CompositeName(prefix));
        return result.toString();
    }

    /**
     * Composes the name of an object with a prefix.
     *
     * @param name    The object to compose the name with.
     * @param prefix  The prefix to compose the name with.
     *
     * @return A copy of the prefix with the name appended.
     * @exception NamingException Thrown if an enclosed operation failed.
     */
    public Name composeName(Name name, Name prefix)
        throws NamingException
    {
        // The prefix is cloned so the caller's Name is not modified. A prefix of "a/b" and a name
        // of "c" give "a/b/c".
        Name result = (Name)(prefix.clone());
        result.addAll(name);
        return result;
    }

    protected Hashtable constructCtxEnvironmentWithOrb()
        throws NamingException
    {
        // The entries are copied into a new table, so the prefixes and ORB added below never
        // appear in this context's own environment.
        Hashtable hshEnv = new Hashtable();
        Hashtable curEnv = getEnvironment();

        if (curEnv != null)
        {
            Enumeration enumProps = curEnv.keys();
            while (enumProps.hasMoreElements())
            {
                String prop = (String)enumProps.nextElement();
                hshEnv.put(prop, curEnv.get(prop));
            }
        }

        // This context's URL package prefixes are placed ahead of any caller-supplied ones, so
        // they are searched first. With an existing "com.foo" the value becomes
        // "com.syrorio.rt.jndi:com.syrorio.jbroker.web.naming:com.foo". An empty or missing value is
        // replaced outright.
        String pkgs = (String)hshEnv.get(Context.URL_PKG_PREFIXES);
        if (StringMisc.isEmpty(pkgs))
        {
            pkgs = SSSW_URL_PKG_PREFIXES;
        }
        else
        {
            pkgs = SSSW_URL_PKG_PREFIXES + ":" + pkgs;
        }

        hshEnv.put(Context.URL_PKG_PREFIXES, pkgs);
        // The process-wide ORB is passed under the standard JNDI CORBA ORB property, so CORBA URL
        // contexts do not create an ORB of their own.
        hshEnv.put("java.naming.corba.orb", AgoOrbSingleton.getOrbSingleton().getOrb());
        return hshEnv;
    }
    /**
         Creates a subcontext with the specified string name.

         @param name   The name associated with the newly created subcontext.

         @return an implementation specific context object.

         @exception NamingException Thrown if an enclosed operation failed.
    */
    public Context createSubcontext(String name)
        throws NamingException
    {
        return createSubcontext(m_Parser.parse(name));
    }

    /**
         Creates a subcontext with the specified string name.

         @param name   The name associated with the newly created subcontext.

         @return an implementation specific context object.

         @exception NamingException Thrown if an enclosed operation failed.
    */
    public DirContext createSubcontext(String name, Attributes attrs)
        throws NamingException
    {
        return createSubcontext(m_Parser.parse(name), attrs);
    }

    public Context createSubcontext(Name name)
        throws NamingException
    {
        if (name.isEmpty())
        {
            String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.CREATE_SUBCONTEXT_EMPTY_NAME, null, null);
            throw new InvalidNameException(msg);
        }

        if (name instanceof CompositeName)
        {
            try
            {
                return createSubcontext(name.toString());
            }
            catch (NamingException eNE)
            {
                CannotProceedException eCPE = new CannotProceedException();
                eCPE.setRemainingName(name);
                Context cctx = NamingManager.getContinuationContext(eCPE);
                try
                {
                    return cctx.createSubcontext(name);
                }
                finally
                {
                    closeContext(cctx);
                }
            }
        }

        if (name instanceof CompoundName)
        {
            String sName = name.get(0);
            if (name.size() == 1)
                return createSubcontext_Ex(sName);

            Object objTmp = lookup(sName);

            if (objTmp instanceof Context) {
                try
                {
                    // The new subcontext is returned after the parent context that created it has
                    // been closed.
                    return ((Context)objTmp).createSubcontext(name.getSuffix(1));
                }
                finally
                {
                    closeContext((Context)objTmp);
                }
            }

            String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.CREATE_SUBCONTEXT_NOT_A_CONTEXT, sName, null);
            throw new NotContextException(msg);
        }

        String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.CREATE_SUBCONTEXT_INVALID_NAME_TYPE, null, null);
        throw new NamingException(msg);
    }

    /**
     * Creates a subcontext with a name object.
     *
     * @param name    The name of the subcontext.
     *
     * @return The created context.
     * @exception NamingException Thrown if an enclosed operation failed.
     */
    public DirContext createSubcontext(Name name, Attributes attrs)
        throws NamingException
    {
        if (name.isEmpty())
        {
            String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.CREATE_SUBCONTEXT_EMPTY_NAME, null, null);
            throw new InvalidNameException(msg);
        }

        if (name instanceof CompositeName)
        {
            try
            {
                return createSubcontext(name.toString(), attrs);
            }
            catch (NamingException eNE)
            {
                CannotProceedException eCPE = new CannotProceedException();
                eCPE.setRemainingName(name);
                DirContext cctx = DirectoryManager.getContinuationDirContext(eCPE);
                try
                {
                    return cctx.createSubcontext(name, attrs);
                }
                finally
                {
                    closeContext(cctx);
                }
            }
        }

        if (name instanceof CompoundName)
        {
            String sName = name.get(0);
            if (name.size() == 1)
                return createSubcontext_Ex(sName, attrs);

            Object objTmp = lookup(sName);

            if (objTmp instanceof DirContext) {
                try
                {
                    return ((DirContext)objTmp).createSubcontext(name.getSuffix(1), attrs);
                }
                finally
                {
                    closeContext((Context)objTmp);
                }
            }

            String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.CREATE_SUBCONTEXT_NOT_A_CONTEXT, sName, null);
            throw new NotContextException(msg);
        }

        String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.CREATE_SUBCONTEXT_INVALID_NAME_TYPE, null, null);
        throw new NamingException(msg);
    }

    /**
     * Receives one component and returns the created context, which is handed back to the caller
     * unchanged.
     */
    protected abstract Context createSubcontext_Ex(String name)
        throws NamingException;

    protected abstract DirContext createSubcontext_Ex(String name, Attributes attrs)
        throws NamingException;
    /**
         Destroys the subcontext with the given name.

         @param name   The name of the subcontext to destroy.

         @exception NamingException Thrown if an enclosed operation failed.
    */
    public void destroySubcontext(String name) throws NamingException
    {
        destroySubcontext(m_Parser.parse(name));
    }

    /**
     * Remove a subcontext using a composite name.
     *
     * @param name    The composite name object used in the subcontext lookup
     *
     * @exception NamingException Thrown if an enclosed operation failed.
     */
    public void  destroySubcontext(Name name)
        throws NamingException
    {
        if (name.isEmpty())
        {
            String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.DESTROY_SUBCONTEXT_EMPTY_NAME, null, null);
            throw new InvalidNameException(msg);
        }

        if (name instanceof CompositeName)
        {
            try
            {
                destroySubcontext(name.toString());
                return;
            }
            catch (NamingException eNE)
            {
                CannotProceedException eCPE = new CannotProceedException();
                eCPE.setRemainingName(name);
                Context cctx = NamingManager.getContinuationContext(eCPE);
                try
                {
                    cctx.destroySubcontext(name);
                }
                finally
                {
                    closeContext(cctx);
                }
                return;
            }
        }

        if (name instanceof CompoundName)
        {
            String sName = name.get(0);

            if (name.size() == 1)
            {
                destroySubcontext_Ex(sName);
                return;
            }

            Object objTmp = lookup(sName);
            if (objTmp instanceof Context) {
                try
                {
                    ((Context)objTmp).destroySubcontext(name.getSuffix(1));
                }
                finally
                {
                    closeContext((Context)objTmp);
                }
            }
            else
            {
                String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.DESTROY_SUBCONTEXT_NOT_A_CONTEXT, sName, null);
                throw new NotContextException(msg);
            }
        }
        else
        {
            String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.DESTROY_SUBCONTEXT_INVALID_NAME_TYPE, null, null);
            throw new NamingException(msg);
        }
    }

    /**
     * Receives one component. Multi-component names are resolved by the parent context before this
     * is called.
     */
    protected abstract void destroySubcontext_Ex(String name)
        throws NamingException;

    /**
     * Gets the attributes with this object's name.
     *
     * @param name        The string name to search
     *
     * @return the attributes initially set for the name.
     *
     * @exception NamingException Thrown if an enclosed operation failed.
     */
    public  Attributes getAttributes(String name)
        throws NamingException
    {
        return getAttributes(m_Parser.parse(name));
    }

    /**
     * Gets a set of attributes from the initial
     * attribute set for a specified name.
     *
     * @param name        The string name to search
     * @param attributeNames The attribute names
     *
     * @return The desired attributes
     * @exception NamingException Thrown if an enclosed operation failed.
     */
    public  Attributes getAttributes(String name, String[] attributeNames)
        throws NamingException
    {
        return getAttributes(m_Parser.parse(name), attributeNames);
    }

    /**
     * Simply calls getAttributes with no attribute names.
     *
     * @param name        The object to search
     *
     * @see #getAttributes(Name, String[])
     */
    public Attributes getAttributes(Name name)
        throws NamingException
    {
        // A null list of IDs is passed on and means that every attribute is requested.
        return getAttributes(name, null);
    }

    /**
     * Gets a set of attributes for a specified name.
     *
     * @param name    The name of the requested object. If its first
     * component names a directory context, the rest of the name is
     * resolved by that context; otherwise a single component name is
     * resolved locally.
     * @param attrIds The names of the attributes to retrieve.
     *
     * @return The desired attributes.
     * @exception NamingException Thrown if an enclosed operation failed.
     */
    public Attributes getAttributes(Name name, String[] attrIds)
        throws NamingException
    {
        // An empty name asks for this context's own attributes, passed to getAttributes_Ex as "".
        if (name.isEmpty())
            return getAttributes_Ex("", attrIds);

        if (name instanceof CompositeName)
        {
            try
            {
                return getAttributes(name.toString(), attrIds);
            }
            catch (NamingException eNE)
            {
                CannotProceedException eCPE = new CannotProceedException();
                eCPE.setRemainingName(name);
                DirContext cctx = DirectoryManager.getContinuationDirContext(eCPE);

                try
                {
                    return cctx.getAttributes(name, attrIds);
                }
                finally
                {
                    closeContext(cctx);
                }
            }
        }

        if (name instanceof CompoundName)
        {
            String sName = name.get(0);
            Object objTmp;

            // Unlike bind and lookup, the first component is always looked up here, even for a
            // single-component name. If it is a directory context, the rest of the name is passed
            // to it; for a single component that rest is empty, so the subcontext reports its own
            // attributes. A lookup failure propagates before getAttributes_Ex is reached.
            objTmp = lookup(sName);
            if (objTmp instanceof DirContext) {
                try
                {
                    return ((DirContext)objTmp).getAttributes(name.getSuffix(1), attrIds);
                }
                finally
                {
                    closeContext((Context)objTmp);
                }
            }

            // Only a single-component name that does not name a directory context is answered
            // locally. A longer name needs its first component to be a DirContext.
            if (name.size() != 1)
            {
                String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.GET_ATTRIBUTES_NOT_A_CONTEXT, sName, null);
                throw new NotContextException(msg);
            }

            return getAttributes_Ex(sName, attrIds);
        }

        String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.GET_ATTRIBUTES_INVALID_NAME_TYPE, null, null);
        throw new NamingException(msg);
    }
    /**
     * Called with "" for this context, or with one component that does not name a directory
     * context.
     */
    protected abstract Attributes getAttributes_Ex(String name, String[] attrIds)
        throws NamingException;

    /**
     * Returns the naming environment of a context object.
     *
     * @return The environment properties.
     * @exception NamingException Thrown if an enclosed operation failed.
     */
    public Hashtable getEnvironment()
        throws NamingException
    {
        // The live table is returned, not a copy, so changes the caller makes to it change this
        // context's environment.
        if (m_Env == null)
            m_Env = new Hashtable(3, 0.75f);

        return m_Env;
    }

    /**
       Not supported; always throws OperationNotSupportedException.
    */
    public String  getNameInNamespace() throws NamingException
    {
        String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.OPERATION_NOT_SUPPORTED, null, null);
        throw new OperationNotSupportedException(msg);
    }

    /**
       Gets the parser for this name.

       @param name   The name of the context whose name parser which is
                     to be retrieved.
    */
    public NameParser getNameParser(String name)
        throws NamingException
    {
        // The string is parsed with this context's parser before any URL scheme is looked for.
        return getNameParser(m_Parser.parse(name));
    }

    /**
     * Retrieves the name parser associated with the named context.
     *
     * @param name    The specified name.
     *
     * @return The name parser.
     * @exception NamingException Thrown if an enclosed operation failed.
     */
    public NameParser getNameParser(Name name)
        throws NamingException
    {
      CtxMapper urlCtx = null;

      // A name with a foreign URL scheme gets the parser of that scheme's URL context, queried
      // with the possibly rewritten name string. Every other name gets this context's own parser.
      if ((urlCtx = getURLInitialContext(name)) != null)
      {
         try
         {
            return urlCtx.m_Ctx.getNameParser(urlCtx.m_Name);
         }
         finally
         {
            closeContext(urlCtx.m_Ctx);
         }
      }

        return m_Parser;
    }
    /**
         Gets the schema referenced by this object.

         @return The schema referenced by this object.
    */
    public DirContext getSchema(String name)
        throws NamingException
    {
        return getSchema(m_Parser.parse(name));
    }

    public DirContext getSchema(Name name)
        throws NamingException
    {
        // An empty name asks for this context's own schema, passed to getSchema_Ex as "".
        if (name.isEmpty())
            return getSchema_Ex("");

        if (name instanceof CompositeName)
        {
            try
            {
                return getSchema(name.toString());
            }
            catch (NamingException eNE)
            {
                CannotProceedException eCPE = new CannotProceedException();
                eCPE.setRemainingName(name);
                DirContext cctx = DirectoryManager.getContinuationDirContext(eCPE);

                try
                {
                    return cctx.getSchema(name);
                }
                finally
                {
                    closeContext(cctx);
                }
            }
        }

        if (name instanceof CompoundName)
        {
            String sName = name.get(0);
            Object objTmp;

            objTmp = lookup(sName);
            if (objTmp instanceof DirContext) {
                try
                {
                    return ((DirContext)objTmp).getSchema(name.getSuffix(1));
                }
                finally
                {
                    closeContext((Context)objTmp);
                }
            }

            if (name.size() != 1)
            {
                String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.GET_SCHEMA_NOT_A_CONTEXT, sName, null);
                throw new NotContextException(msg);
            }

            return getSchema_Ex(sName);
        }

        String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.GET_SCHEMA_INVALID_NAME_TYPE, null, null);
        throw new NamingException(msg);
    }

    /**
     * Called with "" for this context, or with one component that does not name a directory
     * context.
     */
    protected abstract DirContext getSchema_Ex(String name)
        throws NamingException;

    /**
         Gets the directory context holding the schema for a class.

         @param name
         The name of the class whose schema is to be retrieved.
         @return
         The directory context containing the class schema.
         @exception NotContextException if the first component of
         a multi-component name does not name a context.
         @exception NamingException if the lookup on the name
         fails for any other reason.
         @see #getSchema
    */
    public DirContext getSchemaClassDefinition(String name)
        throws NamingException
    {
        return getSchemaClassDefinition(m_Parser.parse(name));
    }

    public DirContext getSchemaClassDefinition(Name name)
        throws NamingException
    {
        if (name.isEmpty())
            return getSchemaClassDefinition_Ex("");

        if (name instanceof CompositeName)
        {
            try
            {
                return getSchemaClassDefinition(name.toString());
            }
            catch (NamingException eNE)
            {
                CannotProceedException eCPE = new CannotProceedException();
                eCPE.setRemainingName(name);
                DirContext cctx = DirectoryManager.getContinuationDirContext(eCPE);

                try
                {
                    return cctx.getSchemaClassDefinition(name);
                }
                finally
                {
                    closeContext(cctx);
                }
            }
        }

        if (name instanceof CompoundName)
        {
            String sName = name.get(0);
            Object objTmp;

            objTmp = lookup(sName);
            if (objTmp instanceof DirContext) {
                try
                {
                    return ((DirContext)objTmp).getSchemaClassDefinition(name.getSuffix(1));
                }
                finally
                {
                    closeContext((Context)objTmp);
                }
            }

            if (name.size() != 1)
            {
                String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.GET_SCHEMA_CLASS_DEFINITION_NOT_A_CONTEXT, sName, null);
                throw new NotContextException(msg);
            }

            return getSchemaClassDefinition_Ex(sName);
        }

        String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.GET_SCHEMA_CLASS_DEFINITION_INVALID_NAME_TYPE, null, null);
        throw new NamingException(msg);
    }

    /**
     * Same name contract as getSchema_Ex: "" for this context, or one component that is not a
     * directory context.
     */
    protected abstract DirContext getSchemaClassDefinition_Ex(String name)
        throws NamingException;

    // this routine should only be used for Name, not String
    // if the URL is iiop:// then it is rewritten in the
    // form corbaname:iiop:
    protected CtxMapper getURLInitialContext(Name name) throws NamingException
    {
        // A null name is reported as a NamingException rather than a NullPointerException.
        if (name == null)
        {
            String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.NULL_NAME_ERROR, null, null);
            throw new NamingException(msg);
        }

        String sName = name.toString();
        // A null scheme, "sssw" or "java" (in any case) leaves ctxmap null, which tells the caller
        // to resolve the name in this context.
        String scheme = getURLScheme(sName);
        CtxMapper ctxmap = null;

        /* For URL schemes other than sssw and java, use NamingManager
           to get the URL context
        */
        if (scheme != null && !scheme.equalsIgnoreCase("sssw")
                           && !scheme.equalsIgnoreCase("java"))
        {
            String oldName = null;
            // hack for iiop
            if (scheme.equalsIgnoreCase("iiop") &&
                (name.size() >= 3) &&
                (name.get(1).length() == 0))
            {
                // Rewrites the iiop URL into corbaname form. For a name whose components are
                // "iiop:", "", "host:900", "a", "b", sName becomes "corbaname:iiop:host:900#a/b"
                // and the corbaname URL context is used instead. The size check of at least 3 and
                // the empty second component make sure a host part exists before get(2) is read.
                oldName = sName;
                sName = "corbaname:iiop:" + name.get(2);
                if (name.size() > 3)
                {
                    sName += "#" + name.getSuffix(3).toString();
                }

                scheme = "corbaname";
            }

            // generate an all new environment and copy our current values
            Hashtable env = constructCtxEnvironmentWithOrb();
            // NamingManager returns null when no URL context factory for the scheme is found under
            // the package prefixes. That case is turned into a NamingException below.
            Context ctx = NamingManager.getURLContext(scheme, env);
            if (m_debug)
            {
                if (ctx == null)
                    System.out.println("==> JndiDebug getURLContext error.");
                else
                    System.out.println("==> JndiDebug context " + ctx);
                System.out.println("      used for name: " + sName);
                if (oldName != null)
                    System.out.println("      Orig name: " + oldName);
                // keep credentials out of the debug output
                Hashtable envToLog = (Hashtable)env.clone();
                if (envToLog.containsKey(Context.SECURITY_CREDENTIALS))
                    envToLog.put(Context.SECURITY_CREDENTIALS, "****");
                System.out.println("      env: " + envToLog);
            }

            if (ctx == null)
            {
                String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.NO_URL_FACTORY, scheme, null);
                throw new NamingException(msg);
            }

            ctxmap = new CtxMapper(ctx, sName);
        }

        return ctxmap;
    }

    /**
     * Pairs the URL context with the name string that context should resolve. For iiop that string
     * is the rewritten corbaname form, not the original name.
     */
    class CtxMapper
    {
        Context m_Ctx;
        String  m_Name;

        CtxMapper(Context ctx, String name)
        {
            m_Ctx = ctx;
            m_Name = name;
        }
    }

    // returns the text before the first ':' if it precedes any '/', except for rmi
    private static String getURLScheme(String name)
    {
        int colon_posn = name.indexOf(':');
        int slash_posn = name.indexOf('/');
        String scheme = null;

        if (colon_posn > 0 && (slash_posn == -1 || colon_posn < slash_posn))
        {
            String tmp =  name.substring(0, colon_posn);
            if (!"rmi".equalsIgnoreCase(tmp))
                scheme = tmp;
        }
        return scheme;
    }

    /**
      Gets the enumeration of names and classes in a context with the
      specified string name.

       @param name  String name of the context to be enumerated.
    */
    public NamingEnumeration list(String name) throws NamingException
    {
        return list(m_Parser.parse(name));
    }

    /**
      Get the enumeration of names and classes in a context.

       @param name  Name of the context to be enumerated.
    */
    public NamingEnumeration list(Name name)
        throws NamingException
    {
        // Only an empty name lists this context itself. A single component that does not name a
        // Context is an error, not a one-entry listing.
        if (name.isEmpty())
            return list_Ex();

        if (name instanceof CompositeName)
        {
            try
            {
                return list(name.toString());
            }
            catch (NamingException eNE)
            {
                CannotProceedException eCPE = new CannotProceedException();
                eCPE.setRemainingName(name);
                Context cctx = NamingManager.getContinuationContext(eCPE);

                try
                {
                    return cctx.list(name);
                }
                finally
                {
                    closeContext(cctx);
                }
            }
        }

        if (name instanceof CompoundName)
        {
            String sName = name.get(0);
            Object objTmp;

            objTmp = lookup(sName);
            // The enumeration returned by the subcontext is handed back after that subcontext has
            // been closed.
            if (objTmp instanceof Context) {
                try
                {
                    return ((Context)objTmp).list(name.getSuffix(1));
                }
                finally
                {
                    closeContext((Context)objTmp);
                }
            }

            String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.LIST_NOT_A_CONTEXT, sName, null);
            throw new NotContextException(msg);
        }

        String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.LIST_INVALID_NAME_TYPE, null, null);
        throw new NamingException(msg);
    }

    public NamingEnumeration listBindings(String name)
        throws NamingException
    {
        return listBindings(m_Parser.parse(name));
    }

    /**
      Get the enumeration of bindings.

       @param name   Name of the context to be enumerated.
    */
    public NamingEnumeration listBindings(Name name)
        throws NamingException
    {
        // Same rules as list: an empty name enumerates this context, and every other name must
        // lead through Contexts.
        if (name.isEmpty())
            return listBindings_Ex();

        if (name instanceof CompositeName)
        {
            try
            {
                return listBindings(name.toString());
            }
            catch (NamingException eNE)
            {
                CannotProceedException eCPE = new CannotProceedException();
                eCPE.setRemainingName(name);
                Context cctx = NamingManager.getContinuationContext(eCPE);

                try
                {
                    return cctx.listBindings(name);
                }
                finally
                {
                    closeContext(cctx);
                }
            }
        }

        if (name instanceof CompoundName)
        {
            String sName = name.get(0);
            Object objTmp;

            objTmp = lookup(sName);
            if (objTmp instanceof Context) {
                try
                {
                    return ((Context)objTmp).listBindings(name.getSuffix(1));
                }
                finally
                {
                    closeContext((Context)objTmp);
                }
            }

            String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.LIST_BINDINGS_NOT_A_CONTEXT, sName, null);
            throw new NotContextException(msg);
        }

        String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.LIST_BINDINGS_INVALID_NAME_TYPE, null, null);
        throw new NamingException(msg);
    }

    /**
     * Enumerates only this context's own bindings; the name has already been resolved to it.
     */
    protected abstract NamingEnumeration listBindings_Ex()
        throws NamingException;

    protected abstract NamingEnumeration list_Ex()
        throws NamingException;

    /**
   Looks up the object bound to the specified string name.

   @param name  The string name of the object to retrieve.

   @return the object bound to the specified name.
    */
    public Object lookup(String name)
        throws NamingException
    {
        return lookup(m_Parser.parse(name));
    }

    /**
     * Looks up and returns the object bound to the name.
     * An empty name returns a new context of this class with a copy of
     * the environment. For a multi-component compound name the first
     * component is looked up here and the rest is resolved by that context.
     *
     * @param name    The name of the object to look up
     *
     * @return The object bound to the name.
     *
     * @exception NamingException Thrown if an enclosed operation failed.
     *
     * @see javax.naming.spi.NamingManager
     * @see javax.naming.spi.DirectoryManager
     * @see #lookupLink(Name)
     * @see #rebind(Name, Object)
     */
    public Object lookup(Name name)
        throws NamingException
    {
        /* Remove the trailing empty components. */
        while (name.size() > 0)
        {
            // Trailing empty components are dropped, so "a/b/" resolves the same as "a/b", and a
            // name made only of empty components counts as empty. getPrefix returns a new Name, so
            // the caller's name is left unchanged.
            if (name.get(name.size() - 1).length() == 0)
                name = name.getPrefix(name.size() - 1);
            else
                break;
        }

        if (name.isEmpty())
        {
            Context ctx = null;
            try
            {
                // An empty name yields a fresh context of the runtime class, which must have an
                // accessible no-argument constructor. It gets a copy of every environment entry,
                // and for AgCtx it also gets this context's m_Meta, which may be null.
                ctx = (Context)getClass().newInstance();
                Hashtable env = getEnvironment();
                Enumeration e = env.keys();
                while(e.hasMoreElements()) {
                    String prop = (String)e.nextElement();
                    // Keys come from getEnvironment() and values from m_Env. These are the same
                    // table, because getEnvironment has just made sure m_Env is non-null.
                    ctx.addToEnvironment(prop, m_Env.get(prop));
                }

                // Only AgCtx instances receive the metadata. Other subclasses get the environment
                // and nothing else.
                if (ctx instanceof AgCtx)
                    ((AgCtx)ctx).init(m_Meta);
            }
            catch (Exception e)
            {
                // Every failure in building the copy, including instantiation and access errors,
                // is reported as this one NamingException, and the original cause is not kept.
                String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.LOOKUP_EMPTY_NAME, null, null);
                throw new NamingException(msg);
            }
            return ctx;
        }

        if (name instanceof CompositeName)
        {
            try
            {
                return lookup(name.toString());
            }
            catch (NamingException eNE)
            {
                CannotProceedException eCPE = new CannotProceedException();
                eCPE.setRemainingName(name);
                Context cctx;
                try
                {
                    cctx = NamingManager.getContinuationContext(eCPE);
                }
                catch (CannotProceedException eCont)
                {
                    throw eNE;
                }

                try
                {
                    return cctx.lookup(name);
                }
                finally
                {
                    closeContext(cctx);
                }
            }
        }

        if (name instanceof CompoundName)
        {
            String sName = name.get(0);

            // A single component is resolved by lookup_Ex. For a longer name the first component
            // is looked up recursively, and the rest is resolved by the Context it returns.
            if (name.size() == 1)
            {
                return lookup_Ex(sName);
            }

            Object objTmp = lookup(sName);

            if (objTmp instanceof Context) {
                try
                {
                    return ((Context)objTmp).lookup(name.getSuffix(1));
                }
                finally
                {
                    closeContext((Context)objTmp);
                }
            }

            String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.LOOKUP_NOT_A_CONTEXT, sName, null);
            throw new NotContextException(msg);
        }

        String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.LOOKUP_INVALID_NAME_TYPE, null, null);
        throw new NamingException(msg);
    }

    /**
     * Retrieves a named object; links are resolved the same way as
     * in lookup.
     *
     * @param name    The name of the object to look up
     *
     * @return the object bound to <i>name</i>
     * @exception NamingException Thrown if an enclosed operation failed.
     *
     * @see #rebind(Name, Object)
     */
    public Object lookupLink(String name)
        throws NamingException
    {
        return lookupLink(m_Parser.parse(name));
    }

    public Object lookupLink(Name name)
        throws NamingException
    {
        // lookupLink does not handle links itself; it is the same as lookup.
        return lookup(name);
    }


    /**
     * Receives one component, with trailing empty components already removed by lookup.
     */
    protected abstract Object lookup_Ex(String sName)
        throws NamingException;

    protected AgNameClassTuple lookup_nct(String name)
        throws NamingException
    {
        // Matching is case-sensitive by default.
        return lookup_nct(name, false);
    }

    protected AgNameClassTuple lookup_nct(String name, boolean bIgnoreCase)
        throws NamingException
    {
        AgBasicAttribute             attr;
        AgNameClassTuple             nct = null;
        NamingEnumeration            enumVals;

        // Subcontext entries are the values of the ATTRID_SUBCONTEXT attribute in m_defAttrs, and
        // each one must be an AgNameClassTuple. The first entry whose name matches wins. A missing
        // attribute and a missing entry both end in NameNotFoundException.
        attr = (AgBasicAttribute)m_defAttrs.get(AgBaseCtx.ATTRID_SUBCONTEXT);
        if (attr != null)
        {
            enumVals = attr.getAll();
            if (bIgnoreCase)
            {
                while (enumVals.hasMoreElements())
                {
                    AgNameClassTuple nctTmp = (AgNameClassTuple)enumVals.nextElement();
                    if (nctTmp.getName().equalsIgnoreCase(name))
                    {
                        nct = nctTmp;
                        break;
                    }
                }
            }
            else
            {
                while (enumVals.hasMoreElements())
                {
                    AgNameClassTuple nctTmp = (AgNameClassTuple)enumVals.nextElement();
                    if (nctTmp.getName().equals(name))
                    {
                        nct = nctTmp;
                        break;
                    }
                }
            }
        }

        if (nct == null)
        {
            String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.LOOKUP_NAME_NOT_FOUND, name, null);
            throw new NameNotFoundException(msg);
        }

        return nct;
    }

    /**
     * Modifies all the specified attributes from an existing context.
     * The modification types apply across all of the specified attributes.
     *
     * @param name        The string name to search
     * @param mod_op      The modification operation
     * @param attrs       The attributes to modify.
     *
     * @exception NamingException Thrown if an enclosed operation failed.
     *
     * @see javax.naming.directory.ModificationItem
     */
    public void modifyAttributes(String name, int mod_op, Attributes attrs)
        throws NamingException
    {
        modifyAttributes(m_Parser.parse(name), mod_op, attrs);
    }

    /**
     * Modifies all the specified attributes from an existing context.
     * The modification types are in the individual modification items.
     *
     * @param name        The string name to search
     * @param mods        The modifications to apply.
     *
     * @exception NamingException Thrown if an enclosed operation failed.
     *
     * @see javax.naming.directory.ModificationItem
     */
    public void modifyAttributes(String name, ModificationItem[] mods)
        throws NamingException
    {
        modifyAttributes(m_Parser.parse(name), mods);
    }

    /**
     * Modifies all the specified attributes from an existing context.
     * The same attributes can be looked at with getAttributes.
     *
     * The modification type in this method applies to all of the
     * specified attributes in the Attributes object.
     *
     * @param name    The name of the context
     * @param mod_op  The modification operation
     * @param attrs   The attributes to modify.
     *
     * @exception NamingException Thrown if an enclosed operation failed.
     *
     * @see javax.naming.directory.ModificationItem
     */
    public void modifyAttributes(Name name, int mod_op, Attributes attrs)
        throws NamingException
    {
        // The operation code is checked before the name is resolved, so an unsupported code fails
        // even for a name that does not exist.
        if (mod_op != DirContext.ADD_ATTRIBUTE &&
            mod_op != DirContext.REMOVE_ATTRIBUTE &&
            mod_op != DirContext.REPLACE_ATTRIBUTE)
        {
            String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.MODIFY_ATTRIBUTES_INVALID_OP, Integer.toString(mod_op), null);
            throw new OperationNotSupportedException(msg);
        }

        // A null attribute set is rejected here. An empty set is passed through to the
        // implementation.
        if (attrs == null)
        {
            String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.MODIFY_ATTRIBUTES_NULL_OP, null, null);
            throw new InvalidAttributesException(msg);
        }

        if (name.isEmpty())
        {
            modifyAttributes_Ex("", mod_op, attrs);
            return;
        }

        if (name instanceof CompositeName)
        {
            try
            {
                modifyAttributes(name.toString(), mod_op, attrs);
                return;
            }
            catch (NamingException eNE)
            {
                CannotProceedException eCPE = new CannotProceedException();
                eCPE.setRemainingName(name);
                DirContext cctx = DirectoryManager.getContinuationDirContext(eCPE);
                try
                {
                    cctx.modifyAttributes(name, mod_op, attrs);
                }
                finally
                {
                    closeContext(cctx);
                }
                return;
            }
        }

        if (name instanceof CompoundName)
        {
            String sName = name.get(0);

            // Like getAttributes, the first component is looked up even when the name has a single
            // component. A directory subcontext then applies the change to itself through its
            // empty-name path.
            Object objTmp = lookup(sName);
            if (objTmp instanceof DirContext) {
                try
                {
                    ((DirContext)objTmp).modifyAttributes(name.getSuffix(1), mod_op, attrs);
                }
                finally
                {
                    closeContext((Context)objTmp);
                }
            }
            else
            {
                if (name.size() != 1)
                {
                    String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.MODIFY_ATTRIBUTES_NOT_A_CONTEXT, sName, null);
                    throw new NotContextException(msg);
                }

                modifyAttributes_Ex(sName, mod_op, attrs);
            }

            return;
        }

        String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.MODIFY_ATTRIBUTES_INVALID_NAME_TYPE, null, null);
        throw new NamingException(msg);
    }

    /**
     * Modifies all the specified attributes from an existing context.
     * The same attributes can be looked at with getAttributes.
     *
     * The modification types are in the individual modification items.
     *
     * @param name    The name of the context
     * @param mods    The modifications to apply.
     */
    public void modifyAttributes(Name name, ModificationItem[] mods)
        throws NamingException
    {
        // This overload does not check the operation codes inside the items. That is left to the
        // context that finally applies them.
        if (mods == null)
        {
            String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.MODIFY_ATTRIBUTES_NULL_OP, null, null);
            throw new InvalidAttributesException(msg);
        }

        if (name.isEmpty())
        {
            modifyAttributes_Ex("", mods);
            return;
        }

        if (name instanceof CompositeName)
        {
            try
            {
                modifyAttributes(name.toString(), mods);
                return;
            }
            catch (NamingException eNE)
            {
                CannotProceedException eCPE = new CannotProceedException();
                eCPE.setRemainingName(name);
                DirContext cctx = DirectoryManager.getContinuationDirContext(eCPE);
                try
                {
                    cctx.modifyAttributes(name, mods);
                }
                finally
                {
                    closeContext(cctx);
                }
                return;
            }
        }

        if (name instanceof CompoundName)
        {
            String sName = name.get(0);

            Object objTmp = lookup(sName);
            if (objTmp instanceof DirContext) {
                try
                {
                    ((DirContext)objTmp).modifyAttributes(name.getSuffix(1), mods);
                }
                finally
                {
                    closeContext((Context)objTmp);
                }
            }
            else
            {
                if (name.size() != 1)
                {
                    String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.MODIFY_ATTRIBUTES_NOT_A_CONTEXT, sName, null);
                    throw new NotContextException(msg);
                }

                modifyAttributes_Ex(sName, mods);
            }

            return;
        }

        String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.MODIFY_ATTRIBUTES_INVALID_NAME_TYPE, null, null);
        throw new NamingException(msg);
    }

    /**
     * Called with "" for this context, or with one component that is not a directory context. The
     * operation code has already been checked.
     */
    protected abstract void modifyAttributes_Ex(String name, int mod_op, Attributes attrs)
        throws NamingException;

    protected abstract void modifyAttributes_Ex(String name, ModificationItem[] mods)
        throws NamingException;

    /**
         Rebinds a name object to a context with the name string.

         @param name  The string to bind the object object to.
         @param obj   The object to bind to.
    */
    public void rebind(String name, Object obj)
        throws NamingException
    {
        rebind(m_Parser.parse(name), obj);
    }

    /**
         Rebinds a name object to a context with the name string.

         @param name  The string to bind the object object to.
         @param obj   The object to bind to.
    */
    public void rebind(String name, Object obj, Attributes attrs)
        throws NamingException
    {
        rebind(m_Parser.parse(name), obj, attrs);
    }

    /**
     * Rebinds an object to a name.
     *
     * @param name        The name of the requested object
     * @param obj         The object to bind to.
     *
     * @exception NamingException Thrown if an enclosed operation failed.
     *
     * @see #lookup(Name)
     */
    public void  rebind(Name name, Object obj)
        throws NamingException
    {
        if (name.isEmpty())
        {
            String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.REBIND_EMPTY_NAME, null, null);
            throw new InvalidNameException(msg);
        }

        // Same composite fallback as bind: the name is re-parsed locally, and any NamingException
        // hands the whole name to the continuation context.
        if (name instanceof CompositeName)
        {
            try
            {
                rebind(name.toString(), obj);
                return;
            }
            catch (NamingException eNE)
            {
                CannotProceedException eCPE = new CannotProceedException();
                eCPE.setRemainingName(name);
                Context cctx = NamingManager.getContinuationContext(eCPE);
                try
                {
                    cctx.rebind(name, obj);
                }
                finally
                {
                    closeContext(cctx);
                }
                return;
            }
        }

        if (name instanceof CompoundName)
        {
            String sName = name.get(0);

            if (name.size() == 1)
            {
                rebind_Ex(sName, obj);
                return;
            }

            Object objTmp = lookup(sName);

            if (objTmp instanceof Context) {
                try
                {
                    ((Context)objTmp).rebind(name.getSuffix(1), obj);
                }
                finally
                {
                    closeContext((Context)objTmp);
                }
            }
            else
            {
                String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.REBIND_NOT_A_CONTEXT, sName, null);
                throw new NotContextException(msg);
            }
        }
        else
        {
            String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.REBIND_INVALID_NAME_TYPE, null, null);
            throw new NamingException(msg);
        }
    }

    /**
         Rebinds a name object with composite name to a context.

         @param name     The name object to rebind.
         @param obj      The name object to bind.
    */
    public void rebind(Name name, Object obj, Attributes attrs) throws NamingException
    {
        if (name.isEmpty())
        {
            String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.REBIND_EMPTY_NAME, null, null);
            throw new InvalidNameException(msg);
        }

        if (name instanceof CompositeName)
        {
            try
            {
                rebind(name.toString(), obj, attrs);
                return;
            }
            catch (NamingException eNE)
            {
                CannotProceedException eCPE = new CannotProceedException();
                eCPE.setRemainingName(name);
                DirContext cctx = DirectoryManager.getContinuationDirContext(eCPE);
                try
                {
                    cctx.rebind(name, obj, attrs);
                }
                finally
                {
                    closeContext(cctx);
                }
                return;
            }
        }

        if (name instanceof CompoundName)
        {
            String sName = name.get(0);

            if (name.size() == 1)
            {
                rebind_Ex(sName, obj, attrs);
                return;
            }

            Object objTmp = lookup(sName);

            if (objTmp instanceof DirContext) {
                try
                {
                    ((DirContext)objTmp).rebind(name.getSuffix(1), obj, attrs);
                }
                finally
                {
                    closeContext((Context)objTmp);
                }
            }
            else
            {
                String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.REBIND_NOT_A_CONTEXT, sName, null);
                throw new NotContextException(msg);
            }
        }
        else
        {
            String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.REBIND_INVALID_NAME_TYPE, null, null);
            throw new NamingException(msg);
        }
    }

    /**
     * Receives one component. Whether an existing binding is replaced is up to the implementation.
     */
    protected abstract void  rebind_Ex(String name, Object obj)
        throws NamingException;

    protected abstract void rebind_Ex(String name, Object obj, Attributes attrs)
        throws NamingException;

    /**
         Removes a enviroment property from a context object.

    */
    public Object removeFromEnvironment(String propName) throws NamingException
    {
        // After close() there is no environment, so nothing is removed and null is returned.
        if (m_Env == null)
            return null;

        return m_Env.remove(propName);
    }

    /**
         Rename an object with the old string name to the new string name.

         @param oldname  The string name of the object to be renamed.
         @param newname  The new string name to rename the object to.
    */
    public void rename(String oldname, String newname)
        throws NamingException
    {
        rename(m_Parser.parse(oldname), m_Parser.parse(newname));
    }

    /**
         Rename an object with the old composite name to the new composite name.

         @param oldName  The composite name of the object to be renamed.
         @param newName  The new composite name to rename the object to.
    */
    public void rename(Name oldName, Name newName) throws NamingException
    {
        if (oldName.isEmpty())
            throw new InvalidNameException(
                            JndiRsrc.getIC().buildMessage(JndiRsrc.RENAME_EMPTY_OLD_NAME, null, null));

        if (newName.isEmpty())
            throw new InvalidNameException(
                            JndiRsrc.getIC().buildMessage(JndiRsrc.RENAME_EMPTY_NEW_NAME, null, null));

        // Renaming requires both names to have the same number of components and to be of the same
        // kind, compound or not. After that, both names are walked one level at a time in step.
        if (oldName.size() != newName.size())
            throw new InvalidNameException(JndiRsrc.getIC().buildMessage(JndiRsrc.RENAME_INVALID_NAME_LENGTH,
                                    oldName.toString(), newName.toString()));

        if (oldName instanceof CompoundName != newName instanceof CompoundName)
            throw new InvalidNameException(JndiRsrc.getIC().buildMessage(JndiRsrc.RENAME_INCONSISTENT_NAME_TYPES,
                                    oldName.toString(), newName.toString()));

        if (oldName instanceof CompositeName)
        {
             try
            {
                rename(oldName.toString(), newName.toString());
            }
            catch (NamingException eNE)
            {
                CannotProceedException eCPE = new CannotProceedException();
                eCPE.setRemainingName(oldName);
                // The continuation context is chosen from the old name alone, and the new name is
                // passed to it unchanged.
                Context cctx = NamingManager.getContinuationContext(eCPE);

                try
                {
                    cctx.rename(oldName, newName);
                }
                finally
                {
                    closeContext(cctx);
                }
            }

            return;
        }

        if (oldName instanceof CompoundName)
        {
            String sOldName = oldName.get(0);
            String sNewName = newName.get(0);

            if (oldName.size() == 1)
            {
                rename_Ex(sOldName, sNewName);
                return;
            }

            // Only the old name's first component is resolved. Both suffixes are handed to that
            // one context, so a multi-level rename never moves an object between different parent
            // contexts.
            Object objTmp = lookup(sOldName);

            if (objTmp instanceof Context) {
                try
                {
                    ((Context)objTmp).rename(oldName.getSuffix(1), newName.getSuffix(1));
                }
                finally
                {
                    closeContext((Context)objTmp);
                }
            }
            else
            {
                String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.RENAME_NOT_A_CONTEXT, sOldName, null);
                throw new NotContextException(msg);
            }
        }
        else
        {
            String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.RENAME_INVALID_NAME_TYPE, null, null);
            throw new NamingException(msg);
        }
   }

   /**
    * Both arguments are single components within this context. The caller has already checked that
    * the two names match in size and kind.
    */
   protected abstract void rename_Ex(String oldName, String newName)
        throws NamingException;

   /**
    * Returns the results of a search starting at name and searching for
    * the filter object.
    *
    * @param name        The name to search on
    * @param filter      The object to search for
    * @param cons        The search settings
    *
    * @return The enumeration object containing the results of the
    * named object search
    *
    * @exception NamingException Thrown if an enclosed operation failed.
    */
   public NamingEnumeration search(String name, String filter, SearchControls cons)
   throws NamingException
   {
      return search(m_Parser.parse(name), filter, cons);
   }

   /**
    * Returns the results of a search starting at name and searching for
    * the parameterized filter object.
    *
    * @param name            The name to search on
    * @param filterExpression The object to search for
    * @param filterArgs       Any parameterized objects
    * @param cons             The search settings
    *
    * @return The enumeration object containing the results of the
    * named object search
    *
    * @exception NamingException Thrown if an enclosed operation failed.
    */
   public NamingEnumeration search(String name,
                                    String filterExpression,
                                    Object filterArgs[],
                                    SearchControls cons)
   throws NamingException
   {
      return search(m_Parser.parse(name), filterExpression, filterArgs, cons);
   }
   /**
    * Returns the results of a search starting at name and searching for
    * the attributes object.
    *
    * @param name            The name to search on
    * @param matchingAttrs   The attributes settings for this search
    *
    * @return The enumeration object containing the results of the
    * named object search
    *
    * @exception NamingException Thrown if an enclosed operation failed.
    */
   public NamingEnumeration search(String name, Attributes matchingAttrs)
      throws NamingException
   {
      return search(m_Parser.parse(name), matchingAttrs);
   }

   /**
    * Returns the results of a search starting at name and searching for
    * the attributes object.
    *
    * @param name            The name to search on
    * @param matchingAttrs   The attributes settings for this search
    * @param attributesToReturn The attributes to return
    *
    * @return The enumeration object containing the results of the
    * named object search
    *
    * @exception NamingException Thrown if an enclosed operation failed.
    */
   public NamingEnumeration search(String name,
                                   Attributes matchingAttrs,
                                   String attributesToReturn[])
      throws NamingException
   {
      return search(m_Parser.parse(name), matchingAttrs, attributesToReturn);
   }

   /**
    * Returns the results of a search starting at name and searching for
    * the filter object.
    *
    * @param name        The composite name to search on
    * @param filter      The object to search for
    * @param cons        The search settings
    *
    * @return The enumeration object containing the results of the
    * named object search
    *
    * @exception NamingException Thrown if an enclosed operation failed.
    */
   public NamingEnumeration search(Name name, String filter, SearchControls cons)
        throws NamingException
   {
      // An empty name searches from this context. Any other compound name must start with a
      // DirContext, even when it has a single component.
      if (name.isEmpty())
      {
         return search_Ex(filter, cons);
      }

      if (name instanceof CompositeName)
      {
         try
         {
            return search(name.toString(), filter, cons);
         }
         catch (NamingException eNE)
         {
                CannotProceedException eCPE = new CannotProceedException();
                eCPE.setRemainingName(name);
                DirContext cctx = DirectoryManager.getContinuationDirContext(eCPE);
                try
                {
                    return cctx.search(name, filter, cons);
                }
                finally
                {
                    closeContext(cctx);
                }
         }
      }

      if (name instanceof CompoundName)
      {
         String sName = name.get(0);

         Object objTmp = lookup(sName);
         if (objTmp instanceof DirContext) {
            try
            {
                return ((DirContext)objTmp).search(name.getSuffix(1), filter, cons);
            }
            finally
            {
                    closeContext((Context)objTmp);
            }
         }
         else
         {
                String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.SEARCH_NOT_A_CONTEXT, sName, null);
                throw new NotContextException(msg);
         }
      }

      String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.SEARCH_INVALID_NAME_TYPE, null, null);
      throw new NamingException(msg);
   }

   /**
    * Returns the results of a search starting at name and searching for
    * the filter object.
    *
    * @param name            The composite name to search on
    * @param filterExpression The object to search for
    * @param filterArgs       Any parameterized objects
    * @param cons             The search settings
    *
    * @return The enumeration object containing the results of the
    * named object search
    *
    * @exception NamingException Thrown if an enclosed operation failed.
    */
   public NamingEnumeration search(Name name,
                                    String filterExpression,
                                    Object filterArgs[],
                                    SearchControls cons)
        throws NamingException
   {
      if (name.isEmpty())
      {
         return search_Ex(filterExpression, filterArgs, cons);
      }

      if (name instanceof CompositeName)
      {
         try
         {
            return search(name.toString(), filterExpression, filterArgs, cons);
         }
         catch (NamingException eNE)
         {
                CannotProceedException eCPE = new CannotProceedException();
                eCPE.setRemainingName(name);
                DirContext cctx = DirectoryManager.getContinuationDirContext(eCPE);
                try
                {
                    return cctx.search(name, filterExpression, filterArgs, cons);
                }
                finally
                {
                    closeContext(cctx);
                }
         }
      }

      if (name instanceof CompoundName)
      {
         String sName = name.get(0);

         Object objTmp = lookup(sName);
         if (objTmp instanceof DirContext) {
            try
            {
                return ((DirContext)objTmp).search(name.getSuffix(1),
                                                        filterExpression,
                                                        filterArgs,
                                                        cons);
            }
            finally
            {
                    closeContext((Context)objTmp);
            }
         }
         else
         {
                String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.SEARCH_NOT_A_CONTEXT, sName, null);
                throw new NotContextException(msg);
         }
      }

      String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.SEARCH_INVALID_NAME_TYPE, null, null);
      throw new NamingException(msg);
   }


   /**
    * Returns the results of a search starting at name and searching for
    * the attributes object.
    *
    * @param name            The composite name to search on
    * @param matchingAttrs   The attributes settings for this search
    *
    * @return The enumeration object containing the results of the
    * named object search
    *
    * @exception NamingException Thrown if an enclosed operation failed.
    */
   public NamingEnumeration search(Name name, Attributes matchingAttrs)
      throws NamingException
   {
      // A null list of attributes to return is passed on to the full search.
      return search(name, matchingAttrs, null);
   }

   /**
    * Returns the results of a search starting at name and searching for
    * the attributes object.
    *
    * @param name            The composite name to search on
    * @param matchingAttrs   The attributes settings for this search
    * @param attributesToReturn The attributes to return
    *
    * @return The enumeration object containing the results of the
    * named object search
    *
    * @exception NamingException Thrown if an enclosed operation failed.
    */
   public NamingEnumeration search(Name name,
                                    Attributes matchingAttrs,
                                    String attributesToReturn[])
      throws NamingException
   {
      if (name.isEmpty())
      {
         return search_Ex(matchingAttrs, attributesToReturn);
      }

      if (name instanceof CompositeName)
      {
         try
         {
            return search(name.toString(), matchingAttrs, attributesToReturn);
         }
         catch (NamingException eNE)
         {
                CannotProceedException eCPE = new CannotProceedException();
                eCPE.setRemainingName(name);
                DirContext cctx = DirectoryManager.getContinuationDirContext(eCPE);
                try
                {
                    return cctx.search(name, matchingAttrs, attributesToReturn);
                }
                finally
                {
                    closeContext(cctx);
                }
         }
      }

      if (name instanceof CompoundName)
      {
         String sName = name.get(0);

         Object objTmp = lookup(sName);

         if (objTmp instanceof DirContext) {
            try
            {
                return ((DirContext)objTmp).search(name.getSuffix(1),
                                                        matchingAttrs,
                                                        attributesToReturn);
            }
            finally
            {
                    closeContext((Context)objTmp);
            }
         }
         else
         {
                String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.SEARCH_NOT_A_CONTEXT, sName, null);
                throw new NotContextException(msg);
         }
      }

      String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.SEARCH_INVALID_NAME_TYPE, null, null);
      throw new NamingException(msg);
   }

   /**
    * Searches from this context; the name has already been resolved to it.
    */
   protected abstract NamingEnumeration search_Ex(String filter, SearchControls cons)
        throws NamingException;

   protected abstract NamingEnumeration search_Ex(String filterExpression,
                                                   Object filterArgs[],
                                                   SearchControls cons)
        throws NamingException;

   protected abstract NamingEnumeration search_Ex(Attributes matchingAttrs,
                                                   String attributesToReturn[])
      throws NamingException;

    public static void setDebug(int level)
    {
        // Any nonzero level turns debug output on; zero turns it off.
        m_debug = (level != 0 ? true : false);
    }

    /**
         Removes an object from a context object based on name.
         Name based unbinding is the most simplistic way to unbind.

         @param name   The name used to remove the object.

         @exception NamingException Thrown if an enclosed operation failed.
    */
    public void unbind(String name) throws NamingException
    {
        unbind(m_Parser.parse(name));
    }

    /**
         Removes an object from a context name.
         Name based {un}binding allows for hierachical context
         structures to be navigated.

         @param name   The name object used to remove the object.

         @exception NamingException Thrown if an enclosed operation failed.
    */
    public void unbind(Name name)
        throws NamingException
    {
        // An empty name cannot be unbound, because it names this context itself.
        if (name.isEmpty())
        {
            String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.UNBIND_EMPTY_NAME, null, null);
            throw new InvalidNameException(msg);
        }

        if (name instanceof CompositeName)
        {
            try
            {
                unbind(name.toString());
                return;
            }
            catch (NamingException eNE)
            {
                CannotProceedException eCPE = new CannotProceedException();
                eCPE.setRemainingName(name);
                Context cctx = NamingManager.getContinuationContext(eCPE);
                try
                {
                    cctx.unbind(name);
                }
                finally
                {
                    closeContext(cctx);
                }
                return;
            }
        }

        if (name instanceof CompoundName)
        {
            String sName = name.get(0);
            Object objTmp;

            if (name.size() == 1)
            {
                unbind_Ex(sName);
                return;
            }

            objTmp = lookup(sName);

            if (objTmp instanceof Context) {
                try
                {
                    ((Context)objTmp).unbind(name.getSuffix(1));
                }
                finally
                {
                    closeContext((Context)objTmp);
                }
            }
            else
            {
                String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.UNBIND_NOT_A_CONTEXT, sName, null);
                throw new NotContextException(msg);
            }
        }
        else
        {
            String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.UNBIND_INVALID_NAME_TYPE, null, null);
            throw new NamingException(msg);
        }
    }

    /**
     * Receives one component. Names of several components are unbound by the context that their
     * first component names.
     */
    protected abstract void unbind_Ex(String name)
        throws NamingException;
}
