/*
 * Declares an administrable cipher suite with a name, description, owning server URL, a type of
 * RSA_CS or DSA_CS, and an enabled flag.
 */
package com.syrorio.rts.adminapi;

import java.net.URL;

public interface AgiAdmCipherSuite
{
	/**
	 * Values of the type property of this object.
	 */
	public static final String RSA_CS = "RSA Cipher Suite";

	public static final String DSA_CS = "DSA Cipher Suite";

	public void enable(boolean _enabled);

	public String getDescription();

	public String getName();

	public URL getServerURL();

	public String getType();

	public boolean isEnabled();
}
