package com.syrorio.des.impl.codegen;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rts.expreval.ExprName;

import java.io.PrintStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This interface identifies a drop with code generation capabilities.
 */
public interface AgiCodeGen extends AgiEventInfo {

	/**
	 * Setup class, must be called prior to using the other methods.
	 */
	public void setup(MetaData meta, AgoCodeGenerator generator, AgiCodeGenContainer parent) throws Exception;
	/**
	 * Get the generator class
	 */
	public AgoCodeGenerator getGenerator();
	/**
	 * Get the parent container
	 */
	public AgiCodeGenContainer getParent();
	
	/**
	 * Bit flag. AgoCodeGenContainer.getReferencedFiles ORs together the results from its children,
	 * so new values must be distinct bits that combine. For example, one child returning
	 * REQUIRES_BEANS_FILE makes the whole tree report it.
	 */
	public static final int REQUIRES_BEANS_FILE	= 1;
	
	/**
	 * Find the webbaseurl for control
	 */
	public URL getWebbaseURL();
	/**
	 * Set the webbaseurl for control
	 */
	public void setWebbaseURL(URL u);
	/**
	 * Returns the meta data which was used to palce the control or container here
	 * Houses the name, classname and most properties of the component
	 */
	public MetaData getInstanceMeta();
	/**
	 * Returns the meta data for this codegen control
	 */
	public MetaData getMetaData();
	/**
	 * Output instantiation, replaces the class name with the specified name,
	 * for all non container should be: <br>
	 * name + " = new " + className + "();"
	 */
	public void outputInstantiation(String indent, String parentName, String name, String className, PrintStream out);
	/**
	 * Output any initialization for properties and other items for the instance
	 */
	public void outputPropertyInit(String indent, String parentName, String name, PrintStream out);
	/**
	 * Output any data related bindings, type of assignments
	 * may link to name.setControlSourceName("...")
	 */
	public void outputBinding(String indent, String name, PrintStream out, Hashtable controlToEventData);
	/**
	 * Get the event meta data for the drop, this references the MESSAGEFORM type
	 */
	public MetaData getEventInfo() throws AgoException;
	/**
	 * Get the method meta data for the drop, this references the METHODS type
	 */
	public MetaData getMethodInfo() throws AgoException;
	/**
	 * Get the meta data for properties for the drop
	 */
	public MetaData getPropertyInfo() throws AgoException;
	/**
	 * Uses remembered expressions, may represent a string, integer; null if not
	 * possible to represent, also can not reference columns
	 */
	public String getValueSyntax(String name, int colid, String type);
	/**
	 * Add an expression dependency; used by expressions to add dependencies
	 */
	public void addExpressionDependency(Integer expNum, String varName, int colid, AgoRememberedExpression re, ExprName ref);
	/**
	 * Fills the vector with referenced webbase files for this object. 
	 */
	public int getReferencedFiles(Vector files, int mode) throws Exception;
	/**
	 * Returns the name of the drop object
	 */
	public String getName();

}
