/*
 * Parses text by recursive descent into a TreeExpression, one method per grammar level, from
 * expression through andExpr, notExpr, comparison, sum, term and unary down to unit, so that
 * binding grows tighter at each step. All methods share one cursor, m_pos, which the readers move
 * forward past blanks and tokens, and each error carries its value at the point of failure. Every
 * node gets a native type as it is built, and logical, not, arithmetic and compare reject operands
 * that do not fit. Names are resolved as they are met and recorded once each, aggregates are
 * handed to ParseAggr along with the parser itself, and fromString ties the run together.
 */
package com.syrorio.rts.exprbuild;

import com.syrorio.rt.expr.AgCompare;
import com.syrorio.rts.expreval.ExprConstant;
import com.syrorio.rts.expreval.ExprConstantBool;
import com.syrorio.rts.expreval.ExprListArray;
import com.syrorio.rts.expreval.ExprName;
import com.syrorio.rts.expreval.TreeExpression;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Vector;

/**
 * Parses expression text into a TreeExpression (see there for the node and native types).
 * The grammar, keywords in any case:
 * <pre>
 * expr    := and { OR and }             and  := not { AND not }      not := NOT not | cmp
 * cmp     := sum [ (= | <> | != | < | <= | > | >=) sum | [NOT] IN ( list ) | USERIN ( list )
 *            | [NOT] LIKE sum [ESCAPE sum] | [NOT] BETWEEN sum AND sum | IS [NOT] NULL ]
 * sum     := term { (+ | -) term }      term := unary { (* | /) unary }    unary := - unary | unit
 * unit    := number | 'string' | TRUE | FALSE | NULL | ( expr ) | name
 *            | userID() | userID('user') | groupID('group') | sum|avg|count|min|max ( expr ) [FOR ALL]
 * </pre>
 * An order-by expression may end in ASC or DESC. A string keeps the backslash escapes of its
 * text; a name is resolved through GetNamedVar. The result carries the caller's flags, plus 8
 * when it has aggregates and 16 when it counts rows.
 * Error numbers: 1 syntax, 2 unknown name, 3 operand types that do not fit the operator,
 * 16 a comma expected, 35/36 names that cannot be aggregated.
 */
public class ExpressionParser
{
    /**
     * Parallel to AGGREGATE_TOKENS, and unit also relies on avg at index 1 and count at index 2
     * when typing the result, so both arrays must keep this order.
     */
    private static final String[] AGGREGATES = { "sum", "avg", "count", "min", "max" };
    private static final int[] AGGREGATE_TOKENS = { 620, 680, 700, 920, 1060 };

    private String m_text;
    /**
     * Cursor into m_text shared by every reader; only isCountStar moves it back, and ExprException
     * reports it as the error position.
     */
    private int m_pos;
    private GetNamedVar m_names;
    private Object m_arg;
    /**
     * Distinct variables in the order first met, so getNamedVars lists each once however often its
     * name repeats.
     */
    private Vector m_vars = new Vector();
    // 8: the expression has aggregates, 16: it counts rows (count(*))
    private int m_derivedFlags;

    private ExpressionParser(String text, GetNamedVar names, Object arg)
    {
        m_text = text;
        m_names = names;
        m_arg = arg;
    }

    /**
     * Parses the text.
     * @param names resolves the names of the text; null when it may have none
     * @param flags kept on the result for isExpressionFlagOn
     * @param arg handed to GetNamedVar.getNamedVar with each name
     */
    public static TreeExpression fromString(String text, GetNamedVar names, int flags, Object arg)
        throws IOException, ExprException
    {
        ExpressionParser p = new ExpressionParser(text, names, arg);
        TreeExpression e = p.expression();
        // A trailing DESC marks the result for descending order; ASC is read only so that it is
        // not left over as unparsed text.
        if (p.keyMatch("desc"))
            e.setOrderByDesc(true);
        else
            p.keyMatch("asc");
        p.skipBlanks();
        // Anything still unread is a syntax error carrying the rest of the text: "a < b < c"
        // leaves "< c" here.
        if (p.m_pos < p.m_text.length())
            p.doExc(1, p.m_text.substring(p.m_pos));
        // The caller's flag bits are kept; 8 and 16 are only added, by aggregates met in unit.
        e.setExpressionFlags(flags | p.m_derivedFlags);
        return e;
    }

    // ------------------------------------------------------------------ used by ParseAggr

    /**
     * Throws the error with the given number.
     */
    public void doExc(int code, String arg) throws ExprException
    {
        // Always throws; the void return type makes callers that must return a value add an
        // unreachable return after it, as typed and common do.
        throw new ExprException(code, arg, m_pos);
    }

    /**
     * The variables that the names parsed so far refer to.
     */
    public NamedVariable[] getNamedVars()
    {
        // A new array on each call, in first-met order.
        NamedVariable[] vars = new NamedVariable[m_vars.size()];
        m_vars.copyInto(vars);
        return vars;
    }

    /**
     * Reads "( * )" and returns "*", the column of count(*); otherwise reads nothing and
     * returns null.
     */
    public String isCountStar()
    {
        // Each keyMatch(char) skips blanks first, so "( * )" with spaces still matches; on any
        // miss the saved start puts the cursor back, blanks included.
        int start = m_pos;
        if (keyMatch('(') && keyMatch('*') && keyMatch(')'))
            return "*";
        m_pos = start;
        return null;
    }

    /**
     * Reads a parenthesized expression; with optional, returns null when no "(" follows.
     */
    public TreeExpression requestExpression(int count, boolean optional) throws IOException, ExprException
    {
        // peek skips leading blanks even when it returns false, so the cursor may move past blanks
        // although nothing is read.
        if (optional && !peek('('))
            return null;
        // Without optional, a missing "(" or ")" is a syntax error.
        if (!keyMatch('('))
            doExc(1, null);
        TreeExpression e = expression();
        if (!keyMatch(')'))
            doExc(1, null);
        return e;
    }

    /**
     * Reads one unit: a constant, a name, a function or a parenthesized expression.
     */
    public TreeExpression getUnitExpression() throws IOException, ExprException
    {
        return unit();
    }

    /**
     * Reads the keyword (in any case, as a whole word) if it comes next.
     */
    public boolean keyMatch(String word)
    {
        skipBlanks();
        int end = m_pos + word.length();
        // A keyword matches only as a whole word and in any case: "or" matches in "a OR b" but not
        // at "orange", since the next character can be part of an identifier.
        if (end <= m_text.length() && m_text.regionMatches(true, m_pos, word, 0, word.length())
                && (end == m_text.length() || !Character.isJavaIdentifierPart(m_text.charAt(end)))) {
            m_pos = end;
            return true;
        }
        return false;
    }

    /**
     * Reads the character if it comes next.
     */
    public boolean keyMatch(char c)
    {
        // Unlike the word form there is no boundary test, so a character matches whatever follows
        // it.
        if (peek(c)) {
            m_pos++;
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ grammar

    private TreeExpression expression() throws IOException, ExprException
    {
        TreeExpression e = andExpr();
        // OR binds loosest and groups to the left: "a or b and c" becomes or(a, and(b, c)) because
        // andExpr takes the AND first.
        while (keyMatch("or"))
            e = logical(520, e, andExpr());
        return e;
    }

    private TreeExpression andExpr() throws IOException, ExprException
    {
        TreeExpression e = notExpr();
        // AND also groups left: "a and b and c" is and(and(a, b), c).
        while (keyMatch("and"))
            e = logical(500, e, notExpr());
        return e;
    }

    private TreeExpression notExpr() throws IOException, ExprException
    {
        // NOT applies to a whole notExpr, so "not not x" nests twice and "not a = 1" negates the
        // comparison.
        if (keyMatch("not"))
            return not(notExpr());
        return comparison();
    }

    private TreeExpression comparison() throws IOException, ExprException
    {
        TreeExpression a = sum();
        // Two-character operators come before their one-character prefixes, or "<=" would be read
        // as "<" followed by a stray "=".
        String[] ops = { "<=", "<>", "!=", ">=", "<", "=", ">" };
        // Offsets parallel to ops that compare adds to the type's node base; "<>" and "!=" share
        // 40, so both build the same node.
        int[] offsets = { 20, 40, 40, 100, 0, 60, 80 };
        skipBlanks();
        for (int i = 0; i < ops.length; i++) {
            // The operator text is matched with no word test, so "a<b" needs no blanks.
            if (m_text.startsWith(ops[i], m_pos)) {
                m_pos += ops[i].length();
                return compare(a, sum(), offsets[i]);
            }
        }
        if (keyMatch("is")) {
            boolean negate = keyMatch("not");
            // IS NULL is accepted only right after a bare name; "a + 1 is null" gives an
            // arithmetic node and so a syntax error.
            if (!keyMatch("null") || !(a instanceof ExprName))
                doExc(1, null);
            // IS NOT NULL wraps the same node in not, so it passes not's type check.
            return negate ? not(node(6240, 1, a)) : node(6240, 1, a);
        }
        // USERIN is tested before NOT is read, so it has no negated form: "a not userin (...)"
        // finds no IN, LIKE or BETWEEN and fails.
        if (keyMatch("userin"))
            return node(5500, 1, a, list(TreeExpression.NATIVE_STRING));
        boolean negate = keyMatch("not");
        TreeExpression e = null;
        if (keyMatch("in")) {
            int t = a.getNativeExpressionType();
            // The IN node follows the left operand's type and the list is read in that same type;
            // binary, which typed does not cover, raises error 3.
            int base = (t == TreeExpression.NATIVE_BOOLEAN) ? 5120 : (t == TreeExpression.NATIVE_UUID) ? 5190
                : typed(t, 5060, 5180, 5140, 5160, 5100, 5200, 5220, 5240);
            e = node(base, 1, a, list(t));
        } else if (keyMatch("like")) {
            TreeExpression pattern = sum();
            TreeExpression escape = keyMatch("escape") ? sum()
                : new ExprConstant(400, TreeExpression.NATIVE_STRING, "");
            e = node(5520, 1, a, pattern, escape);
        } else if (keyMatch("between")) {
            TreeExpression low = sum();
            // This AND belongs to BETWEEN: sum never reads AND, so andExpr does not see it.
            if (!keyMatch("and"))
                doExc(1, null);
            TreeExpression high = sum();
            // All three operands meet in one type: an integer between 1 and 2.5 gets common type
            // double, so the node is 5800.
            int t = common(common(a.getNativeExpressionType(), low.getNativeExpressionType()), high.getNativeExpressionType());
            e = node(typed(t, 5800, 5860, 5820, 5840, 5880, 5900, 5920, 5940), 1, a, low, high);
        } else if (negate) {
            // A NOT with no IN, LIKE or BETWEEN after it, as in "a not b", is a syntax error.
            doExc(1, null);
        } else {
            // With no operator the sum is returned as typed; logical and not check later whether
            // it is boolean.
            return a;
        }
        return negate ? not(e) : e;
    }

    private TreeExpression sum() throws IOException, ExprException
    {
        TreeExpression e = term();
        // Groups left: "a - b - c" builds (a - b) - c, each step taking its type through
        // arithmetic.
        while (true) {
            if (keyMatch('+')) {
                TreeExpression b = term();
                // A string on either side makes + a concatenation with no numeric check, so 'n' +
                // 1 builds string node 3100; otherwise both sides must be numbers.
                if (e.getNativeExpressionType() == TreeExpression.NATIVE_STRING
                        || b.getNativeExpressionType() == TreeExpression.NATIVE_STRING)
                    e = node(3100, TreeExpression.NATIVE_STRING, e, b);
                else
                    e = arithmetic(3000, e, b);
            } else if (keyMatch('-')) {
                e = arithmetic(3020, e, term());
            } else {
                return e;
            }
        }
    }

    private TreeExpression term() throws IOException, ExprException
    {
        TreeExpression e = unary();
        while (true) {
            // term reads its operands through unary, so "a * -b" parses and * and / bind tighter
            // than + and -.
            if (keyMatch('*'))
                e = arithmetic(3040, e, unary());
            else if (keyMatch('/'))
                e = arithmetic(3060, e, unary());
            else
                return e;
        }
    }

    private TreeExpression unary() throws IOException, ExprException
    {
        if (keyMatch('-')) {
            TreeExpression e = unary();
            // Only numbers can be negated and the node keeps the operand's type, so -2147483648 is
            // a long, since its digits alone exceed the integer range.
            numeric(e.getNativeExpressionType());
            return node(3080, e.getNativeExpressionType(), e);
        }
        return unit();
    }

    private TreeExpression unit() throws IOException, ExprException
    {
        skipBlanks();
        // Running out of text where a unit is needed, as in "a +", is a syntax error.
        if (m_pos >= m_text.length())
            doExc(1, null);
        char c = m_text.charAt(m_pos);
        if (c == '(') {
            m_pos++;
            TreeExpression e = expression();
            if (!keyMatch(')'))
                doExc(1, null);
            return e;
        }
        if (c == '\'' || c == '"')
            return new ExprConstant(400, TreeExpression.NATIVE_STRING, string());
        // A number may start with a dot when a digit follows, so .5 is a double, while a lone dot
        // fails below as no identifier start.
        if (Character.isDigit(c) || (c == '.' && m_pos + 1 < m_text.length() && Character.isDigit(m_text.charAt(m_pos + 1))))
            return number();
        // true, false and null are tested before names, so none of them alone can name a column;
        // the whole-word test still lets truth or nullable through.
        if (keyMatch("true"))
            return new ExprConstantBool(true);
        if (keyMatch("false"))
            return new ExprConstantBool(false);
        // NULL becomes a string-typed constant of node type 450 with a null value.
        if (keyMatch("null"))
            return new ExprConstant(450, TreeExpression.NATIVE_STRING, null);
        if (!Character.isJavaIdentifierStart(c))
            doExc(1, String.valueOf(c));
        int start = m_pos;
        // Dots are taken into the name, so t.col reaches GetNamedVar as one name.
        while (m_pos < m_text.length() && (Character.isJavaIdentifierPart(m_text.charAt(m_pos)) || m_text.charAt(m_pos) == '.'))
            m_pos++;
        String name = m_text.substring(start, m_pos);
        if (peek('(')) {
            if (name.equalsIgnoreCase("userID") || name.equalsIgnoreCase("groupID")) {
                // peek has already skipped the blanks, so this lands just past the "(".
                m_pos = m_text.indexOf('(', m_pos) + 1;
                // userID() with no argument builds node 6020; groupID() needs a group and fails.
                if (keyMatch(')')) {
                    if (name.equalsIgnoreCase("groupID"))
                        doExc(1, name);
                    return new TreeExpression(6020, TreeExpression.NATIVE_STRING);
                }
                // The argument is a single unit, so userID('a' + 'b') fails at the + with a syntax
                // error.
                TreeExpression arg = unit();
                if (!keyMatch(')'))
                    doExc(1, null);
                return node(name.equalsIgnoreCase("userID") ? 6000 : 6040, TreeExpression.NATIVE_STRING, arg);
            }
            for (int i = 0; i < AGGREGATES.length; i++) {
                if (name.equalsIgnoreCase(AGGREGATES[i])) {
                    // ParseAggr is handed this parser and reads on from the shared cursor through
                    // the public helpers above.
                    TreeExpression e = ParseAggr.buildAggrFunction(this, AGGREGATE_TOKENS[i], m_names);
                    if (e == null)
                        doExc(1, name);
                    // A first child with no first child of its own, as count(*) gives, marks the
                    // expression as counting rows (16) as well as aggregating (8).
                    m_derivedFlags |= (e.getHead().getHead() == null) ? 8 | 16 : 8;
                    // count is always integer and avg always double; sum, min and max take the
                    // type of that same inner node.
                    e.setNativeExpressionType((i == 2) ? TreeExpression.NATIVE_INTEGER
                        : (i == 1) ? TreeExpression.NATIVE_DOUBLE : ((TreeExpression)e.getHead().getHead()).getNativeExpressionType());
                    return e;
                }
            }
            // A name followed by "(" that is no known function is a syntax error naming it.
            doExc(1, name);
        }
        // With no resolver every name is unknown, error 2.
        NamedVariable nv = (m_names == null) ? null : m_names.getNamedVar(name, m_arg);
        if (nv == null)
            doExc(2, name);
        // Vector.contains compares with equals, so a name used twice is recorded once.
        if (!m_vars.contains(nv))
            m_vars.addElement(nv);
        // The variable's type letter becomes the node's native type through nativeType; its
        // getName, getColid and getBand values go along unchanged.
        return new ExprName(nv.getName(), nv.getColid(), nv.getBand(), nativeType(nv.getType()));
    }

    /**
     * Reads "( item, ... )" of an IN list. Constants of one type become one sorted ExprListArray.
     */
    private TreeExpression list(int nativeType) throws IOException, ExprException
    {
        if (!keyMatch('('))
            doExc(1, null);
        TreeExpression list = new TreeExpression(5250, nativeType);
        Vector constants = new Vector();
        boolean allConstant = true;
        do {
            TreeExpression item = sum();
            // An item counts as constant only when it is a non-null constant of exactly the list's
            // type; 1 in a double list is an integer constant, so that list keeps its nodes.
            allConstant &= (item instanceof ExprConstant) && ((ExprConstant)item).getValue() != null
                && item.getNativeExpressionType() == nativeType;
            constants.addElement(item);
        } while (keyMatch(','));
        // A missing ")" reports error 16, since only a comma could have continued the list.
        if (!keyMatch(')'))
            doExc(16, null);
        // Only string, double, integer, long and decimal lists get an array type; others give 0
        // and keep their items as separate children.
        int arrayType = (nativeType == TreeExpression.NATIVE_STRING) ? 5280 : (nativeType == TreeExpression.NATIVE_DOUBLE) ? 5260
            : (nativeType == TreeExpression.NATIVE_INTEGER) ? 5300 : (nativeType == TreeExpression.NATIVE_LONG) ? 5320
            : (nativeType == TreeExpression.NATIVE_DECIMAL) ? 5340 : 0;
        // Example: integer x in (3, 1, 2) gives one ExprListArray 5300 holding 1, 2, 3 under the
        // 5250 list node.
        if (allConstant && arrayType != 0) {
            Object[] values = new Object[constants.size()];
            for (int i = 0; i < values.length; i++)
                values[i] = ((ExprConstant)constants.elementAt(i)).getValue();
            // ResultBool searches the array in the order it compares in: AgCompare's for strings.
            if (arrayType == 5280)
                Arrays.sort(values, (x, y) -> AgCompare.evaluate((String)x, (String)y));
            else
                Arrays.sort(values);
            list.appendTail(new ExprListArray(arrayType, nativeType, values));
        } else {
            for (int i = 0; i < constants.size(); i++)
                list.appendTail((TreeExpression)constants.elementAt(i));
        }
        return list;
    }

    // ------------------------------------------------------------------ nodes and types

    private static TreeExpression node(int type, int nativeType, TreeExpression... children)
    {
        TreeExpression e = new TreeExpression(type, nativeType);
        for (int i = 0; i < children.length; i++)
            e.appendTail(children[i]);
        return e;
    }

    private TreeExpression logical(int type, TreeExpression a, TreeExpression b) throws ExprException
    {
        // Both operands of AND and OR must be boolean, so "a and 1" is error 3.
        if (a.getNativeExpressionType() != TreeExpression.NATIVE_BOOLEAN || b.getNativeExpressionType() != TreeExpression.NATIVE_BOOLEAN)
            doExc(3, null);
        return node(type, TreeExpression.NATIVE_BOOLEAN, a, b);
    }

    private TreeExpression not(TreeExpression a) throws ExprException
    {
        if (a.getNativeExpressionType() != TreeExpression.NATIVE_BOOLEAN)
            doExc(3, null);
        return node(540, TreeExpression.NATIVE_BOOLEAN, a);
    }

    private TreeExpression arithmetic(int type, TreeExpression a, TreeExpression b) throws ExprException
    {
        // The result takes the common type, so integer * double gives a double node, while strings
        // or dates fail with error 3.
        int t = common(a.getNativeExpressionType(), b.getNativeExpressionType());
        numeric(t);
        return node(type, t, a, b);
    }

    private TreeExpression compare(TreeExpression a, TreeExpression b, int offset) throws ExprException
    {
        int t = common(a.getNativeExpressionType(), b.getNativeExpressionType());
        // Booleans and UUIDs allow only equality tests: "=" (offset 60) adds 20 to the base, "<>"
        // or "!=" (offset 40) adds nothing, so b = true builds 4980.
        if (t == TreeExpression.NATIVE_BOOLEAN || t == TreeExpression.NATIVE_UUID) {
            if (offset != 40 && offset != 60)
                doExc(3, null);
            int base = (t == TreeExpression.NATIVE_BOOLEAN) ? 4960 : 5020;
            return node(base + ((offset == 60) ? 20 : 0), TreeExpression.NATIVE_BOOLEAN, a, b);
        }
        // Other types add the operator offset to the type base: for two strings, a <= b is 4480 +
        // 20 = 4500.
        return node(typed(t, 4000, 4120, 4360, 4240, 4480, 4600, 4720, 4840) + offset, TreeExpression.NATIVE_BOOLEAN, a, b);
    }

    /**
     * The node type for the operand type, from the bases for double, decimal, integer, long,
     * string, time, datetime and date.
     */
    private int typed(int t, int dbl, int dec, int integer, int lng, int str, int time, int datetime, int date)
        throws ExprException
    {
        switch (t) {
        case TreeExpression.NATIVE_DOUBLE: return dbl;
        case TreeExpression.NATIVE_DECIMAL: return dec;
        case TreeExpression.NATIVE_INTEGER: return integer;
        case TreeExpression.NATIVE_LONG: return lng;
        case TreeExpression.NATIVE_STRING: return str;
        case TreeExpression.NATIVE_TIME: return time;
        case TreeExpression.NATIVE_DATETIME: return datetime;
        case TreeExpression.NATIVE_DATE: return date;
        // Boolean, UUID and binary have no entry and fail with error 3; the return after doExc is
        // never reached.
        default: doExc(3, null); return 0;
        }
    }

    /**
     * The type two operands are compared or combined in: the same type, or the wider number.
     */
    private int common(int a, int b) throws ExprException
    {
        // Equal types stay as they are, so integer with integer stays integer rather than widening
        // to long.
        if (a == b)
            return a;
        // Mixed numbers widen: double beats decimal, decimal beats integer and long, and integer
        // with long gives long.
        if (isNumber(a) && isNumber(b)) {
            if (a == TreeExpression.NATIVE_DOUBLE || b == TreeExpression.NATIVE_DOUBLE)
                return TreeExpression.NATIVE_DOUBLE;
            if (a == TreeExpression.NATIVE_DECIMAL || b == TreeExpression.NATIVE_DECIMAL)
                return TreeExpression.NATIVE_DECIMAL;
            return TreeExpression.NATIVE_LONG;
        }
        // Different non-numeric types, such as string and integer, cannot meet: error 3.
        doExc(3, null);
        return a;
    }

    private static boolean isNumber(int t)
    {
        return t == TreeExpression.NATIVE_DOUBLE || t == TreeExpression.NATIVE_DECIMAL
            || t == TreeExpression.NATIVE_INTEGER || t == TreeExpression.NATIVE_LONG;
    }

    private void numeric(int t) throws ExprException
    {
        if (!isNumber(t))
            doExc(3, null);
    }

    /**
     * The native type of a value type letter (SQLInfo.getJavaTypeForSQLType).
     */
    static int nativeType(char type)
    {
        switch (type) {
        case 'b': return TreeExpression.NATIVE_BOOLEAN;
        case 'B': case 's': case 'i': return TreeExpression.NATIVE_INTEGER;
        case 'l': return TreeExpression.NATIVE_LONG;
        case 'd': case 'f': return TreeExpression.NATIVE_DOUBLE;
        case 'N': return TreeExpression.NATIVE_DECIMAL;
        case 'D': return TreeExpression.NATIVE_DATE;
        case 't': return TreeExpression.NATIVE_TIME;
        case 'T': return TreeExpression.NATIVE_DATETIME;
        case 'U': return TreeExpression.NATIVE_UUID;
        case 'y': case 'z': return TreeExpression.NATIVE_BINARY;
        // Any letter not listed maps to string.
        default: return TreeExpression.NATIVE_STRING;
        }
    }

    // ------------------------------------------------------------------ characters

    private void skipBlanks()
    {
        while (m_pos < m_text.length() && Character.isWhitespace(m_text.charAt(m_pos)))
            m_pos++;
    }

    private boolean peek(char c)
    {
        // Skips blanks even when the character does not match, so a failed peek still moves the
        // cursor.
        skipBlanks();
        return m_pos < m_text.length() && m_text.charAt(m_pos) == c;
    }

    /**
     * Reads a quoted string; a backslash takes the next character into it, escape and all.
     */
    private String string() throws ExprException
    {
        // The opening quote decides the closing one, so 'say "hi"' keeps its double quotes as
        // plain text.
        char quote = m_text.charAt(m_pos++);
        int start = m_pos;
        while (m_pos < m_text.length() && m_text.charAt(m_pos) != quote) {
            // A backslash makes the next character plain and stays in the text: 'it\'s' yields
            // it\'s.
            if (m_text.charAt(m_pos) == '\\')
                m_pos++;
            m_pos++;
        }
        // A missing closing quote, or a backslash at the very end, leaves the cursor at or past
        // the end: error 1.
        if (m_pos >= m_text.length())
            doExc(1, null);
        // The increment steps over the closing quote after the substring is taken.
        return m_text.substring(start, m_pos++);
    }

    private TreeExpression number() throws ExprException
    {
        int start = m_pos;
        while (m_pos < m_text.length() && (Character.isDigit(m_text.charAt(m_pos)) || m_text.charAt(m_pos) == '.'))
            m_pos++;
        String digits = m_text.substring(start, m_pos);
        // Any dot makes a double; without one the value's size decides its type.
        if (digits.indexOf('.') >= 0)
            return new ExprConstant(410, TreeExpression.NATIVE_DOUBLE, Double.valueOf(digits));
        BigInteger value = new BigInteger(digits);
        // Fewer than 32 bits fits an int: 2147483647 is an integer constant, 2147483648 (32 bits)
        // a long, and 64 bits or more is error 1.
        if (value.bitLength() < 32)
            return new ExprConstant(430, TreeExpression.NATIVE_INTEGER, Integer.valueOf(value.intValue()));
        if (value.bitLength() >= 64)
            doExc(1, null);
        return new ExprConstant(435, TreeExpression.NATIVE_LONG, Long.valueOf(value.longValue()));
    }
}
