package com.syrorio.des.impl.codegen;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.StringMisc;

import java.io.PrintStream;
import java.util.Vector;

public class CgListHelper {
	/**
	 * Determines whether the list is initialized from a data set.
	 */
	public static boolean initFromDataSet(MetaData meta) {
		return meta.getBooleanValue("HasDataSet", false);

	}

	/**
	 * Determines whether the choices are created statically rather than
	 * from a choices source.
	 */
	public static boolean initStatically(MetaData meta) {
		boolean src = meta.getBooleanValue("ChoicesSource", false);
		// Choices count as static unless ChoicesSource is true; an absent value counts as static.
		return src == false;
	}

	/**
	 * Output expression-handling code for the display and value expressions
	 * of the given variable.
	 */
	public static void outputListChoiceExpressions(MetaData meta, String linePrefix, String varName, PrintStream out, AgoCodeGenerator codeGen) {

		// display
		MetaData expressionData = meta.findChild("EXPRESSION", "Name", "Display");
		if (expressionData == null) {
			return;	// no expressions
		}

		int[] expressionBytes = expressionData.getIntArrayValue("ExpressionData");
		if (expressionBytes == null) {
			return;	// no result
		}

		Object result[] = codeGen.rememberExpression(expressionBytes,
			expressionData, varName, AgoCodeGenerator.REM_EXP_CURSOR, "");
		out.println(linePrefix+varName+".setDisplayExpression("+result[0]+");");

		// value; falls back to the display expression data when absent
		MetaData valueData = meta.findChild("EXPRESSION", "Name", "Value");
		// Without a Value expression, the value expression reuses the Display expression bytes.
		if (valueData != null) {
			expressionBytes = valueData.getIntArrayValue("ExpressionData");
		}
		if (expressionBytes != null) {
			result = codeGen.rememberExpression(expressionBytes, expressionData, varName, AgoCodeGenerator.REM_EXP_CURSOR, "");
			out.println(linePrefix+varName+".setValueExpression("+result[0]+");");
		}

		// set automatic query?

		String linkClause = meta.getStringValue("LinkClause", null);
		boolean auto = meta.getBooleanValue("AutomaticQuery", true);
		// Automatic query is emitted only when no LinkClause is set; AutomaticQuery defaults to
		// true when absent.
		if (linkClause == null && auto) {
	 		out.println(linePrefix+varName+".setAutomaticQuery(true);");
		}
	}


	/**
	 * Output initialization where the titles and values are in a element to the given variable name.
	 *
	 * @param addString the method called for each member.
	 * @param asObject if true then an AgoDisplayValue, else by parms
	 */
	public static boolean outputSimpleListInitialization(MetaData meta, String linePrefix, String varName, PrintStream out, String addString, boolean asObject) {

		Vector choices = StringMisc.stringToVector( meta.getStringValue("Choices", null) );
		Vector values   = StringMisc.stringToVector( meta.getStringValue("DataValues", null) );

		// With no choices nothing is written and false is returned.
		if (choices == null)     return false;


		int nitems = choices.size();
		// Missing DataValues counts as zero values, so every choice then gets a null value.
		int nvalues = values==null? 0 : values.size();

		if (nitems <= 0) {
			return false;
		}

		for ( int ii=0; ii<nitems; ii++ ) {
			String title = StringMisc.javaEscape((String) choices.elementAt(ii));
			// Choices beyond the value list get a null value: with asObject only the title is
			// added, otherwise null is passed as the second argument.
			String value = ii>=nvalues ? null : StringMisc.javaEscape((String) values.elementAt(ii));

			if (asObject) {
				if (value == null) {
					out.println(
						linePrefix+varName+"."+addString+"(\"" +
							title+"\");" );
					continue;

				} else {
					out.println(
						linePrefix+varName+"."+addString+"(new AgoDisplayValue(\"" +
							title+"\", \""+value+"\"));" );
					continue;
				}

			} else {
				out.println(
					linePrefix+varName+"."+addString+"(\"" +
						title+"\", "+
						(value == null? "null);" : "\""+value+"\");") );
			}
		}

    		return true;
	}
}
