package com.syrorio.rts.adminapi;

/**
 * A design object of a database (a form, page, view, table...).
 */
public interface AgiAdmDesignElement extends AgiAdmElement
{
}
