/*
 * Sends a batch of row changes for a TableDataStoreHTTP to the ag-server in one HTTP request and
 * turns the reply into data rows. beginTransaction opens a URLConnection with output enabled and
 * wraps it in a TDSConnection. executeUpdatesInTransaction writes the header, lets the superclass
 * write the rows, closes the output, then reads the reply. The reply starts with an int error
 * code: nonzero is mapped to a typed exception, zero is followed by changed rows read until end of
 * stream. Row keys travel without the owner's m_rowKeyPrefix, which TDSUpdateRow strips and
 * handleServerMods adds back.
 */
package com.syrorio.rt.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Vector;

public class TDSUpdateRequest extends AgoDataUpdateRequest
{
	private static final boolean g_debug = false;
	
	/**
	 * Supplies the URL, the row key prefix and the error decoding used throughout the request.
	 */
	private TableDataStoreHTTP m_owner;
	
	public TDSUpdateRequest(TableDataStoreHTTP owner, AgiDataRowFactory rowFactory)
	{
		super(rowFactory);
		m_owner =owner;
	}
	
	protected AgoDataUpdateRow createUpdateRow(char operation, AgiDataSource source, AgiDataRow mainRow) throws AgoApiException
	{
		// Each row gets the owner's prefix so it can strip it from the key before sending.
		return new TDSUpdateRow(operation, source, m_rowFactory, mainRow, m_owner.m_rowKeyPrefix);
	}
	
	protected AgoDataUpdateRow createUpdateRow(char operation, AgiDataSource source, AgiDataRow mainRow, AgiDataRow updateRow) throws AgoApiException
	{
		return new TDSUpdateRow(operation, source, m_rowFactory, mainRow, updateRow, m_owner.m_rowKeyPrefix);
	}

	protected AgiTransactionHandle beginTransaction() throws AgoApiException
	{
		try
		{
			URL url = AgoURLHelper.createAgHttpURL(m_owner.getURL());
			URLConnection urlConn = url.openConnection();
			// Output must be enabled before getOutputStream is called; the request body is written
			// later into the AmbryOutputStream kept in the TDSConnection.
			urlConn.setDoOutput(true);
			AmbryOutputStream out = new AmbryOutputStream(urlConn.getOutputStream());
			return new TDSConnection(url, urlConn, out);
		}
		catch (MalformedURLException e)
		{
			// A malformed URL is reported as unrecoverable, while an I/O failure while connecting
			// is reported as transient.
			throw new AgoUnrecoverableSystemException(e, UtilStrings.getIC(), 21, null, null);
		}
		catch (IOException e)
		{
			throw new AgoTransientSystemException(e, UtilStrings.getIC(), 21, null, null);
		}
	}
	
	protected void commitTransaction(AgiTransactionHandle handle) throws AgoApiException
	{
		// The request gets issued in executeUpdatesInTransaction.
	}

	protected void abortTransaction(AgiTransactionHandle handle) throws AgoApiException
	{
		// Nothing to abort; the request is only sent in executeUpdatesInTransaction.
	}

	protected Enumeration executeUpdatesInTransaction(AgiTransactionHandle handle) throws AgoApiException
	{
		try
		{		
			// The handle must be the TDSConnection from beginTransaction; any other type fails
			// this cast.
			TDSConnection connection = (TDSConnection)handle;
			URLConnection urlConn = connection.getURLConnection();
			AmbryOutputStream output = connection.getOutputStream();
			
			// We write the "U1.0" header to let the ag-server know that we're doing
			// a table update.
			try
			{
				output.writeLongString("U1.0");

				// In super, all the update rows are written to the output stream.
				super.executeUpdatesInTransaction(handle);
			}
			finally
			{
				// Close output so no more bytes can be added to the http call
				output.close();
			}
			
			// Now we get the response...
			return handleServerMods(getInputStream(urlConn));
		}
		catch (IOException e)
		{
			throw new AgoTransientSystemException(e, UtilStrings.getIC(), 21, null, null);
		}
	}
	
	private AmbryInputStream getInputStream(URLConnection urlConnection) throws IOException, AgoApiException
	{
		AmbryInputStream input = null;
		try
		{
			// Getting the input stream sends the request and waits for the reply, which is why the
			// output is closed first.
			InputStream is = urlConnection.getInputStream();
			URL url = urlConnection.getURL();
			AgoURLHelper.checkForServerError(url, urlConnection, is, null, 22);
			input = new AmbryInputStream(is);
			// First int of the reply: 0 means success and the changed rows follow; any other value
			// is an error code.
			int errorType = input.readInt();
			if (errorType != 0)
			{
				try
				{
					// This call always throws, so the finally closes the stream and the return
					// below is reached only on success.
					throwErrorException(errorType, input);
				}
				finally
				{
					if (input != null)
					{
						input.close();
					}
				}
			}
			return input;
		}
		catch (IOException e)
		{
			// On a read failure the stream is closed before rethrowing, so the caller is never
			// left holding an open stream.
			if (input != null)
			{
				input.close();
			}
			throw e;
		}
	}
	
	private String throwErrorException(int errorType, AmbryInputStream input) throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException, AgoInvalidDataException, AgoMissingDataException, AgoDataConcurrencyException, AgoSystemDatabaseException
	{
		// The array is read as [0] message, [1] status Integer or null, [2] field name, [3] row
		// key; a null or unknown status becomes an unrecoverable exception.
		Object[] errorInfo = m_owner.getErrorInfo("", errorType, input);
		Integer status = (Integer)errorInfo[1];
		
		if (status == null)
		{
			throw new AgoUnrecoverableSystemException(((String)errorInfo[0]));
		}
		
		// Every branch throws, so no String is ever returned; row key and field name are attached
		// only when present, except that missing data always sets the field name.
		switch (status.intValue())
		{
			case 16777220: // security
				throw new AgoSecurityException((String)errorInfo[0]);
			case 16777218: // missing data
			{
				AgoMissingDataException missing = new AgoMissingDataException((String)errorInfo[0]);
				missing.setFieldName((String)errorInfo[2]);
				if (errorInfo[3] != null)
				{
					missing.setRowKey((String)errorInfo[3]);
				}
				throw missing;
			}
			case 16777217: // invalid data
			{
				AgoInvalidDataException invalid = new AgoInvalidDataException((String)errorInfo[0]);
				if (errorInfo[3] != null)
				{
					invalid.setRowKey((String)errorInfo[3]);
				}					
				throw invalid;
			}
			case 16777219: // data concurrency
			{
				AgoDataConcurrencyException concurrency = new AgoDataConcurrencyException((String)errorInfo[0]);
				if (errorInfo[3] != null)
				{
					concurrency.setRowKey((String)errorInfo[3]);
				}						
				throw concurrency;
			}
			case 16777221: // system database
			{
				AgoSystemDatabaseException database = new AgoSystemDatabaseException((String)errorInfo[0]);
				if (errorInfo[2] != null)
				{
					database.setFieldName((String)errorInfo[2]);
				}
				if (errorInfo[3] != null)
				{
					database.setRowKey((String)errorInfo[3]);
				}				
				throw database;
			}
			default:
				throw new AgoUnrecoverableSystemException((String)errorInfo[0]);
		}
	}	
	
	private Enumeration handleServerMods(AmbryInputStream input) throws IOException, AgoApiException
	{
		Vector mods = new Vector();
		String rowKey = null;
		try
		{
			// Reads records until the stream ends: an operation char, the row key, a column count,
			// then that many column index and value pairs.
			do
			{
				// operation code, not used
				input.readChar();
				rowKey = input.readLongString();
				// Restores the prefix stripped by TDSUpdateRow; e.g. prefix "T:" and reply key
				// "42" give "T:42".
				rowKey = m_owner.m_rowKeyPrefix + rowKey;
				AgiDataRow newData = m_rowFactory.createDataRow(rowKey);
				AgiBandDescriptor bandDesc = newData.getBandDescriptor();
				short colCount = input.readShort();
				for (int i = 0; i < colCount; i++)
				{
					short column = input.readShort();
					// The band descriptor gives the column's type, which tells readObject how to
					// decode the value.
					Object data = input.readObject(bandDesc.getColumnType(column));
					newData.setData(column, data);
				}
				// A row is added only after all its columns are read, so a record cut short by the
				// end of the stream is dropped.
				mods.addElement(newData);
			}
			while (true);
		}
		catch (EOFException e)
		{
			// We're at the end of the mods from the server
		}
		finally
		{
			input.close();
		}
		// The input was closed in the finally, whether parsing ended at end of stream or failed.
		return mods.elements();
	}
	
	private void dumpAllRows(PrintStream writer)
	{
		// Prints each pending row with TDSUpdateRow.dump.
		for (int i = 0; i < m_updateRows.size(); i++)
		{
			TDSUpdateRow row = (TDSUpdateRow)m_updateRows.elementAt(i);
			row.dump(writer);
		}
	}
}
