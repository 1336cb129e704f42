/*
 * Checks PvConvertDescriptor.buildDescriptor, which reads serialized EJB 1.0 deployment
 * descriptors from object streams and returns ejb-jar.xml as bytes. Each test builds a
 * SessionDescriptor for the Greeter remote interface with one control descriptor on greet. It then
 * serializes the descriptor into memory, converts it and checks the XML. Whitespace is stripped
 * before most checks, so layout does not matter.
 */
package com.syrorio.des.impl.ejbintrospect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.util.Properties;

import javax.ejb.deployment.ControlDescriptor;
import javax.ejb.deployment.SessionDescriptor;

import org.junit.Test;

public class PvConvertDescriptorTest
{
    /**
     * A real remote interface is needed so that getMethod can supply the Method object for the
     * control descriptor.
     */
    public interface Greeter extends javax.ejb.EJBObject
    {
        String greet(String name) throws RemoteException;
    }

    /** A session descriptor for Greeter whose greet method has the given transaction attribute. */
    private static SessionDescriptor greeter(int transactionAttribute) throws Exception
    {
        SessionDescriptor sd = new SessionDescriptor();
        sd.setHomeInterfaceClassName("demo.GreeterHome");
        sd.setRemoteInterfaceClassName(Greeter.class.getName());
        sd.setEnterpriseBeanClassName("demo.GreeterBean");
        ControlDescriptor cd = new ControlDescriptor();
        cd.setMethod(Greeter.class.getMethod("greet", String.class));
        cd.setTransactionAttribute(transactionAttribute);
        // The single control descriptor gives only greet the chosen transaction attribute.
        sd.setControlDescriptors(new ControlDescriptor[] { cd });
        return sd;
    }

    /** Serializes the descriptor as EJB 1.0 stored it and converts it to ejb-jar.xml. */
    private static String convert(SessionDescriptor sd) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(sd);
        // Closing flushes the object stream, so the byte array holds the complete serialized
        // object before it is read back.
        out.close();

        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // The converter takes an array of streams, one per descriptor; its output bytes are
        // decoded as UTF-8.
        return new String(new PvConvertDescriptor().buildDescriptor(new ObjectInputStream[] { in }), "UTF-8");
    }

    @Test
    public void serializedSessionDescriptorBecomesEjbJarXml() throws Exception
    {
        SessionDescriptor sd = greeter(ControlDescriptor.TX_REQUIRES_NEW);
        sd.setStateManagementType(SessionDescriptor.STATEFUL_SESSION);
        String xml = convert(sd);
        assertTrue(xml, xml.contains("<!DOCTYPE ejb-jar"));
        // The ejb-name is the remote interface's class name without its package, with the
        // nested-class $ kept.
        assertTrue(xml, xml.replaceAll("\\s", "").contains("<session><ejb-name>PvConvertDescriptorTest$Greeter</ejb-name>"));
        assertTrue(xml, xml.replaceAll("\\s", "").contains("<session-type>Stateful</session-type>"));
        // TX_REQUIRES_NEW on greet becomes a method entry listing its parameter type, followed by
        // the RequiresNew attribute.
        assertTrue(xml, xml.replaceAll("\\s", "").contains("<method-name>greet</method-name><method-param>java.lang.String</method-param></method><trans-attribute>RequiresNew</trans-attribute>"));
    }

    @Test
    public void aBeanManagedMethodMakesABeanManagedSessionAndEnvironmentTextIsEscaped() throws Exception
    {
        SessionDescriptor sd = greeter(ControlDescriptor.TX_BEAN_MANAGED);
        Properties env = new Properties();
        env.setProperty("greeting", "Tom & Jerry <3");
        sd.setEnvironmentProperties(env);
        String xml = convert(sd);
        // One bean-managed method makes the whole session Bean-managed, and no trans-attribute is
        // written at all.
        assertTrue(xml, xml.replaceAll("\\s", "").contains("<transaction-type>Bean</transaction-type>"));
        assertFalse(xml, xml.contains("<trans-attribute>"));
        // The ampersand and less-than in the environment value must be written as entities.
        assertTrue(xml, xml.contains("<env-entry-value>Tom &amp; Jerry &lt;3</env-entry-value>"));
    }
}
