/*
 * Turns an expression tree into the text of one Java expression whose value is an object of the
 * class javaType gives for the node's native type. The recursive java method picks its output
 * first by the node's class and then by its node type number. It builds operand code through as,
 * which unboxes to a primitive or converts to BigDecimal, and box, which wraps primitive
 * arithmetic back into an object. Name reads go to GetValueSyntax with the shared client data, and
 * m_replaced lets a caller substitute ready-made code for chosen nodes before generation.
 */
package com.syrorio.rts.exprbuild;

import com.syrorio.rts.expreval.ExprConstant;
import com.syrorio.rts.expreval.ExprConstantBool;
import com.syrorio.rts.expreval.ExprListArray;
import com.syrorio.rts.expreval.ExprName;
import com.syrorio.rts.expreval.TreeExpression;

import java.math.BigDecimal;
import java.util.Hashtable;

/**
 * Writes an expression as Java code that computes its value as an object of the class that
 * javaType names for its native type. Names are read through GetValueSyntax.
 */
public class ResultJava
{
    /**
     * Indexed by native type number; javaType falls back to Object for any index outside this
     * array.
     */
    private static final String[] JAVA_TYPES = { "String", "Boolean", "Object", "java.math.BigDecimal",
        "Integer", "Double", "Long", "com.syrorio.rt.util.UUID", "byte[]", "java.sql.Time",
        "java.sql.Timestamp", "java.sql.Date" };
    /**
     * Indexed by ((t - 4000) % 120) / 20, so each block of 120 node types repeats the six
     * operators; for example 4000 gives < and 4140 gives <=.
     */
    private static final String[] COMPARE = { "<", "<=", "!=", "==", ">", ">=" };

    private GetValueSyntax m_names;
    private Object m_clientData;
    /** Code that stands for a node instead of its own (the aggregates of ResultJavaMethod). */
    Hashtable m_replaced = new Hashtable();

    ResultJava(GetValueSyntax names, Object clientData)
    {
        m_names = names;
        m_clientData = clientData;
    }

    /**
     * Returns the Java expression; an expression with aggregates needs ResultJavaMethod.
     */
    public static String expressionToJava(TreeExpression e, GetValueSyntax names, Object clientData)
    {
        return new ResultJava(names, clientData).java(e);
    }

    static String javaType(int nativeType)
    {
        return (nativeType >= 0 && nativeType < JAVA_TYPES.length) ? JAVA_TYPES[nativeType] : "Object";
    }

    String java(TreeExpression e)
    {
        // A substituted node returns its stored code without looking at its children, so its
        // subtree is never translated.
        String code = (String)m_replaced.get(e);
        if (code != null)
            return code;
        int t = e.getNodeType();
        int n = e.getNativeExpressionType();
        TreeExpression a = (TreeExpression)e.getHead();
        // a and b are the first two children; b is taken only when a exists.
        TreeExpression b = (a == null) ? null : (TreeExpression)a.getNext();
        if (e instanceof ExprName)
            return m_names.getValueSyntax(((ExprName)e).getName(), ((ExprName)e).getColid(), javaType(n), m_clientData);
        if (e instanceof ExprConstantBool)
            return ((ExprConstantBool)e).getValue() ? "Boolean.TRUE" : "Boolean.FALSE";
        if (e instanceof ExprConstant)
            return literal(((ExprConstant)e).getValue());
        // 500 joins with && and 520 with ||, so the generated code keeps Java's short-circuit
        // evaluation.
        if (t == 500 || t == 520)
            return "Boolean.valueOf(" + bool(a) + ((t == 500) ? " && " : " || ") + bool(b) + ")";
        if (t == 540)
            return "Boolean.valueOf(!" + bool(a) + ")";
        if (t == 7100)
            return java(a);
        if (t == 3100)
            return "(String.valueOf(" + java(a) + ") + String.valueOf(" + java(b) + "))";
        // Decimals negate through BigDecimal.negate; other types negate the primitive and box it
        // again.
        if (t == 3080)
            return (n == TreeExpression.NATIVE_DECIMAL) ? "(" + as(a, n) + ").negate()" : box("-" + as(a, n), n);
        // (t - 3000) / 20 picks the operation: 3000 add, 3020 subtract, 3040 multiply, 3060
        // divide. Decimal division is rounded to MathContext.DECIMAL64 so a non-terminating
        // quotient such as 1/3 does not throw.
        if (t >= 3000 && t <= 3060) {
            if (n == TreeExpression.NATIVE_DECIMAL) {
                String[] ops = { "add", "subtract", "multiply", "divide" };
                return "(" + as(a, n) + ")." + ops[(t - 3000) / 20] + "(" + as(b, n)
                    + ((t == 3060) ? ", java.math.MathContext.DECIMAL64)" : ")");
            }
            // For example t = 3020 with integers whose javaType is Integer builds
            // Integer.valueOf((a).intValue() - (b).intValue()).
            return box(as(a, n) + " " + "+-*/".charAt((t - 3000) / 20) + " " + as(b, n), n);
        }
        if (t >= 4000 && t <= 4940) {
            // Both sides are compared in one type: their shared type, or the widest of the two
            // when they differ.
            int operand = a.getNativeExpressionType() == b.getNativeExpressionType() ? a.getNativeExpressionType()
                : widest(a.getNativeExpressionType(), b.getNativeExpressionType());
            return compare(a, b, operand, COMPARE[((t - 4000) % 120) / 20]);
        }
        // 4960 and 5020 negate the result; all four compare with equals, so values of different
        // classes, such as an Integer and a Long, are unequal.
        if (t == 4960 || t == 4980 || t == 5020 || t == 5040)
            return "Boolean.valueOf(" + ((t == 4960 || t == 5020) ? "!" : "") + "(" + java(a) + ").equals(" + java(b) + "))";
        if (t >= 5060 && t <= 5240) {
            // Each ExprListArray child of b adds its values as literals and any other child adds
            // its own code; the joined items form an array whose List.contains tests a with
            // equals.
            StringBuffer items = new StringBuffer();
            for (TreeExpression i = (TreeExpression)b.getHead(); i != null; i = (TreeExpression)i.getNext()) {
                if (i instanceof ExprListArray) {
                    Object[] values = ((ExprListArray)i).getValue();
                    for (int v = 0; v < values.length; v++)
                        items.append(items.length() == 0 ? "" : ", ").append(literal(values[v]));
                } else {
                    items.append(items.length() == 0 ? "" : ", ").append(java(i));
                }
            }
            return "Boolean.valueOf(java.util.Arrays.asList(new Object[] { " + items + " }).contains(" + java(a) + "))";
        }
        if (t == 5520) {
            // The escape character is the constant child after b, when there is one; a missing or
            // empty one is replaced by a fixed character.
            Object esc = (b.getNext() instanceof ExprConstant) ? ((ExprConstant)b.getNext()).getValue() : null;
            String c = (esc == null || "".equals(esc)) ? "'\\ue000'" : "'" + escape(esc.toString()) + "'";
            return "Boolean.valueOf(com.syrorio.rt.expr.AgLike.evaluate(" + java(a) + ", " + java(b) + ", " + c + "))";
        }
        if (t >= 5800 && t <= 5940) {
            TreeExpression h = (TreeExpression)b.getNext();
            int operand = widest(widest(a.getNativeExpressionType(), b.getNativeExpressionType()), h.getNativeExpressionType());
            // Tests b <= a and a <= h, all three compared in their widest type; the second test
            // runs only when the first holds.
            return "Boolean.valueOf((" + compare(b, a, operand, "<=") + ").booleanValue() && (" + compare(a, h, operand, "<=") + ").booleanValue())";
        }
        if (t == 6240)
            return "Boolean.valueOf(" + java(a) + " == null)";
        // Node types not matched above cannot be generated and fail with the expression's own
        // syntax in the message.
        throw new IllegalArgumentException("Expression has no Java form: " + e.expressionToSyntax());
    }

    private String compare(TreeExpression a, TreeExpression b, int operand, String op)
    {
        // Integer, long and double compare as primitives with the operator itself; any other type,
        // such as decimal or string, uses compareTo against 0, so its values must be Comparable.
        if (operand == TreeExpression.NATIVE_INTEGER || operand == TreeExpression.NATIVE_LONG || operand == TreeExpression.NATIVE_DOUBLE)
            return "Boolean.valueOf(" + as(a, operand) + " " + op + " " + as(b, operand) + ")";
        return "Boolean.valueOf((" + as(a, operand) + ").compareTo(" + as(b, operand) + ") " + op + " 0)";
    }

    /**
     * Double outranks decimal and decimal outranks the rest; two different other types meet as
     * long, so integer with long gives long.
     */
    private static int widest(int a, int b)
    {
        if (a == TreeExpression.NATIVE_DOUBLE || b == TreeExpression.NATIVE_DOUBLE)
            return TreeExpression.NATIVE_DOUBLE;
        if (a == TreeExpression.NATIVE_DECIMAL || b == TreeExpression.NATIVE_DECIMAL)
            return TreeExpression.NATIVE_DECIMAL;
        return (a == b) ? a : TreeExpression.NATIVE_LONG;
    }

    private String bool(TreeExpression e)
    {
        return "(" + java(e) + ").booleanValue()";
    }

    /**
     * The value of the node as the given type: a primitive for integer, long and double, an
     * object otherwise.
     */
    String as(TreeExpression e, int nativeType)
    {
        // from is the node's own type, needed only to choose how a decimal is built.
        String v = "(" + java(e) + ")";
        int from = e.getNativeExpressionType();
        switch (nativeType) {
        case TreeExpression.NATIVE_INTEGER: return v + ".intValue()";
        case TreeExpression.NATIVE_LONG: return v + ".longValue()";
        case TreeExpression.NATIVE_DOUBLE: return v + ".doubleValue()";
        case TreeExpression.NATIVE_DECIMAL:
            // A decimal stays as it is, a double goes through BigDecimal.valueOf(double), and
            // anything else goes through its long value, so an Integer 7 becomes
            // BigDecimal.valueOf((7).longValue()).
            return (from == TreeExpression.NATIVE_DECIMAL) ? v : (from == TreeExpression.NATIVE_DOUBLE)
                ? "java.math.BigDecimal.valueOf(" + v + ".doubleValue())" : "java.math.BigDecimal.valueOf(" + v + ".longValue())";
        default: return v;
        }
    }

    static String box(String primitive, int nativeType)
    {
        // Works only where javaType names a class with a static valueOf taking the primitive, as
        // Integer, Long and Double do.
        return javaType(nativeType) + ".valueOf(" + primitive + ")";
    }

    static String literal(Object v)
    {
        if (v == null)
            return "null";
        if (v instanceof String)
            return "\"" + escape(((String)v).replaceAll("\\\\(.)", "$1")) + "\"";
        if (v instanceof Integer)
            return "Integer.valueOf(" + v + ")";
        if (v instanceof Long)
            return "Long.valueOf(" + v + "L)";
        if (v instanceof Double)
            return "Double.valueOf(" + v + ")";
        // Written from the text form so that the digits and scale are kept exactly.
        if (v instanceof BigDecimal)
            return "new java.math.BigDecimal(\"" + v + "\")";
        // Any other value is treated as a UUID and rebuilt from its string form.
        return "com.syrorio.rt.util.UUID.generateUUIDFromString(\"" + v + "\")";
    }

    private static String escape(String s)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < ' ') {
                // Control characters become three-digit octal escapes: 1 becomes \001 and 10
                // becomes \012.
                sb.append("\\0").append(c < 8 ? "0" : "").append(Integer.toOctalString(c));
                continue;
            }
            // Quotes and backslashes are escaped so the text can sit inside either a string or a
            // char literal.
            if (c == '"' || c == '\\' || c == '\'')
                sb.append('\\');
            sb.append(c);
        }
        return sb.toString();
    }
}
