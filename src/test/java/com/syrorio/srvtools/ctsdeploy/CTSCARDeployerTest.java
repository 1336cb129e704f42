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

/** The harness deploys an EAR through CTSEARDeployer, which takes each client module's plan from CTSCARDeployer. */
public class CTSCARDeployerTest
{
    @Rule
    public TemporaryFolder m_dir = new TemporaryFolder();

    @Test
    public void aClientModulePlanTakesTheRuntimeEntryOfItsOwnJar() throws Exception
    {
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(jar))
        {
            out.putNextEntry(new ZipEntry("META-INF/application-client.xml"));
            out.write("<application-client/>".getBytes(StandardCharsets.UTF_8));
        }
        File ear = m_dir.newFile("two.ear");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(ear)))
        {
            for (String name : new String[] { "a.jar", "b.jar" })
            {
                out.putNextEntry(new ZipEntry(name));
                out.write(jar.toByteArray());
            }
        }
        File runtime = m_dir.newFile("runtime.xml");
        Files.write(runtime.toPath(), ("<runtime><app-client name=\"a.jar\"><ejb-ref name=\"ejb/A\" jndi=\"ejb/Alpha\"/></app-client>"
            + "<app-client name=\"b.jar\"><ejb-ref name=\"ejb/B\" jndi=\"ejb/Beta\"/></app-client></runtime>").getBytes(StandardCharsets.UTF_8));
        CTSCARDeployer deployer = new CTSCARDeployer(null, null);
        deployer.init(new DeploymentInfo(ear.getPath(), new String[] { runtime.getPath() }), new Element("java").setText("b.jar"));

        Element plan = deployer.getDeploymentPlan();
        assertEquals("b.jar", plan.getChildText("carJarName"));
        assertEquals("ejb/Beta", plan.getChild("beanReferenceList").getChild("beanReference").getChildText("beanLink"));
    }
}
