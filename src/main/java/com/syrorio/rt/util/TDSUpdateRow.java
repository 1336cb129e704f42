/*
 * Writes one pending insert, delete, make-primary or update into the request body of a TDS update
 * and can print it for debugging. prepareAndExecuteUpdate writes to the AmbryOutputStream of the
 * TDSConnection opened by TDSUpdateRequest. It writes the operation char, the row key without its
 * prefix, every column of the main row, and for updates the changed columns.
 */
package com.syrorio.rt.util;

import java.io.IOException;
import java.io.PrintStream;

public class TDSUpdateRow extends AgoDataUpdateRow
{
	/**
	 * Prefix that main row keys from this store start with; it is removed before the key is sent.
	 */
	private String m_rowKeyPrefix;
	
	public TDSUpdateRow(char operation, AgiDataSource source, AgiDataRowFactory rowFactory, AgiDataRow mainRow, String keyPrefix) throws AgoApiException
	{
		super(operation, source, rowFactory, mainRow);
		m_rowKeyPrefix = keyPrefix;
	}

	TDSUpdateRow(char operation, AgiDataSource source, AgiDataRowFactory rowFactory, AgiDataRow mainRow, AgiDataRow updateRow, String keyPrefix) throws AgoApiException
	{
		super(operation, source, rowFactory, mainRow, updateRow);
		m_rowKeyPrefix = keyPrefix;
	}

	void dump(PrintStream out)
	{
		String op = null;
		// Operation codes other than these four leave op null, which prints as "null".
		switch (m_operation)
		{
			case 'I':
				op = "Insert";
				break;
			case 'D':
				op = "Delete";
				break;
			case 'P':
				op = "MakePrimary";
				break;
			case 'U':
				op = "Update";
		}
		out.println(op + " on row " + m_mainRow.getRowKey());
		int colCount = m_mainRow.getBandDescriptor().getColumnCount();
		for (int i = 0; i < colCount; i++)
		{
			if (m_mainRow.isColumnPresent(i))
			{
				out.print(m_mainRow.getData(i));
			}
			else
			{
				out.print("<>");
			}
			out.print(" ");
		}
		out.println();
		// Only updates carry a second row, which is printed on its own line.
		if (m_operation == 'U')
		{
			for (int i = 0; i < colCount; i++)
			{
				if (m_updateRow.isColumnPresent(i))
				{
					out.print(m_updateRow.getData(i));
				}
				else
				{
					out.print("<>");
				}
				out.print(" ");
			}
			out.println();
		}
	}
	
	public void checkStatement() throws AgoApiException
	{
	}
	
	public AgiDataRow prepareAndExecuteUpdate(AgiTransactionHandle handle) throws AgoApiException
	{
		AmbryOutputStream out = ((TDSConnection)handle).getOutputStream();
		try
		{
			out.writeChar(m_operation);
			String rowKey = m_mainRow.getRowKey();
			// Keys are sent without the prefix; e.g. prefix "T:" and key "T:42" send "42", and a
			// key lacking the prefix is reported through Assert.condition.
			if (rowKey.startsWith(m_rowKeyPrefix))
			{
				rowKey = rowKey.substring(m_rowKeyPrefix.length());
			}
			else
			{
				Assert.condition("Row not from this hierarchy.");
			}
			out.writeLongString(rowKey);
			
			AgiBandDescriptor bandDesc = m_mainRow.getBandDescriptor();
			int colCount = bandDesc.getColumnCount();
			for (int i = 0; i < colCount; i++)
			{
				// Inserts send every column, while other operations send only queryable columns
				// and a typed null for the rest, so the number of values written stays colCount.
				if ((m_operation == 'I') || bandDesc.canQueryColumn(i))
				{
					out.write(bandDesc.getColumnType(i), m_mainRow.getData(i));
				}
				else
				{
					out.write(bandDesc.getColumnType(i), null);
				}
			}
			if (m_operation == 'U')
			{
				// Updates then send only the changed columns: their count, then each column index
				// followed by its value.
				out.writeShort(m_updateRow.getPresentColumnCount());
				for (int i = 0; i < colCount; i++)
				{
					if (m_updateRow.isColumnPresent(i))
					{
						out.writeShort(i);
						out.write(bandDesc.getColumnType(i), m_updateRow.getData(i));
					}
				}
			}
		}
		catch (IOException e)
		{
			throw new AgoTransientSystemException(e, UtilStrings.getIC(), 21, null, null);
		}
		// No row is produced here; changed rows come back from the server through
		// TDSUpdateRequest.handleServerMods.
		return null;
	}
}
