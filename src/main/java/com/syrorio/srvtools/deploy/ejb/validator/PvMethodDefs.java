package com.syrorio.srvtools.deploy.ejb.validator;

import com.syrorio.srvtools.deploy.ejb.DeployEJBUtil;

import java.lang.reflect.Method;

/**
 * Class represents a particular method from Beans Interface or Impl class.
 * It knows where the method came from (a Home/Remote Interface or bean class)
 */
class PvMethodDefs {
    private final String m_type; // "Home", "LocalHome", "Remote", "Local"
    private final Method m_method;

    PvMethodDefs(String type, Method method) {
        m_type = type;
        m_method = method;
    }

    Method getMethod() {
        return m_method;
    }

    /**
    * @param arguments List of arguments (Strings)
    * @param type      One of "Home", "LocalHome", "Remote", "Local"
    */
    boolean match(String[] arguments, String type) {
        // If arguments specified
        if (arguments != null) {
            if (!DeployEJBUtil.compareParameters(m_method, arguments))
                return false;
        }

        // If both the wanted type and this method's type are known, they must match
        if (type != null && m_type != null)
            return type.equals(m_type);

        return true;
    }
}
