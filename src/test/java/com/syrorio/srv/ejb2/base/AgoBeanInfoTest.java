/*
 * Checks checkAccessToMethod against an access control list given as metadata: a bean with two
 * methods and one entry with EJBMethodIndex -1 and no identities. The server proxy gives null for
 * every call and dump is overridden empty, and calling method 1 as alice must throw
 * AccessRightsViolation.
 */
package com.syrorio.srv.ejb2.base;

import static org.junit.Assert.fail;

import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import org.junit.Test;

import com.syrorio.rt.util.MetaData;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.ambry.AccessRightsViolation;

/**
 * A bean's access control lists, as deployment writes them, decide who may call each method.
 */
public class AgoBeanInfoTest
{
    @Test
    public void defaultEntryWithoutIdentitiesExcludesEveryMethod() throws Exception
    {
        AgiHttpd server = (AgiHttpd) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { AgiHttpd.class }, (p, m, a) -> null);
        MetaData bean = new MetaData("EJBBean");
        bean.setValue("EJBName", "Account");
        bean.setValue("EJBMethodCount", 2);
        MetaData acl = new MetaData("EJBAccessControlList");
        MetaData entry = new MetaData("EJBAccessControlEntry");
        // As the test name has it, index -1 marks the default entry, which here names no identity.
        entry.setValue("EJBMethodIndex", -1);
        acl.addChild(entry);
        bean.addChild(acl);

        AgoBeanInfo info = new AgoBeanInfo(new AgoEJB2Container(server, null, null, "ejb2"), new HashMap(), new String[0], bean, getClass().getClassLoader()) {
            public void dump(PrintStream out) {}
        };
        try {
            // The second argument is a lambda giving the caller's name.
            info.checkAccessToMethod(1, () -> "alice");
            fail("a method under an empty default list is open");
        } catch (AccessRightsViolation expected) {
        }
    }
}
