package com.syrorio.des.impl.codegen;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.expreval.ExprName;
import com.syrorio.rts.expreval.TreeExpression;

import java.io.PrintStream;

/**
 * Helper that code generators delegate data-set output to. setup must run first, since most
 * methods read m_meta or m_generator.
 */
public class CgDataHelper {
	private MetaData m_meta;
	private AgoCodeGenerator m_generator;

	/**
	 * Add a dependency from the given expression for the given variable name.
	 * Handle a . reference by taking the control name before the dot and
	 * the column number from the high bits of the colid.
	 *
	 * @param expNum the expression to be reevaluated.
	 * @param nameVar the name of the entity/value, in "control.column" form
	 * @param colid the identifier of the referenced variable
	 * @param re the remembered expression.
	 * @param ref the name reference within the expression.
	 */
	public void addExpressionDependency( Integer expNum, String nameVar,
		int colid, AgoRememberedExpression re, ExprName ref) {

		// convert from colid to col#
		int i = nameVar.indexOf('.');
		// nameVar must contain a dot; the text before it is the control variable name.
		String controlName = nameVar.substring(0, i);

		// The column sits in the high 16 bits, stored plus one; e.g. colid 0x30005 gives column 2.
		int colnum = (colid >> 16) - 1;
		m_generator.addExpressionDependency(expNum, true, controlName+", "+colnum, ref.isInAggr() );
	}

	/**
	 * Returns the link binding for the given formatted String: the control
	 * name followed by the quoted column name.
	 */
	public String getLinkBinding( String linkage, int colid ) {
		int idx = linkage.indexOf(',');

		// linkage has the form "#id,control.column"; e.g. "#65541,list.NAME" gives list, "NAME".
		String varName = linkage.substring(idx+1);
		idx = varName.indexOf('.');

		return varName.substring(0, idx) + ", \"" +
			varName.substring(idx+1)+'"';
        }

	/**
	 * Return the value syntax for your code generator using variable
	 * names based solely on the variable.
	 *
	 * @param nameVar the name of the entity/value, in "control.column" form
	 * @param colid see addExpressionDependency
	 * @param lastTypeAsString a String representing a java class
	 * 	used to cast the value.
	 */
	public final String getValueSyntax( String nameVar, int colid,
			String lastTypeAsString ) {

		int i = nameVar.indexOf('.');
		String controlName = nameVar.substring(0, i);
		String columnName = nameVar.substring(i + 1);

		String vs = controlName + ".getProperty(\"" + columnName + "\")";

		return "((" + lastTypeAsString + ") "+vs+")";
	}

	/**
	 * Called if datasource based
	 */
	public void outputBusObjInit( String indent, String objVar, String nameVar, PrintStream out ) {
		String objName = m_meta.getStringValue("DataSourceName", null);
		if (objName == null) {
			return;
		}


		out.println(indent+nameVar+".setDataSource(\"" +
			StringMisc.javaEscape(objName) + "\");");


		// Property names are set by their position in the ColumnName array, starting at 0.
		String []cols = m_meta.getStringArrayValue("ColumnName");
		if (cols != null) {
			for ( int i=0; i < cols.length; i++ ) {
				out.println(indent+nameVar+".setPropertyName("+i+", \"" +
					StringMisc.javaEscape(cols[i]) + "\");");
            		}
		}
        }

	/**
	 * Emits nothing unless HasDataSet is true. Expressions are counted first so setExpressionCount
	 * precedes every setExpression call.
	 */
	public void outputExpressionInit( String indent, String dataSetVar, String nameVar, PrintStream out ) {
		boolean hasDataSet = m_meta.getBooleanValue("HasDataSet", false);

		if (!hasDataSet) return;

		// count the expressions

                int count=0;
		for ( MetaData md = m_meta.getFirstChild(); md != null; md = md.getNextMetaData() ) {

			if ( "EXPRESSION".equals( md.getType() ) ) {
                               count++;
			}
		}
		if (count > 0 ) {
			out.println(indent+nameVar+".setExpressionCount(" + count+");");


                        // now write them out ...
                        count = 0;
			// count is reused as the slot index. An EXPRESSION without ExpressionData is counted
			// above but skipped here and takes no index.
			for ( MetaData md = m_meta.getFirstChild(); md != null; md = md.getNextMetaData() ) {

				if ( "EXPRESSION".equals( md.getType() ) ) {

                                        String name = md.getStringValue("Name");
                                        int [] intArray = md.getIntArrayValue("ExpressionData");

                                        if (intArray != null) {
						// The -2 int param marks the expression as cursor-side.
						Object[] result = m_generator.rememberExpression(intArray, md, name,
							AgoCodeGenerator.REM_EXP_CURSOR, "");

						int setColNum = -1;

						// get the setColNum
						try {
							TreeExpression v = TreeExpression.fromByteArray(
								(byte []) result[1] );


							// get the pos
							if (v.isExpressionDegenerate()) {
                                                                ExprName[] a = v.getExpressionNameRefs();

                                                                setColNum = -1-a[0].getColid();
                                                        }

						} catch (Exception e) {
							// do nothing
						}
                                                out.println(indent+nameVar+".setExpression("+
							count+", "+result[0]+", \"" +
                                                        StringMisc.javaEscape(name)+"\", "+ // shortname
                                                        setColNum +");");
                                                count++;
                                        }
				}
			}
		}
    }

    public void outputPropertyInit( String indent, String dataSetVar, String nameVar, PrintStream out ) {

            // true=busobj, false=datasource
            boolean isDataSource = m_meta.getBooleanValue("DataSourceType", false);
            // true routes to outputBusObjInit, false to the expression output.
            if (!isDataSource) {
            	outputExpressionInit( indent, dataSetVar, nameVar, out);
	    } else {
            	outputBusObjInit( indent, dataSetVar, nameVar, out);
            }
    }

    public void setup(MetaData meta, AgoCodeGenerator codeGenerator, AgiCodeGenContainer container) {
    	m_meta = meta;
    	m_generator = codeGenerator;
    }

}
