package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmServerConsole;
import com.syrorio.shr.util.AgoServerOutputHandler;

import java.io.PrintStream;
import java.net.URL;

/**
 * A server's console: AgoServerOutputHandler asks the server to redirect its output to a local
 * port and copies it to the stream.
 */
class PvAdmServerConsole implements AgiAdmServerConsole
{
	private AgoServerOutputHandler m_handler;

	PvAdmServerConsole(URL server, PrintStream out)
		throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		try {
			// GetConsole -p sets the local port; without it the handler takes its ini setting.
			Integer port = Integer.getInteger("com.syrorio.rts.adminapi.AgiAdmServerConsole.LocalPort");
			m_handler = (port == null) ? new AgoServerOutputHandler(server, out)
				: new AgoServerOutputHandler(server, out, port.intValue());
		} catch (Exception ex) {
			PvAdmHelper.handleException(ex, PvrAdmResources.getIC(), 82, true);
		}
	}

	public Thread getThread()
	{
		return m_handler.getThread();
	}
}
