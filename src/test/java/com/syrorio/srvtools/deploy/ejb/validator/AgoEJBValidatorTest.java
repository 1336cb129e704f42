/*
 * Each test builds an ejb-jar and a plan in a temporary folder. The jar's descriptor has a DOCTYPE
 * pointing at the local DTDs/j2ee-any.dtd, and the jar holds the class files of Hello, HelloHome
 * and the chosen bean. The plan names the session bean Hello. AgoEJBValidator is constructed on
 * the jar and the plan, validate runs, and the results and error flags are read. Construction
 * itself throws when the descriptor breaks the DTD's element order. The last test runs the
 * PvEJBValidator command with a plan whose doctype names deploy-ejb_1_1.dtd.
 */
package com.syrorio.srvtools.deploy.ejb.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.rt.util.AGC;
import com.syrorio.srvtools.deploy.AgoDeploymentException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ValidateEJB on a session bean jar, its descriptor read against the EJB 2.0 DTD, and its plan. */
public class AgoEJBValidatorTest
{
    public interface Hello extends javax.ejb.EJBObject
    {
        String greet(String name) throws java.rmi.RemoteException;
    }

    public interface HelloHome extends javax.ejb.EJBHome
    {
        Hello create() throws java.rmi.RemoteException, javax.ejb.CreateException;
    }

    public static class HelloBean implements javax.ejb.SessionBean
    {
        /**
         * greet matches the remote interface, and ejbCreate matches HelloHome.create.
         */
        public String greet(String name) { return name; }
        public void ejbCreate() {}
        public void setSessionContext(javax.ejb.SessionContext c) {}
        public void ejbRemove() {}
        public void ejbActivate() {}
        public void ejbPassivate() {}
    }

    /** Final, and without ejbCreate or greet. */
    public static final class BrokenBean implements javax.ejb.SessionBean
    {
        public void setSessionContext(javax.ejb.SessionContext c) {}
        public void ejbRemove() {}
        public void ejbActivate() {}
        public void ejbPassivate() {}
    }

    /** Defines finalize, with the usual protected modifier. */
    public static class FinalizingBean extends HelloBean
    {
        /**
         * Overriding finalize on a bean is enough for validation to report an error.
         */
        protected void finalize() {}
    }

    @Rule
    public TemporaryFolder m_dir = new TemporaryFolder();

    @BeforeClass
    public static void initCatalog()
    {
        // Runs once, before any test in this class.
        AGC.initFromApplication(null, null, new String[0]);
    }

    private String dtd()
    {
        // The path is resolved against the working directory, so the tests must run where DTDs
        // sits; the URI form serves as the DOCTYPE system id.
        return new File("DTDs/j2ee-any.dtd").getAbsoluteFile().toURI().toString();
    }

    private File jar(Class bean) throws Exception
    {
        // The default session element starts with ejb-name and then home, the order the DTD
        // expects.
        return jar(bean, "<ejb-name>Hello</ejb-name><home>" + HelloHome.class.getName() + "</home>");
    }

    /** The session element starts with nameAndHome. */
    private File jar(Class bean, String nameAndHome) throws Exception
    {
        return jar(bean, nameAndHome, "<remote>" + Hello.class.getName() + "</remote>");
    }

    /**
     * remote is placed right after nameAndHome; passing "" leaves the remote interface out.
     */
    private File jar(Class bean, String nameAndHome, String remote) throws Exception
    {
        String dd = "<?xml version=\"1.0\"?>\n<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN\" \"" + dtd() + "\">\n"
            + "<ejb-jar><enterprise-beans><session>" + nameAndHome + remote
            + "<ejb-class>" + bean.getName() + "</ejb-class><session-type>Stateless</session-type>"
            + "<transaction-type>Container</transaction-type></session></enterprise-beans></ejb-jar>";
        // The jar is named after the bean class, so each bean class can get only one jar per test.
        File jar = m_dir.newFile(bean.getSimpleName() + ".jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
        {
            out.putNextEntry(new ZipEntry("META-INF/ejb-jar.xml"));
            out.write(dd.getBytes(StandardCharsets.UTF_8));
            // Hello and HelloHome are always packed, followed by the bean. Each class's bytes are
            // read as a resource from the loader that defined it.
            for (Class c : new Class[] { Hello.class, HelloHome.class, bean })
            {
                String name = c.getName().replace('.', '/') + ".class";
                out.putNextEntry(new ZipEntry(name));
                try (InputStream in = c.getClassLoader().getResourceAsStream(name))
                {
                    out.write(in.readAllBytes());
                }
            }
        }
        return jar;
    }

    private File plan(String doctype) throws Exception
    {
        // newFile with no argument picks a fresh unique name.
        File plan = m_dir.newFile();
        // The plan lists one session bean, Hello, with JNDI name ejb/Hello, matching the
        // descriptor's ejb-name.
        Files.write(plan.toPath(), ("<?xml version=\"1.0\"?>\n" + doctype + "\n<ejbJarOptions><ejbJar><ejbJarName>beans.jar</ejbJarName>"
            + "<isEnabled>true</isEnabled><beansList><session><beanJNDIName>ejb/Hello</beanJNDIName>"
            + "<bean><beanName>Hello</beanName></bean></session></beansList></ejbJar></ejbJarOptions>").getBytes(StandardCharsets.UTF_8));
        return plan;
    }

    private boolean hasError(Class bean) throws Exception
    {
        AgoEJBValidator validator = new AgoEJBValidator(jar(bean), plan("<!DOCTYPE ejbJarOptions SYSTEM \"" + dtd() + "\">"), 0);
        validator.validate();
        // A run on a one-bean jar yields exactly two results: one for the jar and one for the
        // bean.
        assertEquals("the jar's result and the bean's", 2, validator.getValidationResult().length);
        return validator.hasError();
    }

    @Test
    public void aSoundBeanPassesAndAFaultyOneIsReported() throws Exception
    {
        assertFalse(hasError(HelloBean.class));
        // BrokenBean is final and lacks ejbCreate and greet.
        assertTrue(hasError(BrokenBean.class));
    }

    @Test
    public void aBeanDefiningFinalizeIsReported() throws Exception
    {
        assertTrue(hasError(FinalizingBean.class));
    }

    @Test
    public void aHomeWithoutItsComponentInterfaceIsReportedAndValidationGoesOn() throws Exception
    {
        // The descriptor has a home but no remote. Validation must finish without recording an
        // exception and still report an error.
        AgoEJBValidator validator = new AgoEJBValidator(jar(HelloBean.class, "<ejb-name>Hello</ejb-name><home>" + HelloHome.class.getName() + "</home>", ""),
            plan("<!DOCTYPE ejbJarOptions SYSTEM \"" + dtd() + "\">"), 0);
        validator.validate();
        assertNull(validator.getExceptionString(), validator.getExceptionString());
        assertTrue(validator.hasError());
    }

    @Test
    public void aDescriptorOutOfTheDTDsOrderIsRefused() throws Exception
    {
        // home comes before ejb-name, against the DTD, so the constructor fails while reading the
        // descriptor. Its message names the session element.
        File jar = jar(HelloBean.class, "<home>" + HelloHome.class.getName() + "</home><ejb-name>Hello</ejb-name>");
        try
        {
            new AgoEJBValidator(jar, plan("<!DOCTYPE ejbJarOptions SYSTEM \"" + dtd() + "\">"), 0);
            fail("validated");
        }
        catch (AgoDeploymentException ex)
        {
            assertTrue(ex.getMessage(), ex.getMessage().contains("\"session\""));
        }
    }

    @Test
    public void aPlanWithTheOlderDoctypeIsRedirected() throws Exception
    {
        File plan = plan("<!DOCTYPE ejbJarOptions SYSTEM \"deploy-ejb_1_1.dtd\">");
        // A copy of the DTD under the old name, next to the plan, lets the relative system id
        // resolve.
        Files.copy(new File("DTDs/j2ee-any.dtd").toPath(), new File(plan.getParentFile(), "deploy-ejb_1_1.dtd").toPath());
        // Positional arguments: the jar at 0 and the plan at 1.
        AgoArgument[] args = { new AgoArgument(0, AgoArgument.TYPE_FILE, jar(HelloBean.class)),
            new AgoArgument(1, AgoArgument.TYPE_FILE, plan) };
        assertEquals(31294, new PvEJBValidator().go(args));
    }
}
