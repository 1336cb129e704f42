package com.syrorio.des.impl.sourcecontrol;

import java.net.URL;
import java.util.Date;

/**
 * Source-control operations on design objects, through an SCManager that was initialized for
 * their webbase. With the SCManager stand-in no webbase initializes, so each object is reported
 * to the callback as not under source control.
 */
public class SCHelper {
	private final SCHelperCallback m_callback;

	public SCHelper(SCManager manager, SCHelperCallback callback) {
		m_callback = callback;
	}

	public void populateDatabase(URL webbaseURL, String label, Date date) {
		m_callback.notUnderSourceControl(webbaseURL, false);
	}

	public void populateDirectory(URL dirURL, String label, Date date) {
		m_callback.notUnderSourceControl(dirURL, false);
	}

	public void getItem(URL itemURL, String label, Date date, String version) {
		m_callback.notUnderSourceControl(itemURL, true);
	}

	public void checkin(URL itemURL, Object options, String comment) {
		m_callback.notUnderSourceControl(itemURL, true);
	}

	public void checkout(URL itemURL, Object options) {
		m_callback.notUnderSourceControl(itemURL, true);
	}

	public void uncheckout(URL itemURL, Object options) {
		m_callback.notUnderSourceControl(itemURL, true);
	}
}
