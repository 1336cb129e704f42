package com.syrorio.shr.ejb2.sql;

import com.syrorio.shr.ejb2.api.AgiEntityRow;
import com.syrorio.shr.ejb2.api.AgiEntityRowFactory;
import com.syrorio.shr.ejb2.api.AgiEntityRowInfo;

/**
 * RowFactory uses RowInfo to be provide descriptions for Rows
 * to simplify generated SQL Statements.
 */

public class AgoAllValuesRowFactory implements AgiEntityRowFactory
{

    /**
     * May be null at construction; only newRow checks it.
     */
    private AgiEntityRowInfo m_rowInfo;

    /**
     * Creates a new <code>AgoAllValuesRowFactory</code> instance.
     *
     * @param rowInfo a <code>AgiEntityRowInfo</code> value
     */
    public AgoAllValuesRowFactory(AgiEntityRowInfo rowInfo)
    {
        m_rowInfo = rowInfo;
    }

    /**
     * fetch the AgiEntityRowInfo associated with this factory
     *
     * @return a <code>AgiEntityRowInfo</code> value
     */
    public AgiEntityRowInfo getEntityRowInfo()
    {
        return m_rowInfo;
    }

    /** Creates a row based on the rowInfo passed in via the constructor.
     *
     * @return an AgiEntityRow instance
     * @throws IllegalStateException [Row info not set]
     */
    public AgiEntityRow newRow()
    {
        // Rows cannot be built without column metadata, so this fails on every call until a
        // rowInfo is given.
        if (m_rowInfo == null)
        {
            throw new IllegalStateException(Util.getString(EJB2SQLRsrc.ERR_ROWINFO_FIRST));
        }
        return new AgoAllValuesRow(m_rowInfo);
    }

    /**
     * Creates a row holding the passed in data.
     * @param data Object[] containing data values
     * @return the row containing the passed in data
     */
    public AgiEntityRow newRow(Object[] data)
    {
        if (m_rowInfo == null)
        {
            throw new IllegalStateException(Util.getString(EJB2SQLRsrc.ERR_ROWINFO_FIRST));
        }
        // The data array becomes the row's original values by reference, and the row starts
        // unmodified.
        return new AgoAllValuesRow(m_rowInfo, data);
    }

    /**
     * Used to define the array size for the Entity Row.
     *
     * @return an <code>int</code> value
     */
    public int rowSize()
    {
        // Unlike newRow this is not guarded and requires a non-null rowInfo.
        return m_rowInfo.getColumnCount();
    }
}
