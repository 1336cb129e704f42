package com.syrorio.srv.busobj;

/**
 * An object whose events business objects can listen to.
 */
public interface AgiBusinessObjectEventProducer
{
}
