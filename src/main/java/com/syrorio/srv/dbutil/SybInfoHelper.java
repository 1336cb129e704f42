package com.syrorio.srv.dbutil;

/**
 * The AgInfo catalog helper for connections whose platform asks for the Sybase helpers; the
 * catalog statements are those of InfoHelper.
 */
public class SybInfoHelper extends InfoHelper
{
}
