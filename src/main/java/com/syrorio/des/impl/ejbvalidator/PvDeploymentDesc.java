package com.syrorio.des.impl.ejbvalidator;

import com.syrorio.des.impl.ejbintrospect.EJBAssemblyDesc;
import com.syrorio.des.impl.ejbintrospect.EJBBean;
import com.syrorio.des.impl.ejbintrospect.EJBHomeInterface;
import com.syrorio.des.impl.ejbintrospect.EJBMethod;
import com.syrorio.des.impl.ejbintrospect.EJBRemoteInterface;
import com.syrorio.des.impl.ejbintrospect.EJBTransaction;
import com.syrorio.des.impl.ejbintrospect.Jar;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.Misc;

import java.util.Enumeration;

/**
 * @exclude
 * The base of the deployment descriptor validators: the state they share and the check that a
 * container-managed bean's interface methods are given transaction attributes.
 */
class PvDeploymentDesc
{
    protected Jar m_jar;
    protected EJBBean m_bean;
    protected EJBAssemblyDesc m_assemblyDesc;
    protected AgoRsrcMgr m_IC;
    protected PvErrorMgr m_errMgr;
    protected boolean m_bAssembling;
    protected boolean m_bDeploying;

    /** Slot 0 names the assembly descriptor; slot 1 the method or field at fault. */
    protected String[] m_offender;
    protected String[] m_ddOffender;

    PvDeploymentDesc(Jar jar, EJBBean bean, EJBAssemblyDesc assemblyDesc, AgoRsrcMgr ic, PvErrorMgr errMgr)
    {
        m_jar = jar;
        m_bean = bean;
        m_assemblyDesc = assemblyDesc;
        m_IC = ic;
        m_errMgr = errMgr;
        int stage = jar.getStage();
        m_bAssembling = stage == Jar.ASSEMBLY_STAGE;
        m_bDeploying = stage == Jar.DEPLOY_STAGE;
        m_offender = new String[2];
        m_ddOffender = new String[1];
        m_offender[0] = m_ddOffender[0] = m_IC.getString(50);
    }

    /** The home interface methods that need a transaction attribute, or null for none. */
    protected Enumeration getHomeIfaceMethodsForTxCheck()
    {
        EJBHomeInterface home = m_bean.getHomeInterface();
        return home == null ? null : home.getDeclaredMethods();
    }

    void validate()
    {
    }

    /**
     * Each remote interface method, and each home method the subclass names, must be covered by
     * a container-transaction of this bean (by its name or "*"); one that is not is warned about.
     */
    protected void checkContainerManagedTransactions()
    {
        // EJBValidator has already reported a missing assembly descriptor.
        if (m_assemblyDesc == null || m_assemblyDesc.getTransactionList() == null)
            return;
        EJBRemoteInterface remote = m_bean.getRemoteInterface();
        if (remote != null)
            checkTransactions(remote.getDeclaredMethods());
        Enumeration home = getHomeIfaceMethodsForTxCheck();
        if (home != null)
            checkTransactions(home);
    }

    private void checkTransactions(Enumeration methods)
    {
        while (methods.hasMoreElements())
        {
            EJBMethod method = (EJBMethod)methods.nextElement();
            boolean covered = false;
            Enumeration e = m_assemblyDesc.getTransactionList().getTransactions(m_bean.getName());
            while (!covered && e.hasMoreElements())
            {
                String[] names = ((EJBTransaction)e.nextElement()).getMethodRefList().getMethodNames();
                covered = Misc.contains(names, "*") || Misc.contains(names, method.getName());
            }
            if (!covered)
            {
                m_offender[1] = method.getSignature(false);
                m_errMgr.err(1, 9, null, m_offender);
            }
        }
    }
}
