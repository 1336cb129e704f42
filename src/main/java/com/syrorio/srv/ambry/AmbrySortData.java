/*
 * Holds the per-term sort settings shared by row comparisons: a collator for the session locale
 * and, for each ORDER BY expression, a descending flag and a data type. The type starts as 0
 * (unknown) and is set later through setType.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rts.expreval.TreeExpression;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;

public class AmbrySortData {

    private Collator m_collator;
    private ArrayList m_orderBys;
    private boolean[] m_desc;
    // 0 marks a type that is not yet known
    private int[] m_type;

    /**
     * Constructor.
     */
    public AmbrySortData(Locale locale, ArrayList orderBys) {
        m_collator = Collator.getInstance(locale);
        // When orderBys is null the arrays are never created, so the per-term accessors must not
        // be called.
        if ((m_orderBys = orderBys) != null) {
            m_type = new int[orderBys.size()];
            m_desc = new boolean[orderBys.size()];
            for(int ob=0; ob < orderBys.size(); ob++) {
                m_type[ob] = 0;
                TreeExpression expr = (TreeExpression)orderBys.get(ob);
                // Descending is the inverse of the expression's ascending flag.
                m_desc[ob] = !expr.isOrderByAsc();
            }
        }
    }

    public final Collator getCollator() {
        return m_collator;
    }

    public final ArrayList getOrderBys() {
        return m_orderBys;
    }

    public final int getType(int which) {
        return m_type[which];
    }

    public final boolean isDescending(int which) {
        return m_desc[which];
    }

    public final void setType(int which, int datatype) {
        m_type[which] = datatype;
    }

    public final boolean typeIsUnknown(int which) {
        return (m_type[which] == 0 ? true : false);
    }
}
