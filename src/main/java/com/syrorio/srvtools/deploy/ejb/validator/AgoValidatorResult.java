/*
 * Accumulates one validation target's messages, together with a status that only climbs from OK to
 * WARNING to ERROR, and renders them as a text report. Messages are built from ValidatorRsrc
 * resource text with a -W- or -E- prefix and an optional spec reference, and are kept in arrival
 * order. When a BeanValidateInfo is attached, the report names the bean and archive and, on
 * warning or error, lists the bean's resolved classes.
 */
package com.syrorio.srvtools.deploy.ejb.validator;

import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.srvtools.deploy.ejb.DeployEJBUtil;

import java.util.Vector;

import org.jdom.Element;

public class AgoValidatorResult
{
	public static final int	STATUS_OK		= 0;
	public static final int	STATUS_WARNING	= 1;
	public static final int	STATUS_ERROR	= 2;

	private static final String	WARNING_HEADER = "-W- ";
	private static final String	ERROR_HEADER = "-E- ";

	/**
	 * Set only through setBeanValidateInfo; while null the heading names no bean and no classes
	 * are listed.
	 */
	private BeanValidateInfo m_beanInfo;
	private Vector m_result = new Vector();
	private int m_status = STATUS_OK;

	private final int m_verbose;

	public static AgoRsrcMgr	m_IC = ValidatorRsrc.getIC();

	public AgoValidatorResult(int verbose)
	{
		m_verbose = verbose;
	}

	/**
	 * With spec 17.4 the message ends in (17.4), and with a null spec nothing is appended.
	 */
	private static String buildMessage(
		String spec, String prefix, int id)
	{
		StringBuffer sb = new StringBuffer(prefix);
		sb.append(m_IC.getString(id));
		if (spec != null) {
			sb.append(" (");
			sb.append(spec);
			sb.append(")");
		}
		return sb.toString();
	}

	/**
	 * Unlike the form above, the reference reads, for spec 10.5.2, as (EJB 2.0 spec-10.5.2).
	 */
	private static String buildMessage(
		String spec, String prefix, int id, String arg1, String arg2)
	{
		StringBuffer sb = new StringBuffer(prefix);
		sb.append(m_IC.buildMessage(id,arg1,arg2));
		if (spec != null) {
			sb.append(" (EJB 2.0 spec-");
			sb.append(spec);
			sb.append(")");
		}
		return sb.toString();
	}

	public void dumpValidationResult()
	{
		String report = getValidationReport();
		if (report != null) System.out.println(report);
	}

	/**
	 *  get validation message for this for instance.
	 */
	public String getValidationReport()
	{
		// An OK result is reported only at positive verbosity and only when it belongs to a bean,
		// so a clean jar-level result stays silent. Any warning or error is always reported.
		if (m_status == STATUS_OK &&
			(m_beanInfo == null || m_verbose <= 0) ) return null;

		if (m_status == STATUS_OK && m_verbose <= 0) return null;

		StringBuffer result =
			new StringBuffer("\nValidation");
		// The heading becomes, for example, Validation of the bean name in the archive name,
		// followed by : WARNING; without bean info it is just Validation and the status.
		if (m_beanInfo != null) {
			result.append(" of ");
			result.append(m_beanInfo.getBeanName());
			result.append(" in ");
			result.append(m_beanInfo.getArchiveName());
		}

		result.append(" : ");
		if (m_status == STATUS_OK) {
			result.append("OK\n");
		}
		else {
			if (m_status == STATUS_WARNING)
				result.append("WARNING\n");
			else
				result.append("ERROR\n");
		}

		if (m_status != STATUS_OK) {

			// dump out class info.
			if (m_beanInfo != null) {
				// Class lines appear only for warnings or errors, and only for classes the bean
				// info returns as non-null.
				Class cl = m_beanInfo.getClass(BeanValidateInfo.R_HOME_IFACE);
				if (cl != null) {
					result.append("  Remote home interface: ");
					result.append(cl.getName());
					result.append("\n");
				}

				cl = m_beanInfo.getClass(BeanValidateInfo.L_HOME_IFACE);
				if (cl != null) {
					result.append("  Local home interface : ");
					result.append(cl.getName());
					result.append("\n");
				}

				cl = m_beanInfo.getClass(BeanValidateInfo.R_IFACE);
				if (cl != null) {
					result.append("  Remote interface     : ");
					result.append(cl.getName());
					result.append("\n");
				}

				cl = m_beanInfo.getClass(BeanValidateInfo.L_IFACE);
				if (cl != null) {
					result.append("  Local interface      : ");
					result.append(cl.getName());
					result.append("\n");
				}

				cl = m_beanInfo.getClass(BeanValidateInfo.BEAN_CLASS);
				if (cl != null) {
					result.append("  Bean class           : ");
					result.append(cl.getName());
					result.append("\n");
				}

				cl = m_beanInfo.getClass(BeanValidateInfo.PK_CLASS);
				if (cl != null) {
					result.append("  Primary key class    : ");
					result.append(cl.getName());
					result.append("\n");
				}
			}
		}

		// Messages follow in the order they were added, each indented two spaces.
		if (m_result.size() != 0) {
			int size = m_result.size();
			for (int i = 0; i < size; i++) {
				result.append("  " + m_result.get(i));
				result.append("\n");
			}
		}

		return result.toString();
	}

	public void handleErrorMessage(
		String spec, Element element, int id)
	{
		handleErrorMessage(element, buildMessage(spec,ERROR_HEADER,id));
	}

	public void handleErrorMessage(
		String spec, Element element, int id, String arg1, String arg2)
	{
		handleErrorMessage(element, buildMessage(spec, ERROR_HEADER, id, arg1, arg2));
	}

	private void handleErrorMessage(
		Element element, String msg)
	{
		// Above verbosity 50 each message also dumps its element and the current stack.
		if (m_verbose > 50) {
			if (element != null) DeployEJBUtil.dumpElement(element);
			Thread.dumpStack();
		}

		// An error always sets ERROR, whatever came before.
		if (m_status != STATUS_ERROR) m_status = STATUS_ERROR;
		m_result.add(msg);
	}

	public void handleWarningMessage(
		String spec, Element element, int id)
	{
		handleWarningMessage(element, buildMessage(spec, WARNING_HEADER, id));
	}

	public void handleWarningMessage(
		String spec, Element element, int id, String arg1, String arg2)
	{
		handleWarningMessage(element, buildMessage(spec, WARNING_HEADER, id, arg1, arg2));
	}

	private void handleWarningMessage(
		Element element, String msg)
	{
		if (m_verbose > 50) {
			if (element != null) DeployEJBUtil.dumpElement(element);
			Thread.dumpStack();
		}

		// A warning only raises OK to WARNING and never lowers an ERROR.
		if (m_status == STATUS_OK) m_status = STATUS_WARNING;
		m_result.add(msg);
	}

	public boolean hasError()
	{
		return m_status == STATUS_ERROR;
	}

	void setBeanValidateInfo(
		BeanValidateInfo beanInfo)
	{
		m_beanInfo = beanInfo;
	}
}
