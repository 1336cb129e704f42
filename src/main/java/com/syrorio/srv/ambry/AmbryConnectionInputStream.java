/*
 * Wraps a stream of database content so that closing it also hands its connection and session back
 * to the webbase through releaseConnectionForSession.
 */
package com.syrorio.srv.ambry;

import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.sql.AgConnection;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Content read from the database: closing the stream gives its connection back to the webbase.
 */
class AmbryConnectionInputStream extends FilterInputStream
{
	private AmbryWebbase m_webbase;
	private AgConnection m_conn;
	private AgiSession   m_session;

	AmbryConnectionInputStream(AmbryWebbase webbase, AgConnection conn, AgiSession session, InputStream in)
	{
		super(in);
		m_webbase = webbase;
		m_conn = conn;
		m_session = session;
	}

	public void close() throws IOException
	{
		try {
			super.close();
		} finally {
			// The finally block releases the connection even when closing the wrapped stream
			// throws; clearing m_conn makes any later close release nothing.
			if (m_conn != null) {
				m_webbase.releaseConnectionForSession(m_conn, m_session);
				m_conn = null;
			}
		}
	}
}
