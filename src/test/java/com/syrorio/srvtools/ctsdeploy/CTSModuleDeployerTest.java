/*
 * Builds an EAR that holds two modules of the same kind, plus a runtime XML file with one entry
 * per module, and wraps both in DeploymentInfo. It checks that CTSWARDeployer and CTSCARDeployer
 * each build a plan from the entry for their own module. Both tests pick the second module, so a
 * deployer that took the first entry would fail. The files live in a TemporaryFolder that JUnit
 * renews for each test.
 */
package com.syrorio.srvtools.ctsdeploy;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.cts.porting.DeploymentInfo;

/**
 * The harness deploys an EAR through CTSEARDeployer, which takes each web module's plan from
 * CTSWARDeployer and each client module's plan from CTSCARDeployer.
 */
public class CTSModuleDeployerTest
{
    @Rule
    public TemporaryFolder m_dir = new TemporaryFolder();

    @Test
    public void aWebModulePlanTakesTheRuntimeEntryOfItsOwnWar() throws Exception
    {
        // Both wars hold the same web.xml; only their runtime entries differ, giving a and b
        // different context roots.
        DeploymentInfo info = ear("WEB-INF/web.xml", "<web-app/>", "a.war", "b.war",
            "<web name=\"a.war\" context-root=\"/alpha\"/><web name=\"b.war\" context-root=\"/beta\"/>");
        // A web module element names its war in a web-uri child.
        Element module = new Element("web");
        module.addContent(new Element("web-uri").setText("b.war"));
        CTSWARDeployer deployer = new CTSWARDeployer(null, null);
        // init receives the whole EAR's info and the element of the one module to plan.
        deployer.init(info, module);

        Element plan = deployer.getDeploymentPlan();
        assertEquals("b.war", plan.getChildText("warJarName"));
        // The context root of b.war's entry, not a.war's, must appear as urls/el.
        assertEquals("/beta", plan.getChild("urls").getChildText("el"));
    }

    @Test
    public void aClientModulePlanTakesTheRuntimeEntryOfItsOwnJar() throws Exception
    {
        DeploymentInfo info = ear("META-INF/application-client.xml", "<application-client/>", "a.jar", "b.jar",
            "<app-client name=\"a.jar\"><ejb-ref name=\"ejb/A\" jndi=\"ejb/Alpha\"/></app-client>"
            + "<app-client name=\"b.jar\"><ejb-ref name=\"ejb/B\" jndi=\"ejb/Beta\"/></app-client>");
        CTSCARDeployer deployer = new CTSCARDeployer(null, null);
        // A client module element carries the jar name as its own text, unlike the web module's
        // child element.
        deployer.init(info, new Element("java").setText("b.jar"));

        Element plan = deployer.getDeploymentPlan();
        assertEquals("b.jar", plan.getChildText("carJarName"));
        // The jndi value of b.jar's ejb-ref becomes the bean reference's link.
        assertEquals("ejb/Beta", plan.getChild("beanReferenceList").getChild("beanReference").getChildText("beanLink"));
    }

    /** An EAR of two like modules, each holding the one descriptor, with the runtime entries given. */
    private DeploymentInfo ear(String descriptor, String xml, String first, String second, String entries) throws Exception
    {
        // One module archive is built in memory and written under both names, so the two modules
        // differ only by name.
        ByteArrayOutputStream module = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(module))
        {
            out.putNextEntry(new ZipEntry(descriptor));
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        // newFile throws if the file already exists, so the helper can run only once per test.
        File ear = m_dir.newFile("two.ear");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(ear)))
        {
            for (String name : new String[] { first, second })
            {
                out.putNextEntry(new ZipEntry(name));
                out.write(module.toByteArray());
            }
        }
        File runtime = m_dir.newFile("runtime.xml");
        // The entries are wrapped in a single runtime root element.
        Files.write(runtime.toPath(), ("<runtime>" + entries + "</runtime>").getBytes(StandardCharsets.UTF_8));
        // DeploymentInfo gets the EAR path and an array of runtime file paths.
        return new DeploymentInfo(ear.getPath(), new String[] { runtime.getPath() });
    }
}
