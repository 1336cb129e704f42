package com.syrorio.rts.adminapi;

/**
 * Counts are returned as strings because they may also be the localized "Unlimited" or "None". Do
 * not parse them as numbers without checking.
 */
public interface AgiAdmLicense
{

	/**
	 * Description: "Unlimited" string has localized value.
	 */
	public static final String STR_LICENSE_UNLIMITED = "Unlimited";

	/**
	 * Description: "None" string has localized value.
	 */
	public static final String STR_EXPIRATION_NONE = "None";

	/**
	 * Description: Description of applied license or "None".
	 */
	public String getDescription();

	/**
	 * Description: Localized version of expiration date, if any.
	 */
	public String getExpirationDate();

	/**
	 * Description: Issuer.
	 */
	public String getIssuer();

	/**
	 * Description: Provides a license string which describes current license.
	 */
	public String getLicenseString();

	/**
	 * Description: Number of processors, "Unlimited" or "None" (if not licensed).
	 */
	public String getNumProcessors();

	/**
	 * Description: Number of users, "Unlimited" or "None" (if not licensed).
	 */
	public String getNumUsers();

	/**
	 * Description: Serial number.
	 */
	public String getSerialNumber();

	/**
	 * Description: Server where this license applies or "None".
	 */
	public String getServerName();
}
