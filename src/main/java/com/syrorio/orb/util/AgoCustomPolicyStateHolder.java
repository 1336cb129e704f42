/*
 * Pairs a failover state with its Java-serialized bytes so the two stay in step: each constructor
 * derives one from the other, and getCustomPolicyStateHolder reuses this holder when the incoming
 * bytes are equal, which skips a new deserialization. Failures in either direction surface as
 * CORBA INTERNAL system exceptions.
 */
package com.syrorio.orb.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.SystemException;

/**
 * A failover state together with its serialized form, as it is carried in the request context.
 */
public class AgoCustomPolicyStateHolder
{
    private final AgoCustomPolicyState m_state;
    private final byte[]               m_data;

    public AgoCustomPolicyStateHolder(byte[] data) throws SystemException
    {
        m_data = data;
        m_state = deserializeState(data);
    }

    public AgoCustomPolicyStateHolder(AgoCustomPolicyState state) throws SystemException
    {
        m_state = state;
        m_data = serializeState(state);
    }

    public AgoCustomPolicyState getState()
    {
        return m_state;
    }

    public byte[] getSerialized()
    {
        return m_data;
    }

    /** This holder when the data is unchanged, else a holder of the new data. */
    public AgoCustomPolicyStateHolder getCustomPolicyStateHolder(byte[] data) throws SystemException
    {
        // Compares byte contents, not array identity, so the same state resent in a new array
        // reuses this holder and the state it already read.
        return Arrays.equals(data, m_data) ? this : new AgoCustomPolicyStateHolder(data);
    }

    public static byte[] serializeState(AgoCustomPolicyState state) throws SystemException
    {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bout);
            out.writeObject(state);
            // Closing flushes the object stream's buffered bytes into bout; calling toByteArray
            // before this could miss the tail of the data.
            out.close();
            return bout.toByteArray();
        } catch (IOException ex) {
            throw new INTERNAL(ex.toString());
        }
    }

    public static AgoCustomPolicyState deserializeState(byte[] data) throws SystemException
    {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            // The data comes from the request context: only the state's own classes are read.
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("com.syrorio.orb.util.AgoCustomPolicy*;"
                + "com.syrorio.jbroker.api.transport.TCPAddress;java.util.ArrayList;java.lang.Object;!*"));
            // A class the filter rejects, a truncated stream or a different top-level type throws
            // here or at the cast, and each case becomes INTERNAL below.
            return (AgoCustomPolicyState) in.readObject();
        } catch (Exception ex) {
            throw new INTERNAL(ex.toString());
        }
    }
}
