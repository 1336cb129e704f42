/*
 * Starts a server process and imports a Java source with an options file that marks the object
 * Updatable. It then exports the object with its options and checks that the exported options keep
 * Updatable true and have no PassThrough value. The server is stopped in finally whether or not
 * the checks pass.
 */
package com.syrorio.des.impl.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.srv.daemon.ServerProcess;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SourceExportTest
{
    @Test
    public void optionsFileKeepsAnUpdatableComponentUpdatable() throws Exception
    {
        AGC.initFromApplication(null, null, new String[0]);
        ServerProcess server = ServerProcess.start("-w", "sales", "jdbc:derby:sales");
        try {
            File src = new File(server.dir, "com/acme/Greeter.java");
            src.getParentFile().mkdirs();
            Files.write(src.toPath(), "package com.acme;\n\npublic class Greeter\n{\n}\n".getBytes());
            File in = new File(server.dir, "in.meta"), out = new File(server.dir, "out.meta");
            Files.write(in.toPath(), "\"ImportOptions\" { \"ObjectOptions\" { Updatable = true; } }\n".getBytes());
            // The -f switch hands the import options file to ImportSource.
            assertEquals(0, server.admin("ImportSource", "sales", src.getPath(), "-f", in.getPath()).status);
            // ExportSource writes the source to Greeter.out.java and the object options to
            // out.meta.
            assertEquals(0, server.admin("ExportSource", "sales", "com.acme.Greeter",
                new File(server.dir, "Greeter.out.java").getPath(), out.getPath()).status);
            MetaData options = MetaDataParser.fromFile(out.getPath()).findChild("ObjectOptions", null, null);
            assertTrue(options.getBooleanValue("Updatable", false));
            assertNull(options.getStringValue("PassThrough", null));
        } finally {
            server.stop();
        }
    }
}
