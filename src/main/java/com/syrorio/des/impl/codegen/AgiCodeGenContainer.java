package com.syrorio.des.impl.codegen;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The code generator of a control that holds other controls.
 */
public interface AgiCodeGenContainer extends AgiCodeGen {
	/** The code generators of the children. */
	public Enumeration getChildren();

	/** Adds the field declarations of the named children, at every depth, to the vector. */
	public void getChildDeclarations(Vector v);

	/** Prints the field declarations of the children; whether any was printed. */
	public boolean outputChildDeclarations(String indent, PrintStream out);

	/** Prints the code that adds the children to the control. */
	public void outputAddChildren(String indent, String parentname, String name, PrintStream out);
}
