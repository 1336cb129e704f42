package com.syrorio.des.impl.ejbvalidator;

import com.syrorio.des.impl.ejbintrospect.EJBBean;
import com.syrorio.des.impl.ejbintrospect.EJBHomeInterface;
import com.syrorio.des.impl.ejbintrospect.EJBImplObject;
import com.syrorio.des.impl.ejbintrospect.EJBMethod;
import com.syrorio.des.impl.ejbintrospect.EJBSessionBean;
import com.syrorio.des.impl.ejbintrospect.Jar;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.Misc;

import java.util.Enumeration;
import java.util.Vector;

/** 
 * @exclude 
 * This class is the validator for the implementation object of a Session EJB.
 *
 */
class PvSessionImplementation extends PvImplementation
{
    /** 
     * Constructs an object that encapsulates the implementation class of a Session EJB.
     * This class checks whether the implementation class meets the EJB specifications.
     * An implementation class is constructed for each Session EJB.
     *
     * @param jar       the container object that owns this bean.
     * @param bean      the EJBBean object being checked.
     * @param implementation the enterprise bean implementation class being checked.
     * @param resourceMgr the resource string manager associated with the EJBValidator class.
     * @param errMgr    the EJBValidator's error manager.
     * @param stage     the type of checking the EJBValidator is performing,
     *                  so that we can determine what to check in this method.
     */
    PvSessionImplementation(Jar jar, EJBBean bean, EJBImplObject implementation,
        AgoRsrcMgr resourceMgr, PvErrorMgr errMgr, int stage)
    {
        super(jar, bean, implementation, resourceMgr, errMgr, stage);
    }

    /** 
     * Overrides the definition in PvImplementation. Returns the methods of the
     * implementation class, excluding those of javax.ejb.SessionBean,
     * javax.ejb.SessionSynchronization and java.lang.Object and those
     * selected by the ejbCreate/ejbPostCreate/ejbFind pattern.
     */
    protected Vector getOtherMethods()
    {
        Vector v = new Vector();
        String pattern = "!ejbCreate|ejbPostCreate|ejbFind*";
        String[] classNames = { "javax.ejb.SessionBean",
                                "javax.ejb.SessionSynchronization",
                                "java.lang.Object" };
        // The Vector is returned on every path, never null. It is empty when there is no
        // implementation object or when getMethodsExcluding throws.
        try {
            if (m_implementation != null)
            {
                Enumeration e = m_implementation.getMethodsExcluding(classNames, pattern);
                Misc.enumToVector(e, v);
            }
        }
        catch (ClassNotFoundException ce) {
            m_errMgr.err(8, 3, ce, null, null,
                         m_implOffender);
        }
        return v;
    }

    /**
     * Validates the EJB implementation class.
     * This method performs the following checks and warns the user if problems are found:
     * <ul>
     * <li> The implementation class must implement <CODE>javax.ejb.SessionBean</CODE>.
     * <li> The implementation class may optionally implement the
     *      <CODE>javax.ejb.SessionSynchronization</CODE> interface.
     *      If it does:
     *      <ul>
     *       <li>The session bean must be specified as stateful.</li>
     *       <li>The session bean must be a container-managed transaction bean.</li>
     *      </ul>
     * <li> If the Session <CODE>Type</CODE> value is specified as STATELESS, the
     *      implementation class must contain exactly one <CODE>ejbCreate</CODE>
     *      method with no arguments.
     * <li> For each <CODE>ejbCreate</CODE> method in the implementation class
     *      that matches a <CODE>create</CODE> method of the home interface,
     *      the method is checked and must return void.
     * <li> The <CODE>create</CODE> methods of the home interface and the
     *      <CODE>ejbCreate</CODE> methods of the implementation class must
     *      have matching argument lists.
     * </ul>
     */
    /* package */ 
    void validate()
    {
 	    super.validate();

        if (m_implementation != null)
        {
            // Read once and used by both the SessionSynchronization check and
            // validateCreateMethods.
            int type = m_bean.getType();

            // Check that the enterprise bean implements javax.ejb.SessionBean
            if (m_implementation.instanceOf((sessionBeanClass != null ?
                sessionBeanClass : (sessionBeanClass = loadClass("javax.ejb.SessionBean")))) == false)
            {
                m_errMgr.err(4, 73, 
                    PvHelper.parIDtoArray(m_IC, 140,
                        144, 0), m_implOffender);
            }

            // SessionSynchronization is optional, so these checks apply only when it is
            // implemented. In the condition below, the EJBSessionBean cast happens only when type
            // is 0, because || short-circuits.
            if (m_implementation.instanceOf((sessionSynchronizationClass != null ?
                sessionSynchronizationClass : (sessionSynchronizationClass = 
                    loadClass("javax.ejb.SessionSynchronization")))) == true)
            {
                // Check that this bean is stateful and is container-managed Tx.
                if (type != 0 || 
                    ((EJBSessionBean)m_bean).getSessionType() != 1)
                {
                    m_errMgr.err(2, 74, 
                        PvHelper.parIDtoArray(m_IC, 141, 
                            143, 173),
                        m_implOffender);
                }
                else // Stateful session bean: check transaction type
                {
                    int transactionType = ((EJBSessionBean)m_bean).getTransactionType();
                    // Only transaction type 1 passes, the same value that triggers the
                    // container-managed check in PvSessionDeploymentDesc.
                    if (transactionType != 1)
                    {
                        m_errMgr.err(2, 75, 
                        PvHelper.parIDtoArray(m_IC, 141, 
                            143, 173), 
                            m_implOffender);
                    }
                }
            }

           /*
            * Tests for validity of ejbCreate methods.
            */
            validateCreateMethods(type);

        } // end if this implementation is valid.
    } // end method validate()

   /*
    * Tests for validity of ejbCreate methods.
    *
    */
    private void validateCreateMethods(int type)
    {
        // Must have at least one ejbCreate method
        if (m_ejbCreateMethods.size() == 0)
            m_errMgr.err(4, 83, 
                         PvHelper.parIDtoArray(m_IC, 142, 0, 0), 
                         m_implOffender);
        // An empty m_ejbCreateMethods was reported above, but checking goes on. With type 0 and
        // session type 0, a size of 0 also triggers message 86, because 0 != 1.
        if (type == 0 && ((EJBSessionBean)m_bean).getSessionType() == 
                        0)
        {
            if (m_ejbCreateMethods.size() != 1) {
                m_errMgr.err(2, 86, 
                             PvHelper.parIDtoArray(m_IC, 143, 0, 0),
                             m_implOffender);
            }
            else
            {
                EJBMethod ejbCreateMethod = (EJBMethod)m_ejbCreateMethods.elementAt(0);
                if (ejbCreateMethod.getParameterCount() != 0) 
                {
                    // Slot 1 of m_offender is overwritten with the offending signature, so
                    // m_offender needs at least two elements. The same slot is reused for each
                    // error.
                    m_offender[1] = ejbCreateMethod.getSignature(false);
                    m_errMgr.err(2, 87, 
                                 PvHelper.parIDtoArray(m_IC, 143, 0, 0),
                                 m_offender);
                }
            }
        }

	
        // Each create method in the home interface should have a matching ejbCreate method in the bean class.
        // This is a check in both directions.
	
        EJBHomeInterface homeInterface = m_bean.getHomeInterface();
        // Stays empty when there is no home interface.
        Vector hiCreateMethods = new Vector();	
        if (homeInterface != null)
            Misc.enumToVector(homeInterface.getDeclaredMethods("create"), hiCreateMethods);

        /* Each create method must return void.
        */
        String[] allowedRetTypes = {void.class.getName()};

        for (int i = 0; i < m_ejbCreateMethods.size(); i++)
        {
            // The try is per method, so one ClassNotFoundException is reported and the remaining
            // ejbCreate methods are still checked.
            try {
                // The return-type check applies only to ejbCreate methods that have a matching
                // home create method; unmatched ones are handled by the set comparison below.
                EJBMethod hiCreate = PvMethodHelper.lookupMatch(
                    (EJBMethod)m_ejbCreateMethods.elementAt(i), hiCreateMethods, 
                    true, false, false, PvMethodHelper.MATCH_EX_NONE);
                if (hiCreate != null)
                    PvMethodHelper.checkMethod(m_jar, (EJBMethod)m_ejbCreateMethods.elementAt(i),
                        m_IC.getString(49),
                        null, null, allowedRetTypes, 
                        PvHelper.parIDtoArray(m_IC, 145, 0, 0), 
                        m_errMgr);
            }
            catch (ClassNotFoundException ce) {
                m_errMgr.err(8, 3, ce, null, null,
                             m_implOffender);
            }
        }

        // Without a home interface, the two-way comparison of create and ejbCreate methods is
        // skipped.
        if (homeInterface == null) return;

        Enumeration mismatches = PvMethodHelper.matchMethodSets(hiCreateMethods, 
            m_ejbCreateMethods, true, false, false, 
            PvMethodHelper.MATCH_EX_RTL, true);		
        while (mismatches.hasMoreElements())
        {
            // Each element is an Object[]: [0] is the unmatched EJBMethod, and [1] is a Boolean
            // that picks message 92 when true and 93 when false. Null elements are skipped.
            Object[] objArr = (Object[])mismatches.nextElement();
            if (objArr != null)
            {
                EJBMethod mismatch = (EJBMethod) objArr[0];
                int errMsgID = ((Boolean)objArr[1]).booleanValue() ? 
                    92 : 93;
                m_offender[1] = mismatch.getSignature(false);
                m_errMgr.err(4, errMsgID, (Exception) null, 
                             (String[])null, 
                             PvHelper.parIDtoArray(m_IC, 147,
                                150, 0), m_offender);
            }
        }
    } // end method validateCreateMethods()


  // Data
    static Class sessionBeanClass;
    /**
     * Same conversion as PvRemoteInterface.loadClass: an unloadable EJB class ends validate with
     * NoClassDefFoundError rather than a reported error.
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


    /**
     * Like sessionBeanClass, this is filled the first time validate needs it and reused after
     * that.
     */
    static Class sessionSynchronizationClass;
}
