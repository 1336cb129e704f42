/*
 * Generates one method that returns the expression's value computed over the rows of a cursor.
 * Each aggregate found in the tree gets a local variable ag_i, filled by its own loop over a fresh
 * copy of the starting cursor. It is registered in the ResultJava's m_replaced so the final
 * expression uses that variable instead of generating the aggregate again. The cursor parameter is
 * set back to its starting value before the return and again in finally, and the method's name
 * with its parameter types is then passed to PutGeneratedMethod.
 */
package com.syrorio.rts.exprbuild;

import com.syrorio.rts.expreval.ExprAggr;
import com.syrorio.rts.expreval.TreeExpression;

import java.io.PrintStream;
import java.util.Vector;

/**
 * Writes an expression with aggregates (sum, avg, count, min, max) as a Java method. The method
 * walks the rows of its cursor parameter once for each aggregate, then computes the expression
 * from the aggregated values.
 */
public class ResultJavaMethod
{
    /**
     * Writes "public Object name(params)" to out and records it with putGeneratedMethod.
     * @param params the parameter list, its first parameter the cursor ("DataCursor cursor")
     */
    public static void expressionToJavaMethod(TreeExpression e, GetValueSyntax names, Object clientData,
        String name, PrintStream out, String params, PutGeneratedMethod methods)
    {
        ResultJava java = new ResultJava(names, clientData);
        // The cursor variable is the second token of params: "DataCursor cursor, int x" splits
        // into DataCursor, cursor, int, x and gives cursor.
        String cursor = params.trim().split("[\\s,]+")[1];
        out.println("public Object " + name + "(" + params + ")");
        out.println("{");
        // ag_start keeps the caller's cursor so each aggregate can copy it and the final
        // expression can read from it again.
        out.println("\tDataCursor ag_start = " + cursor + ";");
        out.println("\ttry {");
        Vector aggregates = new Vector();
        collectAggregates(e, aggregates);
        for (int i = 0; i < aggregates.size(); i++) {
            TreeExpression agg = (TreeExpression)aggregates.elementAt(i);
            String v = "ag_" + i;
            // The replacement must be registered before the final java call; an aggregate whose
            // javaType is Integer becomes ((Integer)ag_0).
            java.m_replaced.put(agg, "((" + ResultJava.javaType(agg.getNativeExpressionType()) + ")" + v + ")");
            writeAggregate(java, agg, v, cursor, out);
        }
        // Restored so names outside the aggregates read the starting cursor rather than the last
        // copy.
        out.println("\t\t" + cursor + " = ag_start;");
        out.println("\t\treturn " + java.java(e) + ";");
        // Any exception, checked or not, leaves as a RuntimeException with the original as its
        // cause.
        out.println("\t} catch (Exception ag_ex) {");
        out.println("\t\tthrow new RuntimeException(ag_ex);");
        out.println("\t} finally {");
        out.println("\t\t" + cursor + " = ag_start;");
        out.println("\t}");
        out.println("}");
        // Builds the type list from the first word of each parameter: "DataCursor cursor, int x"
        // gives name(DataCursor,int).
        StringBuffer types = new StringBuffer();
        String[] each = params.split(",");
        for (int i = 0; i < each.length; i++)
            types.append((i == 0) ? "" : ",").append(each[i].trim().split("\\s+")[0]);
        methods.putGeneratedMethod(name, name + "(" + types + ")");
    }

    private static void collectAggregates(TreeExpression e, Vector out)
    {
        // A node whose first child is an ExprAggr is itself the aggregate; it is added and its
        // subtree is not searched, so aggregates come out in pre-order, left to right, as ag_0,
        // ag_1 and so on.
        TreeExpression head = (TreeExpression)e.getHead();
        if (head instanceof ExprAggr) {
            out.addElement(e);
            return;
        }
        for (TreeExpression c = head; c != null; c = (TreeExpression)c.getNext())
            collectAggregates(c, out);
    }

    /**
     * Declares the variable v and fills it from every row: count of values (or rows for
     * count(*)), sum, average, least or greatest value.
     */
    private static void writeAggregate(ResultJava java, TreeExpression agg, String v, String cursor, PrintStream out)
    {
        int t = agg.getNodeType();
        int n = agg.getNativeExpressionType();
        // The operand is the first child of the ExprAggr; when there is none, rows are counted.
        TreeExpression operand = (TreeExpression)agg.getHead().getHead();
        boolean count = (t == 700), avg = (t == 680), sum = (t >= 620 && t <= 660);
        boolean min = (t >= 920 && t <= 1040);
        // Averages sum as double whatever the aggregate's type; the others accumulate in that
        // type.
        int acc = avg ? TreeExpression.NATIVE_DOUBLE : n;
        out.println("\t\tObject " + v + " = null;");
        out.println("\t\tlong " + v + "_n = 0;");
        // Every aggregate walks its own copy, so the loops do not disturb each other or ag_start.
        out.println("\t\t" + cursor + " = ag_start.copyCursor();");
        // On an empty cursor the loop body never runs: v stays null and its count stays 0.
        out.println("\t\tif (" + cursor + ".gotoFirst()) do {");
        if (operand == null) {
            out.println("\t\t\t" + v + "_n++;");
        } else {
            out.println("\t\t\tObject ag_v = " + java.java(operand) + ";");
            // Null values are skipped and not counted, so an average divides by the number of
            // non-null values only.
            out.println("\t\t\tif (ag_v != null) {");
            out.println("\t\t\t\t" + v + "_n++;");
            if (sum || avg) {
                // The running total is unboxed by a method named from its class: Integer gives
                // intValue, Long gives longValue and Double gives doubleValue; decimals use add
                // instead.
                String add = (acc == TreeExpression.NATIVE_DECIMAL)
                    ? "((java.math.BigDecimal)" + v + ").add(" + java.as(operand, acc) + ")"
                    : ResultJava.box("((Number)" + v + ")." + ResultJava.javaType(acc).toLowerCase().replace("integer", "int") + "Value() + " + java.as(operand, acc), acc);
                // The first non-null value starts the total, converted to the accumulator type.
                out.println("\t\t\t\t" + v + " = (" + v + " == null) ? " + convertTo(java, operand, acc) + " : " + add + ";");
            } else if (!count) {
                // Any other node type keeps the least (920 to 1040) or greatest value by
                // Comparable.compareTo; a later equal value does not replace the kept one.
                out.println("\t\t\t\tif (" + v + " == null || ((Comparable)ag_v).compareTo(" + v + ") " + (min ? "<" : ">") + " 0) " + v + " = ag_v;");
            }
            out.println("\t\t\t}");
        }
        out.println("\t\t} while (" + cursor + ".gotoNext());");
        if (count)
            out.println("\t\t" + v + " = Integer.valueOf((int)" + v + "_n);");
        else if (avg)
            out.println("\t\t" + v + " = (" + v + " == null) ? null : Double.valueOf(((Double)" + v + ").doubleValue() / " + v + "_n);");
    }

    private static String convertTo(ResultJava java, TreeExpression operand, int nativeType)
    {
        // Decimal values are already objects; other types come back as primitives and are boxed.
        String v = java.as(operand, nativeType);
        return (nativeType == TreeExpression.NATIVE_DECIMAL) ? v : ResultJava.box(v, nativeType);
    }
}
