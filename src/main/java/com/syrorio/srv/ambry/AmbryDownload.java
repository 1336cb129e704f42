/*
 * Serves rows from one data source to a client as a binary stream, and applies row changes sent
 * back by the client through that source; downloads also form a tree of parent and child
 * downloads, found by slash-separated names. handleGetRequests reads request parameters to close,
 * requery or start a new query, then writes optional headers, column names and up to a count of
 * records. handleUpdateRequests either runs a query described in the request body, or parses a
 * stream of row commands into one update request, executes it and echoes the modified rows. Most
 * failures are caught and written into the response instead of being thrown.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgiBandDescriptor;
import com.syrorio.rt.util.AgiDataRow;
import com.syrorio.rt.util.AgiDataSource;
import com.syrorio.rt.util.AgiDataUpdateRequest;
import com.syrorio.rt.util.AgiParentedException;
import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoDataConcurrencyException;
import com.syrorio.rt.util.AgoEndOfRowsException;
import com.syrorio.rt.util.AgoInvalidDataException;
import com.syrorio.rt.util.AgoMissingDataException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoSystemDatabaseException;
import com.syrorio.rt.util.AgoTooManyRowsException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.AmbryInputStream;
import com.syrorio.rt.util.AmbryOutputStream;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.security.AgUser;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class AmbryDownload  {

		public static final int ACTION_NONE		= 0;
		public static final int ACTION_DELETE	= 1;

		private static final String g_true = "true";

		/**
		 * Written by emitHeaders as the stream cookie; parseStream accepts an incoming stream only
		 * if its cookie starts with 'U', the same letter this value starts with.
		 */
		private static final String g_DOWNLOADCOOKIE = "U1.0";
		/**
		 * Initial capacity of the child list, which is created only when the first child is added.
		 */
		private static final int	g_defaultChildren = 5;

		private	String					m_name;
		private AmbryWebbase			m_webbase;
		private AgiSession				m_access;
		private AgiDataSource			m_dataSource;
		/**
		 * Stays null until addChild runs, and is reset to null by closeChildren, so code reading
		 * it must check for null first.
		 */
		private Vector					m_subDownloads;
		/**
		 * Set only by the parent's addChild, and used by close to remove this download from the
		 * parent's list.
		 */
		private AmbryDownload			m_parentDownload;

	public AmbryDownload(String name,
				AmbryWebbase webbase,
				AgiDataSource dataSource,
				AgiSession ap) throws
					AmbryException
	{
		m_name = name;
		m_webbase = webbase;
		m_access = ap;
		m_subDownloads = null;

		m_dataSource = dataSource;
		// The cast requires the session principal to be an AgUser; rows the source builds from now
		// on carry that user.
		m_dataSource.setDataRowFactory(new AmbryDataRowFactory((AgUser)ap.getPrincipal(),
				m_dataSource.getBandDescriptor()));
	}

	public void addChild(AmbryDownload subDownload){
		if (m_subDownloads == null) {
			// this is the first sub download for this download
			m_subDownloads = new Vector(g_defaultChildren);
		}
		m_subDownloads.addElement(subDownload);
		// The back link lets the child's close remove it from this list later.
		subDownload.m_parentDownload = this;
	}

	public void close() {
		m_dataSource.close();
		
		closeChildren();

		// remove downloadObject from its parent's list, if this is a sub-download
		if ((m_parentDownload != null) && (m_parentDownload.m_subDownloads != null)) {
			m_parentDownload.m_subDownloads.removeElement(this);
		}
	}

	public void closeChildren() {
		if(m_subDownloads != null) {
			// Walks backwards because each child's close removes itself from this same vector;
			// with three children, closing index 2 shrinks the size to 2, and index 1 is still
			// valid next.
			for (int i = m_subDownloads.size() - 1; i >= 0; i--) {
				AmbryDownload subD = (AmbryDownload) m_subDownloads.elementAt(i);
				subD.close();
			}
			// Resetting to null makes lookup return null and lets a later addChild start a fresh
			// list.
			m_subDownloads = null;
		}
	}

	private void emitARow(
					AmbryOutputStream out,
					AgiBandDescriptor bandDesc,
					AgiDataRow objectRow)
		throws	IOException,
				AgoApiException
	{
		int		i = 0;
		
		// Any failure while writing a column, not only an I/O failure, is wrapped so that
		// handleGetRequests can unwrap it and report the real cause.
		try {
			for (i = 0; i < bandDesc.getColumnCount(); i++) {
				out.write(bandDesc.getColumnType(i), objectRow.getData(i));
			}
		}
		catch (Exception e) {
			// catch everything so that the caller can report it
			// instead of losing the download
			throw new AmbryWrapperException(e);
		}
	}

	private void emitColumnNames(AgiBandDescriptor bandDesc, AmbryOutputStream out)
		throws IOException
	{
		// Leading 0 status word, then the table name (empty when there is none), the column count
		// and one name per column.
		out.writeInt(0);
		String primaryTableName = bandDesc.getPrimaryTableName();
		if (primaryTableName == null) {
			primaryTableName = "";
		}
		out.write(primaryTableName);
		int colCount = bandDesc.getColumnCount();
		out.writeInt(colCount);

		for (int i = 0; i < colCount; i++) {
			out.write(bandDesc.getColumnName(i));
		}
	}

	private void emitHeaders(AgiBandDescriptor bandDesc, AmbryOutputStream out)
		throws IOException
	{
		// Writes a 0 status, the cookie, one type character per column, then a 'y' byte array
		// marking each column queryable (1) or not (0); for three columns where only the middle
		// one is queryable the array is {0,1,0}.
		out.writeInt(0);
		out.write(g_DOWNLOADCOOKIE);
		char [] dataTypes = new char [bandDesc.getColumnCount()];
		for (int i = 0; i < dataTypes.length; i++) {
			dataTypes[i] = bandDesc.getColumnType(i);
		}
		String dataTypeString = new String(dataTypes);
		out.writeDatatypes(dataTypeString);

		byte [] tempArr = new byte[bandDesc.getColumnCount()];
		for (int i = 0; i < tempArr.length; i++) {
			if (bandDesc.canQueryColumn(i)) {
				tempArr[i] = 1;
			}
			else {
				tempArr[i] = 0;
			}
		}

		out.write('y', tempArr);
	}

	private void emitRecords(int	count,
							 AgiBandDescriptor bandDesc,
							 AmbryOutputStream out)
		throws
			IOException,
			AgoApiException
	{
		AgiDataRow row;
		Enumeration rows = null;

		out.writeInt(0);		// status: all is well.

		try {
			// rowCount counts down the rows still owed, so each fetch asks only for what is left:
			// with count 10 and a first batch of 4 rows, the next call asks for 6.
			int rowCount = count;
			while (rowCount > 0) {
				rows = m_dataSource.getNextRows(rowCount);
				// A null result stops the loop without writing an end-of-rows marker; only
				// AgoEndOfRowsException writes that marker.
				if (rows == null) break;
				while (rows.hasMoreElements()) {
					row = (AgiDataRow)rows.nextElement();
					emitARow(out, bandDesc, row);
					rowCount--;
				}
			}
		}
		catch (AgoEndOfRowsException e) {
			out.writeEndOfRows();
		}
		catch (AgoTooManyRowsException e) {
			out.writeServerException(
				'C',
				"0",
				-1,
				16777222,
				e.toString());
		}
		// Flushes in every case, including after an end-of-rows marker or an error record.
		out.flush();
	}

	public void finalize() throws Throwable {
		super.finalize();
		// Runs when the object is garbage collected, so the data source may be closed again after
		// an explicit close().
		m_dataSource.close();
	}

	private static String getSubDownloadName(String rowKey) {

		String subDownloadName = null;

		// The sub-download name is the text before the first colon: "a/b:42" gives "a/b", and a
		// key with no colon gives null, which lookupPath treats as this download.
		int idx = rowKey.indexOf(':');

		if (idx != -1) {
			subDownloadName = rowKey.substring(0, idx);
		}

		return subDownloadName;

	}

	public int handleGetRequests(Dictionary	params,
				OutputStream oStr,
				AgUser principal)
		throws	AmbryException,
			IOException
	{
		Debug.startFunc("AmbryDownload::handleGetRequests");
		String value;

		AmbryOutputStream out = new AmbryOutputStream(oStr);
		// Used when the request has no "count" parameter.
		int count = 10;

		if(m_dataSource == null) {
			AmbryException exception = new AmbryException(null,
												  AmbryRsrc.getIC(),
												  AmbryRsrc.DownloadSelectNoData,
												  null,
												  null);
			reportError(out,
					16777220,
					exception);
			return 0;
		}

		try {
			String qualifier = (String)params.get("pos");
			if (qualifier == null) {
				// no position qualifier given
			}
			else {
				// Only the first character of "pos" matters; "R" changes nothing, and "D" closes
				// this download with its children, writes a 0 int as the end of data and returns
				// 1, the only path that returns 1.
				qualifier = qualifier.substring(0, 1);
				if (qualifier.equalsIgnoreCase("R")) {
				}
				else if (qualifier.equalsIgnoreCase("D")) {
					close();
					out.writeInt(0);	// null cookie - no more data
					out.flush();
					return 1;
				}
			}

			String reQueryString = (String)params.get("requery");
			String newQueryString = (String)params.get("query");
			String newOrderByString = (String)params.get("order-by");
			String reQueryIfClosed = (String)params.get("requery-if-closed");

			// Only one of these runs, in order of precedence: requery-if-closed, then requery,
			// then a new query or order-by; a new query is started with -1 as its third argument.
			if (reQueryIfClosed != null) {
				m_dataSource.reQueryIfClosed();
			}
			else if (reQueryString != null) {
				m_dataSource.reQuery();
			}
			else if (newQueryString != null || newOrderByString != null) {
				m_dataSource.startNewQuery(newQueryString, newOrderByString, -1);
			}

			value = (String)params.get("count");
			if (value != null) {
				try {
					count = Integer.parseInt(value);
				}
				catch (NumberFormatException e) {
					// A count that does not parse is reported to the client, and nothing further
					// is written.
					AmbryException exception = new AmbryException(e ,
												AmbryRsrc.getIC(),
												AmbryRsrc.DownloadBadCount,
												value,
												null);
					reportError(out,
						16777216,
						exception);
					return 0;
				}
			}

			// if we got an error executing a query, find out here, so
			// we can catch it in the catch blocks
			m_dataSource.checkException();
		}
		catch (AmbryWrapperException aX) {
			// The wrapper is unwrapped so that the reported message is that of the real cause.
			reportError(out,
				16777216,
				aX.getExceptionParent());
			return 0;
		}
		catch (AgoApiException aX) {
			reportError(out, 16777216, aX);
			return 0;
		}

		// Sections are written in a fixed order: headers, then column names, then records; the
		// first two need the exact value "true", while records are sent whenever "cursor" is
		// present, whatever its value.
		try {
			AgiBandDescriptor bandDesc = m_dataSource.getBandDescriptor();
			String hdrs = (String)params.get("header");
			if (hdrs != null && hdrs.equals(g_true)) {
				emitHeaders(bandDesc, out);
			}

			String colNames = (String)params.get("columnnames");
			if (colNames != null && colNames.equals(g_true)) {
				emitColumnNames(bandDesc, out);
			}
			String newOrderByString = (String)params.get("cursor");
			if (newOrderByString != null) {
				emitRecords(count, bandDesc, out);
			}
		}
		catch (AmbryWrapperException awX) {
			// After a failure while writing, the data source is closed; SQL and query-failed
			// causes supply their own command, row key, column and error code, while other causes
			// use 'C', "0" and -1.
			m_dataSource.close();
			Throwable realX = awX.getExceptionParent();
			
			if (realX instanceof DBXSQLException) { 
				DBXSQLException sqlX = (DBXSQLException)realX;
				out.writeServerException(
					sqlX.getCommand(),
					sqlX.getUserKey(),
					sqlX.getColumnID(),
					sqlX.getErrorCode(),
					sqlX.toString());
			}
			else if (realX instanceof DBXQueryFailed) {
				DBXQueryFailed ex = (DBXQueryFailed)realX;
				out.writeServerException(
					ex.getCommand(),
					ex.getUserKey(),
					ex.getColumnID(),
					ex.getErrorCode(),
					ex.toString(m_access.getLocale()));
			}
			else if (realX instanceof AmbryException) {
				AmbryException aX = (AmbryException)realX;
				out.writeServerException(
					'C',
					"0",
					-1,
					16777216,
					aX.toString(m_access.getLocale()));
			}
			else {
			out.writeServerException(
				'C',
				"0",
				-1,
				16777216,
				realX.toString());
			}
		}
		catch (AgoApiException eX) {
			out.writeServerException(
				'C',
				"0",
				-1,
				16777216,
				eX.toString());
		}

		Debug.endFunc("AmbryDownload::handleGetRequests");

		// Every path except the "D" close returns 0, whether it succeeded or an error was written.
		return 0;
	}

	private boolean handleQueryParameters(Dictionary params,
										  InputStream iStr,
										  OutputStream oStr,
										  AgUser principal)
		throws	AmbryException,
				IOException
	{
		// True only when the request has a "query" parameter, which tells the caller that the
		// request body held a query, not update commands.
		boolean	retval = false;
		String		queryString;

		queryString = (String)params.get("query");
		if (queryString != null) {
			retval = true;

			AmbryOutputStream out = new AmbryOutputStream(oStr);

			try {
				MetaData metaIn =
					MetaDataParser.fromStreamNE(iStr);
				// The whole body has been parsed as metadata, so the input is closed before the
				// query runs.
				iStr.close();		// the request body has been read completely

				// The "Method" value chooses the action; an unknown value is thrown here and then
				// caught and reported below like any other failure.
				String action = metaIn.getStringValue("Method", null);
				if(action.equals("requery-if-closed")) {
					m_dataSource.reQueryIfClosed();
				}
				else if(action.equals("requery")) {
					m_dataSource.reQuery();
				}
				else if(action.equals("query")) {
					String newQueryString = metaIn.getStringValue("Expression", null);
					String newOrderByString = metaIn.getStringValue("OrderBy", null);
					int fetchAheadRows = metaIn.getIntValue("FetchAheadRows", -1);
					m_dataSource.startNewQuery(newQueryString, newOrderByString, fetchAheadRows);
				}
				else {
					throw new AgoUnrecoverableSystemException(null, AmbryRsrc.getIC(),
						AmbryRsrc.DownloadBadQuery,	action, null);
				}

				// After a query succeeds, the reply is the header block for the new query, so the
				// client gets the current column types.
				emitHeaders(m_dataSource.getBandDescriptor(), out);
			}
			catch (AmbryWrapperException aX) {
				reportError(out,
							16777216,
							aX.getExceptionParent());

			}
			catch (AgoApiException aX) {
				reportError(out,
						16777216,
						aX);		
			}
			catch (Exception eX) {
				reportError(out,
							16777216,
							eX);		
			}
		}

		return retval;
	}

	public void handleUpdateRequests(Dictionary		params,
							InputStream iStr,
							OutputStream oStr,
							AgUser principal)
		throws AmbryException, IOException
	{
		Debug.startFunc("AmbryDownload::handleUpdateRequests");

		// A query request is answered in full by handleQueryParameters, so no update parsing
		// happens.
		if(handleQueryParameters(params, iStr, oStr, principal)) {
			return;
		}

		AgiDataUpdateRequest updates = null;

		AmbryInputStream in = new AmbryInputStream(iStr);
		AmbryOutputStream out = new AmbryOutputStream(oStr);

		Enumeration modRows = null;

		try {
			try	{
				if (m_dataSource == null) {
					throw new AmbryException(
						AmbryRsrc.getIC(),
						AmbryRsrc.DownloadUpdateClosed);
				}
	
				if (m_dataSource.readOnly()) {
					throw new AmbryException(
						AmbryRsrc.getIC(),
						AmbryRsrc.DownloadUpdateReadonly);
				}
	
				// Order matters: an update request is prepared, all incoming commands are parsed
				// into it, and then all are executed together, giving back the modified rows.
				updates = m_dataSource.prepareUpdateRequest();

				parseStream(principal, in, updates);

				modRows = updates.executeAllUpdates();
			}
			catch (AgoSystemDatabaseException ex)
            {
				// Each known failure type gets its own error code; the exception's field name is
				// parsed as the column number, while concurrency, security and unrecoverable
				// errors send -1, and the last two use 'S' as the command code.
				reportError(out, 
						16777221,
						ex.getCommandCode(),
						ex.getRowKey(),
						Integer.parseInt(ex.getFieldName()),
						ex.getMessage(m_access.getLocale()));
				return;
			}
			catch (AgoMissingDataException ex)
			{
				reportError(out,
					16777218,
					ex.getCommandCode(),
					ex.getRowKey(),
					Integer.parseInt(ex.getFieldName()),
					ex.getMessage(m_access.getLocale()));
				return;
			}
			catch (AgoInvalidDataException ex)
			{
				reportError(out,
					16777217,
					ex.getCommandCode(),
					ex.getRowKey(),
						Integer.parseInt(ex.getFieldName()),
						ex.getMessage(m_access.getLocale()));
				return;
			}
			catch (AgoDataConcurrencyException ex)
			{
				reportError(out,
					16777219,
					ex.getCommandCode(),
					ex.getRowKey(),
					-1,
					ex.getMessage(m_access.getLocale()));
				return;
			}
			catch (AgoSecurityException ex)
			{
				reportError(out,
					16777220,
					'S',
					"0",
					-1,
					ex.getMessage(m_access.getLocale()));
				return;
			}
			catch (AgoUnrecoverableSystemException ex)
			{
				reportError(out,
					16777216,
					'S',
					"0",
					-1,
					ex.getMessage(m_access.getLocale()));
				return;
			}
			catch(Exception eX) {
				// Unexpected failures are logged on the webbase before being reported to the
				// client.
				m_webbase.logExceptionMsg(new Date(), eX,
					AmbryRsrc.getString(AmbryRsrc.DownloadUpdateEx));

				reportError(out,
					16777216, 
					eX);
				return;
			}

			// errors from the update have been reported above; only a
			// successful update gets here
			try
			{
				// Reached only after executeAllUpdates succeeded, since every catch above returns.
				sendUpdateRows(modRows, out);
				out.flush();
			}
			catch(Exception eX)
			{
				m_webbase.logExceptionMsg(new Date(), eX,
					AmbryRsrc.getString(AmbryRsrc.DownloadUpdateEx));

				out.writeServerException(
					'C',
					"0",
					-1,
					16777216,
					eX.toString());
			}
		}
		finally
		{
			// Runs on every exit, including the returns inside the catch blocks, so a prepared
			// update request is always closed.
			if (updates != null) {
				updates.close();
			}

			Debug.endFunc("AmbryDownload::handleUpdateRequests");
		}
	}
	
	/**
	 * Searches direct children only, by exact name; children with a null name never match.
	 */
	public AmbryDownload lookup(String subDownloadName) {	

		if (m_subDownloads == null) {
			return null;
		}

		Enumeration iter = m_subDownloads.elements();
		while (iter.hasMoreElements()) {
			AmbryDownload subDownload = (AmbryDownload) iter.nextElement();
			// linear search by name
			if (subDownload.m_name != null) {
				if (subDownload.m_name.equals(subDownloadName)) {
					return subDownload;
				}
			}
		}
		return null;

	}

	private AmbryDownload lookupPath(String pathName) throws AmbryException {
		AmbryDownload curDownload = this;
		if (pathName == null) {
			return curDownload;
		}
		// Walks the path one component at a time from this download and stops at the first name
		// that is not found, returning the deepest match: for "a/x/b" with no child "x" under "a",
		// the result is "a".
		StringTokenizer components = new StringTokenizer(pathName, "/");
		while(components.hasMoreTokens()) {
			String component = components.nextToken();
			AmbryDownload subDownload = curDownload.lookup(component);
			if (subDownload == null)
				break;
			curDownload = subDownload;
		}
		return curDownload;
	}


	private void parseStream(AgUser user,
				AmbryInputStream in, 
				AgiDataUpdateRequest req)
		throws AgoApiException, AmbryException
	{
		Debug.startFunc("AmbryUpdateRequest::parseStream");

		try
		{
			// read the cookie; it must start with 'U'
			String	modifyStr = in.readString();
			if(modifyStr.charAt(0) != 'U') {
				throw new AmbryException(
					null,
					AmbryRsrc.getIC(),
					AmbryRsrc.DownloadCorruptedInputStream,
					modifyStr.substring(0, 1),
					null);
			}
			
			// There is no end marker; an EOFException from any read in the block below ends the
			// command loop.
			while (true) {
				AgiDataRow	selectRow = null;
				AmbryDownload subDownload = null;
				AgiDataSource 		dataSource = null;
				String rowKey = null; 
				
				char		cmd;
				try	{
					// EOF while reading the next command ends the stream
					cmd = in.readChar();
					
					rowKey = in.readString();
		
					// The row key's prefix picks the download in the tree whose data source owns
					// this row.
					subDownload = lookupPath(getSubDownloadName(rowKey));
					
					dataSource = subDownload.m_dataSource;
							
					// Every command is followed by a row that selects the target, read before the
					// command is dispatched.
					selectRow = new AmbryUpdateRow(
						user,
						dataSource.getBandDescriptor(),
						in,
						rowKey);
				}
				catch (EOFException e)
				{
					break;
				}

				switch(cmd)	{
					case 'D':
						req.deleteRow(dataSource, selectRow);
						break;
					case 'I':					
						req.insertRow(dataSource, selectRow);										
						break;
					case 'U':
						// An update carries a second row holding the new values, read right after
						// the select row with the extra flag set to true.
						AgiDataRow updateRow = new AmbryUpdateRow(
							user,
							dataSource.getBandDescriptor(),
							in,
							rowKey,
							true);
						req.updateRow(dataSource, selectRow, updateRow);										
						break;
					case 'P':
						req.makePrimaryRow(dataSource, selectRow);
						break;
					default:
						// Any command letter other than D, I, U or P rejects the whole stream.
						throw new AmbryException(
							null,
							AmbryRsrc.getIC(),
							AmbryRsrc.DownloadCorruptedInputStream,
							new Character(cmd).toString(),
							null);
				}
			}
		}
		catch (IOException ioX) {
			/* readString will throw an IOException on failures such as
			 * a connection reset; wrap it so callers only see an
			 * AmbryException.
			 */
			throw new AmbryException(ioX,
				AmbryRsrc.getIC(),
				AmbryRsrc.DownloadCorruptedInputStream,
				"",
				null);
		}
		finally {
			Debug.endFunc("AmbryUpdateRequest::parseStream");
		}
	}

	private void reportError(AmbryOutputStream out,
							 int errorCode,
							 char commandCode,
							 String rowKey,
							 int colID,
							 String message)
		throws IOException
	{
		// Status 1 marks an error, in contrast to the 0 written by the emit methods and
		// sendUpdateRows.
		out.writeInt(1);		// status: trouble.
		out.writeError(commandCode, rowKey, colID, errorCode, message);
		out.flush();
	}

	private void reportError(AmbryOutputStream out,
							 int errorCode,
							 Throwable ex)
		throws IOException
	{
		String message = null;

		// AmbryException is tested first, so it gets its own locale-aware toString, which lists
		// chained causes, before the general parented check.
		if (ex instanceof AmbryException) { 
			message = 
				((AmbryException)ex).toString(m_access.getLocale());
		}
		else if (ex instanceof AgiParentedException) { 
			message = 
				((AgiParentedException)ex).getMessage(m_access.getLocale());
		}
		else {
			message = ex.toString();
		}
	
		// Errors reported through this overload always use command 'C', row key "0" and column -1.
		reportError(
			out,
			errorCode,
			'C',
			"0",
			-1,
			message);
	}

	private void sendUpdateRows(Enumeration rows, AmbryOutputStream out)
		throws	IOException
	{
		AgiDataRow		objectRow;
		int				status = 0;
		int				col;
		AgiBandDescriptor	bandDesc;


		// Writes a 0 status, then for each row a 'U', its key, the count of present columns and
		// one index and value pair per present column; a row of five columns with only 0 and 3
		// present sends 2, then 0 with its value, then 3 with its value.
		out.writeInt(status);
		while (rows.hasMoreElements())
		{
			objectRow = (AgiDataRow)rows.nextElement();
			bandDesc = objectRow.getBandDescriptor();
			out.writeChar('U');
			out.writeLongString(objectRow.getRowKey());

			/*
			** Only send back present columns.
			*/
			out.writeShort(objectRow.getPresentColumnCount());
			for (col = 0; col < bandDesc.getColumnCount(); col += 1)
			{
				if (objectRow.isColumnPresent(col) == true)
				{
					out.writeShort(col);
					out.write(bandDesc.getColumnType(col),
								objectRow.getData(col));
				}
			}
		}
	}
	}
