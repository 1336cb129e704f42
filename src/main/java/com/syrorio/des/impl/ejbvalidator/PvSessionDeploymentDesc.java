package com.syrorio.des.impl.ejbvalidator;

import com.syrorio.des.impl.ejbintrospect.EJBAssemblyDesc;
import com.syrorio.des.impl.ejbintrospect.EJBBean;
import com.syrorio.des.impl.ejbintrospect.EJBSessionBean;
import com.syrorio.des.impl.ejbintrospect.Jar;
import com.syrorio.rt.util.AgoRsrcMgr;

import java.util.Enumeration;

/** 
 * @exclude
 * This class is the validator for the deployment descriptor of a SESSION EJB.
 *
 */
class PvSessionDeploymentDesc extends PvDeploymentDesc
{
    /** 
    * Constructor for the PvSessionDeploymentDesc class
    * @param jar      The Jar object for the enterprise bean module being validated.
    * @param bean     The enterprise bean being validated.
    * @param assemblyDesc The assembly descriptor of the Jar file.
    * @param resMgr   The EJBValidator's AgoRsrcMgr object.
    * @param errMgr   The EJBValidator's PvErrorMgr
    */
    /* package */ PvSessionDeploymentDesc(Jar jar, EJBBean bean, 
        EJBAssemblyDesc assemblyDesc, AgoRsrcMgr resMgr, PvErrorMgr errMgr)
    {
        super(jar, bean, assemblyDesc, resMgr, errMgr);
    }

    /**
    * For session beans, no interface methods are supplied for the
    * transaction check; this returns null.
    */
    protected Enumeration getHomeIfaceMethodsForTxCheck()
    {
        return null;
    }

    /**
     * This method performs the following checks and warns the user if problems
     * are found:
     * <ul>
     * <li>The deployment descriptor is validated.
     * <li>The bean must be a session bean.
     * <li>If the EJB is a container managed transaction bean and it is being
     *    assembled or deployed, its container managed transactions are checked.
     * </ul>
     */
    /* package */ void validate()
    {
        // Base-class checks run first, so their errors come before the session-specific ones.
        super.validate();

        int type = m_bean.getType();
        // Only type 0 is accepted by this validator; any other type is reported, and validation
        // continues.
        if (type != 0)
        {
            m_errMgr.err(8, 11, 
                PvHelper.parIDtoArray(m_IC, 188, 0, 0), m_ddOffender);
        }

        // If the bean is a container-managed transaction bean, check that it
        // does not start, commit, or rollback any transactions.
        int transactionType = ((EJBSessionBean)m_bean).getTransactionType();
        // The cast below also runs after a failed type check, so m_bean must always be an
        // EJBSessionBean. -1 is reported. Only 1 leads to the container-managed check, and only
        // while assembling or deploying. Other values get no further check.
        if (transactionType == -1)
        {
           m_errMgr.err(4, 38, 
              PvHelper.parIDtoArray(m_IC, 174, 
              188, 0), m_ddOffender); 
        }
        else if (transactionType == 1 && (m_bAssembling || m_bDeploying) )
        {
          checkContainerManagedTransactions();
        }
    }
}
