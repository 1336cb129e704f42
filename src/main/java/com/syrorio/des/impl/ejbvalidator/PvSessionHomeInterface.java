package com.syrorio.des.impl.ejbvalidator;

import com.syrorio.des.impl.ejbintrospect.EJBBean;
import com.syrorio.des.impl.ejbintrospect.EJBHomeInterface;
import com.syrorio.des.impl.ejbintrospect.Jar;
import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * A session bean's home interface: the home interface rules of PvHomeInterface, which a session
 * home adds nothing to.
 */
class PvSessionHomeInterface extends PvHomeInterface
{
    PvSessionHomeInterface(Jar jar, EJBBean bean, EJBHomeInterface homeInterface, AgoRsrcMgr ic, PvErrorMgr errMgr)
    {
        super(jar, bean, homeInterface, ic, errMgr);
    }
}
