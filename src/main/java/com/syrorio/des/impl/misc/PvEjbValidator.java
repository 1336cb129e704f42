/*
 * Validates every bean in an EJB jar from the command line. go reads the jar argument and the four
 * limit switches into ints. validate prints a header describing each limit and opens the jar with
 * Jar.fromFile, printing any errors gathered while loading. It then runs EJBValidator.validate
 * once per bean, printing a success line or each ErrorDesc summary. Exceptions inside validate are
 * caught and shown on the display, so go returns 0 once its arguments parse.
 */
package com.syrorio.des.impl.misc;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.des.impl.ejbintrospect.EJBBean;
import com.syrorio.des.impl.ejbintrospect.EJBBeans;
import com.syrorio.des.impl.ejbintrospect.EJBDeploymentDesc;
import com.syrorio.des.impl.ejbintrospect.EJBJarDesc;
import com.syrorio.des.impl.ejbintrospect.Jar;
import com.syrorio.des.impl.ejbvalidator.EJBValidator;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.shr.util.ErrorDesc;

import java.io.File;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

class PvEjbValidator extends AgoProcessor
{
	private AgoRsrcMgr m_ic = Resources.getIC();

	public PvEjbValidator()
		{
		}

	/**
	 * Prints the summary of each element, which must be an ErrorDesc, in enumeration order.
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
		AgoArgument[] args = new AgoArgument[] {new AgoArgument(0, AgoArgument.TYPE_FILE), new AgoArgument("c", AgoArgument.TYPE_STRING), new AgoArgument("t", AgoArgument.TYPE_STRING), new AgoArgument("n", AgoArgument.TYPE_STRING), new AgoArgument("w", AgoArgument.TYPE_STRING), new AgoArgument("?")};
		return args;
	}

	public String getCommandDescription() 
		{
		return m_ic.getString(Resources.VALIDATE_EJB_DESCRIPTION);
	}

	/**
	 * Turns a parsed limit into header text. -1 shows the default text built from
	 * EJBValidator.getDefaultMax(errorType), and -2 shows the no-limit string. Any other value
	 * prints as its number, so (1, 10) gives "10".
	 */
	private String getDescrOfMaximum(int errorType, int max)
		{
		String descr;
		if (max == -1) {
			descr = m_ic.buildMessage(Resources.STR_EJB_VAL_DEFAULT_MAX, new Integer(EJBValidator.getDefaultMax(errorType)).toString(), null);
		}
		else {
			if (max == -2) {
				descr = m_ic.getString(Resources.STR_EJB_VAL_MAX_NO_LIMIT);
			}
			else {
				descr = new Integer(max).toString();
			}
		}
		return descr;
	}

	/**
	 * Absent switch gives -1 and "all" in any case gives -2; other text must parse as an int or
	 * AgoUsageException reports it.
	 */
	private int getMaximum(String strSwitch) throws AgoUsageException
		{
		int max = -1;
		if (hasSwitch(strSwitch)) {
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
		// Arguments are stored before the lookups below. Here the file is only checked for
		// presence, and opening it is left to validate.
		super.setArguments(args);
		File ejbJarFile = (File)getArgumentData(0);
		if (ejbJarFile == null) {
			throw new AgoUsageException(m_ic.getString(Resources.ERR_EJB_VAL_JAR_FILE_REQ));
		}
		// All four limits parse before any output, so a bad limit leaves go with AgoUsageException
		// before the header prints.
		int nMaxCatastrophicErrors = getMaximum("c");
		int nMaxFatalErrors = getMaximum("t");
		int nMaxNonFatalErrors = getMaximum("n");
		int nMaxWarnings = getMaximum("w");
		validate(ejbJarFile, nMaxCatastrophicErrors, nMaxFatalErrors, nMaxNonFatalErrors, nMaxWarnings);
		return 0;
	}

	public void printUsage(PrintStream out)
		{
		out.println(m_ic.buildMessage(Resources.VALIDATE_EJB_USAGE, "ValidateEJB11", null));

    }

	private void validate(File ejbJarFile, int nMaxCatastrophicErrors, int nMaxFatalErrors, int nMaxNonFatalErrors, int nMaxWarnings)
		{
		// Collects the problems Jar.fromFile reports while reading the jar.
		Vector errors = new Vector();
		try {
			m_display.displayMessage(m_ic.getString(Resources.STR_SEPARATOR));
			m_display.displayMessage(m_ic.buildMessage(Resources.STR_EJB_VAL_VALIDATING_JAR, ejbJarFile.getName(), null));
			// The type codes 8, 4, 2 and 1 go with catastrophic errors, fatal errors, non-fatal
			// errors and warnings, and pick which default getDescrOfMaximum shows.
			m_display.displayMessage(m_ic.buildMessage(Resources.STR_EJB_VAL_NUM_CATASTR_ERRORS, getDescrOfMaximum(8, nMaxCatastrophicErrors), null));
			m_display.displayMessage(m_ic.buildMessage(Resources.STR_EJB_VAL_NUM_FATAL_ERRORS, getDescrOfMaximum(4, nMaxFatalErrors), null));
			m_display.displayMessage(m_ic.buildMessage(Resources.STR_EJB_VAL_NUM_NON_FATAL_ERRORS, getDescrOfMaximum(2, nMaxNonFatalErrors), null));
			m_display.displayMessage(m_ic.buildMessage(Resources.STR_EJB_VAL_NUM_WARNINGS, getDescrOfMaximum(1, nMaxWarnings), null));
			m_display.displayMessage(m_ic.getString(Resources.STR_SEPARATOR));
			Jar ejbJar = Jar.fromFile(ejbJarFile, null, null, errors);
			// For a jar that is not an EJB jar, only the not-an-EJB message appears and the
			// collected load errors are not printed. Load errors on an EJB jar are printed, and
			// validation continues.
			if (!ejbJar.isEJBJar()) {
				m_display.displayError(m_ic.buildMessage(Resources.ERR_EJB_VAL_NOT_EJB_JAR, ejbJar.getName(), null));
				return;
			}
			else {
				if (errors.size() > 0) {
					displayErrors(errors.elements());
				}
			}
			EJBDeploymentDesc deploymentDesc = ejbJar.getDeploymentDesc();
			EJBJarDesc jarDesc = deploymentDesc.getJarDesc();
			EJBBeans beans = jarDesc.getEJBBeans();
			// With no bean list nothing is validated and no per-bean output appears.
			if (beans != null) {
				Enumeration ejbBeans = beans.getEJBBeans();
				Object ob;
				EJBBean bean;
				while (ejbBeans.hasMoreElements()) {
					ob = ejbBeans.nextElement();
					bean = (EJBBean)ob;
					m_display.displayMessage(m_ic.buildMessage(Resources.STR_EJB_VAL_VALIDATING_BEAN, bean.getName(), null));
					// Each bean is validated with the same four limits; a null or empty result
					// counts as success.
					Enumeration result = EJBValidator.validate(ejbJar, bean, nMaxCatastrophicErrors, nMaxFatalErrors, nMaxNonFatalErrors, nMaxWarnings);
					m_display.displayMessage(m_ic.getString(Resources.STR_STATUS));
					if (result == null  ||  !result.hasMoreElements()) {
						m_display.displayMessage(m_ic.buildMessage(Resources.STR_EJB_VAL_SUCCESS, bean.getName(), null));
					}
					else {
						displayErrors(result);
					}
					m_display.displayMessage(m_ic.getString(Resources.STR_SEPARATOR));
				}
				return;
			}
		}
		catch (Exception ex) {
			// Any exception from reading the jar or validating a bean ends the run here, so beans
			// after a failing one are not validated.
			m_display.displayError(ex, m_ic.getString(Resources.ERR_EJB_VAL_ERROR));
		}
	}
}
