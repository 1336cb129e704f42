package com.syrorio.srv.daemon;

/**
 * The server as its parts see it: where they write their log and error log lines.
 */
public interface ServerHandler
{
    public void log(String msg);

    public void errlog(String msg);
}
