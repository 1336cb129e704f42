package com.syrorio.des.impl.ejbintrospect;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EJBClassCacheTest
{
    /** A meta class one step below EJBImplObject. */
    public static class BeanMeta extends EJBImplObject
    {
    }

    public static class BaseBean
    {
    }

    public static class HelloBean extends BaseBean
    {
    }

    @Test
    public void aSuperclassIsCachedWithTheMetaClassSuperclass() throws Exception
    {
        EJBClassCache cache = EJBClassCache.getClassCache(null, null);
        cache.addClass(BeanMeta.class, HelloBean.class);
        assertEquals(EJBImplObject.class, cache.findClass(EJBClass.decodeJavaTypeStr(BaseBean.class.getName())).getClass());
    }
}
