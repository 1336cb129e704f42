package com.syrorio.des.impl.ejbintrospect;

/**
 * A class description that the EJB class cache fills from a loaded Class.
 */
interface PviEJBClassCacheInit
{
	void init(EJBClassCache cache, Class cl);
}
