package com.syrorio.des.impl.codegen;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.rtsutil.PvIdentifierManager;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * CodeGen container which provides function which all containers requires. An
 * AgoCodeGenContainer can hold children AgiCodeGen objects
 */
public abstract class AgoCodeGenContainer extends AgoCodeGen implements AgiCodeGenContainer {
	/**
	 * This is a very special meta which is used with containers to indicate that
	 * container binding may not be used, because in the invisible component edit
	 * code, the add is already taking place. See outputPropertyInit method. 
	 */
	public static final String META_DONT_ADD = "DontAdd";
	
	/**
	 * Add the instance variable declaration for a single child to the vector
	 */
	protected void getChildDeclaration(MetaData child, Vector v)
	{
		//
		// Make sure this has a name, otherwise there is no point in declaring it
		//
		String name = child.getStringValue("Name");
		// Unnamed children get no field. A named child produces a line like "public
		// Button\tbtn1;".
		if (name.length() > 0)
		{
			String classname = child.getStringValue("ClassName");
			v.addElement(new StringBuffer("public ").append(classname).append("\t").append(name).append(";").toString());
		}
	}

	/**
	 * Do a recursive search (through the children) for named children who
	 * need declaring.
	 * 
	 * @param v     The <code>Vector</code> to add found children to.
	 */
	public void getChildDeclarations(Vector v)
	{
		//
		// Loop through the children and the children of the children generate declarations for
		// all children which must have them
		//
		for (Enumeration children = m_children.elements(); children.hasMoreElements();)
		{
			AgiCodeGen childCodeGen = (AgiCodeGen) children.nextElement();
			MetaData child = childCodeGen.getInstanceMeta();
			boolean listenOnly = child.getBooleanValue("ListenOnly", false);

			// Listen-only children and children the subclass does not declare are skipped along
			// with their whole subtree. Recursion happens only through a declared container.
			if (childNeedsDeclaration(child) && !listenOnly)
			{
				getChildDeclaration(child, v);
				if (childCodeGen instanceof AgiCodeGenContainer)
				{
					((AgiCodeGenContainer) childCodeGen).getChildDeclarations(v);
				}
			}
		}
	}

	/**
	 * Get the children of this container
	 */
	public Enumeration getChildren() {
		return m_children.elements();
	}


	/**
	 * Fills the vector with referenced webbase files for this object. 
	 */
	public int getReferencedFiles(Vector files, int debugMode) throws Exception {
		int result = 0;
		result = super.getReferencedFiles(files, debugMode);
		Enumeration children = m_children.elements();
		while (children.hasMoreElements()) {
			AgiCodeGen childCodeGen = (AgiCodeGen) children.nextElement();
			// Flags from all children are ORed, so a bit set by any descendant is reported.
			result |= childCodeGen.getReferencedFiles(files, debugMode);
		}
		return result;
	}

	/**
	 * Set edit code if using invisible component
	 * 
	 */
	protected void setContainerAsListener(PrintStream out, String indent, String element, String container) {
		setContainerAsListener(out, indent, element, container, false);
	}

	/**
	  * Set edit code if using invisible component.
	  * 
	  * @param addStaticListener If true, then add the RTEditor listener.
	  */
	protected void setContainerAsListener(PrintStream out, String indent, String element, String container, boolean addStaticListener) {
		// Check to see if this container needs listener code
		EventHandlerList eventhandlerlist = null;
		try {
			// If the event handlers cannot be obtained, nothing is written, including the RTEditor
			// listener.
			eventhandlerlist = m_generator.getEventHandlers();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		//
		// If elements is null, then add listener code goes in this class
		//
		if (element == null)
		{
			// A null element means the generated class itself is the listener.
			element = "this";
		}
		
		if (addStaticListener)
		{
			out.println(indent + container + ".addAgiRTEditorListener(this);");
		}
		
		// Write out the specific add listener methods (e.g., addActionListener)
		UserEventCode [] uecArry = eventhandlerlist.getEventSets(container);
		if (uecArry == null) {
			return;
		}
		
		for (int i = 0; i < uecArry.length; i++) {
			if (uecArry[i] == null) {
				continue;
			}
			EventSetGroup esg = uecArry[i].m_eventset;
			String m = esg.getAddListenerMethod();
			if (m != null && m.length() > 0) {
				out.println(indent + container + "." + m + "(" + element + ");");
			}
		}

		
		//
		// Write out code for user events on form objects
		//
		uecArry = eventhandlerlist.getUserEventCode(container);
		// One addAgiPrivateListener call is written if any user event code lacks a standard event
		// set; the break keeps it to a single call.
		if (uecArry != null) {
			for (int ic = 0; ic < uecArry.length; ic++)
			{
				// Some or all of the objects code may be implemented with standard events;
				// add the private event listener if one or more components are not set up
				// with standard events.
				if (uecArry[ic].m_eventset == null)
				{	
					out.println(indent + container+".addAgiPrivateListener(" + element + ");");
					break;
				}
			}
		}
	}

	/** 
	 * Sets up this container and, if a generator is given, instantiates
	 * the code generators of its children.
	 * @param meta the MetaData
	 * @param generator The code generator
	 * @param parent  The parent code gen
	 */
	public void setup(MetaData meta, AgoCodeGenerator generator, AgiCodeGenContainer parent)
	throws Exception
	{
		// super.setup must run first, because instantiateChildren reads m_meta and m_generator.
		// Without a generator no children are created, and every child loop sees an empty list.
		super.setup(meta, generator, parent);
		if (generator != null)
		{
			instantiateChildren();
		}
	}

	//
	// ******* Protected Methods *********
	//

	/**
	 * Determines should manage the declaration of a particular child.
	 * 
	 * @param child The child to look for.
	 * @return <CODE>true</CODE> if there are children to declare (or if this is a managed name) or not.
	 */
	protected abstract boolean childNeedsDeclaration(MetaData child);

	/**
	 * Determines if a particular child needs the property/init handler method.
	 * 
	 * @param child The child to look for.
	 * @return <CODE>true</CODE> if the child needs property initialization.
	 */
	protected abstract boolean childNeedsPropertyInit(MetaData child);

	/**
	 * Create a temporary name for an object. Use this method if the name of an
	 * object was not specified (possibly it is a listen-only object).
	 */
	protected abstract String getTempName(int counter);

	/**
	 * Instantiate child and add to the children vector
	 */
	protected AgiCodeGen instantiateChild(MetaData childMeta) throws Exception {
		return m_generator.instantiateCodeGen(childMeta, this);
	}

	/**
	 * Makes sure AgoCodeGen objects are allocated for all container
	 * children that have both a class name and a name.
	 */
	private void instantiateChildren() throws Exception {
		MetaData childMeta;
		// A repeated setup replaces the children and discards any queued adds.
		m_children.setSize(0);
		m_toAdd = new Vector();		// Use a new one because instantiateChildren may be called again
		for (childMeta = m_meta.getFirstChild(); childMeta != null; childMeta = childMeta.getNextMetaData()) {
			String childclassname = childMeta.getStringValue("ClassName");
			String childname = childMeta.getStringValue("Name");
			// Children missing either ClassName or Name get no code generator, so they are absent
			// from all child output.
			if (StringMisc.isEmpty(childclassname) || StringMisc.isEmpty(childname)) {
				continue;
			}
			AgiCodeGen childCodeGen = instantiateChild(childMeta);
			m_children.addElement(childCodeGen);
		}
	}

	/**
	 * Output add to parent stuff, has already created the object
	 */
	protected abstract void outputAddChild(String indent, String parentname, MetaData childMeta, String childname, PrintStream out);
	
	/**
	 * Output add to parent stuff, has already created the object
	 * 
	 */
	public void outputAddChildren(String indent, String parentname, String name, PrintStream out) {
		// Only children queued by outputPropertyInit are added, so this must run after it. Nested
		// containers add their own queue under the child's name.
		Enumeration a_infos = m_toAdd.elements();
		while (a_infos.hasMoreElements()) {
			Object[] childinfo = (Object[]) a_infos.nextElement();
			AgiCodeGen childCodeGen = (AgiCodeGen) childinfo[0];
			MetaData childMeta = (MetaData) childinfo[1];
			String childname = (String) childinfo[2];
			outputAddChild(indent, name, childMeta, childname, out);
			if (childCodeGen instanceof AgoCodeGenContainer) {
				AgoCodeGenContainer subform = (AgoCodeGenContainer) childCodeGen;
				subform.outputAddChildren(indent, name, childname, out);
			}
		}
	}

	/**
	 * Output any DataSet setup stuff
	 * 
	 */
	protected void outputAgDataInit(String indent, String name, PrintStream out) {
		// Only the first DATASET child is used. Columns are numbered by position among COLUMN
		// children only, so other child types take no index.
		MetaData ds = m_meta.findChild("DATASET", null, null); // Assumes that the dataset is a top-level object -- very bad
		if (ds != null) {
			Vector names = new Vector();
			for (MetaData fld = ds.getFirstChild(); fld != null; fld = fld.getNextMetaData()) {
				if ("COLUMN".equals(fld.getType())) {
					String refString = fld.getStringValue("Name", "");
					names.addElement(refString);
				}
			}
			int sz = names.size();
			if (sz > 0) {
				for (int i = 0; i < sz; i++) {
					out.println(indent + "agData.setPropertyName(" + i + ", " +
								"\"" + StringMisc.javaEscape((String)names.elementAt(i)) + "\");");
				}
			}
		}
		// Set the initial data mode of the dataset
		int initialDataMode = m_meta.getIntValue("InitialDataMode", 3);
		switch (initialDataMode) {
			case 0:
				out.println(indent + "agData.setDataMode(AgoData.DATA_MODE_NORMAL);");
				break;
			case 3:
				out.println(indent + "agData.setDataMode(AgoData.DATA_MODE_FIRST_RECORD);");
				break;
			case 2:
				out.println(indent + "agData.setDataMode(AgoData.DATA_MODE_FIND);");
				break;
			case 1:
				out.println(indent + "agData.setDataMode(AgoData.DATA_MODE_INSERT_ONLY);");
				break;
		}
	}

	/**
	 * Output any data related bindings, type of assignments
	 */
	public void outputBinding(String indent, String name, PrintStream out, Hashtable controlToEventData) {
		// Do my bindings
		super.outputBinding(indent, name, out, controlToEventData);
		// Loop through my children and do the same
		for (Enumeration children = m_children.elements(); children.hasMoreElements();) {
			// An exception from one child is swallowed so the remaining children still get their
			// bindings; that child's bindings are simply absent.
			try {
				AgiCodeGen childCodeGen = (AgiCodeGen) children.nextElement();
				MetaData childMeta = childCodeGen.getInstanceMeta();
				String cname = childMeta.getStringValue("Name");
				childCodeGen.outputBinding(indent, cname, out, controlToEventData);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Output declaration statements for children.
	 * 
	 */
	public final boolean outputChildDeclarations(String indent, PrintStream out) {
		boolean outputSomething = false;
		
		for (Enumeration children = m_children.elements(); children.hasMoreElements();) {
			AgiCodeGen childCodeGen = (AgiCodeGen) children.nextElement();
			MetaData child = childCodeGen.getInstanceMeta();
			boolean listenonly = child.getBooleanValue("ListenOnly", false);
			// Uses the same filter as getChildDeclarations. Returns true if anything in the
			// subtree was declared, and each line carries an "IV_Ag_" name marker.
			if ((childNeedsDeclaration(child)) && !listenonly) {
				String name = child.getStringValue("Name");
				if (name.length() > 0) {
					String classname = child.getStringValue("ClassName");
					out.println(indent + "public " + classname + "\t" + name + "; \t// " + "IV_Ag_" + name);
					outputSomething = true;
				}
				// Recursion happens for a declared container even when its own name is empty.
				if (childCodeGen instanceof AgiCodeGenContainer) {
					// Recurse
					boolean didSomething = ((AgiCodeGenContainer) childCodeGen).outputChildDeclarations(indent, out);
					outputSomething = outputSomething || didSomething;
				}
			}
		}
		return outputSomething;
	}

	/**
	 * Initialize properties and other stuff here without regard to
	 * outputting the data binding. This also sets up all of its children and
	 * queues them to be added to this object by outputAddChildren.
	 */
	public void outputPropertyInit(String indent, String parentname, String name, PrintStream out) {
		// Output properties and bindings
		// Loop through children
		for (Enumeration children = m_children.elements(); children.hasMoreElements();) {
			AgiCodeGen childCodeGen = (AgiCodeGen) children.nextElement();
			MetaData child = childCodeGen.getInstanceMeta();
			boolean propertyInit = childNeedsPropertyInit(child);
			boolean listenonly = child.getBooleanValue("ListenOnly", false);

			// Children needing neither initialization nor listen-only handling are skipped
			// entirely: they are not declared, instantiated or queued.
			if (!propertyInit && !listenonly)
			{
				continue;
			}

			String classname = child.getStringValue("ClassName");
			String cname = child.getStringValue("Name");
			//
			// Make the name a valid Java identifier; unnamed objects get a temporary name
			//
			if (cname.length() != 0)
			{
				cname = PvIdentifierManager.fixJavaIdentifier(cname);
			}
			// A local variable is declared when the child is unnamed or is not declared as a
			// field.
			if (cname.length() == 0 || !childNeedsDeclaration(child))
			{
				if (cname.length() == 0)
				{
					// The counter is static and never reset, so temporary names stay distinct
					// across all containers; the first name uses 1.
					cname = getTempName(++m_tempCount);
				}
				out.println(indent + classname + "\t" + cname + ";");
			}
			try {
				// Instantiate and initialize the child
				if (propertyInit && !listenonly)
				{
					out.println(indent + "// Initialize " + cname);
					childCodeGen.outputInstantiation(indent+"\t", name, cname, classname, out);
					childCodeGen.outputPropertyInit(indent+"\t", name, cname, out);
				}
				// DontAdd children are not queued, so outputAddChildren never adds them.
				if (!child.getBooleanValue(META_DONT_ADD, false)) {
					// Remember the child so outputAddChildren can add it later
					Object[] childinfo = {
						childCodeGen, child, cname};
					m_toAdd.addElement(childinfo);
				}
			} catch (Exception e) {
				System.err.println("Exception: " + e);
				e.printStackTrace();
			}
		}
	}

	//
	// ***** Members *******
	//
	private Vector m_children = new Vector();
	private Vector m_toAdd = new Vector();
	private static int m_tempCount = 0;

}
