/*
 * Validates an EAR archive from the command line. go first handles help, then reads the file
 * argument and the four limit switches c, t, n and w, and checks that the file exists and ends in
 * "ear". It then passes the file and limits to EARValidator and prints each returned ErrorDesc
 * summary through the display inherited from AgoProcessor.
 */
package com.syrorio.des.impl.misc;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.des.impl.jarvalidator.EARValidator;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.util.Archive;
import com.syrorio.shr.util.ErrorDesc;

import java.io.File;
import java.io.PrintStream;
import java.util.Enumeration;

class PvEarValidator extends AgoProcessor
{
	private AgoRsrcMgr m_ic = Resources.getIC();
	private Archive m_earArchive;
   private MetaData m_descMeta;

	public PvEarValidator()
		{
		}

	/**
	 * Drains the enumeration in order and prints one summary line per element; each element must
	 * be an ErrorDesc, or the cast throws ClassCastException.
	 */
	private void displayErrors(Enumeration e)
		{
		ErrorDesc desc;
		while (e.hasMoreElements()) {
			desc = (ErrorDesc)e.nextElement();
			m_display.displayError(desc.getSummaryString());
		}
	}

	public AgoArgument[] getArguments() 
		{
		// Declares one positional file argument at index 0, the four string switches that carry
		// error limits, and a "?" flag.
		AgoArgument[] args = new AgoArgument[] {new AgoArgument(0, AgoArgument.TYPE_FILE), new AgoArgument("c", AgoArgument.TYPE_STRING), new AgoArgument("t", AgoArgument.TYPE_STRING), new AgoArgument("n", AgoArgument.TYPE_STRING), new AgoArgument("w", AgoArgument.TYPE_STRING), new AgoArgument("?")};
		return args;
	}

	public String getCommandDescription() 
		{
		return m_ic.getString(Resources.VALIDATE_EAR_DESCRIPTION);
	}

	/**
	 * Turns a limit switch into an int: -1 when the switch is absent, -2 for "all" in any case,
	 * otherwise the parsed number. For example "-w 25" gives 25, "-w ALL" gives -2, and "-w ten"
	 * throws AgoUsageException with the text.
	 */
	private int getMaximum(String strSwitch) throws AgoUsageException
		{
		int max = -1;
		if (hasSwitch(strSwitch)) 
			{
			String data = (String)getArgumentData(strSwitch);
			if ("all".equalsIgnoreCase(data)) {
				max = -2;
			}
			else {
				try {
					max = Integer.valueOf(data).intValue();
				}
				catch (NumberFormatException e) {
					throw new AgoUsageException(m_ic.buildMessage(Resources.ERR_EJB_VAL_MAX_SPEC_INVALID, data, null));
				}
			}
		}
		return max;
	}

	public int go(AgoArgument[] args) throws Exception
		{
		// With no arguments at all, the usage text is shown and the command still returns 0.
		if (args.length == 0) {
			printUsage(System.out);
			return 0;
		}
		// The help scan runs before setArguments, so a "?" or "h" switch wins over every other
		// argument and nothing is validated.
		for (int i=0; i<args.length; i++) {
			if (args[i].sw != null  &&  (args[i].sw.equalsIgnoreCase("?")  ||  args[i].sw.equalsIgnoreCase("h"))) {
				printUsage(System.out);
				return 0;
			}
		}

      super.setArguments(args);
      File earJarFile = (File)getArgumentData(0);

      if (earJarFile == null)
		   throw new AgoUsageException(m_ic.getString(Resources.ERR_VAL_EAR_FILE_REQ));

      if( !earJarFile.exists() )
		   throw new AgoUsageException(m_ic.buildMessage(Resources.ERR_VAL_EAR_FILE_NOT_FOUND, earJarFile.toString(), null));
      
      // Limits are parsed only after the file checks pass, so a bad limit is reported only when
      // the file exists.
      int nMaxCatastrophicErrors = getMaximum("c");
      int nMaxFatalErrors        = getMaximum("t");
      int nMaxNonFatalErrors     = getMaximum("n");
      int nMaxWarnings           = getMaximum("w");

		m_display.displayMessage(m_ic.getString(Resources.STR_SEPARATOR));
		m_display.displayMessage(m_ic.buildMessage(Resources.STR_EJB_VAL_VALIDATING_JAR, earJarFile.getName(), null));
      
      String extension = StringMisc.getExtension(earJarFile.getName());
      // The extension must be exactly "ear": "APP.EAR" gets the extension message and a return of
      // 0 without validating.
      if( !extension.equals("ear"))
		{
         m_display.displayMessage(m_ic.buildMessage(Resources.ERR_VAL_EAR_EXTENSION_REQ, extension, null));
         return 0;
		}
      
      EARValidator validator = new EARValidator(m_display);
      Enumeration enumeration = validator.validate(earJarFile, nMaxCatastrophicErrors, nMaxFatalErrors, 
                                                               nMaxNonFatalErrors, nMaxWarnings);
                                                   
      displayErrors(enumeration);                                             
      
      return 0;
		}

	public void printUsage(PrintStream out)
		{
		// The usage message is built with "ValidateEAR12" as its argument.
		out.println(m_ic.buildMessage(Resources.VALIDATE_EAR_USAGE, "ValidateEAR12", null));
		}
}
