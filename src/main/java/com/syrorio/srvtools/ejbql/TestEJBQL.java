/*
 * Translates a fixed list of EJB-QL queries into SQL and prints the result of each, as a manual
 * check of the parser. main loads entity metadata, builds one shared EjbQLDriver, then runs each
 * query through testcol or testset. Those differ only in the return-type name handed to the
 * driver: a Vector class name or "java.util.Set". Both print the EJB-QL, generated SQL, result EJB
 * name and parameter mapping. m_meta and m_driver must be set before any test call. Syntax errors
 * are reported and the run continues; any other exception ends main.
 */
package com.syrorio.srvtools.ejbql;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.shr.ejb2.api.AgiEJBSqlHandler;
import com.syrorio.shr.ejb2.sql.Sybase.AdaptiveServerAllValuesHandler;

import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

/**
 * Exercise the EJB-QL parsing and result generation for various
 * conditions. The current set of tests uses the Adaptive Server
 * SQL Handler.
 */

class TestEJBQL
{
	/**
	 * Set once in main and kept only for building the driver.
	 */
	static MetaData m_meta ;
	static EjbQLDriver m_driver ;
	public static void main(String args[]) throws Exception
{

	// One Java type name per positional input parameter, in order, so ?1 and ?2 both take Integer.
	String paramtypes[] = new String[] { "java.lang.Integer", "java.lang.Integer" } ;
	String mdFile = "d:\\ejb2.meta" ;

	// Entity names and paths such as o.customer.address in the queries are resolved against this
	// metadata.
	m_meta = MetaDataParser.fromFileNE(mdFile);

	ClassLoader cl = (new TestEJBQL()).getClass().getClassLoader() ; 

	// Every testcol and testset call reuses this driver, so all queries are translated against the
	// same metadata and class loader.
	m_driver = new EjbQLDriver(m_meta, cl) ;


	//try to make dup
	testset("SELECT DISTINCT OBJECT(c) FROM CustomerEJB AS c, IN (c.order) AS o WHERE (o.orderStatus = 1)");

	// simple condition
	testset("SELECT OBJECT(o) FROM OrderEJB AS o WHERE o.orderStatus = 1");
	testset("Select distinct object(o) from OrderEJB as o where o.customer.custNumber = 14");
	testset("Select distinct object(o) from OrderEJB as o, CustomerEJB as c where o.customer.custNumber = 14");
	testset("Select distinct object(o) from OrderEJB as o where o.customer.address.addrNumber = 14");
	testset("SELECT OBJECT(o) FROM OrderEJB AS o WHERE o.customer.address.addrNumber = 14 AND o.customer.custNumber = 18");
	testcol("SELECT OBJECT(o) FROM OrderEJB AS o WHERE o.customer.address.addrNumber = 14 AND o.customer.custName = 'jones'");
	testcol("SELECT OBJECT(o) FROM OrderEJB AS o, OrderEJB AS o2 WHERE o.customer.address.addrNumber = 14 AND o2.customer.custName = 'jones'");

	testset("SELECT OBJECT(o) FROM OrderEJB AS o WHERE o.customer.custNumber NOT BETWEEN 14 AND 19");
	testset("SELECT Object(c) from CustomerEJB as c where c.custName IN ('jones', 'smith', 'doe')");
	
	testcol("SELECT Object(c) from CustomerEJB as c where c.custName IS NOT NULL");
	testset("SeLeCt ObJeCt(o) FrOm OrderEJB AS o WHERE o.customer IS NULL");
	testset("SELECT DISTINCT OBJECT(c) FROM CustomerEJB AS c, IN (c.order) AS o WHERE (o.orderStatus = 1)");	
	testcol("select object(o) from OrderEJB as o, in (o.product) as p where p.prodName = 'foo'");

	testcol("select distinct object(c) from CustomerEJB as c WHERE c.order is empty");
	testcol("select distinct object(c) from CustomerEJB as c WHERE c.order is not empty");
	testset("select distinct object(c) from OrderEJB as o, CustomerEJB as c WHERE o member of c.order");
	testset("select distinct object(c) from OrderEJB as o, CustomerEJB as c WHERE o not member of c.order");

	testcol("SELECT OBJECT(o) FROM OrderEJB AS o WHERE o.customer.custName = concat( 'jones', o.customer.custName )");
	testcol("SELECT OBJECT(o) FROM OrderEJB AS o WHERE Substring( o.customer.custName, 0, 5 ) = 'jones'");
	testset("SELECT OBJECT(o) FROM OrderEJB AS o WHERE length( o.customer.custName ) = 5");
	testset("SELECT OBJECT(o) FROM OrderEJB AS o WHERE locate( o.customer.custName, 'xx' ) = 5");
	testset("SELECT OBJECT(o) FROM OrderEJB AS o WHERE locate( o.customer.custName, 'xx', 2 ) = 5");


	// join
	testcol("Select Object(c) from CustomerEJB as c, OrderEJB as o where o.customer = c");
	// input params
	testset("Select Object(o) FROM OrderEJB AS o where o.customer.address.addrNumber = ?1 AND o.customer.custNumber = ?2",paramtypes);

	// Selects a single field rather than OBJECT(...), so the result is a value column rather than
	// an entity.
	testcol("SELECT DISTINCT o.orderStatus FROM OrderEJB as o");

	// The doubled single quote is the EJB-QL escape for a quote inside a string literal, giving
	// the name joe's.
	testset("select object(o) from OrderEJB as o where o.customer.custName = 'joe''s'");

	testset("Select object(c) from CustomerEJB as c where LOCATE( 'ev', c.custName, 1 ) = 3");


	// complex return types
	testset("SELECT c.address FROM CustomerEJB AS C where c.custName IN ('jones', 'smith')");
	testset("Select Distinct Object(c) From CustomerEJB c, OrderEJB o Where ?1 Member c.order",paramtypes);
	testset("Select Distinct Object(c) From CustomerEJB c, OrderEJB o Where ?1 Not Member c.order",paramtypes);



}

// display any positional parameter mappings
private static void printParams(EjbQLResult result)
{
	// Entry i pairs parameter position i with the EJB-QL input parameter number it takes its value
	// from. An empty array prints only the blank separator line.
	int pp[] = result.getParamNums() ;
	for(int i=0;i<pp.length;i++)
	{
		System.out.println("  Param [" + i + "] comes from input param " + pp[i]) ;
	}
	System.out.println("") ;

}
private static void testcol(String ejbql) throws Exception
{
	// A null parameter-type array is passed for queries with no ?n parameters.
	testcol(ejbql, null) ;
}
private static void testcol(String ejbql, String [] paramtypes) throws Exception
{
try
{
	// The Vector is used only to produce the class name java.util.Vector, which is passed as the
	// requested return type.
	Collection col = new Vector() ;
	// A fresh handler is built per query, so no handler state carries over between tests.
	AgiEJBSqlHandler sqlh = new AdaptiveServerAllValuesHandler() ;
	EjbQLResult result = m_driver.getResult(ejbql,  col.getClass().getName(), sqlh, paramtypes) ;
	System.out.println("Returning COLLECTION") ;
	System.out.println("EJBQL is: " + ejbql) ;
	System.out.println("SQL is: " + result.getSQL()) ;
	System.out.println("resultEJBName is: " + result.resultEJBName()) ;
	printParams(result) ;
}
catch(EJBQLInvalidSyntaxException ex)
{
	// Only syntax errors are caught here. The message and root cause are printed, and main goes on
	// to the next query.
	System.out.println("!!! EJBQL Invalid Syntax Exception: " + ex.getMessage()) ;
	System.out.println(" root cause:") ;
	ex.getRootCause().printStackTrace() ;
}
}
private static void testset(String ejbql) throws Exception
{
	testset(ejbql, null) ;
}
private static void testset(String ejbql, String [] paramtypes) throws Exception
{
try
{
	new HashSet() ;
	AgiEJBSqlHandler sqlh = new AdaptiveServerAllValuesHandler() ;
	// The return type is given as a literal class name here, whereas testcol derives its name from
	// a Vector instance.
	EjbQLResult result = m_driver.getResult(ejbql,  "java.util.Set", sqlh, paramtypes) ;
	System.out.println("Returning SET") ;
	System.out.println("EJBQL is: " + ejbql) ;
	System.out.println("SQL is: " + result.getSQL()) ;
	System.out.println("resultEJBName is: " + result.resultEJBName()) ;
	printParams(result) ;

}
catch(EJBQLInvalidSyntaxException ex)
{
	System.out.println("!!! EJBQL Invalid Syntax Exception: " + ex.getMessage()) ;
	System.out.println(" root cause:") ;
	ex.getRootCause().printStackTrace() ;
}
}

}
