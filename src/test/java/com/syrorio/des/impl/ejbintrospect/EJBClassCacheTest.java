/*
 * Checks EJBClassCache.addClass, which introspects a Java class with a given meta class. The
 * superclass of the added class is cached with the meta class's own superclass. A class whose
 * introspection throws is not left in the cache.
 */
package com.syrorio.des.impl.ejbintrospect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EJBClassCacheTest
{
    /** A meta class one step below EJBImplObject. */
    public static class BeanMeta extends EJBImplObject
    {
    }

    /** A meta class whose introspection fails. */
    public static class FailingMeta extends EJBClass
    {
        /**
         * Throwing here makes addClass fail for any class introspected with this meta class.
         */
        public void init(EJBClassCache cache, Class cl)
        {
            throw new IllegalStateException("cannot introspect " + cl.getName());
        }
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
        // HelloBean was added with BeanMeta, so its superclass BaseBean is found as an
        // EJBImplObject, the superclass of BeanMeta.
        assertEquals(EJBImplObject.class, cache.findClass(EJBClass.decodeJavaTypeStr(BaseBean.class.getName())).getClass());
    }

    @Test
    public void aClassWhoseIntrospectionFailsIsNotLeftInTheCache() throws Exception
    {
        EJBClassCache cache = EJBClassCache.getClassCache(null, null);
        // addClass returns null when init throws, and a later findClass finds nothing for that
        // class.
        assertNull(cache.addClass(FailingMeta.class, BaseBean.class));
        assertNull(cache.findClass(EJBClass.decodeJavaTypeStr(BaseBean.class.getName())));
    }
}
