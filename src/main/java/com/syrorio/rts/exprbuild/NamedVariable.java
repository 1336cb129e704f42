package com.syrorio.rts.exprbuild;

/**
 * A name that expressions may refer to: a column or a control, with its value type letter
 * (SQLInfo.getJavaTypeForSQLType), its column id, and its band (the table or row set it
 * belongs to).
 */
public class NamedVariable
{
    private String m_name;
    private char m_type;
    private int m_colid;
    private Object m_sqlVar;
    private int m_flags;
    private String m_dbName;
    private String m_band;
    private String m_qualName;

    public static NamedVariable fromData(String name, char type, int colid, Object fixSize,
        Object sqlVar, int flags, String dbName)
    {
        return fromData(name, type, colid, fixSize, sqlVar, flags, dbName, null, null);
    }

    public static NamedVariable fromData(String name, char type, int colid, Object fixSize,
        Object sqlVar, int flags, String dbName, String band)
    {
        return fromData(name, type, colid, fixSize, sqlVar, flags, dbName, band, null);
    }

    /**
     * @param flags bit 2: the variable may not be aggregated
     * @param band the band; null takes the part of the name before its last dot
     */
    public static NamedVariable fromData(String name, char type, int colid, Object fixSize,
        Object sqlVar, int flags, String dbName, String band, String qualName)
    {
        NamedVariable nv = new NamedVariable();
        nv.m_name = name;
        nv.m_type = type;
        nv.m_colid = colid;
        nv.m_sqlVar = sqlVar;
        nv.m_flags = flags;
        nv.m_dbName = dbName;
        int dot = name.lastIndexOf('.');
        nv.m_band = (band != null) ? band : ((dot > 0) ? name.substring(0, dot) : "");
        nv.m_qualName = (qualName != null) ? qualName : name;
        return nv;
    }

    public String getName()
    {
        return m_name;
    }

    public char getType()
    {
        return m_type;
    }

    public int getColid()
    {
        return m_colid;
    }

    public void setColid(int colid)
    {
        m_colid = colid;
    }

    public int getFlags()
    {
        return m_flags;
    }

    public Object getSqlVar()
    {
        return m_sqlVar;
    }

    public String getDBName()
    {
        return m_dbName;
    }

    public String getBand()
    {
        return m_band;
    }

    public String getQualName()
    {
        return m_qualName;
    }

    public String toString()
    {
        return m_name;
    }
}
