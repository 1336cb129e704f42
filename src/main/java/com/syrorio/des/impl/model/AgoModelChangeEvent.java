package com.syrorio.des.impl.model;

import java.util.EventObject;

/**
 * What a model tells its observers after a change: the kind (TextModel.EVT_*) and the buffer
 * offset where it happened.
 */
public class AgoModelChangeEvent extends EventObject {
    private final int m_code;
    private final int m_offset;

    public AgoModelChangeEvent(Object source, int code, int offset) {
        super(source);
        m_code = code;
        m_offset = offset;
    }

    public int getCode() {
        return m_code;
    }

    public int getOffset() {
        return m_offset;
    }
}
