package com.syrorio.des.impl.model;

import com.syrorio.des.impl.dom.BufPos;

/**
 * The place of an element of an XMLModel in its buffer. It becomes obsolete when its element is
 * replaced; an obsolete position has no range.
 */
public class ModelPosition {
    private BufPos m_pos;

    public ModelPosition(BufPos pos) {
        m_pos = pos;
    }

    /** The element's range, or null once obsolete. */
    public BufPos getPos() {
        return m_pos;
    }

    public void obsolete() {
        m_pos = null;
    }

    public boolean isObsolete() {
        return m_pos == null;
    }
}
