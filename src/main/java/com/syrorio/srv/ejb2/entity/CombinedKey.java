package com.syrorio.srv.ejb2.entity;

/**
 * The key of the entity-context cache: a bean's primary key (key1) with its bean class name (key2).
 */
class CombinedKey
{
    Object key1;
    String key2;

    CombinedKey()
    {
    }

    CombinedKey(Object key1, String key2)
    {
        this.key1 = key1;
        this.key2 = key2;
    }
}
