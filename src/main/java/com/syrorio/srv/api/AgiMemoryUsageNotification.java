package com.syrorio.srv.api;

/**
 * Told by the server's memory monitor when the memory usage level changes.
 */
public interface AgiMemoryUsageNotification
{
    public void notifyUsageChange(int oldUsage, int newUsage);
}
