package com.syrorio.des.impl.codegen;

import com.syrorio.rt.event.AgoBindingManager;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.Misc;
import com.syrorio.rts.expreval.ExprName;
import com.syrorio.shr.util.CompileCache;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Form code generator built on AgoCodeGenerator. Resolves expression
 * variables either against the data set or against child code generators
 * located by their control identifier.
 */

public abstract class AgoCodeGeneratorForm extends AgoCodeGenerator {

	/** Create a new AgoCodeGeneratorForm. */
	public AgoCodeGeneratorForm() {
		super();
    }

	/**
	 * Create a new AgoCodeGeneratorForm.
	 * @param ctx	     A CompileCache object
	 */
	public AgoCodeGeneratorForm( CompileCache ctx ) {
		this( ctx, false );
	}

	public AgoCodeGeneratorForm( CompileCache ctx, boolean compile_store )
	{
		super( ctx,compile_store);
	}


	/**
	 * Add a dependency of this expression on the given colid. If and
	 * when that colid value changes, then this expression should be
	 * reevaluated.
	 *
	 * Negative colids refer to the data set (column -1 - colid); non-negative
	 * colids refer to a control, whose identifier is the low 16 bits when
	 * colid is 0x10000 or more. The dependency is then registered by that
	 * control's code generator.
	 * @param expNum the expression to be reevaluated.
	 * @param nameVar the name of the referenced variable.
	 * @param colid the identifier for variables within the expression.
	 * @param re the remembered expression.
	 * @param ref the name reference within the expression.
	 */

	protected void addExpressionDependency(Integer expNum, String nameVar, int colid, AgoRememberedExpression re, ExprName ref) {
		// Expressions remembered with int param -2 are read from the cursor (see getValueSyntax),
		// so no data-set or control dependency is registered for them.
		if (re.getIntParam() == -2) {
			return;
		}

		// These two colids stand for the last and new validation values, which getValueSyntax
		// reads from agDataMgr rather than a column, so nothing is tracked.
		if (colid == -999999
			|| colid == -999998) {
			return;

                } else if (colid == AgoBindingManager.EXPRESSION_COUNT_STAR) {
			addExpressionDependency(expNum, true,
				"agData, AgoBindingManager.EXPRESSION_COUNT_STAR", true);
			return;
                } else if (colid < 0) {
			// Negative colids map to data set column -1 - colid; e.g. colid -3 is column 2.
			// Aggregate status here comes from the reference itself.
			addExpressionDependency(expNum, true,
				"agData, "+(-1 - colid), ref.isInAggr());
                } else {
			int controlID = colid;
			// Only the low 16 bits name the control; the high bits carry the column, e.g. 0x30005
			// is control 5. The full colid is passed on so the child can decode the column.
			if (colid >= 0x10000) {
				controlID = (colid & 0xffff);
			}

			AgiCodeGen childCodeGen = getCodegenByID(controlID);
			// An identifier found nowhere in the tree registers no dependency.
			if (childCodeGen != null) {
				childCodeGen.addExpressionDependency(expNum,nameVar, colid, re, ref);
			}
			return;
		}
        }


	private AgiCodeGen getCodegenByID(int controlID) {
		return getCodegenByID(m_codegen, controlID);
	}

	/**
	 * Depth-first search from cg; returns the first code generator whose "Identifier" meta value
	 * equals controlID, or null. Meta without an Identifier reads as -1, so it never matches a
	 * non-negative id.
	 */
	private AgiCodeGen getCodegenByID(AgiCodeGen cg, int controlID) {

		MetaData meta = cg.getInstanceMeta();

		int id = meta.getIntValue("Identifier", -1);
		if (id == controlID) {
			return cg;

		} else if (cg instanceof AgiCodeGenContainer) {
                try {
                   // search the children recursively
                   AgiCodeGenContainer cont = (AgiCodeGenContainer) cg;

                   for (Enumeration e = cont.getChildren();
				e.hasMoreElements();) {
					AgiCodeGen childCodeGen = (AgiCodeGen) e.nextElement();

					AgiCodeGen result = getCodegenByID(childCodeGen, controlID);
					if (result != null) {
						return result;
					}
                }

                } catch (Exception e) {
                   // The exception is only printed; the search then falls through to null, so
                   // callers see it as a missing control.
                   AGC.printStackTrace(e);
                }
		}

		return null;
        }


        /*
         * Use a custom cursor for the given band
         */
        public String getCursorSyntax(String bandName, Object odp) {
        	return "cursor.copyCursor()";
	}


        /**
         * Return the index of an area column value from its named ID.
         *
         * @param expressionMeta MetaData for the EXPRESSION which is being exe.
         * @param colid named var identifier
         */
        protected int getFieldIndex( MetaData expressionMeta, int colid) throws AgoException {

            // The column is the high bits minus one, e.g. 0x30005 gives column 2. Colids below
            // 0x10000 use the data-set encoding -1 - colid.
            if (colid >= 0x10000) {
		return (colid >> 16) - 1;

            } else {
            	if (colid > 0) {
            		Assert.condition("Control references should not appear in aggregates.");
            	}
		return -1 - colid;
            }
	}


	/** Gather all the imports for the generated code. */
	protected void getImports(String currencyString, Vector importList) {
		super.getImports(currencyString, importList);

		importList.addElement("com.syrorio.rt.expr.*");
	}


	/**
	 * Returns the link binding for the given '#'-prefixed id string, or null.
	 */
        public String getLinkBindingByID(String linkage) {

		// locate the # prefaced binding
		if (!linkage.startsWith("#"))
			return null;

		int comma = linkage.indexOf(',');
		int id;
		try {
			// The text between '#' and the first comma is the id, e.g. "#65541,..." gives 65541,
			// which is control 5. A non-numeric id yields null.
			id = Integer.parseInt(linkage.substring(1,comma));
		} catch (NumberFormatException e) {
			return null;
		}
		int controlID = id;
		if (id >= 0x10000) {
			controlID = (id & 0xffff);
		}

		AgoCodeGen childCodeGen = (AgoCodeGen) getCodegenByID(controlID);
		if (childCodeGen == null) {
			return null;
		}
		return childCodeGen.getLinkBinding(linkage, id);
   }


   /**
     * Return expression syntax for getting the default Locale for conversions to and from Strings.
     */
   public String getLocaleSyntax() {
		return "getLocale()";
    }


 	/**
	 * Return the top level cursor syntax.
	 */
        public String getTopCursorSyntax(String bandName, Object odp) {
        	return "cursor.copyCursor()";
    }


        /**
	 * Return the value syntax for your code generator.
	 */

	public String getValueSyntax(String lhsName, int colid, String lastTypeAsString, Object ob ) {

		AgoRememberedExpression exprEntry = (AgoRememberedExpression) ob;
		if (exprEntry.getIntParam() == -2) {
			// Cursor-side expressions read from cursor instead of agData, with the same -1 - colid
			// column number.
			return "((" + lastTypeAsString + ") cursor.getProperty(" + (-1-colid) + "))";	// cursor-side
		}

		// special values for validation calls

		if (colid == -999999) {
                	String meth = PvCgUtil.getAgConvertMethod(lastTypeAsString);
                	return "AgConvert."+meth+"(agDataMgr.getLastValidationValue())";

                } else if (colid == -999998) {
                	String meth = PvCgUtil.getAgConvertMethod(lastTypeAsString);
                	return "AgConvert."+meth+"(agDataMgr.getNewValidationValue())";
		}

		Misc.getInteger(exprEntry.getID());
		if (colid < 0) {
			return "((" + lastTypeAsString + ") agData.getProperty(" + (-1-colid) + "))";

                } else {
			int controlID = colid;
			if (colid >= 0x10000) {
				controlID = (colid & 0xffff);
			}

			AgiCodeGen childCodeGen = getCodegenByID(controlID);
			if (childCodeGen != null) {
				// The child builds the syntax from the variable name. If no control matches, a
				// null literal with a comment is emitted in its place.
				return childCodeGen.getValueSyntax(lhsName, colid, lastTypeAsString);
			}
			return "null /* error during processing */";		// handle error case ...
		}
        }


        /*
         * Adds the expression runtime import.
         */
        protected void putImports(String currencyType) {
        	super.putImports(currencyType);
            println("import com.syrorio.rt.expr.*;");
   }


        /*
         * Adds the call that registers the bindings.
         */
        protected void putInitialize() {
        	super.putInitialize();
        	// Emitted after the superclass initialization, so addBindings() follows those lines.
        	println("addBindings();");
   }
}
