/*
 * Tests PvCombinedKeyComparator on CombinedKey values, which pair a primary key with a bean class
 * name, and uses the comparator as a TreeMap order. One test checks ordering, equality and that
 * equal keys of two beans stay apart; the other checks that a double key turned into bytes by the
 * home reads back through the component as the same value.
 */
package com.syrorio.srv.ejb2.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.TreeMap;

import org.junit.Test;

/**
 * The entity-context cache keys contexts by bean class and primary key: keys of different beans
 * never collide, and compound keys compare field by field.
 */
public class CombinedKeyTest
{
    /**
     * A compound key with public fields, compared field by field.
     */
    public static class AccountKey
    {
        public String branch;
        public Integer number;

        AccountKey(String branch, int number)
        {
            this.branch = branch;
            this.number = Integer.valueOf(number);
        }
    }

    @Test
    public void keysOrderByBeanThenByKeyFields()
    {
        PvCombinedKeyComparator cmp = new PvCombinedKeyComparator();
        // The bean name decides first: key 9 of a.Account sorts before key 1 of b.Order.
        assertTrue(cmp.compare(new CombinedKey(Integer.valueOf(9), "a.Account"), new CombinedKey(Integer.valueOf(1), "b.Order")) < 0);
        // Number fields compare as numbers: 2 before 10, where as text "10" would come first.
        assertTrue(cmp.compare(new CombinedKey(new AccountKey("x", 2), "a.Account"), new CombinedKey(new AccountKey("x", 10), "a.Account")) < 0);
        assertEquals(0, cmp.compare(new CombinedKey(new AccountKey("x", 2), "a.Account"), new CombinedKey(new AccountKey("x", 2), "a.Account")));

        TreeMap cache = new TreeMap(cmp);
        Object account = new Object();
        Object order = new Object();
        // The same key 1 under two bean names makes two entries, each found under its own name.
        cache.put(new CombinedKey(Integer.valueOf(1), "a.Account"), account);
        cache.put(new CombinedKey(Integer.valueOf(1), "b.Order"), order);
        assertSame(account, cache.get(new CombinedKey(Integer.valueOf(1), "a.Account")));
        assertSame(order, cache.get(new CombinedKey(Integer.valueOf(1), "b.Order")));
    }

    @Test
    public void doubleKeyObjectIdDecodesToTheSameKey()
    {
        AgoRemoteEntityHome home = new AgoRemoteEntityHome() {
            public void remove(Object pk) {}
        };
        AgoRemoteEntityComponent component = new AgoRemoteEntityComponent() {
            public void remove() {}
        };
        // A negative value must come back exactly, with delta 0.
        assertEquals(-2.0, component.bytesToDouble(home.doubleToBytes(-2.0)), 0.0);
    }
}
