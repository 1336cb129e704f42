/*
 * Checks that PvEJBDeployer.go lets the -r switch override the remoteAccessJar of the plan passed
 * with -f. The override holds even though the plan already names a deployedObject.
 */
package com.syrorio.des.impl.ejbintrospect;

import static org.junit.Assert.assertEquals;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.rt.util.MetaData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PvEJBDeployerTest
{
    @Rule
    public TemporaryFolder m_dir = new TemporaryFolder();

    @Test
    public void theRemoteJarSwitchOverridesThePlanWithoutADeployedName() throws Exception
    {
        m_dir.newFolder("sales");
        // The plan is MetaData built in memory and passed through a TYPE_METADATA argument rather
        // than read from a file.
        MetaData ejbJar = new MetaData("ejbJar");
        ejbJar.setValue("deployedObject", "fromplan");
        ejbJar.setValue("remoteAccessJar", "planremote.jar");
        MetaData plan = new MetaData("ejbJarOptions");
        plan.addChild(ejbJar);
        try
        {
            // The source jar is missing, so go stops once the names are settled.
            new PvEJBDeployer().go(new AgoArgument[] {
                new AgoArgument(0, AgoArgument.TYPE_SERVER, m_dir.getRoot().toURI().toString()),
                new AgoArgument(1, AgoArgument.TYPE_STRING, "sales"),
                new AgoArgument(2, AgoArgument.TYPE_STRING, "nosuch.jar"),
                new AgoArgument("f", AgoArgument.TYPE_METADATA, plan),
                new AgoArgument("r", AgoArgument.TYPE_STRING, "cmdremote") });
        }
        catch (AgoUsageException expected)
        {
        }
        // The command value cmdremote gains the .jar suffix and replaces planremote.jar, even
        // though go stopped with a usage error.
        assertEquals("cmdremote.jar", ejbJar.getStringValue("remoteAccessJar"));
    }
}
