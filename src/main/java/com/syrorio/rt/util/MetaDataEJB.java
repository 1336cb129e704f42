package com.syrorio.rt.util;

/**
 * Names shared by metadata that describes an EJB jar and its beans.
 */
public interface MetaDataEJB
{
}
