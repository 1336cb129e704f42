package com.syrorio.rts.expreval;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A name in an expression: the variable's name, its column id (the key that GetData.getData
 * reads), its band, and, inside an aggregate, its ordinal in the band's rows.
 */
public class ExprName extends TreeExpression
{
	private String m_name;
	private int m_colid;
	private String m_band;
	private int m_ordinal = -1;
	private boolean m_inAggr;

	public ExprName(String name, int colid, String band, int nativeType)
	{
		super(100, nativeType);
		m_name = name;
		m_colid = colid;
		m_band = band;
	}

	public String getName()
	{
		return m_name;
	}

	void setName(String name)
	{
		m_name = name;
	}

	public int getColid()
	{
		return m_colid;
	}

	void setColid(int colid)
	{
		m_colid = colid;
	}

	public String getBand()
	{
		return m_band;
	}

	public int getOrdinal()
	{
		return m_ordinal;
	}

	public void setOrdinal(int ordinal)
	{
		m_ordinal = ordinal;
	}

	/**
	 * Marks the name as the operand of an aggregate.
	 */
	public void setAggr()
	{
		m_inAggr = true;
	}

	public boolean isInAggr()
	{
		return m_inAggr;
	}

	Object value(GetData data, com.syrorio.rt.util.DataCursor dc) throws Exception
	{
		return data.getData(m_colid);
	}

	void toSyntax(StringBuffer sb)
	{
		sb.append(m_name);
	}

	void writeFields(DataOutputStream out) throws IOException
	{
		out.writeUTF(m_name);
		out.writeInt(m_colid);
		out.writeUTF((m_band == null) ? "" : m_band);
		out.writeInt(m_ordinal);
		out.writeBoolean(m_inAggr);
	}

	static ExprName readFields(DataInputStream in, int type, int nativeType) throws IOException
	{
		ExprName n = new ExprName(in.readUTF(), in.readInt(), in.readUTF(), nativeType);
		n.m_ordinal = in.readInt();
		n.m_inAggr = in.readBoolean();
		return n;
	}
}
