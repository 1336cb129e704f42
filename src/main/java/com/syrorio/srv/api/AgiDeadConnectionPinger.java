package com.syrorio.srv.api;

/**
 * Pings pooled database connections, on request or at an interval.
 */
public interface AgiDeadConnectionPinger
{
    public void pingAll();

    public void setInterval(int interval);

    public void shutdown();
}
