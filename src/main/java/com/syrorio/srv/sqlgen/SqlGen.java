/*
 * Turns a data set's entities, where clause and order clause into a list of SqlUnits. init parses
 * both clauses, cuts the entity list into runs and has one SqlGen per run build its unit; unit
 * writes the SELECT, and toSql writes an expression tree as SQL while appending each constant to
 * m_values. Parts that toSql cannot write go to the unit's m_where or to a trailing sort unit.
 */
package com.syrorio.srv.sqlgen;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rts.exprbuild.ExprException;
import com.syrorio.rts.exprbuild.ExpressionParser;
import com.syrorio.rts.exprbuild.GetNamedVar;
import com.syrorio.rts.exprbuild.NamedVariable;
import com.syrorio.rts.expreval.ExprConstant;
import com.syrorio.rts.expreval.ExprConstantBool;
import com.syrorio.rts.expreval.ExprListArray;
import com.syrorio.rts.expreval.ExprName;
import com.syrorio.rts.expreval.GetData;
import com.syrorio.rts.expreval.TreeExpression;
import com.syrorio.srv.dbutil.dbEnv;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The query generator of data sets. Each run of entities that share a query becomes one SQL
 * select of their columns; the where clause becomes its WHERE, with every constant a parameter,
 * and the order clause its ORDER BY, or, where SQL cannot say it, a last unit that sorts the
 * rows (before the distinct one). A where clause that SQL cannot say (user and group
 * functions) is checked on each row instead, as are the tables' security expressions. A
 * full-text entity becomes a unit of its full-text query. distinct adds a unit that drops
 * repeated rows.
 */
public class SqlGen
{
	private List     m_entities;
	/**
	 * Points at u.m_values while a unit is built, so each '?' that toSql writes gets its value
	 * appended in placeholder order.
	 */
	private ArrayList m_values;
	private boolean  m_ordered;

	private SqlGen(List entities)
	{
		m_entities = entities;
	}

	/**
	 * Returns one unit per run, then a sort unit when the first unit's SQL could not order the
	 * rows, then a distinct unit if asked; no entities gives an empty list.
	 */
	public static ArrayList init(List entities, String whereClause, String orderClause, GetNamedVar names,
		GetData access, dbEnv env, boolean distinct) throws IOException, AgoException
	{
		TreeExpression where = null;
		ArrayList order = null;
		try {
			if (whereClause != null && whereClause.trim().length() > 0)
				where = ExpressionParser.fromString(whereClause, names, 0, null);
			if (orderClause != null && orderClause.trim().length() > 0) {
				order = new ArrayList();
				String[] items = splitList(orderClause);
				for (int i = 0; i < items.length; i++)
					order.add(ExpressionParser.fromString(items[i], names, 0, null));
			}
		} catch (ExprException x) {
			throw new AgoException(x, x.getMessage());
		}

		ArrayList units = new ArrayList();
		boolean ordered = order == null;
		int start = 0;
		// i runs up to size so the last run closes too. A run ends before a separate-query or
		// full-text entity and right after a full-text one: [A, B separate, C, D full-text, E]
		// gives [A], [B, C], [D], [E].
		for (int i = 1; i <= entities.size(); i++) {
			if (i == entities.size() || ((Entity) entities.get(i)).m_separateQuery
				|| ((Entity) entities.get(i)).m_queryString != null || ((Entity) entities.get(start)).m_queryString != null) {
				SqlGen gen = new SqlGen(entities.subList(start, i));
				// first is true only while units is empty, so only the first run gets the where
				// and order clauses.
				units.add(gen.unit(units.isEmpty(), where, order));
				ordered |= gen.m_ordered;
				start = i;
			}
		}
		// Reached when the first unit's ORDER BY failed or the first unit is full-text, which
		// writes none; the sort unit comes before any distinct unit.
		if (!ordered && !units.isEmpty()) {
			SqlUnit s = new SqlUnit();
			s.m_order = order;
			units.add(s);
		}
		if (distinct && !units.isEmpty()) {
			SqlUnit d = new SqlUnit();
			d.m_distinct = true;
			units.add(d);
		}
		return units;
	}

	/** The unit of one run of entities. */
	private SqlUnit unit(boolean first, TreeExpression where, ArrayList order)
	{
		SqlUnit u = new SqlUnit();
		Entity e0 = (Entity) m_entities.get(0);
		u.m_object = e0.m_object;
		ArrayList ids = new ArrayList();
		for (int k = 0; k < m_entities.size(); k++) {
			Entity e = (Entity) m_entities.get(k);
			for (int i = 0; i < e.m_vars.length; i++)
				if (e.m_vars[i] != null)
					ids.add(e.m_vars[i]);
			for (int i = 0; e.m_security != null && i < e.m_security.length; i++)
				addWhere(u, e.m_security[i]);
		}
		// m_colIds[i] is the row place of the i-th SELECT column, as both follow the ids order.
		u.m_colIds = new int[ids.size()];
		for (int i = 0; i < ids.size(); i++)
			u.m_colIds[i] = ((NamedVariable) ids.get(i)).getColid();

		if (e0.m_queryString != null) {
			u.m_sql = e0.m_queryString;
			if (!first)
				u.m_colBinds = e0.m_pkeys;
			return u;
		}

		StringBuffer sql = new StringBuffer("SELECT ");
		for (int i = 0; i < ids.size(); i++)
			sql.append(i == 0 ? "" : ", ").append(column((NamedVariable) ids.get(i)));
		sql.append(" FROM ");
		for (int k = 0; k < m_entities.size(); k++)
			sql.append(k == 0 ? "" : ", ").append(((Entity) m_entities.get(k)).sqlTableName());
		// On failure the partial w is dropped, the parameters it added are cleared, and the whole
		// where expression goes to m_where instead.
		if (where != null && first) {
			m_values = u.m_values;
			StringBuffer w = new StringBuffer();
			if (toSql(where, w))
				sql.append(" WHERE ").append(w);
			else {
				u.m_values.clear();
				addWhere(u, where);
			}
		}
		if (order != null && first) {
			StringBuffer o = new StringBuffer();
			boolean ok = true;
			// The where parameters, restored if an order item fails; on success the order
			// parameters follow them, matching the WHERE-then-ORDER BY order of the '?' marks.
			ArrayList saved = new ArrayList(u.m_values);
			m_values = u.m_values;
			for (int i = 0; ok && i < order.size(); i++) {
				TreeExpression item = (TreeExpression) order.get(i);
				o.append(i == 0 ? "" : ", ");
				ok = toSql(item, o);
				if (!item.isOrderByAsc())
					o.append(" DESC");
			}
			m_ordered = ok;
			if (ok)
				sql.append(" ORDER BY ").append(o);
			else {
				u.m_values.clear();
				u.m_values.addAll(saved);
			}
		}
		u.m_sql = sql.toString();
		return u;
	}

	private static void addWhere(SqlUnit u, TreeExpression e)
	{
		if (u.m_where == null)
			u.m_where = new ArrayList();
		u.m_where.add(e);
	}

	/**
	 * The qualified column of a variable, as in CUSTOMERS.NAME: its database name, else the
	 * column part of its name (table.column).
	 */
	private String column(NamedVariable v)
	{
		String name = v.getDBName();
		if (name == null)
			name = v.getName().substring(v.getName().lastIndexOf('.') + 1);
		name = com.syrorio.srv.sql.AgSqlQGenerator.quote(name);
		// Qualified by the entity that holds this very variable object, else left bare:
		// Customers.Name with no database name becomes CUSTOMERS.Name for table CUSTOMERS.
		for (int k = 0; k < m_entities.size(); k++) {
			Entity e = (Entity) m_entities.get(k);
			if (e.findVar(v.getColid()) == v)
				return e.sqlTableName() + "." + name;
		}
		return name;
	}

	private NamedVariable var(int colid)
	{
		for (int k = 0; k < m_entities.size(); k++) {
			NamedVariable v = ((Entity) m_entities.get(k)).findVar(colid);
			if (v != null)
				return v;
		}
		return null;
	}

	/**
	 * Picked by ((t - 4000) % 120) / 20: t = 4060 gives 60 / 20 = 3, "="; t = 4260 gives 140 % 120
	 * = 20, index 1, "<=".
	 */
	static final String[] COMPARE = { "<", "<=", "<>", "=", ">", ">=" };

	/**
	 * Writes e as SQL to sb, each constant as a parameter; false when e holds something SQL
	 * cannot say here.
	 */
	boolean toSql(TreeExpression e, StringBuffer sb)
	{
		// On false, sb and m_values may already hold partial output, which callers discard. a and
		// b are the first two operands.
		int t = e.getNodeType();
		TreeExpression a = (TreeExpression) e.getHead();
		TreeExpression b = a == null ? null : (TreeExpression) a.getNext();
		if (e instanceof ExprName) {
			NamedVariable v = var(((ExprName) e).getColid());
			if (v == null || ((ExprName) e).isInAggr())
				return false;
			sb.append(column(v));
			return true;
		}
		if (e instanceof ExprConstantBool) {
			sb.append(((ExprConstantBool) e).getValue() ? "1=1" : "1=0");
			return true;
		}
		if (e instanceof ExprConstant) {
			Object value = ((ExprConstant) e).getValue();
			if (value == null)
				sb.append("NULL");
			else {
				sb.append('?');
				m_values.add(value);
			}
			return true;
		}
		if (e instanceof ExprListArray) {
			Object[] values = ((ExprListArray) e).getValue();
			for (int i = 0; i < values.length; i++) {
				sb.append(i == 0 ? "?" : ", ?");
				m_values.add(values[i]);
			}
			// An empty list returns false, so no empty IN () reaches the database.
			return values.length > 0;
		}
		if (t == 500 || t == 520)
			return binary(a, t == 500 ? " AND " : " OR ", b, sb);
		if (t == 540) {
			sb.append("NOT (");
			boolean ok = toSql(a, sb);
			sb.append(')');
			return ok;
		}
		// 3000 and 3100 give +, 3020 gives -, 3040 gives *, and any other code in this range but
		// 3080 gives /.
		if (t >= 3000 && t <= 3100 && t != 3080)
			return binary(a, t == 3000 || t == 3100 ? " + " : t == 3020 ? " - " : t == 3040 ? " * " : " / ", b, sb);
		if (t == 3080) {
			sb.append("-(");
			boolean ok = toSql(a, sb);
			sb.append(')');
			return ok;
		}
		if (t >= 4000 && t <= 4940)
			return binary(a, " " + COMPARE[((t - 4000) % 120) / 20] + " ", b, sb);
		if (t == 4960 || t == 5020)
			return binary(a, " <> ", b, sb);
		if (t == 4980 || t == 5040)
			return binary(a, " = ", b, sb);
		if (t >= 5060 && t <= 5240) {
			sb.append('(');
			boolean ok = toSql(a, sb);
			sb.append(" IN (");
			if (b instanceof ExprListArray)
				ok &= toSql(b, sb);
			else
				for (TreeExpression i = (TreeExpression) b.getHead(); i != null; i = (TreeExpression) i.getNext()) {
					ok &= toSql(i, sb);
					if (i.getNext() != null)
						sb.append(", ");
				}
			sb.append("))");
			return ok;
		}
		if (t == 5520) {
			boolean ok = binary(a, " LIKE ", b, sb);
			// The third operand is the escape, inserted before binary's closing parenthesis:
			// "(NAME LIKE ?)" becomes "(NAME LIKE ? ESCAPE ?)", its parameter added after the
			// pattern's.
			TreeExpression esc = (TreeExpression) b.getNext();
			if (esc instanceof ExprConstant && !"".equals(((ExprConstant) esc).getValue())) {
				sb.insert(sb.length() - 1, " ESCAPE ");
				StringBuffer s = new StringBuffer();
				ok &= toSql(esc, s);
				sb.insert(sb.length() - 1, s);
			}
			return ok;
		}
		if (t >= 5800 && t <= 5940) {
			sb.append('(');
			boolean ok = toSql(a, sb);
			sb.append(" BETWEEN ");
			ok &= toSql(b, sb);
			sb.append(" AND ");
			ok &= toSql((TreeExpression) b.getNext(), sb);
			sb.append(')');
			return ok;
		}
		if (t == 6240) {
			sb.append('(');
			boolean ok = toSql(a, sb);
			sb.append(" IS NULL)");
			return ok;
		}
		// Any other node type makes the whole expression fall back to m_where or to the sort unit.
		return false;
	}

	private boolean binary(TreeExpression a, String op, TreeExpression b, StringBuffer sb)
	{
		sb.append('(');
		boolean ok = toSql(a, sb);
		sb.append(op);
		ok &= toSql(b, sb);
		sb.append(')');
		return ok;
	}

	/** The items of a comma list, commas inside quotes or parentheses aside. */
	static String[] splitList(String list)
	{
		ArrayList items = new ArrayList();
		int depth = 0, start = 0;
		boolean quoted = false;
		for (int i = 0; i < list.length(); i++) {
			char c = list.charAt(i);
			if (c == '\'')
				quoted = !quoted;
			else if (!quoted && c == '(')
				depth++;
			else if (!quoted && c == ')')
				depth--;
			else if (!quoted && depth == 0 && c == ',') {
				items.add(list.substring(start, i).trim());
				start = i + 1;
			}
		}
		// The last item is always added: "" gives one empty item, and "NAME, substr(CITY, 1, 3)
		// DESC" gives two, the inner commas kept.
		items.add(list.substring(start).trim());
		return (String[]) items.toArray(new String[items.size()]);
	}
}
