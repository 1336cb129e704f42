package com.syrorio.srv.busobj;

/**
 * The server as a source of the events that server listeners hear.
 */
public interface AgiServerEventProducer extends AgiBusinessObjectEventProducer
{
}
