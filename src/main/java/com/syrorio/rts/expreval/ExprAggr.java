package com.syrorio.rts.expreval;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The aggregate part of an aggregate function node: over all rows or the current group, the
 * band of its operand, and whether it counts rows (count(*), the band then names the column).
 */
public class ExprAggr extends TreeExpression
{
	private boolean m_all;
	private String m_band;
	private boolean m_countStar;

	private ExprAggr(boolean all, String band, boolean countStar)
	{
		super(600);
		m_all = all;
		m_band = band;
		m_countStar = countStar;
	}

	public static ExprAggr init(boolean all, String band, boolean countStar)
	{
		return new ExprAggr(all, band, countStar);
	}

	public boolean isForAll()
	{
		return m_all;
	}

	public String getBand()
	{
		return m_band;
	}

	public boolean isCountStar()
	{
		return m_countStar;
	}

	void writeFields(DataOutputStream out) throws IOException
	{
		out.writeBoolean(m_all);
		out.writeUTF((m_band == null) ? "" : m_band);
		out.writeBoolean(m_countStar);
	}

	static ExprAggr readFields(DataInputStream in, int type) throws IOException
	{
		return new ExprAggr(in.readBoolean(), in.readUTF(), in.readBoolean());
	}
}
