/*
 * Command-line processor for UndeployEAR. getArguments declares three positional values (server,
 * database and deployed EAR name) and the f, v and ? switches. go reads them back, builds a
 * deployment target from server and database, and runs AgoEARUndeployer on the named EAR with the
 * force flag and verbosity.
 */
package com.syrorio.srvtools.deploy.ear;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.srvtools.deploy.AgiDeploymentTarget;
import com.syrorio.srvtools.deploy.AgoSilverServerDeploymentTarget;
import com.syrorio.srvtools.deploy.AgoUndeployInfo;

import java.io.PrintStream;

class EARUndeployer extends AgoProcessor
{
	private AgoRsrcMgr m_ic;

	EARUndeployer()
	{
		m_ic = EARResources.getIC();
	}

	public AgoArgument[] getArguments()
	{
		AgoArgument[] args =
		{
			new AgoArgument(0, AgoArgument.TYPE_SERVER),											// Server
			new AgoArgument(1, AgoArgument.TYPE_STRING),											// Database
			new AgoArgument(2, AgoArgument.TYPE_STRING),											// Deployed EAR
			new AgoArgument("f"),											// Force
			new AgoArgument("v",AgoArgument.TYPE_INTEGER),
			new AgoArgument("?")
		};

		return args;
	}


	public String getCommandDescription()
	{
		return m_ic.getString(EARResources.EAR_UNDEPLOYER_DESCRIPTION);
	}


	public int go(AgoArgument[] args)
		throws AgoUsageException, Exception
	{
		// The arguments must be stored first, because getArgumentData and hasSwitch read from what
		// is set here.
		super.setArguments(args);

		String server       = (String)getArgumentData(0);
		String database     = (String)getArgumentData(1);
		String deployedEAR  = (String)getArgumentData(2);
		// The v switch is optional; when it is absent, verbosity 0 is passed on.
		Integer verboseLevel = (Integer)getArgumentData("v");

		boolean forced = hasSwitch("f");

		/* Make target connection string */
		AgiDeploymentTarget target = new
		  AgoSilverServerDeploymentTarget(server + "/" + database);

		/* Create undeployer */
		AgoEARUndeployer undeployer = new AgoEARUndeployer(m_display);

		// Returns 0 on success. Any exception from building the info, init or undeploy is printed
		// and turned into -1, so go does not throw it.
		try
		{		
				/* Create undeployer's info object */
				AgoUndeployInfo undeployInfo =
				  new AgoUndeployInfo(target,
				                              deployedEAR,
				                              verboseLevel == null ? 0 : verboseLevel.intValue(),
				                              forced);

				/* Initialize undeployer */
				undeployer.init(undeployInfo);

				/* Undeploy EAR */
				undeployer.undeploy();
				return 0;
			}
			catch (Exception exceptionInfo)
			{
			   exceptionInfo.printStackTrace();
			   return (-1);
		   }
	}

	public void printUsage(PrintStream out)
	{
		// The usage text is built with the UndeployEAR command name as its argument.
		out.println(m_ic.buildMessage(EARResources.USAGE_UNDEPLOY, AgoUndeployEARCommand.UNDEPLOY_EAR, null));
	}
}
