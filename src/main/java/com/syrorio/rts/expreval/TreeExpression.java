package com.syrorio.rts.expreval;

import com.syrorio.rt.util.DataCursor;
import com.syrorio.rt.util.TreeNode;
import com.syrorio.rt.util.UUID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Vector;

/**
 * A node of a parsed expression (ExpressionParser builds the trees). The node type says what the
 * node does: 100 a name, 400-450 constants, 420 a boolean constant, 500 AND, 520 OR, 540 NOT,
 * 3000-3100 arithmetic, 4000-4940 comparisons (a base per operand type plus 0 LT, 20 LTE, 40 NE,
 * 60 EQ, 80 GT, 100 GTE), 4960-5040 logical and UUID NE/EQ, 5060-5240 IN, 5260-5400 constant
 * lists, 5500 user in groups, 5520 LIKE, 5800-5940 BETWEEN, 6000-6040 user and group functions,
 * 6240 IS NULL. The native type says what the node gives: 0 string, 1 boolean, 3 decimal,
 * 4 integer, 5 double, 6 long, 7 UUID, 8 binary, 9 time, 10 datetime, 11 date.
 */
public class TreeExpression extends TreeNode
{
	public static final int NATIVE_STRING = 0;
	public static final int NATIVE_BOOLEAN = 1;
	public static final int NATIVE_DECIMAL = 3;
	public static final int NATIVE_INTEGER = 4;
	public static final int NATIVE_DOUBLE = 5;
	public static final int NATIVE_LONG = 6;
	public static final int NATIVE_UUID = 7;
	public static final int NATIVE_BINARY = 8;
	public static final int NATIVE_TIME = 9;
	public static final int NATIVE_DATETIME = 10;
	public static final int NATIVE_DATE = 11;

	static final String[] COMPARE_OPS = { "<", "<=", "<>", "=", ">", ">=" };

	private int m_nodeType;
	private int m_native = NATIVE_BOOLEAN;
	// root only: the parse flags, the sort direction of an order-by item
	private int m_flags;
	private boolean m_desc;

	public TreeExpression(int nodeType)
	{
		m_nodeType = nodeType;
	}

	public TreeExpression(int nodeType, int nativeType)
	{
		m_nodeType = nodeType;
		m_native = nativeType;
	}

	public int getNodeType()
	{
		return m_nodeType;
	}

	public int getNativeExpressionType()
	{
		return m_native;
	}

	public void setNativeExpressionType(int nativeType)
	{
		m_native = nativeType;
	}

	/**
	 * The value type letter of the whole expression (SQLInfo.getJavaTypeForSQLType).
	 */
	public char getExpressionType()
	{
		return "SbXNidlUytTD".charAt(m_native);
	}

	public void setExpressionFlags(int flags)
	{
		m_flags = flags;
	}

	/**
	 * Tests a flag of the ExpressionParser.fromString call that built this expression.
	 */
	public boolean isExpressionFlagOn(int flag)
	{
		return (m_flags & flag) != 0;
	}

	public void setOrderByDesc(boolean desc)
	{
		m_desc = desc;
	}

	/**
	 * False for an order-by item written with DESC.
	 */
	public boolean isOrderByAsc()
	{
		return !m_desc;
	}

	TreeExpression head()
	{
		return (TreeExpression)getHead();
	}

	TreeExpression next()
	{
		return (TreeExpression)getNext();
	}

	// ------------------------------------------------------------------ evaluation

	/**
	 * Evaluates the expression over the data of one row.
	 * @return the value: String, Boolean, Integer, Long, Double, BigDecimal, date or UUID; null
	 * for a null value, and for a comparison or condition that a null operand leaves undecided
	 */
	public Object evaluateExpression(GetData data, DataCursor dc)
	{
		try {
			return value(data, dc);
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception undecided) {
			return null;
		}
	}

	public Boolean evaluateExpressionBool(GetData data, DataCursor dc)
	{
		Object v = evaluateExpression(data, dc);
		return (v == null) ? null : (Boolean)v;
	}

	/**
	 * The value that the row sorts by.
	 */
	public Object evaluateExpressionOrderBy(GetData data, DataCursor dc)
	{
		return evaluateExpression(data, dc);
	}

	/**
	 * Computes the value of a node; ResultBool answers the boolean ones.
	 */
	Object value(GetData data, DataCursor dc) throws Exception
	{
		switch (m_nodeType) {
		case 6020:
			return data.getUserName();
		case 6000:
		case 6040:
		case 7100:
			return head().value(data, dc);
		case 3080: {
			Object v = head().value(data, dc);
			return (v == null) ? null : arithmetic(3040, v, Integer.valueOf(-1), m_native);
		}
		case 3000:
		case 3020:
		case 3040:
		case 3060: {
			Object a = head().value(data, dc);
			Object b = head().next().value(data, dc);
			return (a == null || b == null) ? null : arithmetic(m_nodeType, a, b, m_native);
		}
		case 3100: {
			Object a = head().value(data, dc);
			Object b = head().next().value(data, dc);
			return (a == null || b == null) ? null : a.toString() + b.toString();
		}
		default:
			// An aggregate reads every row of its band: ResultJavaMethod writes the code that does.
			if (getHead() instanceof ExprAggr)
				throw new IllegalStateException("An aggregate is not evaluated over one row: " + expressionToSyntax());
			return Boolean.valueOf(ResultBool.init(data, dc).evaluateExpression(this));
		}
	}

	private static Object arithmetic(int op, Object a, Object b, int nativeType)
	{
		switch (nativeType) {
		case NATIVE_INTEGER: {
			int x = ((Number)a).intValue(), y = ((Number)b).intValue();
			return Integer.valueOf(op == 3000 ? x + y : op == 3020 ? x - y : op == 3040 ? x * y : x / y);
		}
		case NATIVE_LONG: {
			long x = ((Number)a).longValue(), y = ((Number)b).longValue();
			return Long.valueOf(op == 3000 ? x + y : op == 3020 ? x - y : op == 3040 ? x * y : x / y);
		}
		case NATIVE_DECIMAL: {
			BigDecimal x = toDecimal(a), y = toDecimal(b);
			return op == 3000 ? x.add(y) : op == 3020 ? x.subtract(y) : op == 3040 ? x.multiply(y)
				: x.divide(y, Math.max(x.scale(), 10), BigDecimal.ROUND_HALF_UP);
		}
		default: {
			double x = ((Number)a).doubleValue(), y = ((Number)b).doubleValue();
			return Double.valueOf(op == 3000 ? x + y : op == 3020 ? x - y : op == 3040 ? x * y : x / y);
		}
		}
	}

	static BigDecimal toDecimal(Object v)
	{
		if (v instanceof BigDecimal)
			return (BigDecimal)v;
		if (v instanceof Double || v instanceof Float)
			return BigDecimal.valueOf(((Number)v).doubleValue());
		return BigDecimal.valueOf(((Number)v).longValue());
	}

	// ------------------------------------------------------------------ inspection

	/**
	 * Returns the name nodes of the expression in text order, or null when it names nothing.
	 */
	public ExprName[] getExpressionNameRefs()
	{
		Vector v = new Vector();
		collect(this, ExprName.class, v);
		if (v.isEmpty())
			return null;
		ExprName[] names = new ExprName[v.size()];
		v.copyInto(names);
		return names;
	}

	static void collect(TreeExpression node, Class kind, Vector out)
	{
		if (kind.isInstance(node))
			out.addElement(node);
		for (TreeExpression c = node.head(); c != null; c = c.next())
			collect(c, kind, out);
	}

	/**
	 * True when the whole expression is a single name.
	 */
	public boolean isExpressionDegenerate()
	{
		return this instanceof ExprName;
	}

	public void substituteExpressionColid(ExprName name, int colid)
	{
		name.setColid(colid);
	}

	public void substituteExpressionOrdinal(ExprName name, int ordinal)
	{
		name.setOrdinal(ordinal);
	}

	/**
	 * Renames name nodes: names[i] takes the text replacement[i].
	 */
	public void substituteExpressionNames(ExprName[] names, String[] replacement)
	{
		for (int i = 0; i < names.length; i++)
			names[i].setName(replacement[i]);
	}

	/**
	 * For a security expression (userID() in (userID('a'), ...) or userID() userin
	 * (groupID('g'), ...)), returns the user names, a null, then the group names; null when the
	 * expression has any other form.
	 */
	public String[] getExpressionSecurityUsersAndGroups()
	{
		Vector users = new Vector();
		Vector groups = new Vector();
		if (!securityTerms(this, users, groups))
			return null;
		String[] list = new String[users.size() + 1 + groups.size()];
		users.copyInto(list);
		for (int i = 0; i < groups.size(); i++)
			list[users.size() + 1 + i] = (String)groups.elementAt(i);
		return list;
	}

	private static boolean securityTerms(TreeExpression e, Vector users, Vector groups)
	{
		int type = e.getNodeType();
		if (type == 520)
			return securityTerms(e.head(), users, groups) && securityTerms(e.head().next(), users, groups);
		boolean userIn = (type == 5500);
		if (!(type == 5100 || userIn || type == 4540) || e.head().getNodeType() != 6020)
			return false;
		TreeExpression item = e.head().next();
		if (type != 4540)
			item = item.head();
		for (; item != null; item = item.next()) {
			int want = userIn ? 6040 : 6000;
			if (item.getNodeType() == 5280 && !userIn) {
				Object[] names = ((ExprListArray)item).getValue();
				for (int i = 0; i < names.length; i++)
					users.addElement(names[i]);
				continue;
			}
			if (item.getNodeType() != want || !(item.head() instanceof ExprConstant))
				return false;
			(userIn ? groups : users).addElement(((ExprConstant)item.head()).getValue().toString());
			if (type == 4540)
				break;
		}
		return true;
	}

	/**
	 * Replaces the UUID constants of user and group functions with the names that the data
	 * gives for them.
	 */
	public TreeExpression translateExpressionFromUUIDs(GetData data)
	{
		Vector consts = new Vector();
		collect(this, ExprConstant.class, consts);
		for (int i = 0; i < consts.size(); i++) {
			ExprConstant c = (ExprConstant)consts.elementAt(i);
			if (!(c.getValue() instanceof UUID))
				continue;
			TreeExpression fn = (TreeExpression)c.getParent();
			String name = (fn != null && fn.getNodeType() == 6040) ? data.getGroupName((UUID)c.getValue())
				: data.getUserName((UUID)c.getValue());
			c.replaceWith(new ExprConstant(400, NATIVE_STRING, name));
		}
		return this;
	}

	/**
	 * Returns [table, query] pairs of the full-text searches in the expression (the contains
	 * operator is not part of this grammar, so there are none).
	 */
	public String[][] getExpressionFullText()
	{
		return new String[0][];
	}

	// ------------------------------------------------------------------ text

	/**
	 * Writes the expression back as text that ExpressionParser reads.
	 */
	public String expressionToSyntax()
	{
		StringBuffer sb = new StringBuffer();
		toSyntax(sb);
		if (m_desc)
			sb.append(" desc");
		return sb.toString();
	}

	void toSyntax(StringBuffer sb)
	{
		int t = m_nodeType;
		TreeExpression a = head();
		TreeExpression b = (a == null) ? null : a.next();
		if (t == 500 || t == 520) {
			binary(sb, a, (t == 500) ? " and " : " or ", b);
		} else if (t == 540) {
			sb.append("not (");
			a.toSyntax(sb);
			sb.append(')');
		} else if (t >= 3000 && t <= 3100 && t != 3080) {
			binary(sb, a, (t == 3000 || t == 3100) ? " + " : (t == 3020) ? " - " : (t == 3040) ? " * " : " / ", b);
		} else if (t == 3080) {
			sb.append("-(");
			a.toSyntax(sb);
			sb.append(')');
		} else if (t >= 4000 && t <= 4940) {
			binary(sb, a, " " + COMPARE_OPS[((t - 4000) % 120) / 20] + " ", b);
		} else if (t == 4960 || t == 5020) {
			binary(sb, a, " <> ", b);
		} else if (t == 4980 || t == 5040) {
			binary(sb, a, " = ", b);
		} else if ((t >= 5060 && t <= 5240) || t == 5500) {
			a.toSyntax(sb);
			sb.append((t == 5500) ? " userin (" : " in (");
			for (TreeExpression i = b.head(); i != null; i = i.next()) {
				i.toSyntax(sb);
				if (i.next() != null)
					sb.append(", ");
			}
			sb.append(')');
		} else if (t == 5520) {
			binary(sb, a, " like ", b);
			if (b.next() instanceof ExprConstant && !"".equals(((ExprConstant)b.next()).getValue())) {
				sb.append(" escape ");
				b.next().toSyntax(sb);
			}
		} else if (t >= 5800 && t <= 5940) {
			sb.append('(');
			a.toSyntax(sb);
			sb.append(" between ");
			b.toSyntax(sb);
			sb.append(" and ");
			b.next().toSyntax(sb);
			sb.append(')');
		} else if (a instanceof ExprAggr) {
			ExprAggr aggr = (ExprAggr)a;
			sb.append((t < 680) ? "sum(" : (t < 700) ? "avg(" : (t < 920) ? "count(" : (t < 1060) ? "min(" : "max(");
			if (aggr.head() == null)
				sb.append('*');
			else
				aggr.head().toSyntax(sb);
			sb.append(aggr.isForAll() ? ") for all" : ")");
		} else if (t == 6240) {
			a.toSyntax(sb);
			sb.append(" is null");
		} else if (t == 6020) {
			sb.append("userID()");
		} else if (t == 6000 || t == 6040) {
			sb.append((t == 6000) ? "userID(" : "groupID(");
			a.toSyntax(sb);
			sb.append(')');
		} else if (a != null) {
			a.toSyntax(sb);
		}
	}

	private static void binary(StringBuffer sb, TreeExpression a, String op, TreeExpression b)
	{
		sb.append('(');
		a.toSyntax(sb);
		sb.append(op);
		b.toSyntax(sb);
		sb.append(')');
	}

	// ------------------------------------------------------------------ bytes

	/**
	 * The stored form of the expression, read back by fromByteArray.
	 */
	public byte[] toByteArray() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(m_flags);
		out.writeBoolean(m_desc);
		write(out);
		out.flush();
		return bytes.toByteArray();
	}

	public static TreeExpression fromByteArray(byte[] data) throws IOException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		int flags = in.readInt();
		boolean desc = in.readBoolean();
		TreeExpression root = read(in);
		root.m_flags = flags;
		root.m_desc = desc;
		return root;
	}

	/**
	 * The node's own fields; subclasses add theirs after these.
	 */
	void writeFields(DataOutputStream out) throws IOException
	{
	}

	private void write(DataOutputStream out) throws IOException
	{
		int kind = (this instanceof ExprName) ? 1 : (this instanceof ExprConstantBool) ? 3
			: (this instanceof ExprConstant) ? 2 : (this instanceof ExprListArray) ? 4
			: (this instanceof ExprAggr) ? 5 : 0;
		out.writeByte(kind);
		out.writeInt(m_nodeType);
		out.writeByte(m_native);
		writeFields(out);
		out.writeShort(getChildEntryCount());
		for (TreeExpression c = head(); c != null; c = c.next())
			c.write(out);
	}

	private static TreeExpression read(DataInputStream in) throws IOException
	{
		int kind = in.readByte();
		int type = in.readInt();
		int nativeType = in.readByte();
		TreeExpression node;
		switch (kind) {
		case 1: node = ExprName.readFields(in, type, nativeType); break;
		case 2: node = new ExprConstant(type, nativeType, ExprConstant.readValue(in)); break;
		case 3: node = new ExprConstantBool(in.readBoolean()); break;
		case 4: node = ExprListArray.readFields(in, type, nativeType); break;
		case 5: node = ExprAggr.readFields(in, type); break;
		default: node = new TreeExpression(type, nativeType);
		}
		int count = in.readShort();
		for (int i = 0; i < count; i++)
			node.appendTail(read(in));
		return node;
	}
}
