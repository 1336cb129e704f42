/*
 * Runs the DeployEAR command. It takes a server, a database and an EAR file as positional
 * arguments, plus optional switches. After checking the arguments, it parses any deployment plan
 * given with -f and reads its DOCTYPE. A plan for an older EAR 1.2 format ends the command with a
 * separate return code and nothing is deployed. Otherwise it builds an AgoEARDeployInfo and runs
 * AgoEARDeployer through init, validate, resolve, codegen, compile and createDeploymentObjects,
 * and then deploy. It returns 0 on success and -1 when any of those steps fails.
 */
package com.syrorio.srvtools.deploy.ear;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.srvtools.deploy.AgiDeploymentTarget;
import com.syrorio.srvtools.deploy.AgoDeploymentException;
import com.syrorio.srvtools.deploy.AgoSilverServerDeploymentTarget;
import com.syrorio.srvtools.deploy.DeployUtil;

import java.io.File;
import java.io.PrintStream;

import org.jdom.DocType;
import org.jdom.Document;

class PvEARDeployer extends AgoProcessor
{
	/**
	 * Resource catalog that supplies the command description, the usage text and the usage error
	 * messages.
	 */
	private AgoRsrcMgr		m_ic = EARResources.getIC();
	private boolean			m_debug = false;

	public AgoArgument[] getArguments()
	{
		// Indexes 0 to 2 are positional; lettered entries given a type take a value, and bare
		// letters are flags read with hasSwitch.
		AgoArgument[] args =
		{
			new AgoArgument(0, AgoArgument.TYPE_SERVER),		// server
			new AgoArgument(1, AgoArgument.TYPE_STRING),		// database
			new AgoArgument(2, AgoArgument.TYPE_FILE),		// EAR file

			new AgoArgument("l", AgoArgument.TYPE_STRING),	// deployed (logical) name
			new AgoArgument("f", AgoArgument.TYPE_FILE),	// deployment plan file
			new AgoArgument("R", AgoArgument.TYPE_STRING),	// remote jar location
			new AgoArgument("n"),		// no write
			new AgoArgument("x"),		// no validation
			new AgoArgument("o"),		// overwrite
			new AgoArgument("i"),		// ignore compilation errors
			new AgoArgument("t"),		// save in local charset
			new AgoArgument("c", AgoArgument.TYPE_STRING),	// user classpath
			new AgoArgument("v", AgoArgument.TYPE_INTEGER),	// verbose level
			new AgoArgument("m", AgoArgument.TYPE_STRING),	// module list
			new AgoArgument("h"),
			new AgoArgument("?")
		};
		return args;
	}

	public String getCommandDescription()
	{
		return m_ic.getString(EARResources.EAR_DEPLOYER_DESCRIPTION);
	}

	public int go(AgoArgument args[]) throws AgoUsageException, Exception
	{
		// Called before any getArgumentData or hasSwitch call below, since those calls read the
		// arguments passed to go.
		super.setArguments(args);

		String server = (String)getArgumentData(0);
		String database = (String)getArgumentData(1);
		File earFile = (File)getArgumentData(2);

		String deployedEarName = (String)getArgumentData("l");		
		File dpFile = (File)getArgumentData("f");
		String remoteJarLocation = (String)getArgumentData("R");
		
		String userClasspath = (String)getArgumentData("c");
		boolean overwrite = hasSwitch("o");
		
		Integer verboseLevel = (Integer)getArgumentData("v");
		
		String moduleList = (String)getArgumentData("m");
		
		boolean ignoreCompilationErrors = hasSwitch("i");
		boolean saveInLocalCharSet = hasSwitch("t");
		
		// The checks run in sequence, so only the first missing or absent input is reported; the
		// plan file is checked only when -f was given.
		if(server == null) 
		{
			throw(new AgoUsageException(m_ic, EARResources.ERR_SERVER_MISSING));
		}
		else if(database == null) 
		{
			throw(new AgoUsageException(m_ic, EARResources.ERR_DATABASE_MISSING));
		}
		else if(earFile == null) 
		{
			throw(new AgoUsageException(m_ic, EARResources.ERR_EAR_FILE_MISSING));
		}
		else if(earFile.exists() == false) 
		{
			throw(new AgoUsageException(m_ic.buildMessage(EARResources.ERR_EAR_FILE_DOES_NOT_EXIST, earFile.getName(), null)));
		}		
		else if((dpFile != null) && (dpFile.exists() == false))
		{
			throw new AgoUsageException(m_ic.buildMessage(EARResources.ERR_DP_NOT_FOUND, dpFile.toString(), null));
		}
		
		if(dpFile != null)
		{
			try
			{
				// The plan is validated against its DTD unless -x is set.
				Document doc = DeployUtil.parseXMLFile(dpFile, !hasSwitch("x"));			
								
				DocType type = doc.getDocType();
				if (type != null) 
				{	
					String SID = type.getSystemID();
	
					//
					//	If this is an EAR12 DP, return the EAR12 return code
					//
					if("deploy-ear_1_2.dtd".equals(SID) ||
					   "deploy-ear.dtd".equals(SID))
					{
						System.out.println("An EAR12 jar was detected. Trying to deploy it...");
						
						return 31294;
					}
				}
			}
			catch(AgoDeploymentException e)
			{
				System.out.println();
				System.out.println("Note: Your deployment plan failed validation against the DTD.");
				System.out.println("Some earlier EAR 1.2 deployment plans, while not fully");
				System.out.println("compliant with their DTD specifications, can still be used");
				System.out.println("for deployment. If you believe this case applies to you, ");
				System.out.println("try deploying with \"SilverCmd DeployEAR12\".");
				System.out.println();
				throw e;
			}
		}
		
		// Without -v the verbose level is 0, which hides the stack traces printed at level 3 and
		// above.
		if(verboseLevel == null)
		{
			verboseLevel = new Integer(0);
		}
		
		// The target name joins server and database with a slash; for example, server "host1" and
		// database "Orders" give "host1/Orders".
		AgiDeploymentTarget deploymentTarget = new AgoSilverServerDeploymentTarget(server + "/" + database);
		
		AgoEARDeployInfo deployInfo = new AgoEARDeployInfo(deploymentTarget, earFile, dpFile, moduleList, 
				null, userClasspath, verboseLevel.intValue(), overwrite, 
				hasSwitch("x"), hasSwitch("n"));
		
		deployInfo.setIgnoreErrors(ignoreCompilationErrors);
		deployInfo.setSaveTempLocalCharset(saveInLocalCharSet);
		deployInfo.setDeployedObjectName(deployedEarName);
		deployInfo.setRemoteJarLocation(remoteJarLocation);
		
		AgoEARDeployer deployer = new AgoEARDeployer(m_display);
		
		// These steps must run in this order. A failure in any of them returns -1 without calling
		// cleanup, and deploy is not reached.
		try
		{
			deployer.init(deployInfo);		
			deployer.setClasspath(null);		
			deployer.setClassLoader(null);
			deployer.validate();
			deployer.resolve(null, null);		
			deployer.codegen();
			deployer.compile();		
			deployer.createDeploymentObjects();
		}
		catch(AgoDeploymentException e)
		{
			System.out.println(e.toString());
			
			if(deployInfo.getVerboseLevel() >= 3)
			{
				e.printStackTrace();
			}
			return -1;
		}
		catch(Exception e)
		{
			System.out.println("Unexpected deployment failure, " + "reason: " + e.getMessage());
			
			if(deployInfo.getVerboseLevel() >= 3)
			{
				e.printStackTrace();
			}
			return -1;
		}

		// Deploy has its own try block so that a failure here, after the deployment objects exist,
		// calls cleanup; the stack trace is printed at any verbose level.
		try
		{
			deployer.deploy();
		}
		catch(Exception e)
		{
			System.out.println("Deployment failure, " + "reason: " + e.getMessage());
			e.printStackTrace();
			deployer.cleanup();
			return -1;
		}

		System.out.println("Deployment completed.");
		return(0);
	}
	
	public void printUsage(PrintStream out)
	{
		// The usage text is built with the command name "DeployEAR" as its argument.
		out.println(m_ic.buildMessage(EARResources.USAGE, "DeployEAR", null));
	}
}
