package com.syrorio.srvtools.deploy.ejb.validator;

import static com.syrorio.srvtools.deploy.ejb.validator.ValidatorRsrc.*;

import java.lang.reflect.Method;

/**
 * Validator for stateless session beans
 *
 */
class SLSBeanValidator extends SBeanValidator {

	/**
	 * Constructor
	 * 
	 * @param bvi The BeanValidateInfo
	 * @param result The results
	 */
	SLSBeanValidator(BeanValidateInfo bvi, AgoValidatorResult result) {
		super(bvi, result);
	}

	/**
	 * Validate the create methods, including the stateless restrictions.
	 */
	protected void validateCreates() {
		// For stateless beans, each home must have exactly one create() without parameters
		validateStatelessCreate("7.10.6", m_remoteHome);
		validateStatelessCreate("7.10.8", m_localHome);

		super.validateCreates();
	}

	/**
	 * Check that the home has a single create() method and that it has no parameters
	 * 
	 * @param spec The Spec number
	 * @param iface the local or remote home interface
	 */
	private void validateStatelessCreate(String spec, Class<?> iface) {
		if (iface == null) {
			return;
		}

		Method[] ejbCreate = getMethods(iface, "create");

		// Fails when there is no match, more than one match, or the single match is not named
		// exactly "create". Returning early keeps the argument check off a missing method.
		if ((ejbCreate == null) || (ejbCreate.length != 1) || (!ejbCreate[0].getName().equals("create"))) {
			handleErrorMessage(spec, ONLY_ONE_ERR, "create", null);

			return;
		}

		Class<?>[] args = ejbCreate[0].getParameterTypes();

		// For example, create(String) on a stateless home is reported here.
		if (args.length != 0) {
			handleErrorMessage(spec, BAD_ARG_ERR, ejbCreate[0].getName(), null);
		}
	}
}
