/*
 * Admin-client proxy for the server's transaction-service settings and statistics. It fetches them
 * as a Properties document from an administration action URL, caches the result in m_props and
 * posts each change back as a one-entry Properties upload. Getters load the cache on first use and
 * convert string values to int, long or boolean. Setters post and then reload, so later getters
 * see the server's state. Errors go through PvAdmHelper.handleException.
 */
package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.AgoUpload;
import com.syrorio.rts.adminapi.AgiAdmJTS;
import com.syrorio.shr.http.UrlStrings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

public class PvAdmJTS implements AgiAdmJTS
{
	/**
	 * Base URL that the get and set action requests are resolved against.
	 */
	private URL m_url;
	private AgoRsrcMgr m_IC;
	/**
	 * Null until the first getter or readProperties call, and replaced as a whole after each
	 * change attempt whose reload succeeds.
	 */
	private Properties m_props;

	PvAdmJTS(URL url)
	{
		m_url = url;
		m_IC = PvrAdmResources.getIC();
	}	
	
	
	/**
	 * Serializes a single name/value pair with Properties.save and posts it as text/plain with its
	 * byte length. A failure is reported with message 333, and a cancelled login is mapped to a
	 * security exception.
	 */
	private void changeProperty(String name, String value)
						throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		InputStream in = null;
		
		try
		{
			String requestString = UrlStrings.buildActionRequest(		
				"SilverStream/Administration", "setJTSProperties");
		
			URL postURL = AGC.buildRelativeUrl(m_url, requestString);
		
			Properties props = new Properties();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Properties rejects null values, so a null setting is sent as an empty string.
			if(value==null)
				value = "";
			props.setProperty(name, value);
			props.save(bos,"");
			byte[] data = bos.toByteArray();
			in = new ByteArrayInputStream(data);
			AgoUpload.post(postURL, in,
					"text/plain", data.length);
		}
		catch(Exception ex)
		{
			PvAdmHelper.handleException(ex, m_IC, 333, true);		
		}
		finally
		{
			try
			{
				// The reload happens after both success and failure. Its errors are swallowed so
				// they cannot replace an exception from the catch block; when the reload fails,
				// the old cache stays.
				this.readProperties();
			}
			catch(Exception e)
			{}
		}
	}
	
	/**
	 * A missing key reads as false. Boolean.valueOf is true only for "true" in any case, so any
	 * other text is false. handleException always throws; the throw after it is there only so the
	 * method compiles.
	 */
	private boolean convertToBool(Object o) throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		try
		{
			if(o == null)
				return false;
			return (Boolean.valueOf((String)o)).booleanValue();
		}
		catch(Exception ex)
		{
			PvAdmHelper.handleException(ex, m_IC, 332);		
			throw new AgoUnrecoverableSystemException(ex, m_IC, 332);
		}
	}
	
	/**
	 * A missing key reads as 0. Text such as "12x" raises NumberFormatException, which is reported
	 * with message 332.
	 */
	private int convertToInt(Object o) throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		try
		{
			if(o == null)
				return 0;
			return Integer.parseInt((String)o);
		}
		catch(Exception ex)
		{
			PvAdmHelper.handleException(ex, m_IC, 332);		
			throw new AgoUnrecoverableSystemException(ex, m_IC, 332);
		}
	}

	/**
	 * Same rules as convertToInt, with the value parsed as a long.
	 */
	private long convertToLong(Object o) throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		try
		{
			if(o == null)
				return 0;
			return Long.parseLong((String)o);
		}
		catch(Exception ex)
		{
			PvAdmHelper.handleException(ex, m_IC, 332);		
			throw new AgoUnrecoverableSystemException(ex, m_IC, 332);		
		}
	}
	
	/**
	 * Loads only on first use. After that, values come from the cache until readProperties or a
	 * setter reloads it.
	 */
	private void ensureProperties() 
			throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		if(m_props == null)
			m_props = loadProperties();
	}	
	
	public String getLogDirectory() throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		ensureProperties();
	
		return (String)m_props.get("LogDirectory");
	}
	
	public int getLogFileMaxSize() throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		ensureProperties();
	
		return convertToInt(m_props.get("LogFileMaxSize"));
	}
		
	public boolean getLogFilePreAlloc() throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		ensureProperties();
	
		return convertToBool(m_props.get("LogFilePreAlloc"));
	}
		
	public String getLogType() throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		ensureProperties();
	
		return (String)m_props.get("LogType");
	}
	
	public int getRecoveryResourceRetryMinutes() throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		ensureProperties();
	
		return convertToInt(m_props.get("RecoveryResourceRetryMinutes"));
	}
	
	public int getRecoveryWorkerThreads() throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		ensureProperties();
	
		return convertToInt(m_props.get("RecoveryWorkerThreads"));
	}
	
	public String getServiceID() throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		ensureProperties();
	
		return (String)m_props.get("ServiceID");
	}
	
	public long getStatForeignTransactionsActive() throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		ensureProperties();
	
		return convertToLong(m_props.get("ForeignTransactionsActive"));
	}
		
	public long getStatForeignTransactionsTotal() throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		ensureProperties();
	
		return convertToLong(m_props.get("ForeignTransactionsTotal"));
	}
		
	public long getStatTransactionsCommit() throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		ensureProperties();
	
		return convertToLong(m_props.get("TransactionsCommit"));
	}
	
	/**
	 * Derived from the two cached counters, so 40 commits and 3 rollbacks give 43. Timed-out
	 * transactions are not added.
	 */
	public long getStatTransactionsCompleted() throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		ensureProperties();
	
		return (getStatTransactionsCommit() + getStatTransactionsRollback());
	}
	
	public long getStatTransactionsRollback() throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		ensureProperties();
	
		return convertToLong(m_props.get("TransactionsRollback"));
	}
	
	public long getStatTransactionsTimedOut() throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		ensureProperties();
	
		return convertToLong(m_props.get("TransactionsTimedOut"));
	}

	public long getStatTransactionsTotal() throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		ensureProperties();
	
		return convertToLong(m_props.get("TransactionsTotal"));
	}
	
	public int getTransactionTimeout() throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		ensureProperties();
	
		return convertToInt(m_props.get("TransactionTimeout"));
	}
	
	/**
	 * Fetches the settings with a plain GET. checkForServerError runs before parsing, so an error
	 * response is not read as properties. Any failure is reported with message 332, and because
	 * handleException always throws, the null return is never reached.
	 */
	private Properties loadProperties() throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		InputStream in = null;
		try
		{
			String requestString = UrlStrings.buildActionRequest(		
				"SilverStream/Administration", "getJTSProperties");
			
			URL getURL = AGC.buildRelativeUrl(m_url, requestString);
			
			URLConnection uc = getURL.openConnection();
			uc.connect();
			in = uc.getInputStream();
		
			AgoURLHelper.checkForServerError(getURL, uc, in, null, 26);

			Properties props = new Properties();
			
			props.load(in);			
			in.close();
			
			return props;
		}
		catch(Exception ex)
		{
			PvAdmHelper.handleException(ex, m_IC, 332);		
		}
		finally
		{
			if(in != null)
			{
				// The stream may already be closed by the success path; a second close is harmless
				// and its errors are ignored.
				try {in.close();}catch(Exception ex){};
			}
		}
		
		return null;
	}
	
	/**
	 * Forces a fresh fetch. A failure throws and leaves the old cache as it was.
	 */
	public void readProperties() throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		m_props = loadProperties();
	}
	
	public void setLogDirectory(String dir) throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		changeProperty("LogDirectory", dir);
	}
	
	/**
	 * Setters send the string form the getters parse back; for example, 1024 is sent as "1024" and
	 * true as "true".
	 */
	public void setLogFileMaxSize(int maxsize) throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		changeProperty("LogFileMaxSize", (new Integer(maxsize)).toString());
	}
		
	public void setLogFilePreAlloc(boolean prealloc) throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		changeProperty("LogFilePreAlloc", String.valueOf(prealloc));
	}
		
	public void setLogType(String mechanism) throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		changeProperty("LogType", mechanism);
	}
	
	public void setRecoveryResourceRetryMinutes(int minutes) throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		changeProperty("RecoveryResourceRetryMinutes", String.valueOf(minutes));
	}
	
	public void setRecoveryWorkerThreads(int nthread) throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		changeProperty("RecoveryWorkerThreads", String.valueOf(nthread));
	}
	
	public void setTransactionTimeout(int seconds) throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		changeProperty("TransactionTimeout", String.valueOf(seconds));
	}
}
