/*
 * A read-only JNDI directory context built from a MetaData tree. init runs attrsFromMetaData,
 * which expands template children and then stores two attributes. Description holds the metadata's
 * description string. SubContext holds one AgNameClassTuple (name, class name, value) for each
 * child that has a ClassName. list_Ex returns those tuples, listBindings_Ex resolves each one
 * through lookup, and lookup_Ex instantiates the tuple's class, giving nested AgCtx instances the
 * environment and matching child metadata before their init. Every bind, rebind, unbind, create,
 * destroy, rename, modify, schema and search operation throws OperationNotSupportedException, and
 * static helpers quote and unquote names that contain slashes.
 */
package com.syrorio.rt.jndi;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataTypeEnumeration;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;

public class AgCtx extends AgBaseCtx
{
	/**
	 * Rebuilds the default attributes from meta and keeps meta in m_Meta for later child lookups.
	 * With null meta, only an empty SubContext attribute is stored, with no Description.
	 */
	protected void attrsFromMetaData(MetaData meta) throws NamingException {
		// Descendents must build up a single attribute named "SubContext", which
		// contains a list of sub contexts (any and all objects bound in this one).  If contexts 
		// have children of their own, they also should have an attribute named "SubContext", etc.
		m_Meta = meta;
		// Stays empty when meta is null or no child has a ClassName, so SubContext still exists
		// and listing yields an empty enumeration instead of throwing.
		Vector attrElems = new Vector();
		if (m_Meta != null) { 

			// BasicAttributes.put replaces any earlier attribute that has the same id, so calling
			// init again overwrites the Description.
			AgBasicAttribute descAttr = new AgBasicAttribute("Description", m_Meta.getStringValue("Description"));
			m_defAttrs.put(descAttr);

			// Handle meta data templates & attrs
			MetaDataTypeEnumeration enumMeta = new MetaDataTypeEnumeration(m_Meta.getFirstChild(), null);
			// First pass: each child flagged IsTemplate is expanded into one clone per name from
			// enumerateChildren, and the clones are added to m_Meta.
			int numTemplateChildren = 0;
			while (enumMeta.hasMoreElements()) {
				MetaData metaChild = (MetaData)enumMeta.nextElement();
				boolean bIsTemplate = metaChild.getBooleanValue("IsTemplate", false);
				if (bIsTemplate)
					numTemplateChildren += expandMetaDataTemplate(m_Meta, metaChild);
			} 

			// This only presizes the Vector, since capacity does not limit growth, and
			// non-template children are still added below.
			if (numTemplateChildren > 0) // alloc the precise number we need (or larger)
				attrElems = new Vector(numTemplateChildren);

			// Walk meta data object to look for class names and get AgNameClassTuple objects
			enumMeta = new MetaDataTypeEnumeration(m_Meta.getFirstChild(), null);
			while (enumMeta.hasMoreElements()) {
				MetaData metaChild = (MetaData)enumMeta.nextElement();
				String className = metaChild.getStringValue("ClassName", null);
				Object value = metaChild.getProperty("Value");
				// A child without a ClassName gets no tuple, so it is neither listed nor bindable.
				if (className != null) { // Add to attribute list
					AgNameClassTuple nct = new AgNameClassTuple(metaChild.getStringValue("Name"), className, value);
					attrElems.add(nct);
				}
			} 
		}
		// list_Ex and listBindings_Ex read this attribute back by the id SubContext.
		AgBasicAttribute childAttr = new AgBasicAttribute("SubContext", attrElems);
		m_defAttrs.put(childAttr);
	}

	
	protected void bind_Ex (String name, Object obj) throws NamingException {
		// Each update operation builds an UPDATE_NOT_SUPPORTED message that includes the name,
		// then throws, so nothing in this context changes through JNDI.
		String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.UPDATE_NOT_SUPPORTED, name, null);
		throw(new OperationNotSupportedException(msg));
	}


	protected void bind_Ex(String name, Object obj, Attributes attrs) throws NamingException {
		String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.UPDATE_NOT_SUPPORTED, name, null);
		throw(new OperationNotSupportedException(msg));
	}


	protected Context createSubcontext_Ex (String name) throws NamingException  {
		String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.UPDATE_NOT_SUPPORTED, name, null);
		throw(new OperationNotSupportedException(msg));
	}


	protected DirContext createSubcontext_Ex (String name, Attributes attrs) throws NamingException {
		String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.UPDATE_NOT_SUPPORTED, name, null);
		throw(new OperationNotSupportedException(msg));
	}


	protected void destroySubcontext_Ex (String name) throws NamingException {
		String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.UPDATE_NOT_SUPPORTED, name, null);
		throw(new OperationNotSupportedException(msg));
	}


	/**
	 * Returning null means template expansion adds no clones here. An override must yield String
	 * elements, because expandMetaDataTemplate casts each one.
	 */
	protected Enumeration enumerateChildren() {
		return(null);
	}
	
	
	/**
	 * Wraps a name containing '/' in double quotes, unless it already starts or ends with a quote.
	 * Example: a/b becomes "a/b", while ab and "a/b are returned unchanged.
	 */
	public static String escapeName(String name) {
		if (name != null)
			if (name.indexOf('/') != -1)
				if (!(name.startsWith("\"") || name.endsWith("\""))) {
					name = new StringBuffer("\"").append(name).append("\"").toString();
				}

		return(name);
	}

	
	/**
	 * Uses the same quoting rule as escapeName and also shortens backslash runs. Because the
	 * tokenizer returns each backslash as its own token, iCnt counts a run one backslash at a time
	 * and writes it out before the next text token.
	 */
	public static String escapeNameLDAP(String name) {
		if (name != null)
			if (name.indexOf('/') != -1)
				if (!(name.startsWith("\"") || name.endsWith("\""))) {
					if (name.indexOf("\\") != -1) {
						StringBuffer buf = new StringBuffer();
						StringTokenizer st = new StringTokenizer(name, "\\", true);
						String sTok;
						int iCnt = 0;

						while (st.hasMoreTokens()) {
							sTok = st.nextToken();
							if (sTok.equals("\\"))
								iCnt++;
							else {// add back the correct number of slashes (heuristically)
								// A run of n>1 backslashes becomes (n+1)/2 in integer arithmetic:
								// 2 gives 1, 3 gives 2 and 4 gives 2, while a single backslash is
								// kept.
								if (iCnt > 1)
									iCnt = (iCnt + 1) / 2;
							
								for (int index = 0; index < iCnt; index++)
									buf.append("\\");

								buf.append(sTok);

								iCnt = 0;
							}
						}

						// Writes out a backslash run that ends the name, halved the same way.
						if (iCnt > 1)
							iCnt = (iCnt + 1) / 2;
						for (int index = 0; index < iCnt; index++)
							buf.append("\\");

						name = new StringBuffer("\"").append(buf.toString()).append("\"").toString();
					}
					else
						name = new StringBuffer("\"").append(name).append("\"").toString();
				}

		return(name);
	}

	
	/**
	 * Removes the template from its parent and deletes its IsTemplate flag before cloning, so
	 * clones are not templates and are never expanded again. The template is gone even when no
	 * names are produced. Returns the number of clones added: names a and b give two clones and a
	 * result of 2.
	 */
	protected int expandMetaDataTemplate (MetaData parent, MetaData metaTemplate)
	{
		int numChildren = 0;
		metaTemplate.remove();
		metaTemplate.deleteProperty("IsTemplate");
		Enumeration eChildren = enumerateChildren();
		if (eChildren != null) {
			while (eChildren.hasMoreElements()) {
				// Each clone is a copy of the template, with Name set to the next enumerated name.
				MetaData meta = (MetaData)metaTemplate.clone();
				meta.setProperty("Name", (String)eChildren.nextElement());
				parent.addChild(meta);
				numChildren++;
			}
			return numChildren;
		}
		else
			return numChildren;
	}


	/**
	 * Only the empty name, which means this context itself, yields attributes. Any other name gets
	 * an empty case-insensitive set.
	 */
	protected Attributes getAttributes_Ex(String name, String[] attrIds) throws NamingException {
		// == Notes for Derived Class Implementation ==
		// Derived classes should always create Attributes object first, and then
		// add AgBasicAttribute objects.  This method should always include the
		// "SubContext" attribute
		BasicAttributes attrs = new BasicAttributes(true);
		if (name.length() == 0) { // we're listing stuff in our context
			boolean bGetAttrs = false;
			// Null attrIds means all attributes. Otherwise the defaults are returned only if
			// Description is among the ids, ignoring case, and then the whole set is returned,
			// SubContext included.
			if (attrIds != null) {
				for (int index = 0; index < attrIds.length; index++)
					if (attrIds[index].equalsIgnoreCase("Description"))
						bGetAttrs = true;
			}
			else
				bGetAttrs = true;

			// The result is a clone, so the caller gets its own Attributes object rather than
			// m_defAttrs.
			if (bGetAttrs)
				attrs = (BasicAttributes)m_defAttrs.clone();
		}

		return(attrs);
	}


	public String getDescription() throws NamingException {
		// When init ran with null meta data no Description was stored, and this returns null.
		Attribute attr = m_defAttrs.get("Description");
		// Returns the attribute's first value, cast to String.
		return (attr == null) ? null : (String)attr.get();
	}


	protected DirContext getSchemaClassDefinition_Ex(String name) throws NamingException {
		String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.UPDATE_NOT_SUPPORTED, name, null);
		throw(new OperationNotSupportedException(msg));
	}


	protected DirContext getSchema_Ex(String name) throws NamingException {
		String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.UPDATE_NOT_SUPPORTED, name, null);
		throw(new OperationNotSupportedException(msg));
	}


	/**
	 * Maps each name-space exception subtype to the matching JNDI exception with the same message,
	 * falling back to a plain NamingException. It always throws.
	 */
	protected void handleAgoNameSpaceException(AgoNameSpaceException e) throws NamingException {
		if (e instanceof AgoInvalidNameException)
			throw(new InvalidNameException(e.getMessage()));
		else
			if (e instanceof AgoNameAlreadyBoundException)
				throw(new NameAlreadyBoundException(e.getMessage()));
			else
				if (e instanceof AgoNameNotFoundException)
					throw(new NameNotFoundException(e.getMessage()));
				else
					throw(new NamingException(e.getMessage()));
	}


	/**
	 * Must run before list_Ex or listBindings_Ex can find SubContext. lookup_Ex calls it on each
	 * nested AgCtx it creates.
	 */
	public void init (MetaData meta) throws NamingException {
		attrsFromMetaData(meta);
	}


	/**
	 * Unlike list_Ex, this method turns each tuple into a Binding by looking up its name, which
	 * instantiates the tuple's class.
	 */
	protected NamingEnumeration listBindings_Ex() throws NamingException {
		AgBasicAttribute attr = (AgBasicAttribute)m_defAttrs.get("SubContext");
		// A missing SubContext attribute, for example before init, is reported as
		// NameNotFoundException.
		if (attr == null) {
			String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.GET_CHILDREN_ERROR, (String)null, (String)null);
			throw(new NameNotFoundException(msg));
		}

		return(new AgCtxBindings(this, attr.getAll()));
	}


	protected NamingEnumeration list_Ex() throws NamingException {
		AgBasicAttribute attr = (AgBasicAttribute)m_defAttrs.get("SubContext");
		if (attr == null) {
			String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.GET_CHILDREN_ERROR, (String)null, (String)null);
			throw(new NameNotFoundException(msg));
		}

		// Returns the raw AgNameClassTuple values without instantiating anything.
		return(attr.getAll());
	}


	protected Object lookup_Ex(String name) throws NamingException {
		// Passes no extra environment and no tuple, so the tuple is resolved from the name by
		// lookup_nct.
		return(lookup_Ex(name, null, null));
	}


	protected Object lookup_Ex(String name, Hashtable env_Ex, AgNameClassTuple nct) 
			throws NamingException 
	{
		Object obj = null;
		if (nct == null)
			nct = lookup_nct(name);

		try {
			// Loads the class through the thread's context class loader. newInstance needs an
			// accessible no-argument constructor.
			ClassLoader cl = Thread.currentThread().getContextClassLoader(); 
			Class cClass = cl.loadClass(nct.getClassName());
			obj = cClass.newInstance();
		}
		catch (Exception e) {
			String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.LOOKUP_NAME_FAILED_BAD_CLASS, name, e.getMessage());
			throw(new NameNotFoundException(msg));
		}

		// A nested context first copies this context's environment, then has the env_Ex entries
		// added, and init runs after both. init receives the child of m_Meta whose Name matches
		// the looked-up name ignoring case, or null when this context has no metadata. Objects of
		// other classes are returned as created.
		if (obj instanceof AgCtx) {
			((AgCtx)obj).cloneEnvironment(m_Env);

			if (env_Ex != null) {
				String key;
				Object val;
				Enumeration eKeys = env_Ex.keys();
				while (eKeys.hasMoreElements()) {
					// Keys are cast to String, so env_Ex must use String keys.
					key = (String)eKeys.nextElement();
					val = env_Ex.get(key);
					((AgCtx)obj).addToEnvironment(key, val);
				}
			}

			((AgCtx)obj).init((m_Meta == null) ? 
					null : m_Meta.findChildIgnoreCase(null, "Name", name));
		}

		return(obj);
	}


	protected void modifyAttributes_Ex(String name, int mod_op, Attributes attrs) throws NamingException {
		String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.UPDATE_NOT_SUPPORTED, name, null);
		throw(new OperationNotSupportedException(msg));		
	}


	protected void modifyAttributes_Ex(String name, ModificationItem[] mods) throws NamingException {
		String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.UPDATE_NOT_SUPPORTED, name, null);
		throw(new OperationNotSupportedException(msg));
	}


	protected void rebind_Ex(String name, Object obj) throws NamingException {
		String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.UPDATE_NOT_SUPPORTED, name, null);
		throw(new OperationNotSupportedException(msg));
	}


	protected void rebind_Ex(String name, Object obj, Attributes attrs) throws NamingException {
		String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.UPDATE_NOT_SUPPORTED, name, null);
		throw(new OperationNotSupportedException(msg));
	}


	protected void rename_Ex(String oldname, String newname) throws NamingException {
		String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.OPERATION_NOT_SUPPORTED, (String)null, (String)null);
		throw(new OperationNotSupportedException(msg));
	}


	protected NamingEnumeration search_Ex(String filter, SearchControls cons) throws NamingException {
		String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.OPERATION_NOT_SUPPORTED, (String)null, (String)null);
		throw(new OperationNotSupportedException(msg));
	}


	protected NamingEnumeration search_Ex(String filterExp, Object[] filterArgs, SearchControls cons)
			throws NamingException {
		String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.OPERATION_NOT_SUPPORTED, (String)null, (String)null);
		throw(new OperationNotSupportedException(msg));
	}


	protected NamingEnumeration search_Ex(Attributes matchingAttrs, String[] attrsToReturn) throws NamingException {
		String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.OPERATION_NOT_SUPPORTED, (String)null, (String)null);
		throw(new OperationNotSupportedException(msg));
	}


	protected void unbind_Ex(String name) throws NamingException {
		String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.UPDATE_NOT_SUPPORTED, name, null);
		throw(new OperationNotSupportedException(msg));	
	}


	/**
	 * Strips the surrounding quotes from a name that both starts and ends with a double quote, and
	 * widens each backslash run of n>1 to 2n-1. Example: 2 backslashes become 3 and 3 become 5,
	 * while a single one is kept. Other names are returned unchanged.
	 */
	public static String unescapeName(String name) {
		if (name != null)
			if (name.startsWith("\"") && name.endsWith("\""))
				if (name.indexOf("\\") != -1) {
					StringBuffer buf = new StringBuffer();
					StringTokenizer st = new StringTokenizer(name, "\\", true);
					String sTok;
					int iCnt = 0;

					while (st.hasMoreTokens()) {
						sTok = st.nextToken();
						if (sTok.equals("\\"))
							iCnt++;
						else {// add back the correct number of slashes (heuristically)
							if (iCnt > 1)
								iCnt = (iCnt * 2) - 1;

							for (int index = 0; index < iCnt; index++)
								buf.append("\\");

							buf.append(sTok);

							iCnt = 0;
						}
					}

					// The rebuilt buffer still begins and ends with the quote characters, and this
					// removes them.
					name = buf.substring(1, buf.length() - 1);
				}
				else
					name = name.substring(1, name.length() - 1);

		return(name);
	}


	/**
	 * A lazy NamingEnumeration for listBindings_Ex. Each next call looks up one tuple name through
	 * the owning context and wraps the result in a Binding.
	 */
	class AgCtxBindings implements NamingEnumeration
	{
		Enumeration m_nct;
		Context m_ctx;

		AgCtxBindings(Context ctx, Enumeration nct) {
			m_nct = nct;
			m_ctx = ctx;
		}

		/**
		 * Holds no resources of its own, so closing does nothing.
		 */
		public void close() throws NamingException {
		}

		public boolean hasMore() throws NamingException {
			return(hasMoreElements());
		}

		public boolean hasMoreElements() {
			return(m_nct.hasMoreElements());
		}

		public Object next() throws NamingException {
			AgNameClassTuple nct = (AgNameClassTuple)m_nct.nextElement();
			try {
				String name = nct.getName();
				Object obj = m_ctx.lookup(name);
				
				return(new Binding(name, obj));
			}
			catch(Exception e) {
				// Any lookup failure is rethrown as a NamingException whose message names the
				// tuple's class.
				String msg = JndiRsrc.getIC().buildMessage(JndiRsrc.GET_NEXT_BINDING, nct.getClassName(), null);
				throw(new NamingException(msg));
			}
		}

		/**
		 * Enumeration.nextElement cannot throw NamingException, so a failed lookup comes back as
		 * null here.
		 */
		public Object nextElement() {
			try {
				return(next());
			}
			catch (NamingException e) {
				return(null);
			}
		}
	}
}
