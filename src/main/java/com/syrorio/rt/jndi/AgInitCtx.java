package com.syrorio.rt.jndi;

import com.syrorio.orb.util.AgoOrbSingleton;
import com.syrorio.rt.ejb.AgiRemoteUserTransaction;
import com.syrorio.rt.ejb.AgoClientUserTransaction;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgrServerSession;
import com.syrorio.rt.util.MetaData;

import java.util.Hashtable;

import javax.naming.CannotProceedException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.spi.NamingManager;
import javax.rmi.PortableRemoteObject;

/**
 * Base class for Agora Initial contexts.
 */

public class AgInitCtx extends AgCtx
{
  /**
   * The no-arg constructer
   */
  public AgInitCtx()
  {
    this(null);
  }

  /**
   * The Hashtable environment constructer
   *
   * @param env   A Hashtable containing the names and values of the
   *                    environment properties.
   */
  public AgInitCtx(Hashtable env)
  {
    if (env != null)
    {
      // The clone keeps later puts and removes on the caller's table out of this context's
      // environment.
      m_Env = (Hashtable) env.clone();
    }
  }

  /**
   * Binds a name to an object.
   * Missing intermediate contexts of a federated name are created
   * when the target context cannot be found.
   * Overrides method in AgBaseCtx.
   * @param name Name to bind; may not be empty and cannot be a compound name.
   * @param obj Object to bind as 'name'
   * @exception NameAlreadyBoundException If 'name' is already bound.
   * @exception InvalidAttributesException Not thrown in this implementation.
   * @exception SchemaViolationException Not thrown in this implementation.
   * @exception NamingException If naming exception occurs.
   */
  public void bind(Name aName, Object aObject)
    throws NamingException
  {
    // URL names are dispatched before any federation parsing. A name that resolves to this context
    // is bound locally. Any other resolved context is a continuation owned by this call and is
    // closed in the finally block.
    CtxMapper  ctxMap = null;

    // Check if we have a URL
    if ((ctxMap = super.getURLInitialContext(aName)) != null)
    {
      ctxMap.m_Ctx.bind(ctxMap.m_Name, aObject);
      return;
    }

    // Check for a federated name
    FederatedInfo fInfo = checkFederatedName(aName);
    Context resCtx = fInfo.getResolvedContext();

    // Check if it resolved to ourself
    if (resCtx == this)
      super.bind(fInfo.getResolvedName(), aObject);

    else
    {
      try
      {
        try
        {
          resCtx.bind(fInfo.getResolvedName(), aObject);
        }
        catch (NameNotFoundException e)
        {
          // Name resolved but its not bound, so create any subcontexts and bind
          Name nn = fInfo.getResolvedName();
          int cSize = nn.size();

          // Every proper prefix is created, shortest first, so each parent exists before its
          // child. For a/b/c this creates a, then a/b, and the final bind makes c. Prefixes that
          // already exist are skipped by ignoring NameAlreadyBoundException; any other failure
          // propagates.
          for (int i = 1; i < cSize; i++)
          {
            try
            {
              resCtx.createSubcontext(nn.getPrefix(i));
            }
            catch (NameAlreadyBoundException ne)
            {
            }
          }
          // A second NameNotFoundException here is not caught and reaches the caller.
          resCtx.bind(fInfo.getResolvedName(), aObject);
        }
      }
      finally
      {
        // This runs only for a foreign context, after success or failure; this context itself is
        // never closed here.
        closeContext(resCtx);
      }
    }
  }
  
  /**
   * Resolves an 'rmi' name to a continuation context on the naming
   * service of the given host; any other name is handled by this context.
   */
  protected FederatedInfo checkFederatedContext(Name aName, String aHost, int aHttpPort)
    throws NamingException
  {
    // Only a first component of RMI or RMI:port, in any case, is federated, and the returned name
    // drops that component. Example: rmi:2000/a/b on host h gives a context on h's naming service
    // at port 2000 and the name a/b.
    Context ctx = null;
    String  resObj = null;
    String comp = null;
    String fedComp = null;
    int nsPort = -1;

    if (m_debug)
      System.out.println("==> JndiDebug checkFederatedContext name=" + aName +
                         "  host=" + aHost + " httpPort=" + aHttpPort);

    // Check for empty name
    if (aName.isEmpty())
    {
      // An empty name always stays with this context.
      return new FederatedInfo(this, aName);
    }

    // Might be an RMI name
    // Get the first component
    comp = aName.get(0);
    // See if we have a port specified            
    int pos;
    // Any other prefix before a colon leaves comp with its colon, so it fails the RMI test below
    // and the name stays with this context.
    if ((pos = comp.indexOf(":")) != -1)
    {
      // Save the first and use it below
      fedComp = comp.substring(0, pos);
      // Check for 'rmi:'
      if (fedComp.equalsIgnoreCase("RMI"))
      {
        try
        {
          // An empty or non-numeric port, as in rmi: or rmi:x, is ignored. nsPort stays -1, so the
          // environment and then the session are tried.
          nsPort = Integer.parseInt(comp.substring(pos + 1));
          if (m_debug)
            System.out.println("==> JndiDebug checkFederatedContext rmi Port specified in name: " + nsPort);
        }
        catch(NumberFormatException nfe) {}
        comp = fedComp;
      }
    }
    if (!comp.equalsIgnoreCase("RMI"))
    {
      // NOT a federated name pass on this name
      return new FederatedInfo(this, aName);
    }

    // If the port wasn't specified within the name then check if
    // the naming service port is set in the environment
    if (nsPort == -1)
    {
      Object obj;
      // The value must be an Integer; any other type throws ClassCastException out of this method.
      if ((obj = m_Env.get("NameServicePort")) != null)
      {
        nsPort = ((Integer)obj).intValue();
        if (m_debug)
          System.out.println("==> JndiDebug checkFederatedContext rmi Port specified in environment: " + nsPort);
      }
      else
      {
        // Try to get the mdc port from the session
        try
        {
          // An existing session for this host and HTTP port is reused before a new one is opened.
          AgrServerSession sess;
          // Try to get the mdc port from the session
          if ((sess = AgRuntime.getEstablishedSession(aHost, aHttpPort)) == null)
          {
            // Try to connect to the mdc inorder to establish and get the
            // mdc port
            sess = AgRuntime.connect(aHost, aHttpPort);
          }
          if (sess != null)
          {
            nsPort = sess.getServerNamingServicePort();
            if (m_debug)
              System.out.println("==> JndiDebug checkFederatedContext rmi Port specified in session: " + nsPort);
          }
        }
        catch (Exception e)
        {
          // Any failure leaves nsPort at -1, and that value is passed as-is to getCorbanameUrl.
          if (m_debug) e.printStackTrace();
          // Ignore and use default below
        }
      }
    }

    // Return the resolved continuation object
    // built from the corbaname URL of the naming service
    resObj = AgoOrbSingleton.getOrbSingleton().getCorbanameUrl(aHost, nsPort, null);
    // The exception only carries data. NamingManager turns the resolved Reference, whose URL
    // address holds the corbaname URL, into a Context, using the environment from
    // constructCtxEnvironmentWithOrb.
    CannotProceedException eCPE = new CannotProceedException();
    Hashtable newEnv = constructCtxEnvironmentWithOrb();
    eCPE.setEnvironment(newEnv);
    eCPE.setResolvedObj(new Reference("javax.naming.Context", new StringRefAddr("URL", resObj)));
    if (m_debug)
      System.out.println("==> JndiDebug checkFederatedContext resObj=" + resObj +
                         "  env=" + newEnv);
    ctx = NamingManager.getContinuationContext(eCPE);
    // Return a new federated context
    return new FederatedInfo(ctx, aName.getSuffix(1));
  }

  /**
   * Checks the name to see if it is from a federated name space or not.
   * If it is then we need to get the root context and
   * return a new FederatedInfo object otherwise we simply return the
   * current context.
   */
  /*
   *
   * NOTE: URL Support must be handled outside of this method
   *
   */
  protected FederatedInfo checkFederatedName(Name aName)
    throws NamingException
  {
    // Defaults apply when the name carries no sssw: host. Trailing empty components are stripped
    // first, so a/b/ is treated as a/b.
    String host = "localhost";
    int    httpPort = -1;

    // Start by removing any trailing empty components
    while (aName.size() > 0 &&
           aName.get(aName.size() - 1).length() == 0)
      aName = aName.getPrefix(aName.size() - 1);
    
    // Check if we are doing scoped lookups and if so
    // we might contact the scoping server
    String pURL = (String)m_Env.get(Context.PROVIDER_URL);
    // The provider URL is prepended only when its first component is sssw: and the name has no
    // scheme of its own, meaning its first component does not end in a colon. An empty name is
    // never prefixed.
    if (pURL != null)
    {
      // Parse the provider url into a compound name
      Name pCName = m_Parser.parse(pURL);
      // Test for 'sssw:'
      if ((pCName.get(0)).equalsIgnoreCase("sssw:") &&
          (aName.size() > 0) && !(aName.get(0)).endsWith(":"))
      {
        // addAll changes aName in place. When no trailing component was stripped, that is the
        // caller's own Name object, and lookup reads it again later.
        aName.addAll(0, pCName);
      }
    }
    // Check for a federated name
    if (aName.size() > 2)
    {
      // A 'sssw:' name carries the server host (and optional port)
      // in its third component
      if (aName.get(0).equalsIgnoreCase("sssw:")) {
      	// include the port in the comp string
      	String comp = aName.get(2);

      	// Separate the port and host name
      	int pos;
      	// Only names with more than two components are split. The second component is skipped and
      	// the third holds host or host:port.
      	if ((pos = comp.indexOf(":")) != -1) {
      		// Get the host name
      		host = comp.substring(0, pos);
      		// A port that is empty or not numeric throws NumberFormatException, not
      		// NamingException.
      		httpPort = Integer.parseInt(comp.substring(pos + 1));
      	}
      	else { // assume no port was specified
      		host = comp;
      	}

      	// Example: components [sssw:, (empty), h:8080, rmi, a] give host h, port 8080 and the name
      	// rmi/a for the RMI check.
      	aName = aName.getSuffix(3);
      }
    }
    // Validate and resolve as a continuation if required
    return checkFederatedContext(aName, host, httpPort);
  }

  /**
   * Creates a new context with the given name.
   * Overrides method in AgBaseCtx.
   * @param name The name of the context to be created; cannot be empty
   * @return The newly created context.
   * @exception NameAlreadyBoundException If name is already bound
   * @exception InvalidAttributesException Not thrown in this implementation.
   * @exception NamingException If naming exception occurs.
   */
  public Context createSubcontext(Name aName)
    throws NamingException
  {
    // Dispatch follows bind: URL names first, then the local or continuation context. A
    // continuation is closed even when creation fails; missing parents are not created.
    CtxMapper urlCtx      = null;
    Context   resCtx      = null;
    Context   retCtx      = null;

    // Check if we have a URL
    if ((urlCtx = super.getURLInitialContext(aName)) != null)
    {
      // Create the context in the initial context associated with the URL
      retCtx = urlCtx.m_Ctx.createSubcontext(urlCtx.m_Name);
    }
    else
    {
      // Check for a federated name
      FederatedInfo fInfo = checkFederatedName(aName);
      resCtx = fInfo.getResolvedContext();
      if (resCtx == this)
      {
        retCtx = super.createSubcontext(fInfo.getResolvedName());
      }
      else
      {
        try
        {
          retCtx = resCtx.createSubcontext(fInfo.getResolvedName());
        }
        finally
        {
          closeContext(resCtx);
        }
      }
    }
    return retCtx;
  }

  /**
   * Destroys the named context and removes it from the namespace.
   * Overrides method in AgBaseCtx.
   * @param name The name of the context to be destroyed; cannot be empty
   * @exception NameNotFoundException If named cannot be found.
   * @exception NamingException If naming exception occurs.
   */
  public void destroySubcontext(Name aName)
    throws NamingException
  {
    // Dispatch follows createSubcontext, with no parent creation or retry.
    Context   resCtx      = null;
    CtxMapper urlCtx      = null;

    // Check if we have a URL
    if ((urlCtx = super.getURLInitialContext(aName)) != null)
      // Destroy the subcontext in the initial context associated with the URL
      urlCtx.m_Ctx.destroySubcontext(urlCtx.m_Name);
    else
    {
      // Check for a federated name
      FederatedInfo fInfo = checkFederatedName(aName);
      resCtx = fInfo.getResolvedContext();
      if (resCtx == this)
      {
        super.destroySubcontext(fInfo.getResolvedName());
      }
      else
      {
        try
        {
          resCtx.destroySubcontext(fInfo.getResolvedName());
        }
        finally
        {
          closeContext(resCtx);
        }
      }
    }
  }
  
  /**
   * Retrieves the named attributes for a named object.
   * Overrides method in AgBaseCtx.
   * @param name The name to object whose attributes will be retrieved.
   * @param attrIds The identifiers of the attributes to be retrieved.
   *          null indicates that all attributes should be retrieved
   * @exception NameNotFoundException If 'name' not found.
   * @exception NamingException If naming exception occurs.
   */
  public Attributes getAttributes(Name aName, String[] aStrAry)
    throws NamingException
  {
    // Both the URL context and the resolved context are cast to DirContext; any other Context
    // throws ClassCastException.
    DirContext dCtx   = null;
    Attributes atts   = null;

    CtxMapper urlCtx;
    // Check if we have a URL
    if ((urlCtx = super.getURLInitialContext(aName)) != null)
      // Get the attributes from the interal context associated w/ the URL
      atts = ((DirContext)urlCtx.m_Ctx).getAttributes(urlCtx.m_Name, aStrAry);
    else
    {
      // Check for a federated name
      FederatedInfo fInfo = checkFederatedName(aName);
      dCtx = (DirContext)fInfo.getResolvedContext();
      if (dCtx == this)
        atts = super.getAttributes(fInfo.getResolvedName(), aStrAry);
      else
      {
        try
        {
          atts = dCtx.getAttributes(fInfo.getResolvedName(), aStrAry);
        }
        finally
        {
          closeContext(dCtx);
        }
      }
    }
    return atts;
  }

  /**
   * Retrieves the parser associated with the named context.
   * In a federation of naming systems, different naming systems may have
   * different syntax. This method allows a service provider (through
   * the context implementation) to return a parser for a specific name.
   * Overrides method in AgBaseCtx.
   * @param name The name for which to get the parser.
   * @return The parser associated with the named context.
   * @exception NamingException If naming exception occurs.
   */
  public NameParser getNameParser(Name aName)
    throws NamingException
  {
    // There is no URL check here, so URL names go straight into federated-name parsing.
    Context    resCtx   = null;
    NameParser nParser = null;

    // Check for a federated name
    FederatedInfo fInfo = checkFederatedName(aName);
    resCtx = fInfo.getResolvedContext();
    if (resCtx == this)
      nParser = super.getNameParser(fInfo.getResolvedName());
    else
    {
      try
      {
        nParser = resCtx.getNameParser(fInfo.getResolvedName());
      }
      finally
      {
        closeContext(resCtx);
      }
    }
    return nParser;
  }
  /**
   * Initializes the context with the given MetaData.
   *
   * @param aMetaData The MetaData to initialize with.
   * @exception NamingException If naming exception occurs.
   */

  public void init(MetaData aMetaData)
     throws NamingException
  {
     super.init(aMetaData);
  }
  /**
   * Enumerate the names bound under the named context.
   * Overrides method in AgBaseCtx.
   * @param name The name of the context to list.
   * @return An enumeration of the name bindings in the named context.
   * @exception NameNotFoundException If named cannot be found.
   * @exception NamingException If naming exception occurs.
   */
  public NamingEnumeration list(Name aName)
    throws NamingException
  {
    // Dispatch follows createSubcontext.
    CtxMapper         urlCtx = null;
    NamingEnumeration nenum  = null;
    Context           resCtx = null;

    // Check if we have a URL
    if ((urlCtx = super.getURLInitialContext(aName)) != null)
      nenum = urlCtx.m_Ctx.list(urlCtx.m_Name);
    else
    {
      // Check for a federated name
      FederatedInfo fInfo = checkFederatedName(aName);
      resCtx = fInfo.getResolvedContext();
      if (resCtx == this)
        nenum = super.list(fInfo.getResolvedName());
      else
      {
        try
        {
          nenum = resCtx.list(fInfo.getResolvedName());
        }
        finally
        {
          closeContext(resCtx);
        }
      }
    }
    return nenum;
  }

  /**
   * Enumerates the names bound under the named context, along with
   * the objects bound to them.
   * Overrides method in AgBaseCtx.
   * @param name The name of the context to list.
   * @return An enumeration of the name bindings in the named context.
   * @exception NameNotFoundException If named cannot be found.
   * @exception NamingException If naming exception occurs.
   */
  public NamingEnumeration listBindings(Name aName)
    throws NamingException
  {
    CtxMapper         urlCtx = null;
    NamingEnumeration nenum  = null;
    Context           resCtx = null;

    // Check if we have a URL
    if ((urlCtx = super.getURLInitialContext(aName)) != null)
      nenum = urlCtx.m_Ctx.listBindings(urlCtx.m_Name);
    else
    {
      // Check for a federated name
      FederatedInfo fInfo = checkFederatedName(aName);
      resCtx = fInfo.getResolvedContext();
      if (resCtx == this)
        nenum = super.listBindings(fInfo.getResolvedName());
      else
      {
        try
        {
          nenum = resCtx.listBindings(fInfo.getResolvedName());
        }
        finally
        {
          closeContext(resCtx);
        }
      }
    }
    return nenum;
  }

  /**
   * Retrieves the named object.
   * Overrides method in AgBaseCtx.
   * @param name the object to find.
   * @return the retrieved object or null if nothing is bound
   * @exception NameNotFoundException If named cannot be found.
   * @exception NamingException If naming exception occurs.
   */
  public Object lookup(Name aName)
    throws NamingException
  {
    // Dispatch follows createSubcontext, plus transaction wrapping for a remote resolution.
    CtxMapper urlCtx  = null;
    Context   resCtx  = null;
    Object    retObj  = null;
    Name      resName = null;

    // Check if we have a URL
    if ((urlCtx = super.getURLInitialContext(aName)) != null)
      retObj = urlCtx.m_Ctx.lookup(urlCtx.m_Name);
    else
    {
      // Check for a federated name
      FederatedInfo fInfo = checkFederatedName(aName);
      resCtx   = fInfo.getResolvedContext();
      resName = fInfo.getResolvedName();

      if (resCtx == this)
        retObj = super.lookup(resName);
      else
      {
        try
        {
          retObj = resCtx.lookup(resName);
          
          // The transaction wrapping applies only to names resolved in a continuation context, and
          // only when the resolved name equals SilverStream-UserTransaction, ignoring case.
          try {
            // special processing to use an AgoClientUserTransaction object
            // if the requested name is "SilverStream-UserTransaction"
            String resNameStr = resName.toString();
            if (resNameStr.equalsIgnoreCase("SilverStream-UserTransaction")) {
            	// parse out the mdcHost and mdcPort from the original name
            	String mdcHost = "localhost";
            	int mdcPort = -1;
            	// Host and port are parsed again from aName, which may hold provider URL
            	// components added by checkFederatedName. Without a leading sssw: they stay
            	// localhost and -1.
            	if (aName.get(0).equalsIgnoreCase("sssw:")) {
            		// include the port in the comp string
            		String comp = aName.get(2);
            		mdcHost = comp;

            		int pos;
            		if ((pos = comp.indexOf(":")) != -1) {
            			mdcHost = comp.substring(0, pos);
            			mdcPort = Integer.parseInt(comp.substring(pos + 1));
            		}
            	}
            	
            	// The client transaction uses the session's naming service port and session id,
            	// not mdcPort.
            	AgrServerSession sess;
            	// Try to get the mdc port from the session
            	if ((sess = AgRuntime.getEstablishedSession(mdcHost, mdcPort)) == null) {
            		// Try to connect to the mdc inorder to establish and get the
            		// mdc port
            		sess = AgRuntime.connect(mdcHost, mdcPort);
            		// This InvalidNameException is caught just below and rethrown as a
            		// NamingException whose message carries its text.
            		if (sess == null) {
            			String sErr = JndiRsrc.getIC().buildMessage(JndiRsrc.NO_SERVER_CONNECTION_ERROR, (String)null, (String)null);
            			throw new InvalidNameException(sErr);
            		}
            	}
            	// get the remote user transaction
            	AgiRemoteUserTransaction remoteUT = (AgiRemoteUserTransaction)PortableRemoteObject.narrow(retObj, AgiRemoteUserTransaction.class);
            	// create an AgoClientUserTransaction object using the remote object
            	retObj = new AgoClientUserTransaction(remoteUT, mdcHost, sess.getServerNamingServicePort(), sess.getSessionId());
            }
          }
          catch (Exception e) {
            // Every failure in this block, including a failed narrow, becomes a plain
            // NamingException. Only the cause's message is kept, not the exception itself.
            String sErr = JndiRsrc.getIC().buildMessage(JndiRsrc.REMOTE_OBJECT_ERROR, aName.toString(), e.getMessage());
            throw new NamingException(sErr);
          }
        }
        finally
        {
          closeContext(resCtx);
        }
      }
    }
    return retObj;
  }

  /**
   * Retrieves the named object, following links except
   * for the terminal atomic component of the name.
   * If the object bound to 'name' is not a link, returns
   * the object itself.
   * Overrides method in AgBaseCtx.
   * @param name the name of the object to look up
   * @return the object bound to 'name', not following the
   *          terminal link (if any).
   * @exception NamingException If naming exception occurs.
   */
  public Object lookupLink(Name aName)
    throws NamingException
  {
    CtxMapper urlCtx = null;
    Object    retObj = null;
    Context   resCtx = null;

    // Check if we have a URL
    if ((urlCtx = super.getURLInitialContext(aName)) != null)
      retObj = urlCtx.m_Ctx.lookupLink(urlCtx.m_Name);
    else
    {
      // Check for a federated name
      FederatedInfo fInfo = checkFederatedName(aName);
      resCtx = fInfo.getResolvedContext();
      if (resCtx == this)
        retObj = super.lookupLink(fInfo.getResolvedName());
      else
      {
        try
        {
          retObj = resCtx.lookupLink(fInfo.getResolvedName());
        }
        finally
        {
          closeContext(resCtx);
        }
      }
    }
    return retObj;
  }
  
  /**
   * Binds a name to an object, overwriting any existing binding.
   * Missing intermediate contexts of a federated name are created
   * when the target context cannot be found.
   * Overrides method in AgBaseCtx.
   * @param name Name to bind (may not be empty and cannot be a compound name).
   * @param obj Object to bind as 'name'
   * @exception InvalidAttributesException Not thrown in this implementation.
   * @exception SchemaViolationException Not thrown in this implementation.
   * @exception NamingException If naming exception occurs.
   */
  public void rebind(Name aName, Object aObject)
    throws NamingException
  {
    // Works as bind does, except that the retry after creating missing parents overwrites any
    // existing binding.
    CtxMapper urlCtx = null;
    Context   resCtx = null;
    Name nn;

    // Check if we have a URL
    if ((urlCtx = super.getURLInitialContext(aName)) != null)
      urlCtx.m_Ctx.rebind(urlCtx.m_Name, aObject);
    else
    {
      // Check for a federated name
      FederatedInfo fInfo = checkFederatedName(aName);
      resCtx = fInfo.getResolvedContext();

      // Check if it resolve to ourself
      if (resCtx == this)
        super.rebind(fInfo.getResolvedName(), aObject);
      else
      {
        try
        {
          try
          {
            resCtx.rebind(fInfo.getResolvedName(), aObject);
          }
          catch (NameNotFoundException e)
          {
            // Name resolved but its not bound, so create any subcontexts and bind
            nn = fInfo.getResolvedName();
            int cSize = nn.size();

            // Same parent creation as bind: for a/b/c it creates a and a/b, ignoring any that
            // already exist.
            for (int i = 1; i < cSize; i++)
            {
              try
              {
                resCtx.createSubcontext(nn.getPrefix(i));
              }
              catch (NameAlreadyBoundException ne)
              {
              }
            }
            resCtx.rebind(fInfo.getResolvedName(), aObject);
          }
        }
        finally
        {
          closeContext(resCtx);
        }
      }
    }
  }

  /**
   * Unbinds a name.
   * Overrides method in AgBaseCtx.
   * @param name The name to unbind.
   * @exception NameNotFoundException If 'name' cannot be found.
   * @exception NamingException If naming exception occurs.
   */
  public void unbind(Name aName)
    throws NamingException
  {
    // Dispatch follows createSubcontext.
    CtxMapper urlCtx = null;
    Context   resCtx = null;

    // Check if we have a URL
    if ((urlCtx = super.getURLInitialContext(aName)) != null)
      urlCtx.m_Ctx.unbind(urlCtx.m_Name);
    else
    {
      // Check for a federated name
      FederatedInfo fInfo = checkFederatedName(aName);
      resCtx = fInfo.getResolvedContext();
      if (resCtx == this)
      {
        super.unbind(fInfo.getResolvedName());
      }
      else
      {
        try
        {
          resCtx.unbind(fInfo.getResolvedName());
        }
        finally
        {
          closeContext(resCtx);
        }
      }
    }
  }
}
