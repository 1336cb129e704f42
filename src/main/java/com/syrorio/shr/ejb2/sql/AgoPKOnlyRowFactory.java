package com.syrorio.shr.ejb2.sql;

import com.syrorio.shr.ejb2.api.AgiEntityRow;
import com.syrorio.shr.ejb2.api.AgiEntityRowFactory;
import com.syrorio.shr.ejb2.api.AgiEntityRowInfo;

/**
 * Same contract as AgoAllValuesRowFactory, but builds AgoPKOnlyRow instances.
 */
public class AgoPKOnlyRowFactory implements AgiEntityRowFactory
{

    private AgiEntityRowInfo m_rowInfo;

    /**
     * Creates a new <code>AgoPKOnlyRowFactory</code> instance.
     *
     * @param rowInfo a <code>AgiEntityRowInfo</code> value
     */
    public AgoPKOnlyRowFactory(AgiEntityRowInfo rowInfo)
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
        // A null rowInfo is accepted by the constructor and rejected here on every call.
        if (m_rowInfo == null)
        {
            throw new IllegalStateException(Util.getString(EJB2SQLRsrc.ERR_ROWINFO_FIRST));
        }
        return new AgoPKOnlyRow(m_rowInfo);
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
        // The passed array goes to the row unchanged; the length is not checked against rowSize.
        return new AgoPKOnlyRow(m_rowInfo, data);
    }

    /**
     * Used to define the array size for the Entity Row.
     *
     * @return an <code>int</code> value
     */
    public int rowSize()
    {
        // Not guarded like newRow; needs a non-null rowInfo.
        return m_rowInfo.getColumnCount();
    }
}
