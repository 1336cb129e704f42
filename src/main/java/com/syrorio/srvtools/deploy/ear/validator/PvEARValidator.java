/*
 * Implements the ValidateEAR command. go reads a required EAR file, an optional deployment plan, a
 * -v verbose level and a -x switch. If the plan's DOCTYPE names an older EAR format, it returns a
 * special redirect code without validating. Otherwise it runs AgoEARValidator's startValidate then
 * finishValidate and prints pass or fail. Both outcomes return 0; an exception during validation
 * returns -1.
 */
package com.syrorio.srvtools.deploy.ear.validator;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.srvtools.deploy.DeployUtil;

import java.io.File;
import java.io.PrintStream;

import org.jdom.DocType;
import org.jdom.Document;

class PvEARValidator extends AgoProcessor
{
	private AgoRsrcMgr m_ic = EARValidatorResources.getIC();

	private int m_verboseLevel;

	public PvEARValidator()
	{
		super();
	}

	/**
	 * @see AgoProcessor#getArguments()
	 */
	public AgoArgument[] getArguments()
	{
		AgoArgument[] argsNeeded = new AgoArgument[] {
			new AgoArgument(0, AgoArgument.TYPE_FILE), //EAR file path,maybe XML file too
			new AgoArgument(1, AgoArgument.TYPE_FILE), //Deployment Plan file path
			new AgoArgument("v", AgoArgument.TYPE_INTEGER), //verbose option
			new AgoArgument("x"),	//skip DTD validation option
			new AgoArgument("?")	//help option
		};

		return argsNeeded;
	}

	/**
	 * @see AgoProcessor#getCommandDescription()
	 */
	public String getCommandDescription()
	{
		return m_ic.getString(EARValidatorResources.EAR_VALIDATOR_DESCRIPTION);
	}

	/**
	 * Runs this command with the specified arguments.
	 * 
	 * @see AgoProcessor#go(AgoArgument[])
	 */
	public int go(AgoArgument[] args)
		throws Exception
	{
		super.setArguments(args);

		Integer verboseLevelInteger = (Integer)getArgumentData("v");
		// If -v is omitted, the verbose level defaults to 0.
		m_verboseLevel = verboseLevelInteger==null?0:verboseLevelInteger.intValue();

		File earFile = (File)getArgumentData(0);
		if(earFile == null || !earFile.exists())
			throw new AgoUsageException(m_ic.buildMessage(EARValidatorResources.ERR_EAR_FILE_MISSING, null));
		else
		{
			File dpFile = (File)getArgumentData(1);
			// The plan is optional; an error is raised only when a plan path is given but does not
			// exist.
			if(dpFile != null && !dpFile.exists())
				throw new AgoUsageException(m_ic.buildMessage(EARValidatorResources.ERR_DP_NOT_FOUND,null));
			else if(dpFile != null)
			{
				// Begin EAR12 check, if detected, return the code that redirects the validation
				Document doc = DeployUtil.parseXMLFile(dpFile, !hasSwitch("x"));
				DocType type = doc.getDocType();
				if (type != null)
				{
					String SID = type.getSystemID();
					// Either older system ID makes go return the fixed code below, which tells the
					// caller to redirect validation instead of running it here.
					if ("deploy-ear_1_2.dtd".equals(SID) ||
						"deploy-ear.dtd".equals(SID))
					{
						System.out.println("An EAR12 jar was detected. Trying to validate it...");
						return 31294;
					}
				}
				// End EAR12 check
			}

			boolean ifPass = true;
			try
			{
				AgoEARValidator earValidator = new AgoEARValidator(m_display,earFile,dpFile,m_verboseLevel);
				earValidator.startValidate();
				// finishValidate must follow startValidate. It returns false when any module
				// reported errors.
				ifPass = earValidator.finishValidate();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return -1;
			}

			if (ifPass)
				System.out.println("EAR validation passed.");
			else
				System.out.println("EAR validation failed.");
			// A failed validation still returns 0; only the printed message differs.
			return 0;
		}
	}

	/**
	 * @see AgoProcessor#printUsage(PrintStream)
	 */
	public void printUsage(PrintStream out)
	{
		String commandName = "ValidateEAR";
		out.println(m_ic.buildMessage(EARValidatorResources.USAGE, commandName, null));
	}
}
