/*
 * Checks that an EjbQLDriver built once from orders.meta turns EJB-QL finder queries into SQL text
 * through the Cloudscape handler. Every test goes through sql(), which uses the shared static
 * driver, so readMetaData must run first; JUnit runs @BeforeClass methods before any test. The
 * tests cover exact SQL and parameter order along a path, DISTINCT for Set results, link-table
 * joins for IN members, operator precedence and syntax errors.
 */
package com.syrorio.srvtools.ejbql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.shr.ejb2.sql.Informix.CloudscapeAllValuesHandler;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** EJB-QL to SQL over orders.meta: customers with orders (1:N), an address (1:1), products (M:N). */
public class EjbQLDriverTest
{
    /**
     * Set once by readMetaData and read by every test; it stays null if setup fails.
     */
    private static EjbQLDriver s_driver;

    @BeforeClass
    public static void readMetaData() throws Exception
    {
        // Finds orders.meta next to this class on the classpath; the File conversion works only
        // when the resource is a plain file and not inside a jar.
        File meta = new File(EjbQLDriverTest.class.getResource("orders.meta").toURI());
        s_driver = new EjbQLDriver(MetaDataParser.fromFile(meta.getPath()), EjbQLDriverTest.class.getClassLoader());
    }

    private static EjbQLResult sql(String ejbql, String returnType, String[] params) throws Exception
    {
        // Each call gets a new handler; params holds the type names of the finder arguments in ?1,
        // ?2 order, and is null when the query has none.
        return s_driver.getResult(ejbql, returnType, new CloudscapeAllValuesHandler(), params);
    }

    @Test
    public void finderParametersBecomePositionalParametersAlongAPath() throws Exception
    {
        EjbQLResult r = sql("Select Object(o) FROM OrderEJB AS o where o.customer.address.addrNumber = ?2 AND o.customer.custNumber = ?1",
            "java.util.Collection", new String[] { "java.lang.Integer", "java.lang.Integer" });
        // Each step of o.customer.address adds a table, aliased t1, t2 and t3 in path order. The
        // join conditions come first, in their own group, and are ANDed with the query's own
        // conditions.
        assertEquals("SELECT t1.\"ORDERID\" , t1.\"ORDERSTATUS\" , t1.\"CUSTID\" FROM \"ORDERS\" t1 , \"CUSTOMER\" t2 , \"ADDRESS\" t3"
            + " WHERE ( ( t1.\"CUSTID\" = t2.\"CUSTNUMBER\" AND t2.\"ADDRID\" = t3.\"ADDRNUMBER\" )"
            + " AND ( t3.\"ADDRNUMBER\" = ? AND t2.\"CUSTNUMBER\" = ? ) )", r.getSQL().trim());
        // For each ? in SQL order, this gives the finder argument that fills it. Here the first ?
        // came from ?2 and the second from ?1, so a caller binds argument 2 first.
        assertArrayEquals(new int[] { 2, 1 }, r.getParamNums());
        assertEquals("OrderEJB", r.resultEJBName());
    }

    @Test
    public void aSetResultIsDistinctAndACollectionIsNot() throws Exception
    {
        String q = "SELECT OBJECT(o) FROM OrderEJB AS o WHERE o.orderStatus = 1";
        assertTrue(sql(q, "java.util.Set", null).getSQL().startsWith("SELECT DISTINCT "));
        assertTrue(sql(q, "java.util.Collection", null).getSQL().startsWith("SELECT t1."));
    }

    @Test
    public void collectionMembersJoinThroughTheLinkTable() throws Exception
    {
        String s = sql("select object(o) from OrderEJB as o, in (o.product) as p where p.prodName = 'it''s'", "java.util.Collection", null).getSQL();
        // For the M:N relation, ORDER_PRODUCT is listed last as t3, but the join runs t1 to t3 to
        // t2. The doubled quote passes through unchanged; s is the message shown on failure.
        assertTrue(s, s.contains("FROM \"ORDERS\" t1 , \"PRODUCT\" t2 , \"ORDER_PRODUCT\" t3"
            + " WHERE ( ( t1.\"ORDERID\" = t3.\"ORDERID\" AND t3.\"PRODID\" = t2.\"PRODID\" ) AND t2.\"PRODNAME\" = 'it''s' )"));
    }

    @Test
    public void andBindsTighterThanOrAndTimesTighterThanPlus() throws Exception
    {
        String s = sql("SELECT OBJECT(o) FROM OrderEJB AS o WHERE o.orderStatus = 1 OR o.orderStatus = 2 AND o.orderId > 3 + 4 * 5",
            "java.util.Collection", null).getSQL();
        // Every binary operation is wrapped in parentheses, so the grouping is visible: 4 * 5 is
        // grouped first, and AND binds its operands before OR, giving a OR (b AND c).
        assertTrue(s, s.contains("WHERE ( t1.\"ORDERSTATUS\" = 1 OR ( t1.\"ORDERSTATUS\" = 2 AND t1.\"ORDERID\" > ( 3 + ( 4 * 5 ) ) ) )"));
    }

    @Test
    public void aSyntaxErrorIsReported() throws Exception
    {
        try
        {
            sql("SELECT OBJECT(o) FRUM OrderEJB AS o", "java.util.Collection", null);
            // Reached only if the misspelled keyword was accepted.
            fail();
        }
        catch (EJBQLInvalidSyntaxException e)
        {
            // The message gives the expected keyword in lower case and double quotes, and the
            // token found as written in single quotes.
            assertTrue(e.getMessage(), e.getMessage().contains("expecting \"from\", found 'FRUM'"));
        }
    }
}
