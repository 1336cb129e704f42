package com.syrorio.des.impl.codegen;

import com.syrorio.rt.util.AgoDescFile;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.expreval.ExprName;

import java.io.PrintStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An abstract base class to produce compiled beans files
 */

public abstract class AgoCodeGen extends AgoDescFile implements AgiCodeGen {
	/**
	 * ID of the description info used to look up the events, methods and
	 * properties of this drop
	 */
	protected abstract int getDescInfoID();
	/**
	 * Get the event meta data for the drop, this references the MESSAGEFORM type
	 */
	public MetaData getEventInfo() throws AgoException {
		// Events, methods and properties are child sections of the same description info, selected
		// by getDescInfoID.
		return findMetaData(getDescInfoID(), "Events");
	}
	public AgoCodeGenerator getGenerator() {
		return m_generator;
	}
	public MetaData getInstanceMeta() {
		return m_meta;
	}
	/**
	 * Construct and return a string representing AgoLink bind operation for
	 * the subject object, which should start with #<idstring>, e.g.:
	 * <p>
	 * #930633167121, "value", "<prop-getter-method>"             
	 */
	protected String getLinkBinding(String idstring, int colid) {
		// The result starts with this drop's Name, not idstring. For a drop named txt1 with
		// property Value and getter getValue, the result is: txt1, "Value", "getValue".
		AgoEditBuffer buf = new AgoEditBuffer(getInstanceMeta().getStringValue("Name", null));
		buf.append(", \"");
		buf.append(getDefaultPropertyName());
		buf.append("\", \"");
		buf.append(getDefaultGetMethodName());
		buf.append("\"");
		return buf.toString();
	}
	/**
	 * Get the meta data for the drop
	 */
	public MetaData getMetaData() {
		return m_meta;
	}
	
	
	
	/**
	 * Get the method meta data for the drop, this references the METHODS type
	 */
	public MetaData getMethodInfo() throws AgoException {
		return findMetaData(getDescInfoID(), "Methods");
	}
	/**
	 * Returns the name of the drop object
	 */
	public String getName() {
		// Returns "" rather than null before setup has supplied meta data.
		String name = "";
		if (m_meta != null) {
			name = m_meta.getStringValue("Name");
		}
		return name;
	}
	/**
	 * Get the parent container
	 */
	public AgiCodeGenContainer getParent() {
		return m_parent;
	}
	/**
	 * Get the meta data for properties for the drop
	 */
	public MetaData getPropertyInfo() throws AgoException {
		return findMetaData(getDescInfoID(), "Properties");
	}
	/**
	 * Fills the vector with referenced webbase files for this object. 
	 */
	public int getReferencedFiles(Vector files, int debugMode) throws Exception {
		return 0;
	}

	/**
	 * Returns one {Prop, Meta, type} triple per simple property of this drop,
	 * or null if there are none or the lookup fails
	 */
	protected String[][] getSimplePropertyInfo() {
		// Any AgoException is printed and turned into null, so a null result means either no
		// section or a failed lookup.
		try {
			MetaData propInfoMeta = findMetaData(getDescInfoID(), "SimpleProperties");
			if (propInfoMeta == null) {
				return null;
			}
			Vector v = new Vector();
			for (MetaData prop = propInfoMeta.getFirstChild(); prop != null; prop = prop.getNextMetaData()) {
				String[] propArray = {prop.getStringValue("Prop"), prop.getStringValue("Meta"),
						prop.getStringValue("type")};
				v.addElement(propArray);
			}
			// An empty SimpleProperties section yields a zero-length array, not null.
			String[][] result = new String[v.size()][];
			v.copyInto(result);
			return result;
		} catch (AgoException ex) {
			System.out.println("AgoCodeGen.getSimplePropertyInfo got exception");
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Setup class, must be called prior to using the other methods.
	 */
	public void setup(MetaData meta, AgoCodeGenerator generator, AgiCodeGenContainer parent) throws Exception{
		m_meta = meta;
		m_generator = generator;
		m_parent = parent;
		// A URL set through setWebbaseURL before setup is kept. A root drop takes the URL from the
		// generator's compile cache, and a child inherits it from its parent. With neither a
		// parent nor a generator, it stays null.
		if (m_webbaseURL == null) {
			if (m_parent == null) {
				if (m_generator != null) {
					m_webbaseURL = m_generator.getCompileCache().getWebbaseURL();
				}
			} else {
				m_webbaseURL = determineWebbaseURL();
			}
		}
	}
	/**
	 * Output any data related bindings, type of assignments
	 * may link to name.setControlSourceName("...")
	 */
	public void outputBinding(String indent, String name, PrintStream out, Hashtable controlToEventData) {
		String meth = "AgoCodeGen.outputBinding(): ";
		// Index -1 means no column binding. A binding is also emitted only when there is a default
		// property name.
		int cIndex = m_meta.getIntValue("Index", -1);
		// Normal field-to-column binding
		if (cIndex != -1 && getDefaultPropertyName() != null) {
			out.println(indent + "agDataMgr.bind(" + name + ", " +
									"\"" + getDefaultPropertyName() + "\", " +
									"\"" + getDefaultGetMethodName() + "\", " +
									"\"" + getDefaultSetMethodName() + "\", " +
									"agData" + ", new Integer (" + cIndex + "));");
		}
		// If there is a control binding, deal with it
		String bindto = m_meta.getStringValue("ControlBinding");
		if (!Misc.emptyString(bindto)) {
			// Splits at the first dot, so "grid1.row.col" gives control grid1 and value "row.col".
			// A ControlBinding without a dot emits nothing.
			int dotidx = bindto.indexOf('.');
			if (dotidx != -1) {
				String controlname = bindto.substring(0, dotidx);
				String valuename = bindto.substring(dotidx+1);
				out.println(indent + "agDataMgr.bind(" + name + ", " +
										"\"" + getDefaultPropertyName() + "\", " +
										"\"" + getDefaultGetMethodName() + "\", " +
										"\"" + getDefaultSetMethodName() + "\", " +
										controlname + ", \"" + valuename + "\");");
			}
		}
		
		// Bindings are emitted in a fixed order: column, control, link, then validation.
		outputLinkBinding(indent, name, out, controlToEventData);
	
		outputValidationBinding(indent, name, out, controlToEventData);
	}
	/**
	 * Output the binding of this instance to its remembered expression, if it
	 * has one.
	 */
	protected final void outputExpressionBinding(String indent, String name, PrintStream out) {
		MetaData expData = m_meta.getTypedMetaData("EXPRESSION", false);
		int[] b = null;
		if (expData != null) {
			b = expData.getIntArrayValue("ExpressionData");
		}
		// Emitted only when the EXPRESSION meta holds ExpressionData. expInfo[0] is the remembered
		// expression's handle, written into the code as is.
		if (b != null) {
			Object[] expInfo = m_generator.rememberExpression(b, expData, name, AgoCodeGenerator.REM_EXP_CONTROL, "");
			out.println(indent + "agDataMgr.bindToExp(" + name + ", " +
				"\"" + getDefaultPropertyName() + "\", " +
				"\"" + getDefaultGetMethodName() + "\", " +
				"\"" + getDefaultSetMethodName() + "\", " +
				expInfo[0] + ");");
		}
	}
	
	/**
	 * Output instantiation, replaces the class name with the specified name,
	 * for all non container should be: <br>
	 * name + " = new " + className + "();"
	 */
	public void outputInstantiation(String indent, String parentName, String name, String className, PrintStream out) {
		out.println(indent + name + " = new " + className + "();");
	}
	/**
	 * Output linkbind stuff: an array of the link dependencies, if any, and
	 * the agDataMgr.linkBind call for the link clause.
	 */
	protected void outputLinkBinding(String indent, String name, PrintStream out, Hashtable controlToEventData) {
		String linkclause = m_meta.getStringValue("LinkClause", null);
		String[] subst = m_meta.getStringArrayValue("LinkDependencies");
		// The literal "null" is passed to linkBind when there are no dependencies.
		String n = "null";
		if (subst != null && subst.length > 0) {
			// The counter suffix keeps array names such as SubformLink7 unique within the
			// generated code.
			n = "SubformLink" + getCodeGenCounter();
			out.println(indent + "Object " + n + "[] = {");
			for (int i = 0; i < subst.length; i++) {
				String s;
				// Entries starting with '#' are ids that the generator resolves to binding text.
				// Other entries are copied verbatim as Java expressions.
				if (subst[i].startsWith("#")) {
					s = m_generator.getLinkBindingByID(subst[i]);
				} else {
					s = subst[i];
				}
				// The last element closes the initializer, so entries a and b print "a," then
				// "b};".
				out.println(indent + "\t" + s + ((i < subst.length - 1) ? "," : "};"));
			}
		}
		if (linkclause != null) {
			// The clause is escaped so it forms a valid Java string literal.
			out.println(indent + "agDataMgr.linkBind(" + name + ", \"" + StringMisc.javaEscape(linkclause) + "\", " + n + ");");
		}
	}
	/**
	 * Default name of the property for binding creation, may return null for
	 * controls which do not support properties
	 */
	protected String getDefaultPropertyName() {
		// Null means no column, control or expression binding, and validation events are bound
		// without a property.
		return null;
	}
	protected String getDefaultGetMethodName() {
		return null;
	}
	protected String getDefaultSetMethodName() {
		return null;
	}
	/**
	 * Output any initialization for properties and other items
	 */
	public abstract void outputPropertyInit(String indent, String parentName, String name, PrintStream out);

	protected URL determineWebbaseURL()
	{
		// Needs a non-null m_parent; setup calls this only when a parent is given.
		return m_parent.getWebbaseURL();
	}
	
	/**
	 * Uses remembered expressions, may represent a string, integer; null if not
	 * possible to represent, also can not reference columns
	 */
	public String getValueSyntax(String syntax, int colID, String targetTypeName) {
		return null;
	}
	
	public void addExpressionDependency(Integer expNum, String varName, int colid, AgoRememberedExpression re, ExprName ref) {
	}
	public URL getWebbaseURL() {
		return m_webbaseURL;
	}
	public void setWebbaseURL(URL u) {
		m_webbaseURL = u;
	}

	protected String getCodeGenCounter() {
		return PvCgUtil.getCodeGenCounter();
	}
	
	public static void outputArrayDef(String typeName, String varName, int[] a, String indent, PrintStream out) {
		out.println(indent + typeName + " " + varName + "[] = {");
		// A null array still produces a valid empty initializer. For a = {1, 2} the output is "int
		// v[] = {", "\t1,", "\t2};".
		if (a == null || a.length == 0) {
			out.println(indent + "\t};");
			return;
		}
		for (int i = 0; i < a.length; i++) {
			out.println(indent + "\t" + a[i] + ((i < a.length - 1) ? "," : "};"));
		}
	}
	/**
	 * Analogous to outputBinding; outputs the validation event binding and
	 * the text field validations.
	 */
	private void outputValidationBinding(String indent, String name, PrintStream out, Hashtable controlToEventData)
	{
		MetaData child = null;

		// With an event map, event names come from the entry keyed by the control name. Otherwise
		// they come from the Name values of the CODE meta children. Either way, at most one
		// addValidationEvent call is written.
		if (controlToEventData != null)
		{
			Vector eventData = (Vector) controlToEventData.get(name);
			if (eventData != null)
			{
				int count = eventData.size();
				for (int i = 0; i < count; i++)
				{
					String eventName = (String) eventData.elementAt(i);
					if ("VALIDATION_TEST".equals(eventName) 
					 || "VALIDATION_FAILED".equals(eventName)
					 || "VALUE_CHANGED".equals(eventName))
					{
						out.println(getValidationEventBinding(indent, name));
						break;
					}
				}
			}
		}
		else
		{
			child = m_meta.getTypedMetaData("CODE", false);
			if (child != null)
			{
				for (MetaData sub = child.getFirstChild(); sub != null; sub = sub.getNextMetaData())
				{
					String eventName = sub.getStringValue("Name", null);
					if ("VALIDATION_TEST".equals(eventName) 
					 || "VALIDATION_FAILED".equals(eventName)
					 || "VALUE_CHANGED".equals(eventName))
					{
						out.println(getValidationEventBinding(indent, name));
						break;
					}
				}
			}
		}

		child = m_meta.getTypedMetaData("TextFieldValidations", false);
		if (child != null)
		{
			int c = child.getValueCount();
			for (int i = 0; i < c; ++i)
			{
				String rule = child.getName(i);
				// Keys starting with "Exp" hold expression arrays, and the message is stored under
				// the key without the prefix. For example, ExpRange pairs with Range.
				if (rule.startsWith("Exp"))
				{
					// Remove the Exp part
					String msg = child.getStringValue(rule.substring(3), "\n");
					// Text up to the first newline is dropped, so "label\nMust be positive"
					// becomes "Must be positive". A missing message (default "\n") becomes "".
					msg = msg.substring(msg.indexOf("\n") + 1);
					int[] exp = child.getIntArrayValue(rule);
					if (exp != null)
					{
						Object[] expInfo = m_generator.rememberExpression(exp, null, rule, AgoCodeGenerator.REM_EXP_CONTROL, "");
						out.println(indent + "agDataMgr.addValidation(" + name + ", " +
							"\"" + getDefaultPropertyName() + "\", " +
							expInfo[0] + ", " +
							 "\"" + StringMisc.javaEscape(msg) + "\");");
					}
				}
			}
		}
	}

	protected String getValidationEventBinding(String indent, String name)
	{
		// The property name is passed only when the drop has one.
		if (getDefaultPropertyName() != null)
		{
			return indent + "agDataMgr.addValidationEvent(" + name + ", \"" + getDefaultPropertyName() + "\");";
		}
		return indent + "agDataMgr.addValidationEvent(" + name + ");";
	}



	//
	// ***** Members *******
	//
	
	/**
	 * All script meta data
	 */
	protected MetaData m_meta;
	/**
	 * Generator for this item
	 */
	protected AgoCodeGenerator m_generator;
	/**
	 * Pasent container, may be null if no parent exists
	 */
	protected AgiCodeGenContainer m_parent;
	/**
	 * Webbase URL for this object
	 */
	protected URL m_webbaseURL;
	
	
}
