/*
 * Checks that EJBXMLValidator accepts a well-formed descriptor and throws AgoException for one
 * that stops before its end tags.
 */
package com.syrorio.des.impl.ejbintrospect;

import static org.junit.Assert.fail;

import com.syrorio.rt.util.AgoException;

import java.io.File;
import java.io.StringReader;
import java.util.Vector;

import org.junit.Test;

public class EJBXMLValidatorTest
{
    /**
     * The DOCTYPE names the DTD in the project resources as a file URI relative to the working
     * directory.
     */
    private static final String DOCTYPE = "<!DOCTYPE ejb-jar SYSTEM \""
        + new File("src/main/resources/com/syrorio/des/impl/ejbintrospect/ejb-jar.dtd").toURI() + "\">";

    @Test
    public void aMalformedDescriptorFailsValidation() throws Exception
    {
        // The valid descriptor must construct without an exception.
        new EJBXMLValidator(new StringReader(DOCTYPE + "<ejb-jar><enterprise-beans/></ejb-jar>"), new Vector());
        try
        {
            new EJBXMLValidator(new StringReader(DOCTYPE + "<ejb-jar><enterprise-beans>"), new Vector());
            fail("a descriptor without its end tags passed validation");
        }
        catch (AgoException expected)
        {
        }
    }
}
