/*
 * Checks a message-driven bean class through reflection and reports each broken rule through
 * handleErrorMessage, passing a section string and a numeric code. validateBean checks the class
 * itself and then calls validateMethods, which checks ejbCreate, onMessage and ejbRemove in that
 * order. No check stops the run, so one pass reports every problem found. populateBeanInfos
 * registers the first onMessage method taking a javax.jms.Message through addMethod. m_beanClass
 * and the helper methods come from BeanValidatorBase.
 */
package com.syrorio.srvtools.deploy.ejb.validator;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

class MDBeanValidator extends BeanValidatorBase {
    private final static String STR_ON_MESSAGE = "onMessage";
    private final static String STR_MESSAGE = "javax.jms.Message";
    private final static String STR_MESSAGE_LISTENER = "javax.jms.MessageListener";

    public MDBeanValidator(BeanValidateInfo info, AgoValidatorResult result) {
        super(info, result);
    }

    /**
     * Needs exactly one parameter whose class name is javax.jms.Message. onMessage(Object) and
     * onMessage(Message, int) are both rejected, and so is a parameter declared as a Message
     * subtype.
     */
    private boolean isOnMessage(Method method) {
        if (!method.getName().equals(STR_ON_MESSAGE)) {
            return false;
        }

        Class[] params = method.getParameterTypes();
        if (params.length == 1 && (params[0].getName().equals(STR_MESSAGE))) {
            return true;
        }

        return false;
    }

    /**
     * Only the first matching overload is added; the return stops the loop after it. A null from
     * getMethods adds nothing.
     */
    protected void populateBeanInfos() {
        Method[] onMessage = getMethods(m_beanClass, STR_ON_MESSAGE);
        if (onMessage != null) {
            for (int i = 0, size = onMessage.length; i < size; i++) {
                if (isOnMessage(onMessage[i])) {
                    addMethod(onMessage[i]);
                    return;
                }
            }
        }
    }

    /**
     * Returns true for every method of this bean, so no method is ruled out by this check.
     */
    protected boolean txnAttributeSettable(Method method) {
        return true;
    }

    /**
     * All class-level checks share the section string and the bean's class name, and each failure
     * is reported on its own.
     */
    public void validateBean() {
        String spec = "15.7.2";
        String name = m_beanClass.getName();

        // Verify that the Enterprise Bean class implements the
        // javax.ejb.MessageDrivenBean interface and
        // javax.jms.MessageListener interface.
        if (!implementsInterface(m_beanClass, "javax.ejb.MessageDrivenBean")) {
            handleErrorMessage(spec, 30, name, "javax.ejb.MessageDrivenBean");
        }
        if (!implementsInterface(m_beanClass, STR_MESSAGE_LISTENER)) {
            handleErrorMessage(spec, 30, name, STR_MESSAGE_LISTENER);
        }

        // The class must be public, non-abstract and non-final, and have a public no-argument
        // constructor and no finalize method.
        if (!isPublic(m_beanClass)) {
            handleErrorMessage(spec, 20, name, null);
        }

        if (isAbstract(m_beanClass)) {
            handleErrorMessage(spec, 17, name, null);
        }

        if (isFinal(m_beanClass)) {
            handleErrorMessage(spec, 16, name, null);
        }

        if (!hasPublicNoArgConstructor(m_beanClass)) {
            handleErrorMessage(spec, 10, name, null);
        }

        if (hasFinalizeMethod(m_beanClass)) {
            handleErrorMessage(spec, 31, name, null);
        }

        validateMethods();
    }

    /**
     * Example: a null or empty array reports code 32 and returns; two overloads report 32 but the
     * first is still checked.
     */
    private void validateEJBCreate(Method[] ejbCreate) {
        String spec = "15.7.3";

        if ((ejbCreate == null) || (ejbCreate.length != 1)) {
            handleErrorMessage(spec, 32, "ejbCreate", null);
        }
        if ((ejbCreate == null) || (ejbCreate.length == 0)) {
            return;
        }

        // Only the first method is examined when several are returned.
        Method m = ejbCreate[0];
        validateMethodModifiers(spec, m);

        // The method has no arguments.
        Class[] paramTypes = m.getParameterTypes();
        if (paramTypes.length > 0) {
            handleErrorMessage(spec, 33, m.getName(), null);
        }

        // The method does not throw application exceptions.
        if (throwsApplicationException(m)) {
            handleErrorMessage(spec, 72, m.getName(), null);
        }
    }

    /**
     * Follows the same pattern as validateEJBCreate, but reports the literal name "ejbRemove" for
     * the argument check.
     */
    private void validateEJBRemove(Method[] ejbRemove) {
        String spec = "15.7.5";

        if ((ejbRemove == null) || (ejbRemove.length != 1)) {
            handleErrorMessage(spec, 32, "ejbRemove", null);
        }
        if ((ejbRemove == null) || (ejbRemove.length == 0)) {
            return;
        }

        Method m = ejbRemove[0];
        validateMethodModifiers(spec, m);

        // The method has no arguments.
        Class[] paramTypes = m.getParameterTypes();
        if (paramTypes.length > 0) {
            handleErrorMessage(spec, 33, "ejbRemove", null);
        }

        // The method does not throw application exceptions.
        if (throwsApplicationException(m)) {
            handleErrorMessage(spec, 72, m.getName(), null);
        }
    }

    /**
     * The four checks are independent, so a public static method returning int produces two
     * reports, one for static and one for the return type.
     */
    private void validateMethodModifiers(String spec, Method method) {
        int modifiers = method.getModifiers();

        // The method is public.
        if (!Modifier.isPublic(modifiers)) {
            handleErrorMessage(spec, 20, method.getName(), null);
        }

        // The method is not final.
        if (Modifier.isFinal(modifiers)) {
            handleErrorMessage(spec, 16, method.getName(), null);
        }

        // The method is not static.
        if (Modifier.isStatic(modifiers)) {
            handleErrorMessage(spec, 15, method.getName(), null);
        }

        // The return value of the method is void.
        if (void.class != method.getReturnType()) {
            handleErrorMessage(spec, 36, method.getName(), null);
        }
    }

    /**
     * The order of these calls sets the order of the reported errors.
     */
    private void validateMethods() {
        // 15.7.3 The ejbCreate method
        validateEJBCreate(getMethods(m_beanClass, "ejbCreate"));
        // 15.7.4 The onMessage method
        validateOnMessage(getMethods(m_beanClass, STR_ON_MESSAGE));
        // 15.7.5 The ejbRemove method
        validateEJBRemove(getMethods(m_beanClass, "ejbRemove"));
    }

    /**
     * The first matching overload is validated and the method returns; other overloads are
     * ignored. If nothing matches, for example when only onMessage(String) exists, code 32 is
     * reported once.
     */
    private void validateOnMessage(Method[] onMessage) {
        String spec = "15.7.4";

        if (onMessage != null) {
            for (int i = 0, size = onMessage.length; i < size; i++) {
                Method method = onMessage[i];
                if (isOnMessage(method)) {
                    validateMethodModifiers(spec, method);

                    // The method does not throw application exceptions.
                    if (throwsApplicationException(method)) {
                        handleErrorMessage(spec, 72, method.getName(), null);
                    }
                    return;
                }
            }
        }

        handleErrorMessage(spec, 32, STR_ON_MESSAGE, null);
    }
}
