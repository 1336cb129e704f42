package com.syrorio.srvtools.ejbql;

import antlr.CommonAST;
import antlr.collections.AST;

import java.util.HashMap;
import java.util.Map;

/**
 * Tree node that also carries a Symbol and a navigation map, which is created on first use.
 * Equality compares whole trees, and hashCode is built from the type, the text and every child in
 * turn.
 */
public class EjbQLAST extends CommonAST
{
	Symbol symbol;
	Map    navMap;

	public boolean equals(Object obj)
	{
		// Any argument that is not an EjbQLAST throws ClassCastException here.
		return equalsTree((EjbQLAST)obj);
	}

	public Map getNavigationMap()
	{
		if (navMap == null)
		{
			navMap = new HashMap(10);
		}
		return navMap;
	}

	public Symbol getSymbol()
	{
		return symbol;
	}

	public int hashCode()
	{
		// For example, type 16 (IDENT) with text "x" starts at 16*31 + 120 = 616. Each child then
		// gives hash*31 + childHash, and children hash their own subtrees the same way.
		int hashCode = getType() * 31 + getText().hashCode();
		for (AST child = getFirstChild(); child != null; child = child.getNextSibling())
		{
			hashCode = hashCode * 31 + child.hashCode();
		}
		return hashCode;
	}

	/**
	 * Overridden from CommonAST, tree passed in must be an instance of EjbQLAST or bad casting error will result
	 */
	public void initialize(AST t) {
		super.initialize(t);
		// Copies the symbol as well as the node. Since setSymbol also resets the text, a copied
		// node keeps both the symbol and its name.
		setSymbol(((EjbQLAST)t).getSymbol());
	}

	public void printTree()
	{
		if (getFirstChild() != null)
		{
			System.out.print("#( " + this + "[" + getType() + "," + getText() + "," + getSymbol() + "] ");
			for (EjbQLAST child = (EjbQLAST)getFirstChild(); child != null; child = (EjbQLAST)child.getNextSibling())
			{
				child.printTree();
			}
			System.out.print(") ");
		}
		else
		{
			System.out.print(this + "[" + getType() + "," + getText() + "," + getSymbol() + "] ");
		}
	}

	public void setNavigationMap(Map map)
	{
		navMap = map;
	}

	public void setSymbol(Symbol s)
	{
		symbol = s;
		if (s != null)
		{
			// The node's text then follows the symbol's name. A null symbol leaves the text as it
			// was.
			this.setText(s.getName());
		}
	}
}
