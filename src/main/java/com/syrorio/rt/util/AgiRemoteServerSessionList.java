package com.syrorio.rt.util;

import java.util.Enumeration;

/**
 * The server sessions that a client holds, by the URL of their server.
 */
public interface AgiRemoteServerSessionList
{
	public void addServerSession(String url, AgrServerSession session);
	public AgrServerSession getServerSession(String url);
	public void removeServerSession(String url);
	public Enumeration getRemoteServerSessions();
	public void close();
}
