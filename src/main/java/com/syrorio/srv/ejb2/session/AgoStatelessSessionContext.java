package com.syrorio.srv.ejb2.session;

import com.syrorio.srv.ejb2.base.AgoRemoteLocalBeanInfo;
import com.syrorio.srv.ejb2.base.EJB2Rsrc;
import com.syrorio.srv.ejb2.util.EJBUtil;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;

/**
 * Session context for stateless session beans.
 */

public class AgoStatelessSessionContext extends AgoSessionContext {

    /**
     * Constructor for stateless sessions.
     */
    public AgoStatelessSessionContext(AgoRemoteLocalBeanInfo info) {
        super(info);
    }

    /**
     * Free up the current instance for the next call.
     */
    public void destroyBean() {
        // The context's bean is dropped; the context object itself is not reused after this.
        super.m_bean = null;
    }

    /**
     * Get the EJBLocalObject associated with this instance.
     */
    public EJBLocalObject
    getEJBLocalObject()
        throws IllegalStateException
    {
        // Throws IllegalStateException when the bean has no local interface.
        if ( super.m_ejbLocalObject == null )
            EJBUtil.throwIllegalStateException(EJB2Rsrc.ERR_ILLEGAL_OP_IN_CONTEXT, "getEJBLocalObject", null);

        AgoLocalStatelessSessionHome home = (AgoLocalStatelessSessionHome)getEJBLocalHome();
        // All instances of a stateless home share the home's single component rather than a
        // per-instance object.
        return home.getComponent();
    }

    /**
     * Get the remote object associated with this instance.
     */
    public
    EJBObject getEJBObject()
      throws IllegalStateException
    {
        // Throws IllegalStateException when the bean has no remote interface.
        if ( super.m_hasEjbObject == false )
            EJBUtil.throwIllegalStateException(EJB2Rsrc.ERR_ILLEGAL_OP_IN_CONTEXT, "getEJBObject", null);

        AgoRemoteStatelessSessionHome home = (AgoRemoteStatelessSessionHome)getEJBHome();
        return home.getComponent();
    }

}
