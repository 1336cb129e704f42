package com.syrorio.srvtools.ejbql;

import java.util.Vector;

/**
 * This class holds the results of parsing EJBQL code.  It contains or specifies:
 *  1. SQL statement to run
 *  2. The position and type of input parameters
 * 
 * <b>Any additional information that needs to be passed
 * from the EJBQL parser to the runtime "invoker" engine, should be put here.</b>
 */
public class
EjbQLResult
{
	/**
	 * The three parameter vectors are parallel: entry i of each describes the same parameter. Only
	 * addParam writes them, which keeps their lengths equal.
	 */
	String m_sql;		
	Vector m_paramNum;
	Vector m_paramType;
	Vector m_paramEJBName;

    String m_resultEJBName;
/**
 * The SQL stays null until setSQL is called.
 */
public EjbQLResult()
{
	m_paramNum  = new Vector(0);
	m_paramType = new Vector(0);
	m_paramEJBName = new Vector(0);
}

public EjbQLResult(String sql)
{
	m_sql = sql;
	m_paramNum  = new Vector(0);
	m_paramType = new Vector(0);
	m_paramEJBName = new Vector(0);
}

protected void
addParam(int paramNum, String paramType, String paramEJBName)
{
    // Appends unconditionally, so a repeated parameter number produces repeated entries in call
    // order.
    m_paramNum.addElement(new Integer(paramNum));
    m_paramType.addElement(paramType);
    m_paramEJBName.addElement(paramEJBName);
}

/**
 * Each getter builds a new array, so changes to it do not affect this result.
 */
public String []
getParamEJBName()
{
    String [] names = new String[m_paramEJBName.size()];
    for (int i=0; i < m_paramEJBName.size(); i++)
    {
        names[i] = (String) m_paramEJBName.elementAt(i);
    }
    return names;
}
public int []
getParamNums()
{
	int [] nums = new int[m_paramNum.size()];
	for (int i=0; i < m_paramNum.size(); i++)
	{
		nums[i] = ((Integer)m_paramNum.elementAt(i)).intValue();
	}
	return nums;
}

public String []
getParamTypes()
{
	String [] types = new String[m_paramType.size()];
	for (int i=0; i < m_paramType.size(); i++)
	{
		types[i] = (String) m_paramType.elementAt(i);
	}
	return types;
}

public String getSQL()
{
	return m_sql;
}

public String resultEJBName()
{
	return m_resultEJBName;
}

public void setResultEJBName(String name)
{
	m_resultEJBName = name;
}

protected void
setSQL(String sql)
{
	m_sql = sql;
}

}
