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

/** The harness deploys an EAR through CTSEARDeployer, which takes each web module's plan from CTSWARDeployer. */
public class CTSWARDeployerTest
{
    @Rule
    public TemporaryFolder m_dir = new TemporaryFolder();

    @Test
    public void aWebModulePlanTakesTheRuntimeEntryOfItsOwnWar() throws Exception
    {
        ByteArrayOutputStream war = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(war))
        {
            out.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
            out.write("<web-app/>".getBytes(StandardCharsets.UTF_8));
        }
        File ear = m_dir.newFile("two.ear");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(ear)))
        {
            for (String name : new String[] { "a.war", "b.war" })
            {
                out.putNextEntry(new ZipEntry(name));
                out.write(war.toByteArray());
            }
        }
        File runtime = m_dir.newFile("runtime.xml");
        Files.write(runtime.toPath(), ("<runtime><web name=\"a.war\" context-root=\"/alpha\"/>"
            + "<web name=\"b.war\" context-root=\"/beta\"/></runtime>").getBytes(StandardCharsets.UTF_8));
        Element module = new Element("web");
        module.addContent(new Element("web-uri").setText("b.war"));
        CTSWARDeployer deployer = new CTSWARDeployer(null, null);
        deployer.init(new DeploymentInfo(ear.getPath(), new String[] { runtime.getPath() }), module);

        Element plan = deployer.getDeploymentPlan();
        assertEquals("b.war", plan.getChildText("warJarName"));
        assertEquals("/beta", plan.getChild("urls").getChildText("el"));
    }
}
