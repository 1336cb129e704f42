package com.syrorio.des.impl.ejbintrospect;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;

import javax.ejb.deployment.ControlDescriptor;
import javax.ejb.deployment.SessionDescriptor;

import org.junit.Test;

public class PvConvertDescriptorTest
{
    public interface Greeter extends javax.ejb.EJBObject
    {
        String greet(String name) throws RemoteException;
    }

    @Test
    public void serializedSessionDescriptorBecomesEjbJarXml() throws Exception
    {
        SessionDescriptor sd = new SessionDescriptor();
        sd.setHomeInterfaceClassName("demo.GreeterHome");
        sd.setRemoteInterfaceClassName(Greeter.class.getName());
        sd.setEnterpriseBeanClassName("demo.GreeterBean");
        sd.setStateManagementType(SessionDescriptor.STATEFUL_SESSION);
        ControlDescriptor cd = new ControlDescriptor();
        cd.setMethod(Greeter.class.getMethod("greet", String.class));
        cd.setTransactionAttribute(ControlDescriptor.TX_REQUIRES_NEW);
        sd.setControlDescriptors(new ControlDescriptor[] { cd });
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(sd);
        out.close();

        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        String xml = new String(new PvConvertDescriptor().buildDescriptor(new ObjectInputStream[] { in }), "UTF-8");
        assertTrue(xml, xml.contains("<!DOCTYPE ejb-jar"));
        assertTrue(xml, xml.replaceAll("\\s", "").contains("<session><ejb-name>PvConvertDescriptorTest$Greeter</ejb-name>"));
        assertTrue(xml, xml.replaceAll("\\s", "").contains("<session-type>Stateful</session-type>"));
        assertTrue(xml, xml.replaceAll("\\s", "").contains("<method-name>greet</method-name><method-param>java.lang.String</method-param></method><trans-attribute>RequiresNew</trans-attribute>"));
    }
}
