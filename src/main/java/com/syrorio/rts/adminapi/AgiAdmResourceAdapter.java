package com.syrorio.rts.adminapi;

/**
 * A resource adapter deployed to a server; its properties are read-only.
 */
public interface AgiAdmResourceAdapter extends AgiAdmElement
{
}
