/*
 * Writes a minimal RAR, holding only META-INF/ra.xml, into a temporary folder. It passes the
 * archive's path as the text of a connector element to CTSRARDeployer and checks that the plan
 * names the archive and takes the adapter name from the file name.
 */
package com.syrorio.srvtools.ctsdeploy;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The harness deploys an EAR through CTSEARDeployer, which takes each connector module's plan from CTSRARDeployer. */
public class CTSRARDeployerTest
{
    @Rule
    public TemporaryFolder m_dir = new TemporaryFolder();

    @Test
    public void aConnectorModulePlanNamesItsArchive() throws Exception
    {
        File rar = m_dir.newFile("demo.rar");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(rar)))
        {
            out.putNextEntry(new ZipEntry("META-INF/ra.xml"));
            // ra.xml declares nothing but NoTransaction transaction support.
            out.write("<connector><resourceadapter><transaction-support>NoTransaction</transaction-support></resourceadapter></connector>"
                .getBytes(StandardCharsets.UTF_8));
        }
        Element module = new Element("connector");
        module.setText(rar.getPath());
        CTSRARDeployer deployer = new CTSRARDeployer(null, null);
        // No DeploymentInfo is given, so the module element alone carries the archive's path.
        deployer.init(null, module);

        Element plan = deployer.getDeploymentPlan();
        assertEquals(rar.getPath(), plan.getChildText("rarJarName"));
        // The adapter name is the file name demo.rar without its extension.
        assertEquals("demo", plan.getChildText("resourceAdapterName"));
    }
}
