package com.syrorio.des.impl.sourcecontrol;

import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rts.rtsutil.WebBase;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import scstore.ScProject;
import scstore.ScStore;

/**
 * The source-control manager: hands a webbase's design objects to the outside source-control
 * system (stand-in: stubs/scstore), whose project named after the webbase keeps their versions.
 * An object is kept at its path below the webbase, e.g. ROOT/Pages/index.html.
 */
public class SCManager {
	private final ScStore m_store;
	private ScProject m_project;

	public SCManager(Object provider, File tempDir, Object options) {
		m_store = ScStore.getDefault();
	}

	/** Whether the source-control store holds a project for the webbase. */
	public boolean isUnderSourceControl(WebBase webbase) {
		return m_store != null && m_store.getProject(webbase.getName()) != null;
	}

	/** Connects to the webbase's project; false when the store holds none. */
	public boolean initialize(WebBase webbase, String password) {
		m_project = (m_store == null) ? null : m_store.getProject(webbase.getName());
		return m_project != null;
	}

	/** Whether the project keeps the object read-only: it holds the object, checked in. */
	public boolean isReadOnly(WebBase webbase, URL objectURL) throws IOException {
		String path = getPath(objectURL);
		return m_project.holds(path) && !m_project.isCheckedOut(path);
	}

	ScProject getProject() {
		return m_project;
	}

	/** The path of an object or folder below its webbase, without a trailing '/'. */
	static String getPath(URL url) {
		String path = AgoURLHelper.splitWebbaseURL(url)[2];
		return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}
}
