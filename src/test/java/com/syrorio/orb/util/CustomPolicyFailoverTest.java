package com.syrorio.orb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrorio.jbroker.api.transport.TCPAddress;

import org.junit.Test;

/**
 * A client's failover state, carried serialized in the request context from call to call, moves
 * on after each failure and gives up only when every address has failed since the last that
 * answered.
 */
public class CustomPolicyFailoverTest
{
    private static TCPAddress[] addrs()
    {
        return new TCPAddress[] { new TCPAddress("a", 1), new TCPAddress("b", 2), new TCPAddress("c", 3) };
    }

    /** The state as the next call reads it back from the request context. */
    private static AgoCustomPolicyEntry carried(AgoCustomPolicyState state)
    {
        byte[] data = new AgoCustomPolicyStateHolder(state).getSerialized();
        return AgoCustomPolicyStateHolder.deserializeState(data).lookupEntry(addrs());
    }

    @Test
    public void failoverRetriesEveryAddressSinceTheLastThatAnswered()
    {
        AgoCustomPolicyState state = new AgoCustomPolicyState(7);
        AgoCustomPolicyEntry entry = state.addEntry(addrs(), 0);
        assertTrue(entry.nextAddress());            // a fails
        assertTrue(entry.markWorking());            // b answers
        entry = carried(state);
        assertEquals("b", entry.getAddress().getHost());
        assertTrue(entry.nextAddress());            // b fails
        assertTrue(entry.nextAddress());            // c fails
        assertEquals("a", entry.getAddress().getHost());
        assertFalse(entry.nextAddress());           // a fails again: all tried since b
    }
}
