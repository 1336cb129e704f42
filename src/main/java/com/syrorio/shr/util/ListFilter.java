/*
 * Keeps, in input order, the values whose toString text satisfies an expression. Each value's text
 * is set as the name on one argument object and evaluated with a shared static handler; the List
 * overload converts to an array first, and main runs this from the command line.
 */
package com.syrorio.shr.util;

import com.syrorio.rt.util.Misc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//
// Utility to filter a list of values based on an expression.
//
public class ListFilter  {

//
// Filter the array based on an expression. Return an array of the values
// that match. 
//
public static ArrayList filter(Object[] values, String expr, 
                               boolean doSimpleEquals) {
  ExprEvaluator e = new ExprEvaluator(expr);
  ExprEvalArgs args = new ExprEvalArgs(e, doSimpleEquals);
  ArrayList res = new ArrayList();
  for (int i=0; i < values.length; i++ ) {
    // A null element throws NullPointerException here.
    args.setName(values[i].toString());
    if (e.eval(m_handler, args)) res.add(values[i]);
  }
  return res;
}

public static ArrayList filter(List values, String expr, boolean doSimpE ) {
  if (values.size() == 0) {
    return new ArrayList();
  } else {
    // The array is typed by the first element's runtime class.
    Class c = values.get(0).getClass();
    return filter(Misc.listToArray(values, c), expr, doSimpE);
  }
}

private static StrExprHandler m_handler = new StrExprHandler();

public static void main(String[] args) {
  if (args.length >= 2) {
    // The last argument is the pattern; all earlier ones are the values.
    ArrayList matches = ListFilter.filter(
      Arrays.copyOfRange(args, 0, args.length-1), args[args.length-1], false);
    System.out.println("Matches:");
    int count = matches.size();
    for (int i = 0; i < count; i++) {
      System.out.println("\t" + matches.get(i) );
    }
  } 
  else 
    System.out.println(
      "Usage: java com.syrorio.shr.util.ListFilter strings... pattern");
  }

}
