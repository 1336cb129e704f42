/*
 * Checks that EJBDeploymentDesc reads an ejb-jar.xml from a Reader into a bean model. Parse
 * problems are collected as ErrorDesc entries in the given Vector, and the constructor does not
 * throw for them. The XML it writes back must read again without errors.
 */
package com.syrorio.des.impl.ejbintrospect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrorio.rt.util.MetaData;
import com.syrorio.shr.util.ErrorDesc;

import java.io.StringReader;
import java.util.Vector;

import org.junit.Test;

/** An ejb-jar.xml without a DOCTYPE, read the way Jar reads a stored descriptor. */
public class EJBDeploymentDescTest
{
    /**
     * The env-entry is typed java.lang.Integer, and the description holds an escaped ampersand
     * that must stay escaped when written back.
     */
    private static final String SESSION = "<?xml version=\"1.0\"?>\n<ejb-jar>\n<enterprise-beans>\n<session>"
        + "<description>Tom &amp; Jerry</description><ejb-name>Greeter</ejb-name>"
        + "<home>demo.GreeterHome</home><remote>demo.Greeter</remote><ejb-class>demo.GreeterBean</ejb-class>"
        + "<session-type>Stateless</session-type><transaction-type>Container</transaction-type>"
        + "<env-entry><env-entry-name>count</env-entry-name><env-entry-type>java.lang.Integer</env-entry-type>"
        + "<env-entry-value>5</env-entry-value></env-entry></session>\n</enterprise-beans>\n</ejb-jar>\n";

    private static EJBDeploymentDesc read(String xml, Vector errs) throws Exception
    {
        // The first argument is passed as null, and the root is a fresh EJBJar MetaData node; any
        // errors are appended to errs.
        return new EJBDeploymentDesc(null, new StringReader(xml), new MetaData("EJBJar"), errs);
    }

    @Test
    public void aTypedEnvironmentEntryAndAnAmpersandSurviveTheStoredDescriptor() throws Exception
    {
        Vector errs = new Vector();
        EJBDeploymentDesc desc = read(SESSION, errs);
        assertEquals(errs.toString(), 0, errs.size());
        EJBBean bean = desc.getJarDesc().getEJBBeans().findEJBBean("Greeter");
        // The environment value reads back as the string 5, even though its type is Integer.
        assertEquals("5", bean.getEnvironment().getEJBPropertyValue("count"));

        String xml = desc.getXML();
        assertTrue(xml, xml.contains("<description>Tom &amp; Jerry</description>"));
        // The same errs vector is reused, so a size still 0 shows that the written XML read back
        // with no errors.
        read(xml, errs);
        assertEquals(errs.toString(), 0, errs.size());
    }

    @Test
    public void aParseErrorIsReportedAtTheLineOfTheUsersFile() throws Exception
    {
        Vector errs = new Vector();
        read("<?xml version=\"1.0\"?>\n<ejb-jar>\n<enterprise-beans></ejb-jar>\n", errs);
        assertTrue(errs.toString(), errs.size() > 0);
        String msg = ((ErrorDesc) errs.elementAt(0)).getMessage();
        assertTrue(msg, msg.contains(" line 3 "));
    }
}
