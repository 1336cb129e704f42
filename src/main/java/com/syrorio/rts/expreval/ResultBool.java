/*
 * Evaluates a boolean expression tree by switching on each node's numeric type and recursing into
 * child nodes, which are reached as a head node followed by its getNext siblings. Operands of
 * other types are computed by companion evaluators such as ResultDouble, ResultInt, ResultLong,
 * ResultDecimal, ResultString, ResultTime, ResultDate, ResultDateTime and ResultUUID. Each of
 * these is built from the same GetData callback and DataCursor. Column values, users and groups
 * come from GetData. Sorted array items in IN lists are found by a binary search, and group
 * membership goes through a world-group check. The current result lives in one field that every
 * recursive call overwrites before returning it.
 */
package com.syrorio.rts.expreval;

import com.syrorio.rt.expr.AgCompare;
import com.syrorio.rt.expr.AgLike;
import com.syrorio.rt.util.AgiGroup;
import com.syrorio.rt.util.AgiUser;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.DataCursor;
import com.syrorio.rt.util.ListParser;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.UUID;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.security.Principal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

/**
*
*Evaluates expressions that return booleans.
*/
public final class ResultBool {

	/**
	* The result to be returned.
	*/
	private boolean m_result;

	/**
	* Reference to a <code>GetData</code> object.
	*/
	private GetData m_getData;

	/**
	* Reference to an <code>DataCursor</code> object.
	*/
	private DataCursor m_dc;

	/**
	* Builtin world group/principal.
	*/
	private Principal m_world;

	/**
	* Creates a new instance of <code>ResultBool</code>.
	*@param getData the callback object.
	*@param dc the data cursor in use.
	*/
	public static ResultBool init (GetData getData, DataCursor dc) {
		// The constructor is private, so instances are made through this factory. The same getData
		// and dc are later handed to every operand evaluator this instance creates.
		return new ResultBool (getData, dc);
	}

	/**
	* Creates a new instance of <code>ResultBool</code>.
	*@param getData the callback object.
	*@param dc the data cursor in use.
	*/
	private ResultBool (GetData getData, DataCursor dc) {
		// The world principal is read once, here. With a null getData, m_world stays null and no
		// lookup is made.
		m_getData = getData;
		m_dc = dc;
		if (null != m_getData)
			m_world = m_getData.getWorldPrincipal ();
	}

	/**
	* Evaluates the expressions that return boolean results.
	*@param expr The filter expression.
	*@return A boolean value.
	*@throws Exception a general exception.
	*/
	protected boolean evaluateExpression (TreeExpression expr) throws Exception {
		// Binary nodes keep the left operand as the head child and the right operand as that
		// head's next sibling, and texpr1 and texpr2 hold these two children in most cases.
		// Recursive calls on this instance overwrite m_result, so the cases read child results
		// from the returned values.
		TreeExpression texpr1 = null;
		TreeExpression texpr2 = null;

		// The type code picks the case. A code without a case falls to default, which returns
		// m_result unchanged: false on a fresh instance, otherwise whatever the previous
		// evaluation left.
		int type = expr.getNodeType ();
		switch (type) {
			case 420 : { // boolean constant
				m_result = ((ExprConstantBool)expr).getValue ();
			} break;

			case 100 : { // <EXPR_NAME>
				// A column reference must resolve to a non-null Boolean. A null value throws a
				// bare Exception, and a value of any other class fails the cast.
				Object value = m_getData.getData (((ExprName)expr).getColid ());
				if (value == null)
					throw (new Exception ());
				m_result = ((Boolean)value).booleanValue ();
			} break;

			case 520 : { // OR
				texpr1 = (TreeExpression)expr.getHead ();
				// Short-circuit OR: the right child is evaluated only when the left one is false.
				m_result = evaluateExpression (texpr1);
				if (m_result == false) {
					texpr2 = (TreeExpression)texpr1.getNext ();
					m_result = evaluateExpression (texpr2);
				}
			} break;

			case 500 : { // AND
				texpr1 = (TreeExpression)expr.getHead ();
				// Short-circuit AND: the right child is evaluated only when the left one is true.
				// Otherwise the false result is kept.
				m_result = evaluateExpression (texpr1);
				if (m_result == true) {
					texpr2 = (TreeExpression)texpr1.getNext ();
					m_result = evaluateExpression (texpr2);
				}
			} break;

			case 540 : { // logical NOT
				texpr1 = (TreeExpression)expr.getHead ();
				m_result = evaluateExpression (texpr1);
				m_result = !m_result;
			} break;

			case 4000 : // numeric LT
			case 4020 : // numeric LTE
			case 4040 : // numeric NE
			case 4060 : // numeric EQ
			case 4080 : // numeric GT
			case 4100 : { // numeric GTE
				texpr1 = (TreeExpression)expr.getHead ();
				texpr2 = (TreeExpression)texpr1.getNext ();
				// Both sides are evaluated as doubles. If either side returns Double.MAX_VALUE,
				// every operator gives false, NE included, and no comparison is made.
				ResultDouble rd = ResultDouble.init (m_getData, m_dc);
				double num1 = rd.evaluateExpression (texpr1);
				double num2 = rd.evaluateExpression (texpr2);
				if ((num1 == Double.MAX_VALUE) ||
					(num2 == Double.MAX_VALUE)) {
					m_result = false;
				} else {
					// cmp is reduced to -1, 0 or 1, and each branch accepts the operators that
					// hold for that sign. Example: num1 = 3 and num2 = 5 give cmp = -1, which
					// makes LT, LTE and NE true and EQ, GT and GTE false.
					int cmp = 0;
					if (num1 == num2)
						cmp = 0;
					else if (num1 < num2)
						cmp = -1;
					else
						cmp = 1;
					if ((cmp == 0) && ((type == 4100) ||
							(type == 4020) ||
							(type == 4060))) {
						m_result = true;
					} else if ((cmp < 0) && ((type == 4000) ||
								(type == 4020) ||
								(type == 4040))) {
						m_result = true;
					} else if ((cmp > 0) && ((type == 4080) ||
								(type == 4100) ||
								(type == 4040))) {
						m_result = true;
					} else {
						m_result = false;
					}
				}
			} break;

			case 4120 : // decimal LT
			case 4140 : // decimal LTE
			case 4160 : // decimal NE
			case 4180 : // decimal EQ
			case 4200 : // decimal GT
			case 4220 : { // decimal GTE
				texpr1 = (TreeExpression)expr.getHead ();
				texpr2 = (TreeExpression)texpr1.getNext ();
				ResultDecimal rds = ResultDecimal.init (m_getData, m_dc);
				BigDecimal num1 = rds.evaluateExpression (texpr1);
				BigDecimal num2 = rds.evaluateExpression (texpr2);
				// A null decimal operand throws. The double, fixed and integer cases return false
				// instead.
				if ((num1 == null) || (num2 == null)) {
					throw (new Exception ());
				} else {
					// compareTo ignores scale, so 2.50 EQ 2.5 is true. The sign of cmp then
					// selects the operators as in the numeric case.
					int cmp = num1.compareTo (num2);
					if ((cmp == 0) && ((type == 4220) ||
							(type == 4140) ||
							(type == 4180))) {
						m_result = true;
					} else if ((cmp < 0) && ((type == 4120) ||
								(type == 4140) ||
								(type == 4160))) {
						m_result = true;
					} else if ((cmp > 0) && ((type == 4200) ||
								(type == 4220) ||
								(type == 4160))) {
						m_result = true;
					} else {
						m_result = false;
					}
				}
			} break;

			case 4240 : // fixed LT
			case 4260 : // fixed LTE
			case 4280 : // fixed NE
			case 4300 : // fixed EQ
			case 4320 : // fixed GT
			case 4340 : { // fixed GTE
				texpr1 = (TreeExpression)expr.getHead ();
				texpr2 = (TreeExpression)texpr1.getNext ();
				ResultLong rn = ResultLong.init (m_getData, m_dc);
				long num1 = rn.evaluateExpression (texpr1);
				long num2 = rn.evaluateExpression (texpr2);
				// Long.MAX_VALUE from either side makes every operator false, as Double.MAX_VALUE
				// does for doubles.
				if ((num1 == Long.MAX_VALUE) ||
					(num2 == Long.MAX_VALUE)) {
					m_result = false;
				} else {
					int cmp = 0;
					if (num1 == num2)
						cmp = 0;
					else if (num1 < num2)
						cmp = -1;
					else
						cmp = 1;
					if ((cmp == 0) && ((type == 4340) ||
							(type == 4260) ||
							(type == 4300))) {
						m_result = true;
					} else if ((cmp < 0) && ((type == 4240) ||
								(type == 4260) ||
								(type == 4280))) {
						m_result = true;
					} else if ((cmp > 0) && ((type == 4320) ||
								(type == 4340) ||
								(type == 4280))) {
						m_result = true;
					} else {
						m_result = false;
					}
				}
			} break;

			case 4360 : // integer LT
			case 4380 : // integer LTE
			case 4400 : // integer NE
			case 4420 : // integer EQ
			case 4440 : // integer GT
			case 4460 : { // integer GTE
				texpr1 = (TreeExpression)expr.getHead ();
				texpr2 = (TreeExpression)texpr1.getNext ();
				ResultInt ri = ResultInt.init (m_getData, m_dc);
				int num1 = ri.evaluateExpression (texpr1);
				int num2 = ri.evaluateExpression (texpr2);
				// Integer.MAX_VALUE from either side makes every operator false. This includes an
				// operand whose value really is Integer.MAX_VALUE.
				if ((num1 == Integer.MAX_VALUE) ||
					(num2 == Integer.MAX_VALUE)) {
					m_result = false;
				} else {
					int cmp = 0;
					if (num1 == num2)
						cmp = 0;
					else if (num1 < num2)
						cmp = -1;
					else
						cmp = 1;
					if ((cmp == 0) && ((type == 4460) ||
							(type == 4380) ||
							(type == 4420))) {
						m_result = true;
					} else if ((cmp < 0) && ((type == 4360) ||
								(type == 4380) ||
								(type == 4400))) {
						m_result = true;
					} else if ((cmp > 0) && ((type == 4440) ||
								(type == 4460) ||
								(type == 4400))) {
						m_result = true;
					} else {
						m_result = false;
					}
				}
			} break;

			case 4480 : // string LT
			case 4500 : // string LTE
			case 4520 : // string NE
			case 4540 : // string EQ
			case 4560 : // string GT
			case 4580 : { // string GTE
				texpr1 = (TreeExpression)expr.getHead ();
				texpr2 = (TreeExpression)texpr1.getNext ();
				ResultString rstring = ResultString.init (m_getData, m_dc);
				String s1 = rstring.evaluateExpression (texpr1);
				String s2 = rstring.evaluateExpression (texpr2);
				// A null string on either side throws. Ordering comes from AgCompare.evaluate,
				// whose sign is read like a compareTo result, so its ordering decides LT and GT.
				if (s1 == null || s2 == null) {
					throw (new Exception ());
				} else {
					int cmp = AgCompare.evaluate (s1, s2);
					if ((cmp == 0) && ((type == 4580) ||
							(type == 4500) ||
							(type == 4540))) {
						m_result = true;
					} else if ((cmp < 0) && ((type == 4480) ||
								(type == 4500) ||
								(type == 4520))) {
						m_result = true;
					} else if ((cmp > 0) && ((type == 4560) ||
								(type == 4580) ||
								(type == 4520))) {
						m_result = true;
					} else {
						m_result = false;
					}
				}
			} break;

			case 4600 : // time LT
			case 4620 : // time LTE
			case 4640 : // time NE
			case 4660 : // time EQ
			case 4680 : // time GT
			case 4700 : { // time GTE
				texpr1 = (TreeExpression)expr.getHead ();
				texpr2 = (TreeExpression)texpr1.getNext ();
				ResultTime rtime = ResultTime.init (m_getData, m_dc);
				Date time1 = rtime.evaluateExpression (texpr1);
				Time time2 = rtime.evaluateExpression (texpr2);
				// Null times throw. equals, before and after compare the objects' full millisecond
				// values, so two times with the same clock reading but different date parts are
				// not EQ here. The closed time range below matches its endpoints by clock fields
				// instead.
				if ((time1 == null) || (time2 == null))
					throw (new Exception ());
				else {
					boolean isLT = false;
					boolean isEQ = false;
					boolean isGT = false;
					isEQ = time1.equals (time2);
					isLT = time1.before (time2);
					isGT = time1.after (time2);
					if (isEQ && ((type == 4700) ||
							(type == 4620) ||
							(type == 4660))) {
						m_result = true;
					} else if (isLT && ((type == 4600) ||
								(type == 4620) ||
								(type == 4640))) {
						m_result = true;
					} else if (isGT && ((type == 4680) ||
								(type == 4700) ||
								(type == 4640))) {
						m_result = true;
					} else {
						m_result = false;
					}
				}
			} break;

			case 4720 : // datetime LT
			case 4740 : // datetime LTE
			case 4760 : // datetime NE
			case 4780 : // datetime EQ
			case 4800 : // datetime GT
			case 4820 : { // datetime GTE
				texpr1 = (TreeExpression)expr.getHead ();
				texpr2 = (TreeExpression)texpr1.getNext ();
				ResultDateTime rtime = ResultDateTime.init (m_getData, m_dc);
				Timestamp time1 = rtime.evaluateExpression (texpr1);
				Timestamp time2 = rtime.evaluateExpression (texpr2);
				if ((time1 == null) || (time2 == null))
					throw (new Exception ());
				else {
					boolean isLT = false;
					boolean isEQ = false;
					boolean isGT = false;
					// Timestamp equality also compares nanoseconds, so two values that differ only
					// below a millisecond are not EQ.
					isEQ = time1.equals (time2);
					isLT = time1.before (time2);
					isGT = time1.after (time2);
					if (isEQ && ((type == 4820) ||
							(type == 4740) ||
							(type == 4780))) {
						m_result = true;
					} else if (isLT && ((type == 4720) ||
								(type == 4740) ||
								(type == 4760))) {
						m_result = true;
					} else if (isGT && ((type == 4800) ||
								(type == 4820) ||
								(type == 4760))) {
						m_result = true;
					} else {
						m_result = false;
					}
				}
			} break;

			case 4840 : // date LT
			case 4860 : // date LTE
			case 4880 : // date NE
			case 4900 : // date EQ
			case 4920 : // date GT
			case 4940 : { // date GTE
				texpr1 = (TreeExpression)expr.getHead ();
				texpr2 = (TreeExpression)texpr1.getNext ();
				ResultDate rdate = ResultDate.init (m_getData, m_dc);
				Date date1 = rdate.evaluateExpression (texpr1);
				java.sql.Date date2 = rdate.evaluateExpression (texpr2);
				if ((date1 == null) || (date2 == null))
					throw (new Exception ());
				else {
					boolean isLT = false;
					boolean isEQ = false;
					boolean isGT = false;
					// Dates compare by their full millisecond values through equals, before and
					// after. The closed date range below matches its endpoints by year, month and
					// day instead.
					isEQ = date1.equals (date2);
					isLT = date1.before (date2);
					isGT = date1.after (date2);
					if (isEQ && ((type == 4940) ||
							(type == 4860) ||
							(type == 4900))) {
						m_result = true;
					} else if (isLT && ((type == 4840) ||
								(type == 4860) ||
								(type == 4880))) {
						m_result = true;
					} else if (isGT && ((type == 4920) ||
								(type == 4940) ||
								(type == 4880))) {
						m_result = true;
					} else {
						m_result = false;
					}
				}
			} break;

			case 4980 : // logical EQ
			case 4960 : { // logical NE
				texpr1 = (TreeExpression)expr.getHead ();
				texpr2 = (TreeExpression)texpr1.getNext ();
				// Both children are always evaluated; logical EQ and NE do not short-circuit.
				boolean op1 = evaluateExpression (texpr1);
				boolean op2 = evaluateExpression (texpr2);
				// Equal truth values make EQ true and NE false. Differing values do the reverse.
				if ((op1 && op2) || (!op1 && !op2)) {
					if (type == 4980)
						m_result = true;
					else
						m_result = false;
				} else if ((op1 && !op2) || (!op1 && op2)) {
					if (type == 4980)
						m_result = false;
					else
						m_result = true;
				} else {
					m_result = false;
				}
			} break;

			case 5040 : // UUID EQ
			case 5020 : { // UUID NE
				texpr1 = (TreeExpression)expr.getHead ();
				texpr2 = (TreeExpression)texpr1.getNext ();
				ResultUUID rt = ResultUUID.init (m_getData, m_dc);
				UUID uuid1 = rt.evaluateExpression (texpr1);
				UUID uuid2 = rt.evaluateExpression (texpr2);
				// A null UUID on either side gives false for both EQ and NE rather than throwing.
				if ((uuid1 == null) || (uuid2 == null)) {
					m_result = false;
				} else {
					boolean isEQ = false;
					isEQ = uuid1.equals (uuid2);
					if (isEQ && (type == 5040))
						m_result = true;
					else if (!isEQ && (type == 5020))
						m_result = true;
					else
						m_result = false;
				}
			} break;

			case 5060 : { // numeric IN
				// The list may hold double arrays and single numeric expressions.
				m_result = false;
				texpr1 = (TreeExpression)expr.getHead (); // the numeric expression to match
				texpr2 = (TreeExpression)texpr1.getNext (); // The expr list without the leading expr_head
				ResultDouble rd = ResultDouble.init (m_getData, m_dc);
				// When the source evaluates to Double.MAX_VALUE, the list is never read and the
				// result stays false.
				double source = rd.evaluateExpression (texpr1);
				if (source != Double.MAX_VALUE) {
					double target = Double.MIN_VALUE;
					TreeExpression te = (TreeExpression)texpr2.getHead ();
					while (te != null) {
						// Array nodes of type 5260 are searched with matchList, which needs
						// ascending order. Any other node is evaluated as a single double, and an
						// item equal to Double.MAX_VALUE is skipped.
						if (te.getNodeType() == 5260) {
							Object[] ds = ((ExprListArray)te).getValue ();
							if (matchList (new Double (source), ds, 5260)) {
								m_result = true;
								break;						
							}
						} else {
							target = rd.evaluateExpression (te);
							if (target != Double.MAX_VALUE) {
								if (source == target) {
									m_result = true;
									break;								
								}
							}
						} // list end
						// The loop stops at the first match, so later items are never evaluated.
						te = (TreeExpression)te.getNext ();
					} // while
				}
			} break;
			
			case 5100 : { // string IN
				// The list may hold string arrays, legacy string lists and single string expressions.
				m_result = false;
				texpr1 = (TreeExpression)expr.getHead (); // the string expression to match against
				texpr2 = (TreeExpression)texpr1.getNext (); // the expr list without the leading expr_head
				ResultString rds = ResultString.init (m_getData, m_dc);
				String source = rds.evaluateExpression (texpr1);
				// A null source throws here, where numeric IN gives false.
				if (source == null) {
					throw (new Exception ());
				}
				TreeExpression trel = (TreeExpression)texpr2.getHead (); // exprlist head in a list context
				while (trel != null) {
					// String arrays are binary-searched with AgCompare.evaluate as the ordering,
					// so they must be sorted by that same comparison.
					if (trel.getNodeType() == 5280) {
						Object[] os = ((ExprListArray)trel).getValue (); // a string array
						if (matchList (source, os, 5280)) {
							m_result = true;
							break;						
						}
					} else if (trel.getNodeType() == 5750) {
						// Legacy string list value, parsed into its items.
						String valueList = rds.evaluateExpression ((TreeExpression)trel.getHead ());
						// A parse IOException leaves value null, so the item contributes nothing.
						// A null entry ends the parsed items. The parser reads the list as UTF-8
						// bytes, one char each, so each item is decoded back before the compare.
						String[] value = null;
						ByteArrayInputStream sir = new ByteArrayInputStream (valueList.getBytes ("UTF-8"));
						ListParser lp = new ListParser (sir);
						try {
							value = lp.getList ();
						} catch (IOException ioe) {
							// ignore
						}
						if (value != null) {
							for (int i = 0; i < value.length; i++) {
								if (value [i] == null)
									break; // value list null terminated
								if (new String (value [i].getBytes ("ISO-8859-1"), "UTF-8").equals (source)) {
									// This break leaves only the for loop. The while loop keeps
									// walking the remaining list nodes, but nothing in it can set
									// m_result back to false.
									m_result = true;
									break;       			
								} 
							} // for
						}
					} else {
						// single item
						String target = rds.evaluateExpression (trel);
						// A null single item is skipped instead of throwing.
						if (target != null) {
							if (source.equals (target)) {
								m_result = true;
								break;
							}				
						}				
					} // list end
					trel = (TreeExpression)trel.getNext ();
				} // while
			} break;			

			case 5120 : { // logical IN
				m_result = false;
				boolean source = false;
				boolean target = false;
				texpr1 = (TreeExpression)expr.getHead ();
				// The source and each candidate are evaluated recursively on this same instance,
				// so each call rewrites m_result. The loop stops at the first candidate whose
				// truth value equals the source.
				source = evaluateExpression (texpr1);
				texpr2 = (TreeExpression)texpr1.getNext ();
				TreeExpression tel = (TreeExpression)texpr2.getHead ();
				while (tel != null) {
					target = evaluateExpression (tel);
					if (source == target) {
						m_result = true;
						break;
					}
					tel = (TreeExpression)tel.getNext ();
				}
			} break;
			
			case 5140 : { // integer IN
				m_result = false;
				int source = Integer.MAX_VALUE;
				int target = Integer.MAX_VALUE;
				texpr1 = (TreeExpression)expr.getHead ();
				ResultInt ri = ResultInt.init (m_getData, m_dc);
				source = ri.evaluateExpression (texpr1);
				// An Integer.MAX_VALUE source gives false, and this break leaves the switch before
				// the list is read.
				if (source == Integer.MAX_VALUE) {
					m_result = false;
					break;
				} else {
					TreeExpression ti = (TreeExpression)texpr1.getNext ();
					Object[] is = null;
					// ti first holds the list node, then its head, which is the first list item.
					ti = (TreeExpression)ti.getHead ();
					while (ti != null) {
						int nt = ti.getNodeType ();
						if (nt == 5300) {
							is = ((ExprListArray)ti).getValue ();
							// Node type 5300 arrays get the source boxed as an Integer, since
							// matchList unboxes by that type. Other items are evaluated one by
							// one, and Integer.MAX_VALUE items are skipped.
							if (matchList (new Integer (source), is, nt)) {
								m_result = true;
								break;
							}
						} else {
							target = ri.evaluateExpression (ti);
							if (target != Integer.MAX_VALUE) {
								if (source == target) {
										m_result = true;
										break;
								}
							}
						}								
						ti = (TreeExpression)ti.getNext ();
					}
				}
			} break;
			
			case 5160 : { // fixed IN
				m_result = false;
				long source = Long.MAX_VALUE;
				long target = Long.MAX_VALUE;
				texpr1 = (TreeExpression)expr.getHead ();
				ResultLong ri = ResultLong.init (m_getData, m_dc);
				source = ri.evaluateExpression (texpr1);
				// A Long.MAX_VALUE source gives false without reading the list. Type 5320 arrays
				// get the source boxed as a Long for matchList.
				if (source == Long.MAX_VALUE) {
					m_result = false;
					break;
				} else {
					TreeExpression ti = (TreeExpression)texpr1.getNext ();
					Object[] fs = null;
					ti = (TreeExpression)ti.getHead ();
					while (ti != null) {
						int nt = ti.getNodeType ();
						if (nt == 5320) {
							fs = ((ExprListArray)ti).getValue ();
							if (matchList (new Long (source), fs, nt)) {
								m_result = true;
								break;
							}
						} else {
							target = ri.evaluateExpression (ti);
							if (target != Long.MAX_VALUE) {
								if (source == target) {
										m_result = true;
										break;
								}
							}
						}								
						ti = (TreeExpression)ti.getNext ();
					}
				}
			} break;
			
			case 5180 : { // decimal IN
				m_result = false;
				BigDecimal source = null;
				BigDecimal target = null;
				texpr1 = (TreeExpression)expr.getHead ();
				ResultDecimal ri = ResultDecimal.init (m_getData, m_dc);
				source = ri.evaluateExpression (texpr1);
				// A null decimal source gives false without reading the list; it does not throw as
				// the decimal comparisons do.
				if (source == null) {
					m_result = false;
					break;
				} else {
					TreeExpression ti = (TreeExpression)texpr1.getNext ();
					Object[] bds = null;
					ti = (TreeExpression)ti.getHead ();
					while (ti != null) {
						int nt = ti.getNodeType ();
						if (nt == 5340) {
							bds = ((ExprListArray)ti).getValue ();
							if (matchList (source, bds, nt)) {
								m_result = true;
								break;
							}
						} else {
							target = ri.evaluateExpression (ti);
							if (target != null) {
								// BigDecimal compareTo ignores scale, so a single item of 2.50
								// matches a source of 2.5, as an array entry of 2.50 would.
								if (source.compareTo (target) == 0) {
										m_result = true;
										break;
								}
							}
						}								
						ti = (TreeExpression)ti.getNext ();
					}
				}
			} break;

			case 5190 : { // UUID IN
				m_result = false;
				UUID source = null;
				UUID target = null;
				texpr1 = (TreeExpression)expr.getHead ();
				ResultUUID ri = ResultUUID.init (m_getData, m_dc);
				source = ri.evaluateExpression (texpr1);
				// UUID IN has no array form. Every item is evaluated as a UUID and compared with
				// equals, and null items are skipped.
				if (source == null) {
					m_result = false;
					break;
				} else {
					TreeExpression ti = (TreeExpression)texpr1.getNext ();
					ti = (TreeExpression)ti.getHead ();
					while (ti != null) {
						target = ri.evaluateExpression (ti);
						if (target != null) {
							if (source.equals (target)) {
								m_result = true;
								break;
							}
						}
						ti = (TreeExpression)ti.getNext ();
					}
				}
			} break;

			case 5200 : { // time IN
				m_result = false;
				Date source = null;
				Time target = null;
				texpr1 = (TreeExpression)expr.getHead ();
				ResultTime ri = ResultTime.init (m_getData, m_dc);
				source = ri.evaluateExpression (texpr1);
				// A null source time throws.
				if (source == null) {
					throw (new Exception ());
				} else {
					TreeExpression ti = (TreeExpression)texpr1.getNext ();
					Object[] ts = null;
					ti = (TreeExpression)ti.getHead ();
					while (ti != null) {
						int nt = ti.getNodeType ();
						if (nt == 5360) {
							ts = ((ExprListArray)ti).getValue ();
							// matchList casts the source to Time for type 5360. Single items
							// compare through equals on full millisecond values, as the time
							// comparisons do.
							if (matchList (source, ts, nt)) {
								m_result = true;
								break;
							}
						} else {
							target = ri.evaluateExpression (ti);
							if (target != null) {
								if (source.equals (target)) {
										m_result = true;
										break;
								}
							}
						}								
						ti = (TreeExpression)ti.getNext ();
					}
				}
			} break;

			case 5220 : { // datetime IN
				m_result = false;
				Timestamp source = null;
				Timestamp target = null;
				texpr1 = (TreeExpression)expr.getHead ();
				ResultDateTime ri = ResultDateTime.init (m_getData, m_dc);
				source = ri.evaluateExpression (texpr1);
				if (source == null) {
					throw (new Exception ());
				} else {
					// The other side may be an expression or an array
					TreeExpression ti = (TreeExpression)texpr1.getNext ();
					Object[] ds = null;
					ti = (TreeExpression)ti.getHead ();
					while (ti != null) {
						int nt = ti.getNodeType ();
						if (nt == 5380) {
							ds = ((ExprListArray)ti).getValue ();
							// Timestamp arrays are binary-searched. Single items match only when
							// equals holds, nanoseconds included.
							if (matchList (source, ds, nt)) {
								m_result = true;
								break;
							}					
						} else {
							target = ri.evaluateExpression (ti);
							if (target != null) {
								if (source.equals (target)) {
									m_result = true;
									break;
								}
							}
						}								
						ti = (TreeExpression)ti.getNext ();
					}
				}
			} break;

			case 5240 : { // date IN
				m_result = false;
				Date source = null;
				java.sql.Date target = null;
				texpr1 = (TreeExpression)expr.getHead ();
				ResultDate ri = ResultDate.init (m_getData, m_dc);
				source = ri.evaluateExpression (texpr1);
				if (source == null) {
					throw (new Exception ());
				} else {
					TreeExpression ti = (TreeExpression)texpr1.getNext ();
					Object[] ds = null;
					ti = (TreeExpression)ti.getHead ();
					while (ti != null) {
						int nt = ti.getNodeType ();
						if (nt == 5400) {
							ds = ((ExprListArray)ti).getValue ();
							// matchList casts the source to java.sql.Date for type 5400, so a
							// source of any other Date class fails that cast.
							if (matchList (source, ds, nt)) {
								m_result = true;
								break;
							}
						} else {
							target = ri.evaluateExpression (ti);
							if (target != null) {
								if (source.equals (target)) {
										m_result = true;
										break;
								}
							}
						}								
						ti = (TreeExpression)ti.getNext ();
					}
				}
			} break;

			case 5500 : { // group name IN
				// Checks whether the user belongs to one of the groups in the list parameter.
				// The world group always matches.
				
				m_result = false;
				AgiUser user = null;
				AgiGroup gp = null;
				String sSingleGroupName = null;
				TreeExpression trel = null;
				ResultString rds = null;
				
				texpr1 = (TreeExpression)expr.getHead (); 
				// When the head's native expression type is 7, the head is evaluated with
				// ResultUUID and the user is fetched by that id. Any other type is read as a name
				// string.
				if (texpr1.getNativeExpressionType () == 7) {
					// The user is referenced by id.
					ResultUUID idRes = ResultUUID.init (m_getData, m_dc);
					UUID userId = idRes.evaluateExpression (texpr1);
					if (userId == null)
						throw (new Exception ());
					user = m_getData.getUser (userId);					
				} else {
					rds = ResultString.init (m_getData, m_dc);
					String sourceUserName = rds.evaluateExpression (texpr1);
					if (sourceUserName == null) {
						throw (new Exception ());
					} else {
						// The name is rebuilt through AgoPrincipalName, and its qualified name
						// string is the lookup key. Group names below go through the same call
						// with the same arguments, so both lookups use one form.
						AgoPrincipalName apn = new AgoPrincipalName (sourceUserName, "\\", true, null, null);
						sourceUserName = apn.getQualifiedNameString ();
						user = m_getData.getUser (sourceUserName);
					}
				}
				
				// An unknown user throws, whether it was given by id or by name.
				if (user == null) {
					throw (new Exception ());
				}
				// Group names in the list are evaluated as strings even when the user is given by id.
				if (rds == null)
					rds = ResultString.init (m_getData, m_dc);
				
				// Cache the list of the user's groups.
				ArrayList myGroups = null;
				// The user's groups are collected once into a list, and every candidate group is
				// checked against it. If the enumeration is null, myGroups stays null and only the
				// world group can match.
				Enumeration e = user.enumerateGroups ();
				if (e != null)
					myGroups = Misc.enumToArrayList (e);
				texpr2 = (TreeExpression)texpr1.getNext (); 
				trel = (TreeExpression)texpr2.getHead (); 

				// The loop ends as soon as a group matches. Each branch assigns m_result from
				// matchUser, so a non-matching item leaves it false.
				while ((trel != null) && !m_result) {
					if (trel.getNodeType() == 5280) {
						Object[] os = ((ExprListArray)trel).getValue (); // a string array
						if (os != null) {
							for (int i = 0; i < os.length; i++) {
								// Group arrays are scanned linearly, unlike the binary search in
								// string IN, so they need no sort order. A group name that GetData
								// cannot find yields null, which matchUser rejects.
								sSingleGroupName = (String)os [i];
								AgoPrincipalName apng = new AgoPrincipalName (sSingleGroupName, "\\", true, null, null);
								gp = m_getData.getGroup (apng.getQualifiedNameString ());
								m_result  = matchUser (gp, myGroups);
								if (m_result)
									break;
							}
						}					
					} else if (trel.getNodeType () == 5750) {
						String valueList = rds.evaluateExpression ((TreeExpression)trel.getHead ());
						String[] svalue = null;
						ByteArrayInputStream sir = new ByteArrayInputStream (valueList.getBytes ("UTF-8"));
						ListParser lp = new ListParser (sir);
						try {
							svalue = lp.getList ();
						} catch (IOException ioe) {
							// ignore
						}
						if (svalue != null) {
							for (int i = 0; i < svalue.length; i++) {
								if (svalue [i] == null)
									break; // value list null terminated
								sSingleGroupName = new String (svalue [i].getBytes ("ISO-8859-1"), "UTF-8");
								AgoPrincipalName apng = new AgoPrincipalName (sSingleGroupName, "\\", true, null, null);
								gp = m_getData.getGroup (apng.getQualifiedNameString ());
								m_result = matchUser (gp, myGroups);						
								if (m_result)
									break;
							} // for				
						}
					} else if (trel.getNativeExpressionType () == 7) {
							m_result = false;
							ResultUUID ri = ResultUUID.init (m_getData, m_dc);
							UUID gia = ri.evaluateExpression (trel);
							// A null group id ends the whole list scan with false, even if later
							// items would have matched.
							if (gia == null)
								break;
							gp = m_getData.getGroup (gia);
							m_result  = matchUser (gp, myGroups);
					} else {
						// A single item is evaluated as a group name string, normalized and looked
						// up the same way as array entries.
						sSingleGroupName = rds.evaluateExpression (trel);
						AgoPrincipalName apng = new AgoPrincipalName (sSingleGroupName, "\\", true, null, null);
						gp = m_getData.getGroup (apng.getQualifiedNameString ());
						m_result = matchUser (gp, myGroups);
					}
					trel = (TreeExpression)trel.getNext ();
				} // while
			} break;

			case 5520 : { // string LIKE
				String target;
				String source;
				// c is the escape character passed to AgLike.evaluate. This default stays in place
				// when the escape operand is an empty string.
				char c = '\ue000'; 
				texpr1 = (TreeExpression)expr.getHead ();
				texpr2 = (TreeExpression)texpr1.getNext ();
				ResultString rstring = ResultString.init (m_getData, m_dc);
				source = rstring.evaluateExpression (texpr1);
				target = rstring.evaluateExpression (texpr2);
				if ((source == null) || (target == null))
					throw (new Exception ());
				// The escape operand is a third child, after the pattern. It must be non-null and
				// at most one character long, or the case throws.
				TreeExpression exprEscape = (TreeExpression)texpr2.getNext ();
				String sEscape = rstring.evaluateExpression (exprEscape);
				if (sEscape != null) {
					if (sEscape.length () > 1)
						throw (new Exception ());
					
					if (!sEscape.equals (""))
						c = sEscape.charAt (0);
					// AgLike.evaluate receives the value, the pattern and the escape character, in
					// that order.
					m_result = AgLike.evaluate (source, target, c);
				} else
					throw (new Exception ());
			} break;

			case 5640 : { // if-then-else
				// The three children come in order: the condition, the then branch and the else
				// branch. Only the chosen branch is evaluated.
				texpr1 = (TreeExpression)expr.getHead ();
				texpr2 = (TreeExpression)texpr1.getNext ();
				boolean option1 = evaluateExpression (texpr1);
				if (option1 == true) {
					m_result = evaluateExpression (texpr2);
				} else {
					texpr2 = (TreeExpression)texpr2.getNext ();
					m_result = evaluateExpression (texpr2);
				}
			} break;

			case 5800 : { // closed numeric range
				texpr1 = (TreeExpression)expr.getHead ();
				texpr2 = (TreeExpression)texpr1.getNext ();
				TreeExpression texprRangeUpper = (TreeExpression)texpr2.getNext ();
				ResultDouble rd = ResultDouble.init (m_getData, m_dc);
				double value = rd.evaluateExpression (texpr1);
				double lb = rd.evaluateExpression (texpr2);
				double ub = rd.evaluateExpression (texprRangeUpper);
				// A value or bound at or above Double.MAX_VALUE gives false. Both bounds are
				// inclusive: 5 in [5, 10] is true and 11 is false. When lb exceeds ub, no value
				// matches.
				if (value >= Double.MAX_VALUE || lb >= Double.MAX_VALUE || ub >= Double.MAX_VALUE)
					m_result = false;
				else if (value >= lb && value <= ub) {
					m_result = true;
				} else {
					m_result = false;
				}
			} break;

			case 5820 : { // closed integer range
				texpr1 = (TreeExpression)expr.getHead ();
				texpr2 = (TreeExpression)texpr1.getNext ();
				TreeExpression texprRangeUpper = (TreeExpression)texpr2.getNext ();
				ResultInt rd = ResultInt.init (m_getData, m_dc);
				int value = rd.evaluateExpression (texpr1);
				int lb = rd.evaluateExpression (texpr2);
				int ub = rd.evaluateExpression (texprRangeUpper);
				if  (value >= Integer.MAX_VALUE || lb >= Integer.MAX_VALUE || ub >= Integer.MAX_VALUE)
					m_result = false;
				else if (value >= lb && value <= ub) {
					m_result = true;
				} else {
					m_result = false;
				}
			} break;

			case 5840 : { // closed fixed range
				texpr1 = (TreeExpression)expr.getHead ();
				texpr2 = (TreeExpression)texpr1.getNext ();
				TreeExpression texprRangeUpper = (TreeExpression)texpr2.getNext ();
				ResultLong rd = ResultLong.init (m_getData, m_dc);
				long value = rd.evaluateExpression (texpr1);
				long lb = rd.evaluateExpression (texpr2);
				long ub = rd.evaluateExpression (texprRangeUpper);
				if  (value >= Long.MAX_VALUE || lb >= Long.MAX_VALUE || ub >= Long.MAX_VALUE)
					m_result = false;
				else if (value >= lb && value <= ub) {
					m_result = true;
				} else {
					m_result = false;
				}
			} break;

			case 5860 : { // closed decimal range
				texpr1 = (TreeExpression)expr.getHead ();
				texpr2 = (TreeExpression)texpr1.getNext ();
				TreeExpression texprRangeUpper = (TreeExpression)texpr2.getNext ();
				ResultDecimal rd = ResultDecimal.init (m_getData, m_dc);
				BigDecimal value = rd.evaluateExpression (texpr1);
				BigDecimal lb = rd.evaluateExpression (texpr2);
				BigDecimal ub = rd.evaluateExpression (texprRangeUpper); 
				if  ((value == null) || (lb == null) || (ub == null)) {
					m_result = false;
				} else {
					// The value must compare at least lb and at most ub, with scale ignored, so
					// 2.50 in [2.5, 3] is true. Null operands give false here, not an exception.
					int cmp = value.compareTo (lb);
					if (cmp >= 0) {
						cmp = value.compareTo (ub);
						if (cmp <= 0)
							m_result = true;
						else
							m_result = false;
					} else {
						m_result = false;
					}
				}				
			} break;

			case 5880 : { // closed string range
				texpr1 = (TreeExpression)expr.getHead ();
				texpr2 = (TreeExpression)texpr1.getNext ();
				TreeExpression texprRangeUpper = (TreeExpression)texpr2.getNext ();
				ResultString rd = ResultString.init (m_getData, m_dc);
				String value = rd.evaluateExpression (texpr1);
				String lb = rd.evaluateExpression (texpr2);
				String ub = rd.evaluateExpression (texprRangeUpper); 
				if ((value == null) || (lb == null) || (ub == null)) {
					m_result = false;
				} else {
					// Both bounds are inclusive under the AgCompare.evaluate ordering, and any
					// null operand gives false.
					int cmp = AgCompare.evaluate (value, lb);
					if (cmp >= 0) {
						cmp = AgCompare.evaluate (value, ub);
						if (cmp <= 0)
							m_result = true;
						else
							m_result = false;
					} else {
						m_result = false;
					}
				}
			} break;	

			case 5900 : { // closed time range
				texpr1 = (TreeExpression)expr.getHead ();
				texpr2 = (TreeExpression)texpr1.getNext ();
				TreeExpression texprRangeUpper = (TreeExpression)texpr2.getNext ();
				ResultTime rtime = ResultTime.init (m_getData, m_dc);
				Time value = rtime.evaluateExpression (texpr1);
				Time lb = rtime.evaluateExpression (texpr2);
				Time ub = rtime.evaluateExpression (texprRangeUpper);
				if ((value == null) || (lb == null) || (ub == null)) {
					m_result = false;
				} else if (areTimesEqual(value, lb) || areTimesEqual(value, ub)) {
					m_result = true;
				} else if (value.after (lb)) { 
					if (value.before (ub))
						m_result = true;
					else
						m_result = false;
				} else
					m_result = false;
			} break;

			case 5920 : { // closed datetime range
				texpr1 = (TreeExpression)expr.getHead ();
				texpr2 = (TreeExpression)texpr1.getNext ();
				TreeExpression texprRangeUpper = (TreeExpression)texpr2.getNext ();
				ResultDateTime rtime = ResultDateTime.init (m_getData, m_dc);
				Timestamp value = rtime.evaluateExpression (texpr1);
				Timestamp lb = rtime.evaluateExpression (texpr2);
				Timestamp ub = rtime.evaluateExpression (texprRangeUpper);
				if ((value == null) || (lb == null) || (ub == null)) {
					m_result = false;
				} else if (areTimestampsEqual(value, lb) || areTimestampsEqual(value, ub)) {
					m_result = true;
				} else if (value.after (lb)) { 
					if (value.before (ub))
						m_result = true;
					else
						m_result = false;
				} else
					m_result = false;
			} break;

			case 5940 : { // closed date range
				texpr1 = (TreeExpression)expr.getHead ();
				texpr2 = (TreeExpression)texpr1.getNext ();
				TreeExpression texprRangeUpper = (TreeExpression)texpr2.getNext ();
				ResultDate rtime = ResultDate.init (m_getData, m_dc);
				java.sql.Date value = rtime.evaluateExpression (texpr1);
				java.sql.Date lb = rtime.evaluateExpression (texpr2);
				java.sql.Date ub = rtime.evaluateExpression (texprRangeUpper);
				if ((value == null) || (lb == null) || (ub == null)) {
					m_result = false;
				} else if (areDatesEqual(value, lb) || areDatesEqual(value, ub)) {
					m_result = true;
				} else if (value.after (lb)) { 
					if (value.before (ub))
						m_result = true;
					else
						m_result = false;
				} else
					m_result = false;
			} break;

			case 6240 : { // binary value is null
				texpr1 = (TreeExpression)expr.getHead (); 
				// The head must be a column name node. The case is true only when GetData returns
				// null for that column.
				Object obj = m_getData.getData (((ExprName)texpr1).getColid ());
				if (obj == null)
					m_result = true;
				else 
					m_result = false;
			} break;

			case 6270 :
			case 6280 :
			case 6290 : {
				String sLeft = null;
				String sRight = null;
				ResultString rtime = ResultString.init (m_getData, m_dc);
				texpr1 = (TreeExpression)expr.getHead ();
				sLeft = rtime.evaluateExpression (texpr1);
				// A null left operand gives false, while a null right operand throws. Type 6290
				// tests endsWith, 6280 tests startsWith and 6270 tests equalsIgnoreCase.
				m_result = false;
				if (sLeft != null) {
					texpr2 = (TreeExpression)texpr1.getNext ();
					sRight = rtime.evaluateExpression (texpr2);
					// The final else pairs with the null check on sRight, not with the type tests,
					// so a null right operand throws.
					if (sRight != null)
						if (type == 6290)
							m_result = sLeft.endsWith (sRight);
						else if (type == 6280) 
							m_result = sLeft.startsWith (sRight);
						else
							m_result = sLeft.equalsIgnoreCase (sRight); 
					else
						throw (new Exception ());
				}
			} break;
			
			case 7100 : {
				texpr1 = (TreeExpression)expr.getHead ();
				// The single child's result is passed through unchanged.
				m_result = evaluateExpression (texpr1);
			} break;
				 
			default :
				break;
		} // switch type

		return (m_result);
	} // evaluateExpression

	private boolean areDatesEqual (java.sql.Date d1, java.sql.Date d2) {
		// The year, month and day fields are read through the deprecated Date getters, which use
		// the default time zone, and any time of day is ignored.
		if ((d1.getYear () == d2.getYear ()) &&
				(d1.getMonth () == d2.getMonth ()) &&
				(d1.getDate () == d2.getDate ()))
			return (true);
		else
			return (false);
	}
	
	private boolean areTimesEqual (Time time1, Time time2) {
		// Only the clock fields are compared; milliseconds and the date part are ignored.
		if ((time1.getHours () == time2.getHours ()) &&
				(time1.getMinutes () == time2.getMinutes ()) &&
				(time1.getSeconds () == time2.getSeconds()))
			return (true);
		else
			return (false);
	}
	
	private boolean areTimestampsEqual (Timestamp t1, Timestamp t2) {
		// Every calendar field down to nanoseconds must agree. Both sides are read in the same
		// default time zone.
		if ((t1.getYear () == t2.getYear ()) &&
				(t1.getMonth () == t2.getMonth ()) &&
				(t1.getDate () == t2.getDate ()) &&
				(t1.getHours () == t2.getHours ()) &&
				(t1.getMinutes () == t2.getMinutes ()) &&
				(t1.getSeconds () == t2.getSeconds ()) &&
				(t1.getNanos () == t2.getNanos ()))
				return (true);
			else 
				return (false);
	}
	
	/**
	* Checks if the input group is the world group or one of the input list of groups.
	*/
	private boolean matchUser (AgiGroup gp, ArrayList groups) {
		// A null group, such as one whose lookup failed, never matches. The world group matches
		// any user before the user's own groups are consulted. Otherwise the loop stops at the
		// first equal group in the list.
		boolean match = false;

		if (gp != null) {
			if (gp.equals (m_world))
				match = true;
			else {
				if (groups != null) {
					int count = groups.size ();
					for (int i = 0; (i < count) && !match; i++) {
						AgiGroup g = (AgiGroup)groups.get (i);
						if (gp.equals (g))
							match = true;
					} // for groups
				} // groups != null
			} // group equals world
		} // gp != null

		return (match);
	}

	/**
	* Checks if the input object is in the target <code>Object[]</code>
	* using a binary search algorithm. If the array is not sorted, this
	* method will not work correctly.
	*/
	private boolean matchList (Object source, Object[] target, int type) {
		int cmp = 0;
		int cmpInt = 0;
		int cmpBigInt = 0;
		int cmpDouble = 0;
		int cmpStr = 0;
		int cmpDate = 0;
		int cmpTime = 0;
		int cmpTimestamp = 0;
		int cmpDecimal = 0;
		int i, s;
		int num;
		int is = 0;
		long bs = 0L;
		double ds = 0.0;
		String ss = "";
		Date ts = null;
		java.sql.Date time1 = null;
		Timestamp ts2 = null;
		BigDecimal q = null;
		
		// The source is unboxed or cast once, by list type, before the search, and an unsupported
		// type code returns false at once. Each type expects its matching wrapper class; a
		// different class fails the cast.
		if (type == 5300) {
			is = ((Integer)source).intValue ();
		} else if (type == 5320) {
			bs = ((Long)source).longValue ();
		} else if (type == 5340) {
			q = (BigDecimal)source;
		} else if (type == 5260) {
			ds = ((Double)source).doubleValue ();
		} else if (type == 5280) { 
			ss = (String)source;
		} else if (type == 5400) {
			time1 = (java.sql.Date)source;
		} else if (type == 5360) {
			ts = (Time)source;
		} else if (type == 5380) {
			ts2 = (Timestamp)source;
		} else {
			return (false);
		}

		// Binary search over an ascending array, with i and s as inclusive bounds. Example: for
		// target {1, 3, 5, 7} and source 5, m = 1 gives 5 > 3 so i = 2, then m = 2 hits 5 and
		// returns true. An empty array skips the loop and returns false.
		num = target.length;
		i = 0;
		s = num - 1;
		while (i <= s) {
			int m = (i + s) >> 1;
			// Each case reduces the comparison of the source with the middle element to a sign in
			// cmp.
			switch (type) {
				case 5260 :
					double td = ((Double)target [m]).doubleValue ();
					if (ds == td)
						cmpDouble = 0;
					else if (ds < td)
						cmpDouble = -1;
					else 
						cmpDouble = 1; 
					cmp = cmpDouble;
					break;
				case 5300 :
					int ti = ((Integer)target [m]).intValue ();

					if (is == ti)
						cmpInt = 0;
					else if (is < ti)
						cmpInt = -1;
					else
						cmpInt = 1;
					cmp = cmpInt; 
					break;
				case 5320 :
					long tb = ((Long)target [m]).longValue ();
					if (bs == tb)
						cmpBigInt = 0;
					else if (bs < tb)
						cmpBigInt = -1;
					else
						cmpBigInt = 1;
					cmp = cmpBigInt;
					break;
				case 5340 :
					BigDecimal q2 = (BigDecimal)target [m];
					// Decimal elements are ordered by compareTo, so the array must be sorted by
					// numeric value regardless of scale.
					int ncmp = q.compareTo (q2);
					cmpDecimal = ncmp;
					cmp = cmpDecimal;
					break;
				case 5280 :
					// Strings use the same AgCompare ordering as the string comparisons above, so
					// arrays must be sorted by it.
					cmpStr = AgCompare.evaluate (ss, (String)target [m]);
					cmp = cmpStr;
					break;
				case 5400 :
					java.sql.Date td2 = (java.sql.Date)target [m];
					// Date, time and timestamp elements compare by equals first, then before. A
					// value that is neither equal nor before counts as after.
					if (time1.equals (td2))
						cmpDate = 0;
					else {
						boolean isLT = false;
						isLT = time1.before (td2);
						if (isLT)
							cmpDate = -1;
						else
							cmpDate = 1;
					}
					cmp = cmpDate;
					break;
				case 5360 :
					Time ts1 = (Time)target [m];
					if (ts.equals (ts1))
						cmpTime = 0;
					else {
						boolean isLT = false;
						isLT = ts.before (ts1);
						if (isLT)
							cmpTime = -1;
						else
							cmpTime = 1;
					}
					cmp = cmpTime;
					break;	
				case 5380 :
					Timestamp ts3 = (Timestamp)target [m];
					if (ts2.equals(ts3))
						cmpTimestamp = 0;
					else {
						boolean isTLT = ts2.before (ts3);
						if (isTLT)
							cmpTimestamp = -1;
						else
							cmpTimestamp = 1;						
					}
					cmp = cmpTimestamp;
					break;
				default :
					return (false);
			} // switch
			
			// A negative cmp means the source sorts before the middle element, so the upper bound
			// moves down. Zero returns true, and a positive cmp moves the lower bound up.
			if (cmp < 0) {
				s = m - 1;
			} else if (cmp <= 0)
				return (true); // case equal values
			else
				i = m + 1;
		} // while
		return (false); // no match
	} // matchlist
	
} // ResultBool
