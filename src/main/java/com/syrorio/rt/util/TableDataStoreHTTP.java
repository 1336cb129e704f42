/*
 * Fetches table rows, column types and column names from a server over HTTP, sending each request
 * to one base URL with a different query string. A query method POSTs a MetaData request to
 * "?query=true" and parses the header reply, and getNextRows then pulls batches from
 * "?cursor=true&count=N", turning each row into an AgiDataRow through the row factory. The header
 * parse sets m_types, m_columnCount and m_selectColumns, and the row and name parsers read them.
 * getRows sets m_queryDone and m_tooManyRowsException, and each query method clears them. Column
 * names are loaded lazily and need m_types to be set first, because their count is checked against
 * it.
 */
package com.syrorio.rt.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

/**
 * The store is also its own band descriptor, so column metadata comes from the same parsed server
 * replies.
 */
public class TableDataStoreHTTP implements AgiDataSource, AgiBandDescriptor {
    private String m_sUrl;
    private AgiDataRowFactory m_rowFactory;
    /**
     * Set after a header reply is parsed, whether lazily in getHeaders or in executeMetaQuery;
     * close clears it so the next getNextRows fetches the headers again.
     */
    private boolean m_haveHeaders = false;
    /**
     * Always equal to m_types.length() after a parse, since it is taken from that string.
     */
    private int m_columnCount = 0; // number of columns
    /**
     * Holds one flag per byte in the array the server sent, so its length comes from the server
     * and not from m_columnCount; a nonzero byte makes the flag true.
     */
    private boolean m_selectColumns[]; // false:base table column not
    // queryable
    private String m_types;
    /**
     * When true, getNextRows throws end-of-rows without a request; set by close or when the server
     * marks the end of rows.
     */
    private boolean m_queryDone;
    private String m_primaryTableName; // as returned by the server
    private String m_columnNames[]; // as returned by server
    /**
     * The buffer is reused across getNextRows calls and is reallocated only when a call asks for
     * more rows than it holds.
     */
    private AgiDataRow m_tempRows[]; // array to use to create an enumeration
    // of rows
    private IOTooManyRowsException m_tooManyRowsException;
    /**
     * When not null, it is prepended to every row key shown in server error messages.
     */
    String m_rowKeyPrefix;

    /**
     * Construct a TableDataStoreHTTP that will connect over HTTP to the URL
     * given.
     */
    public TableDataStoreHTTP( String url, String rowKeyPrefix )
    {
        // No request is made here; headers are fetched by a query method or lazily by the first
        // getNextRows.
        m_sUrl = url;
        m_queryDone = false;
        m_tooManyRowsException = null;
        m_rowKeyPrefix = rowKeyPrefix;
    }

    public String getDownloadURL()
    {
        return m_sUrl;
    }

    public void setDataRowFactory( AgiDataRowFactory tfactory )
    {
        m_rowFactory = tfactory;
    }

    public void close()
    {
        // With the flag set, later getNextRows calls throw end-of-rows until a query method clears
        // it again.
        m_queryDone = true;
        m_tempRows = null;
        m_haveHeaders = false;
        m_primaryTableName = null;
        m_columnNames = null;
        m_tooManyRowsException = null;
        // Failures are ignored inside deleteDownload, so close itself never throws.
        deleteDownload();
    }

    /**
     * Only the options that are given are sent: startNewQuery(null, "name", -1) sends just
     * Method=query and OrderBy=name.
     */
    public void startNewQuery( String whereExpression, String orderByExpression, int fetchAheadRows )
        throws AgoApiException
    {
        MetaData dm = new MetaData();
        dm.setValue( "Method", "query" );
        if( whereExpression != null )
            dm.setValue( "Expression", whereExpression );
        if( orderByExpression != null )
            dm.setValue( "OrderBy", orderByExpression );
        if( fetchAheadRows != -1 )
            dm.setValue( "FetchAheadRows", fetchAheadRows );
        // The reply headers replace the column types, and the flags below are reset only if this
        // call returns without throwing.
        executeMetaQuery( dm );
        m_queryDone = false;
        m_tooManyRowsException = null;
    }

    public void reQuery()
        throws AgoApiException
    {
        // Sends the same request as startNewQuery but with Method=requery and no options.
        MetaData dm = new MetaData();
        dm.setValue( "Method", "requery" );
        executeMetaQuery( dm );
        m_queryDone = false;
        m_tooManyRowsException = null;
    }

    public void reQueryIfClosed()
        throws AgoApiException
    {
        // Same pattern, with Method set to requery-if-closed.
        MetaData dm = new MetaData();
        dm.setValue( "Method", "requery-if-closed" );
        executeMetaQuery( dm );
        m_queryDone = false;
        m_tooManyRowsException = null;
    }

    public AgiBandDescriptor getBandDescriptor()
    {
        return this;
    }

    public boolean readOnly()
        throws AgoApiException
    {
        return false;
    }

    /**
     * The checks run in a fixed order: a stored too-many-rows error, then the done flag, then a
     * lazy header load, then zero columns; only then is a batch fetched. The result is null when
     * the server returns no rows.
     */
    public Enumeration getNextRows( int tnumRows )
        throws AgoEndOfRowsException, AgoApiException
    {
        AmbryInputStream ds = null;
        try
        {
            if( m_tooManyRowsException != null )
            {
                // A new API exception is built that carries only the stored message.
                throw new AgoTooManyRowsException( m_tooManyRowsException.getMessage() );
            }
            if( m_queryDone )
            {
                throw new AgoEndOfRowsException( null );
            }

            if( !m_haveHeaders )
            {
                getHeaders( getHeaderString() );
            }
            // A table with zero columns is treated as having no rows, so no cursor request is
            // sent.
            if( m_columnCount == 0 )
            {
                throw new AgoEndOfRowsException( null );
            }
            // For tnumRows 50 the request goes to the base URL plus "?cursor=true&count=50"; the
            // finally block closes the stream on every path.
            ds = getStream( m_sUrl + "?cursor=true&count=" + tnumRows );
            return getRows( ds, tnumRows );
        }
        catch( MalformedURLException ex )
        {
            // A bad URL is classed as unrecoverable, while any other I/O failure below is classed
            // as transient.
            throw new AgoUnrecoverableSystemException( ex, UtilStrings.getIC(), 22, null, null );
        }
        catch( IOException ex )
        {
            throw new AgoTransientSystemException( ex, UtilStrings.getIC(), 22, null, null );
        }
        finally
        {
            tryClose( ds );
        }
    }

    public AgiDataUpdateRequest prepareUpdateRequest()
        throws AgoApiException
    {
        // The update request gets this store and the row factory set at the time of the call.
        return new TDSUpdateRequest( this, m_rowFactory );
    }

    //=============================================================
    // AGI BandDescriptor interface implementation
    //=============================================================

    public void checkException()
    {
    }

    public String getBandName()
    {
        return null;
    }

    public String getPrimaryTableName()
    {
        // Names are loaded on first use; I/O failures in that load are swallowed, so this may
        // still return null.
        if( m_primaryTableName == null )
        {
            getColumnNames();
        }
        return m_primaryTableName;
    }

    public int getColumnCount()
    {
        return m_columnCount;
    }

    public String getColumnName( int tcol )
    {
        // Names are loaded lazily; tcol is zero-based and is not range-checked here.
        if( m_columnNames == null )
        {
            getColumnNames();
        }
        if( m_columnNames != null )
        {
            return m_columnNames[ tcol ];
        }
        else
        {
            return null;
        }
    }

    public char getColumnType( int tcol )
    {
        // Valid only after headers have been parsed, because m_types is null until then.
        return m_types.charAt( tcol );
    }

    public boolean canQueryColumn( int tcol )
    {
        // The flag comes from the array the server sent in the header reply.
        return m_selectColumns[ tcol ];
    }

    //=============================================================
    // Private implementation
    //=============================================================

    String getURL()
    {
        return m_sUrl;
    }

    private String getHeaderString()
    {
        // The header request is the base URL plus "?pos=r&header=true".
        return m_sUrl + "?pos=r&header=true";
    }

    /**
     * An EOFException during the parse is swallowed and m_haveHeaders is still set, so whatever
     * fields were parsed are kept and the headers are not requested again.
     */
    private void getHeaders( String turl )
        throws AgoApiException
    {
        AmbryInputStream ds = null;

        try
        {
            // getStream and parseHeaders will throw exceptions
            ds = getStream( turl );
            parseHeaders( ds ); // sometimes this will get an EOFException here
            // !
        }
        catch( java.io.EOFException ex )
        {
            //noop
        }
        catch( MalformedURLException ex )
        {
            throw new AgoUnrecoverableSystemException( ex, UtilStrings.getIC(), 22, null, null );
        }
        catch( IOException ex )
        {
            throw new AgoTransientSystemException( ex, UtilStrings.getIC(), 22, null, null );
        }
        finally
        {
            tryClose( ds );
        }
        m_haveHeaders = true;
    }

    /**
     * Caching is turned off so that each request reaches the server, since the cursor URL returns
     * a new batch each time. The server-error check runs before the stream is wrapped for reading.
     */
    private AmbryInputStream getStream( String turl )
        throws MalformedURLException, IOException, AgoApiException
    {
        URLConnection connection = null;
        URL url = AgoURLHelper.createAgHttpURL( turl );
        connection = url.openConnection();
        connection.setUseCaches( false );
        final InputStream obj = connection.getInputStream();
        AgoURLHelper.checkForServerError( url, connection, obj, null, 22 );

        return new AmbryInputStream( obj );
    }

    private void parseHeaders( AmbryInputStream tds )
        throws AgoApiException, IOException
    {
        // A nonzero code gives the count of error records that follow: a code of 2 makes
        // getErrorInfo read two records.
        int returnCode = tds.readInt();
        if( returnCode != 0 )
        {
            String msg = (
                         ( String )
                         getErrorInfo(
                             UtilStrings.getString( 22 ), returnCode, tds
                         )[ 0 ]
                         );
            // Only element 0 of the error info, the combined message, is used here.
            throw new AgoApiException( msg );
        }

        // Skip the leading string; it is not used here
        tds.readString();

        m_types = tds.readDatatypes();
        if( m_types == null )
        {
            throw new AgoApiException( "Unable to get data types from server" );
        }
        m_columnCount = m_types.length();

        byte sattr[] = null;

        // With zero columns, no flag array is read and an empty one is used.
        if ( m_columnCount > 0 )
            sattr = ( byte[] )tds.readObject( 'y' );
        else
            sattr = new byte[ 0 ];

        if( sattr == null )
        {
            throw new AgoApiException( "Unable to get list of update columns from server" );
        }
        m_selectColumns = new boolean[ sattr.length ];
        for( int i = 0; i < sattr.length; i++ )
        {
            m_selectColumns[ i ] = ( sattr[ i ] != 0 );
        }
    }

    /**
     * Reads a return code and then up to tnumRows rows. It stops early on a null row, on the
     * end-of-rows marker (which sets m_queryDone), on too-many-rows (stored for the next call) or
     * on EOF. For example, a request for 10 rows that ends after 4 returns those 4, and the next
     * call throws end-of-rows.
     */
    private Enumeration getRows(
        AmbryInputStream tds, 
        int tnumRows
    )
        throws AgoApiException, IOException
    {
        final int returnCode = tds.readInt();
        if( returnCode != 0 )
        {
            String msg = (
                         ( String )
                         getErrorInfo(
                             UtilStrings.getString( 22 ), returnCode, tds
                         )[ 0 ]
                         );
            // A row-batch error becomes an unrecoverable exception, while the same kind of code in
            // a header reply gives an AgoApiException.
            throw new AgoUnrecoverableSystemException( msg );
        }

        // The buffer only grows, so a smaller request reuses the larger array.
        if( ( m_tempRows == null ) || ( m_tempRows.length < tnumRows ) )
        {
            m_tempRows = new AgiDataRow[ tnumRows ];
        }
        int i = 0;
        try
        {
            while( i < tnumRows )
            {
                AgiDataRow trow = parseRow( tds );
                if( trow != null )
                {
                    m_tempRows[ i++ ] = trow;
                }
                else
                {
                    break;
                }
            }
        }
        catch( IOEndOfRowsException ex )
        {
            // Rows read before the marker are still returned below.
            m_queryDone = true;
        }
        catch( IOTooManyRowsException ex )
        {
            m_tooManyRowsException = ex;
        }
        catch( EOFException ex )
        {
        }
        // No rows read gives null rather than an empty enumeration.
        if( i <= 0 )
        {
            return null;
        }
        else
        {
            // The enumeration covers only the first i entries of the shared buffer.
            return new DataRowArrayEnumeration( m_tempRows, i );
        }
    }

    /**
     * Reads one value per column in column order, each decoded by its type character; read
     * exceptions go up to getRows, which decides whether to end the batch.
     */
    private AgiDataRow parseRow( AmbryInputStream tds )
        throws IOException
    {
        AgiDataRow trow = m_rowFactory.createDataRow( null );

        // Parse out the columns
        for( int i = 0; i < m_columnCount; i++ )
        {
            // Read the data
            Object data = tds.readObject( m_types.charAt( i ) );
            trow.setData( i, data );
        }
        return trow;
    }

    /* package */Object[ ] getErrorInfo( String tprefix, int tnumErrors, AmbryInputStream tds )
    {
        StringBuffer sb = new StringBuffer();
        sb.append( tprefix );
        Object results[] = new Object[ 4 ];
        try
        {
            while( tnumErrors-- > 0 )
            {
                char msgType = tds.readChar();
                String rowKey = tds.readLongString();
                int colId = tds.readInt();
                int errorCode = tds.readInt();
                String msg = tds.readLongString();

                if( m_rowKeyPrefix != null )
                {
                    // For example, prefix "T1." and row key "5" give "T1.5".
                    rowKey = m_rowKeyPrefix + rowKey;
                }
                // For example, message "Bad value", type 'E', row "7", column 3 and code 12 give
                // "Bad value\n\n (E, Row=7, Col=3, Code=12)".
                String msg2 = msg + "\n\n (" + msgType + ", Row=" + rowKey + ", Col=" + colId + ", Code=" + errorCode + ")";

                sb.append( "\n" + msg2 );

                // Element 1 stays null until the first record is read, so later records do not
                // overwrite it.
                if( results[ 1 ] == null )
                {
                    results[ 1 ] = Misc.getInteger( errorCode );
                    results[ 2 ] = Integer.toString( colId );
                    results[ 3 ] = rowKey;
                }
            }
        }
        catch( java.io.IOException e )
        {
            sb.append( "\n" + UtilStrings.getString( 23 ) + e );
        }
        results[ 0 ] = sb.toString();
        return results;
    }

    /**
     * POSTs the MetaData to "?query=true" with a custom content type, checks the reply for a
     * server error, then parses the headers from the same reply. Every I/O failure is turned into
     * a transient system exception.
     */
    private void executeMetaQuery( MetaData tdm )
        throws AgoApiException
    {
        try
        {
            AmbryInputStream ambryStream = null;
            URL url = AgoURLHelper.createAgHttpURL( m_sUrl + "?query=true" );
            URLConnection urlConnection = url.openConnection();
            urlConnection.setDoOutput( true );
            urlConnection.setRequestProperty( "content-type", "text/x-silver-metadata" );

            final OutputStream os = urlConnection.getOutputStream();
            try
            {
                MetaDataStreamer.toStream( tdm, os, null, 0 );
            }
            finally
            {
                // The output is closed before getInputStream so the full request body is written
                // before the reply is read.
                os.close();
            }
            final InputStream is = urlConnection.getInputStream();

            try
            {
                AgoURLHelper.checkForServerError( url, urlConnection, is, null, 22 );
                ambryStream = new AmbryInputStream( is );

                // Parse the headers off the stream
                parseHeaders( ambryStream );
                // Headers from the query reply make a later lazy header request unneeded.
                m_haveHeaders = true;
            }
            catch( IOException ex )
            {
                AgoTransientSystemException ats = new AgoTransientSystemException( ex, UtilStrings.getIC(), 22, null, null );
                throw ats;
            }
            finally
            {
                // Closes the wrapper if it was created and otherwise the raw stream, so the
                // connection's input is closed on every path.
                tryClose( ambryStream != null ? ambryStream : is );
            }
        }
        catch( IOException ex )
        {
            AgoTransientSystemException ats = new AgoTransientSystemException( ex, UtilStrings.getIC(), 22, null, null );
            throw ats;
        }
    }

    /**
     * EOF and other I/O failures are swallowed and leave the name fields unchanged. A bad URL or
     * an API error becomes a RuntimeException, since the callers declare no checked exceptions.
     */
    private void getColumnNames()
    {
        AmbryInputStream ds = null;
        String turl = getURL() + "?columnnames=true";

        try
        {
            // getStream and parseColumnNames will throw exceptions
            ds = getStream( turl );
            parseColumnNames( ds ); // sometimes this will get an EOFException
            // here !
        }
        catch( java.io.EOFException ex )
        {
            //noop
        }
        catch( MalformedURLException ex )
        {
            throw new RuntimeException( ex.toString() );
        }
        catch( IOException ex )
        {
            // nop
        }
        catch( AgoApiException ex )
        {
            throw new RuntimeException( ex.toString() );
        }
        finally
        {
            tryClose( ds );
        }
    }

    /**
     * The reply is a return code, the primary table name, a column count and that many names. The
     * fields are assigned only after every name is read, so a failed read leaves the earlier
     * values.
     */
    private void parseColumnNames( AmbryInputStream tds )
        throws AgoApiException, IOException
    {
        int returnCode = tds.readInt();
        if( returnCode != 0 )
        {
            String msg = (
                         ( String )
                         getErrorInfo(
                             UtilStrings.getString( 22 ), returnCode, tds
                         )[ 0 ]
                         );
            throw new AgoApiException( msg );
        }
        String primaryTableName = tds.readString();
        int columnCount = tds.readInt();
        // The count must match the parsed types, so headers must be loaded before this runs.
        if( columnCount != m_types.length() )
        {
            throw new RuntimeException( "Column count mismatch in getColumnTypes" );
        }
        String columnNames[] = new String[ columnCount ];
        for( int i = 0; i < columnCount; i++ )
        {
            columnNames[ i ] = tds.readString();
        }

        m_primaryTableName = primaryTableName;
        m_columnNames = columnNames;
    }

    /**
     * Accepts null and ignores failures on close.
     */
    private void tryClose( InputStream tds )
    {
        try
        {
            if( tds != null )
            {
                tds.close();
            }
        }
        catch( java.io.IOException e )
        {
            // noop
        }
    }

    /**
     * Sends the base URL plus "?pos=d", reads and discards one int from the reply, and ignores any
     * exception.
     */
    private void deleteDownload()
    {
        final String deleteUrl = m_sUrl + "?pos=d";
        try
        {
            final URL url = AgoURLHelper.createAgHttpURL( deleteUrl );
            final URLConnection connection = url.openConnection();
            
            connection.setDoInput( true );

            AmbryInputStream ds = new AmbryInputStream( connection.getInputStream() );
            try
            {
                ds.readInt();
            }
            finally
            {
                tryClose( ds );
            }
        }
        catch( Exception ex )
        { // Any failure here is ignored.

        }
    }

}
