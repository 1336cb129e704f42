/*
 * Checks a deployment plan's metadata tree against an EJB JAR descriptor. validate sets the shared
 * m_errors and m_valid fields, runs validateDeplPlanBeans, then clears m_errors.
 * validateDeplPlanBeans takes each entity or session bean named in the plan's beansList, looks it
 * up in the JAR, and runs three ValidationTemplate instances over it: resource references,
 * environment entries and bean references. Each template checks that every descriptor entry
 * needing a value has a plan entry of the same name. error marks the run invalid and records the
 * message, while warning only records it; because the state lives on the instance, one instance
 * handles one validation at a time.
 */
package com.syrorio.des.impl.deploy;

import com.syrorio.des.impl.ejbintrospect.EJBBase;
import com.syrorio.des.impl.ejbintrospect.EJBBean;
import com.syrorio.des.impl.ejbintrospect.EJBBeans;
import com.syrorio.des.impl.ejbintrospect.EJBDeployerRSrc;
import com.syrorio.des.impl.ejbintrospect.EJBEnvProperty;
import com.syrorio.des.impl.ejbintrospect.EJBEnvironment;
import com.syrorio.des.impl.ejbintrospect.EJBJarDesc;
import com.syrorio.des.impl.ejbintrospect.EJBRef;
import com.syrorio.des.impl.ejbintrospect.EJBRefs;
import com.syrorio.des.impl.ejbintrospect.EJBResourceRef;
import com.syrorio.des.impl.ejbintrospect.EJBResourceRefs;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataTypeEnumeration;
import com.syrorio.rt.util.Misc;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

public class DeplPlanValidatorEJB
{
	/**
	 * The plan tree; only its "beansList" child is read.
	 */
	private MetaData m_metadata;
	/**
	 * Non-null only while validate runs; otherwise error and warning drop their text.
	 */
	private AgoEditBuffer m_errors;
	/**
	 * Reset to true by validate and cleared by any error call; warnings never change it.
	 */
	private boolean m_valid;

	public DeplPlanValidatorEJB(MetaData metadata)
	{
		m_metadata = metadata;
	}

	/**
	 * Each message is preceded by a newline, including the first one.
	 */
	private void error(String message)
	{
		m_valid = false;
		if (m_errors != null) {
			m_errors.append("\n");
			m_errors.append(message);
		}
	}

	/**
	 * Lets validateBeanDescriptorRefs run the same matching for each entry kind: the set key names
	 * the list under the bean's plan node, the entry key names its children, getName gives the
	 * string compared with a plan entry's "name", and requiresValue decides whether the entry must
	 * appear in the plan.
	 */
	interface ValidationTemplate
	{
		String buildMessage_NoResourceRefsInJAR(String ddBeanName);
		String buildMessage_UnresolvedRefInDeplPlan(String rrName, String ddBeanName);
		EJBBase getDDResourceRefs(EJBBean ddBean);
		Enumeration getDDResourceRefsEnum(EJBBase resRefs);
		String getName(EJBBase ddEntry);
		String getResourceEntryKey();
		String getResourceSetKey();
		boolean requiresValue(EJBBase ddEntry);
	}

	/**
	 * Builds three new templates on every call; their array order sets the order of messages for
	 * each bean.
	 */
	private ValidationTemplate[] getValidationTemplates()
	{
		ValidationTemplate templateResourceRefs = new ValidationTemplate()
		{
			public String buildMessage_NoResourceRefsInJAR(String ddBeanName)
			{
				return EJBDeployerRSrc.getIC().buildMessage(EJBDeployerRSrc.WARN_NO_DEPLOYPLAN_RESOURCE_REFS_IN_JAR, ddBeanName, null);
			}
			public String buildMessage_UnresolvedRefInDeplPlan(String rrName,String ddBeanName)
			{
				return EJBDeployerRSrc.getIC().buildMessage(EJBDeployerRSrc.ERR_RESOURCE_REF_NOT_FOUND_IN_DEPLOYPLAN, ddBeanName, rrName);
			}
			public EJBBase getDDResourceRefs(EJBBean ddBean)
			{
				return ddBean.getResourceRefs();
			}
			public Enumeration getDDResourceRefsEnum(EJBBase resRefs)
			{
				return ((EJBResourceRefs)resRefs).getEJBResourceRefs();
			}
			public String getName(EJBBase ddEntry)
			{
				return ((EJBResourceRef)ddEntry).getFactoryReferenceName();
			}
			public String getResourceEntryKey()
			{
				return "resourceReference";
			}
			public String getResourceSetKey()
			{
				return "resourceReferenceList";
			}
			public boolean requiresValue(EJBBase ddEntry)
			{
				// Every resource reference must be mapped in the plan.
				return true;
			}
		};
		
		ValidationTemplate templateEnvEntries = new ValidationTemplate()
		{
			public String buildMessage_NoResourceRefsInJAR(String ddBeanName)
			{
				return EJBDeployerRSrc.getIC().buildMessage(EJBDeployerRSrc.WARN_NO_DEPLOYPLAN_ENVIRON_ENTRIES_IN_JAR, ddBeanName, null);
			}
			public String buildMessage_UnresolvedRefInDeplPlan(String rrName,String ddBeanName)
			{
				return EJBDeployerRSrc.getIC().buildMessage(EJBDeployerRSrc.ERR_ENVIRON_ENTRY_NOT_FOUND_IN_DEPLOYPLAN, ddBeanName, rrName);
			}
			public EJBBase getDDResourceRefs(EJBBean ddBean)
			{
				return ddBean.getEnvironment();
			}
			public Enumeration getDDResourceRefsEnum(EJBBase resRefs)
			{
				return ((EJBEnvironment)resRefs).getEJBProperties();
			}
			public String getName(EJBBase ddEntry)
			{
				return ((EJBEnvProperty)ddEntry).getName();
			}
			public String getResourceEntryKey()
			{
				return "environmentEntry";
			}
			public String getResourceSetKey()
			{
				return "environmentList";
			}
			public boolean requiresValue(EJBBase ddEntry)
			{
				// An environment entry needs a plan entry only when the descriptor gives it no
				// value.
				return ((EJBEnvProperty)ddEntry).getValue() == null;
			}
		};
		ValidationTemplate templateBeanRefs = new ValidationTemplate()
		{
			public String buildMessage_NoResourceRefsInJAR(String ddBeanName)
			{
				return EJBDeployerRSrc.getIC().buildMessage(EJBDeployerRSrc.WARN_NO_DEPLOYPLAN_EJB_REFS_IN_JAR, ddBeanName, null);
			}
			public String buildMessage_UnresolvedRefInDeplPlan(String rrName,String ddBeanName)
			{
				return EJBDeployerRSrc.getIC().buildMessage(EJBDeployerRSrc.ERR_EJB_REF_NOT_FOUND_IN_DEPLOYPLAN, ddBeanName, rrName);
			}
			public EJBBase getDDResourceRefs(EJBBean ddBean)
			{
				return ddBean.getEJBRefs();
			}
			public Enumeration getDDResourceRefsEnum(EJBBase resRefs)
			{
				return ((EJBRefs)resRefs).getEJBRefs();
			}
			public String getName(EJBBase ddEntry)
			{
				return ((EJBRef)ddEntry).getName();
			}
			public String getResourceEntryKey()
			{
				return "beanReference";
			}
			public String getResourceSetKey()
			{
				return "beanReferenceList";
			}
			public boolean requiresValue(EJBBase ddEntry)
			{
				// A bean reference needs a plan entry only when it has no referenced-bean link.
				return ((EJBRef)ddEntry).getReferencedBeanLink() == null;
			}
		};
		ValidationTemplate[] templates = {templateResourceRefs,templateEnvEntries,templateBeanRefs};
		return templates;
	}
	
	/**
	 * errorMessages may be null, in which case only the boolean reports the outcome. The result
	 * comes from m_valid, not from validateDeplPlanBeans, so it is false after any error and stays
	 * true when there are only warnings.
	 */
	public boolean validate(EJBJarDesc ejbJarDesc, AgoEditBuffer errorMessages)
	{
		m_errors = errorMessages;
		m_valid = true;

		validateDeplPlanBeans(ejbJarDesc);
			
		// Cleared so that later calls cannot write into the caller's buffer.
		m_errors = null;
		return m_valid;
	}

//----------------------------------------------------------------------------------------------
//		Validate beans
//----------------------------------------------------------------------------------------------
	private boolean validateBeanDescriptorRefs(EJBBean ddBean, MetaData dplanBeanMeta, ValidationTemplate template)
	{
		// Becomes false when at least one required entry is unmatched. For example, env entries A
		// with no value and B with value "x" against a plan listing only A: B is skipped, A is
		// found, and the method returns true.
		boolean bSuccess = true;

		// First, get the deployment plan and descriptor EJB references for the specified entry type
		MetaData resMeta = dplanBeanMeta.findChild(template.getResourceSetKey(), null, null, true);
		ArrayList resMetaAr = null;
		if (resMeta != null) {
			Enumeration resMetaEnum = new MetaDataTypeEnumeration(resMeta, template.getResourceEntryKey(), false, false, true);
			resMetaAr = Misc.enumToArrayList(resMetaEnum);
		}

		EJBBase resRefs = template.getDDResourceRefs(ddBean);
		ArrayList resAr = null;
		if (resRefs != null) {
			Enumeration ddResourceRefsEnum = template.getDDResourceRefsEnum(resRefs);
			// An empty descriptor list is treated like a missing one and leaves resAr null.
			if (ddResourceRefsEnum.hasMoreElements()) {
				resAr = Misc.enumToArrayList(ddResourceRefsEnum);
			}
		}
		// If there are no resource references in the descriptor, generate a warning if there are any in the deplPlan
		if (resAr == null) {
			// With nothing in the descriptor, a plan list only warns. When the descriptor has
			// entries, plan entries with no descriptor counterpart are never reported.
			if (resMeta != null)
				warning(template.buildMessage_NoResourceRefsInJAR(ddBean.getName()));
			return true;
		}

		// There are resource references in the descriptor, so go through them and see if they are in the deplPlan
		Iterator iter = resAr.iterator();
		while (iter.hasNext()) {
			EJBBase ddEntry = (EJBBase)iter.next();
			if (!template.requiresValue(ddEntry)) // Entry does not require a mapping
				continue;
			boolean found = false;
			// A null resMetaAr means the plan has no list, so every required entry is reported.
			if (resMetaAr != null) {
				Iterator iterDP = resMetaAr.iterator();
				while (iterDP.hasNext()) {
					MetaData resMetaEntry = (MetaData)iterDP.next();
					String dplanEntryName = resMetaEntry.getStringValue("name");
					// Exact, case-sensitive match through String.equals.
					if (dplanEntryName.equals(template.getName(ddEntry))) {
						found = true;
						break;
					}
				}
			}
			if (!found) {
				// One error for each unmatched entry; the loop continues so that all of them are
				// reported.
				error(template.buildMessage_UnresolvedRefInDeplPlan(
						template.getName(ddEntry), ddBean.getName()));
				bSuccess = false;
			}
		}

		return bSuccess;
	}

	/**
	 * Returns false only when the plan lists no beans, even if other errors were recorded.
	 */
	boolean validateDeplPlanBeans(EJBJarDesc ejbJarDesc)
	{
		// Get the names of the beans from the deployment plan
		HashMap dplanBeans = new HashMap();
		MetaData beansMeta = EJBDeplHelper.getMetaData(m_metadata, "beansList");
		// Fills dplanBeans with bean-name keys and plan MetaData values, as they are read back
		// below.
		EJBDeplHelper.extractList(beansMeta, dplanBeans, "entity", "beanName", "bean", false);
		EJBDeplHelper.extractList(beansMeta, dplanBeans, "session", "beanName", "bean", false);
		// Stops here, so nothing else is checked.
		if (dplanBeans.size() == 0) {
			error(EJBDeployerRSrc.getIC().buildMessage(EJBDeployerRSrc.ERR_NO_DEPLOYPLAN_BEANS, (String)null, (String)null));
			return false;
		}

		// Go through the beans in the EJB JAR and pull the beans of interest from the deployment plan
		EJBBeans jarBeans = ejbJarDesc.getEJBBeans();
		// A JAR with no bean list passes without reporting plan beans that are missing from it.
		if (jarBeans == null) // If there are no beans in the JAR, then there is nothing to check
			return true;

		// HashMap order is unspecified, so the order of per-bean messages can vary.
		Iterator iter = dplanBeans.keySet().iterator();
		while (iter.hasNext()) {
			String dplanBeanName = (String)iter.next();
			EJBBean ddBean = jarBeans.findEJBBean(dplanBeanName);
			// A plan bean absent from the JAR is an error, and its references are skipped.
			if (ddBean == null) {
				// A bean is in the deplPlan but not the EJB JAR
				error(EJBDeployerRSrc.getIC().buildMessage(EJBDeployerRSrc.ERR_DEPLOYPLAN_BEAN_NOT_IN_JAR, dplanBeanName, null));
				continue;
			}
			MetaData dplanBeanMeta = (MetaData)dplanBeans.get(dplanBeanName);
			ValidationTemplate[] templates = getValidationTemplates();
			// All three templates run even after an earlier one fails.
			for (int i=0; i<templates.length; i++) {
				validateBeanDescriptorRefs(ddBean, dplanBeanMeta, templates[i]);
			}
		}

		return true;
	}

	/**
	 * Same format as error, but leaves m_valid untouched.
	 */
	private void warning(String message)
	{
		if (m_errors != null) {
			m_errors.append("\n");
			m_errors.append(message);
		}
	}

}
