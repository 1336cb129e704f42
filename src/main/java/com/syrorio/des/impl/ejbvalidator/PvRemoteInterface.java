package com.syrorio.des.impl.ejbvalidator;

import com.syrorio.des.impl.ejbintrospect.EJBBean;
import com.syrorio.des.impl.ejbintrospect.EJBMethod;
import com.syrorio.des.impl.ejbintrospect.EJBRemoteInterface;
import com.syrorio.des.impl.ejbintrospect.Jar;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.Misc;

import java.util.Vector;

/** 
 * @exclude The PvRemoteInterface class is used by the EJBValidator to validate an 
 * EJB remote interface. 
 *
 */
class PvRemoteInterface
{
    private Jar					m_jar;
    private EJBBean				m_bean;
    private EJBRemoteInterface	m_remoteInterface;
    private Vector				m_riMethods;			// remote interface methods
    private AgoRsrcMgr				m_IC;
    private PvErrorMgr			m_errMgr;
    private String[]			m_riOffender;

    /**
    * Constructor used by the EJB Validator when it creates instances of
    * this class.
    * 
    * @param 	jar				- an instance of the EJB module that owns this bean.
    * @param 	bean			- an instance of the EJB bean to be checked.
    * @param 	remoteInterface - an instance of the EJB bean's remote interface.
    * @param 	IC				- Resource manager for this package.
    * @param 	errMgr			- the ErrorManager associated with the EJBValidator.
    */

    PvRemoteInterface(Jar jar, EJBBean bean, EJBRemoteInterface remoteInterface, 
                      AgoRsrcMgr IC, PvErrorMgr errMgr)
    {
        this.m_jar = jar;
        this.m_bean = bean;
        this.m_remoteInterface = remoteInterface;
        this.m_IC = IC;
        this.m_errMgr = errMgr;

        // A one-element array holding resource string 47; every error below passes it as the
        // offender, so all messages name the same item.
        m_riOffender = new String[1];
        m_riOffender[0] = m_IC.getString(47);
    }

   /**
    * Validates the remote interface.
    * 
    *
    * This method performs the following checks and warns the user if problems are found:
    * 
      *<ul>
      * <li>The remote interface itself is validated.
      * <li>The remote interface must extend javax.ejb.EJBObject.
      * <li>Each remote interface method is then validated.
      *</ul>
    *
    */

    void validate()
    {
        // With no remote interface, nothing is checked and nothing is reported.
        if (m_remoteInterface != null)
        {
            int i = 0;
            int j = 0;

            // Make sure that the remote interface is indeed an interface.
            if (m_remoteInterface.isInterface() == false)
                m_errMgr.err(8, 44, null, 
                             m_riOffender);

            // Check to make sure the remote interface extends javax.ejb.EJBObject.
            if (m_remoteInterface.instanceOf((ejbObjectClass != null ?
                    ejbObjectClass : (ejbObjectClass = loadClass("javax.ejb.EJBObject")))) == false)
            {
                m_errMgr.err(8, 45, 
                             PvHelper.parIDtoArray(m_IC, 146, 152, 162), 
                             m_riOffender);
            }
    
            // Validate each remote interface method.
            m_riMethods = new Vector();
            // The method list is rebuilt into a fresh Vector on each validate call.
            Misc.enumToVector(m_remoteInterface.getDeclaredMethods(), m_riMethods);
    
            // All remote interface methods must throw java.rmi.RemoteException.
            String[] mustHaveExceptions = {"java.rmi.RemoteException"};
    	
            for (i = 0; i < m_riMethods.size(); i++)
            {
                // The try is per method, so a ClassNotFoundException for one method is reported
                // and the loop goes on with the next.
                try {
                    PvMethodHelper.checkMethod(m_jar, (EJBMethod)m_riMethods.elementAt(i), 
                                               m_IC.getString(47), 
                                               mustHaveExceptions, 
                                               PvHelper.parIDtoArray(m_IC, 146, 
                                                    162, 0), 
                                               null, null, m_errMgr);
                }
                catch (ClassNotFoundException ce) {
                    m_errMgr.err(8, 1, ce, null, null,
                                 m_riOffender);
                }
            }
        }

    }

    /**
     * Loaded on first use, then reused by later validate calls without another Class.forName.
     */
    static Class ejbObjectClass;
    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError. That is an Error, so
     * validate fails outright if the EJB API class cannot be loaded, and nothing is reported
     * through m_errMgr.
     */
    static Class loadClass(String p0)
    {
        try {
            return Class.forName(p0);
        }
        catch (java.lang.ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }

}
