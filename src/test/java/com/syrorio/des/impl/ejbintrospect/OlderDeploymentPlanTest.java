/*
 * Writes a deployment plan whose DOCTYPE names DTDs/deploy-ejb_1_1.dtd to a temporary file and
 * reads it with MetaDataParser.fromFile. The nested plan elements must come back as MetaData
 * children, beanName as a string value and isEnabled as a boolean.
 */
package com.syrorio.des.impl.ejbintrospect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** DeployEJB11 reads its plan (-f) into MetaData against DTDs/deploy-ejb_1_1.dtd, which marks the plan's objects and typed values. */
public class OlderDeploymentPlanTest
{
    @Rule
    public TemporaryFolder m_dir = new TemporaryFolder();

    @Test
    public void anOlderPlanReadsIntoObjectsAndTypedValues() throws Exception
    {
        // An absolute file URI lets the DTD be found no matter which folder holds the plan file.
        String dtd = new File("DTDs/deploy-ejb_1_1.dtd").getAbsoluteFile().toURI().toString();
        File plan = m_dir.newFile("plan.xml");
        Files.write(plan.toPath(), ("<?xml version=\"1.0\"?>\n<!DOCTYPE ejbJarOptions SYSTEM \"" + dtd + "\">\n"
            + "<ejbJarOptions><ejbJar><ejbJarName>hello.jar</ejbJarName><isEnabled>true</isEnabled>"
            + "<beansList><session><bean><beanName>Hello</beanName></bean></session></beansList></ejbJar></ejbJarOptions>")
            .getBytes(StandardCharsets.UTF_8));

        MetaData ejbJar = MetaDataParser.fromFile(plan.getPath()).findChild("ejbJar", null, null);
        // The default passed is false, so the assert fails if isEnabled is missing or does not
        // read as true.
        assertTrue(ejbJar.getBooleanValue("isEnabled", false));
        MetaData bean = ejbJar.findChild("beansList", null, null).findChild("session", null, null).findChild("bean", null, null);
        // A text-only element such as beanName becomes a string value of its parent, not a child.
        assertEquals("Hello", bean.getStringValue("beanName"));
    }
}
