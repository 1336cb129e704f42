/*
 * Builds a project folder with a JSP in a subfolder and an HTML page, runs PvBuildWar on it and
 * reads the war it produces. The war must hold both files under their relative paths. It must also
 * hold a WEB-INF/web.xml that names the JSP by its relative path.
 */
package com.syrorio.des.impl.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syrorio.des.cmd.AgoArgument;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PvBuildWarTest
{
    @Rule
    public TemporaryFolder m_dir = new TemporaryFolder();

    @Test
    public void buildsAWarWithAServletForEachJsp() throws Exception
    {
        File proj = m_dir.newFolder("proj");
        new File(proj, "sub").mkdir();
        Files.write(new File(proj, "sub/hello.jsp").toPath(), "<%= 1 + 1 %>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(proj, "about.html").toPath(), "<html/>".getBytes(StandardCharsets.UTF_8));
        File war = new File(m_dir.getRoot(), "out.war");

        // The project folder is positional argument 0, and the war path goes to the n switch.
        AgoArgument[] args = { new AgoArgument(0, AgoArgument.TYPE_STRING, proj.getPath()),
            new AgoArgument("n", AgoArgument.TYPE_STRING, war.getPath()) };
        assertEquals(0, new PvBuildWar().go(args));

        try (JarFile jar = new JarFile(war))
        {
            assertNotNull(jar.getEntry("about.html"));
            assertNotNull(jar.getEntry("sub/hello.jsp"));
            String webXml = new String(jar.getInputStream(jar.getEntry("WEB-INF/web.xml")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(webXml, webXml.contains("<jsp-file>sub/hello.jsp</jsp-file>"));
        }
    }
}
