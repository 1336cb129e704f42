package com.syrorio.des.impl.sourcecontrol;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.ByteBuffer;

import java.net.URL;
import java.util.Date;

import scstore.ScProject;

/**
 * Source-control operations on design objects, through an SCManager that was initialized for
 * their webbase: objects go between the webbase (its resource tree, over HTTP) and the project
 * that keeps their versions. The callback decides whether a checked-out object is overwritten and
 * hears of objects that the project does not keep.
 */
public class SCHelper {
	private static final int OVERWRITE = 2;

	private final SCManager m_manager;
	private final SCHelperCallback m_callback;

	public SCHelper(SCManager manager, SCHelperCallback callback) {
		m_manager = manager;
		m_callback = callback;
	}

	/** Writes into the webbase every object of its project, at the label or date (else the latest). */
	public void populateDatabase(URL webbaseURL, String label, Date date) throws Exception {
		populate(webbaseURL, m_manager.getProject().list(""), label, date);
	}

	/** As populateDatabase, for the objects of one folder and its subfolders. */
	public void populateDirectory(URL dirURL, String label, Date date) throws Exception {
		String[] paths = m_manager.getProject().list(SCManager.getPath(dirURL));
		if (paths.length == 0)
			m_callback.notUnderSourceControl(dirURL, false);
		else
			populate(dirURL, paths, label, date);
	}

	private void populate(URL url, String[] paths, String label, Date date) throws Exception {
		URL webbaseURL = AgoURLHelper.getWebbaseURL(url);
		for (int i = 0; i < paths.length; i++) {
			int version = m_manager.getProject().find(paths[i], label, date, null);
			if (version > 0)
				get(AgoURLHelper.buildUrlWithRelative(webbaseURL, paths[i]), paths[i], version, false);
		}
	}

	/** Writes one version of the object into the webbase: the version given, else at the label or date. */
	public void getItem(URL itemURL, String label, Date date, String version) throws Exception {
		String path = SCManager.getPath(itemURL);
		if (!m_manager.getProject().holds(path)) {
			m_callback.notUnderSourceControl(itemURL, true);
			return;
		}
		int found = m_manager.getProject().find(path, label, date, version);
		if (found == 0)
			throw new AgoException(path + ": no version " + (version != null ? version : (label != null ? label : String.valueOf(date))));
		get(itemURL, path, found, true);
	}

	/** Adds the webbase's copy of the object, new or checked out, to the project as its latest version. */
	public void checkin(URL itemURL, Object options, String comment) throws Exception {
		Object[] content = AgoURLHelper.read(itemURL);
		m_manager.getProject().checkin(SCManager.getPath(itemURL), ((ByteBuffer) content[0]).toByteArray(), (String) content[1], comment);
	}

	/** Checks the object out and writes its latest version into the webbase. */
	public void checkout(URL itemURL, Object options) throws Exception {
		ScProject project = m_manager.getProject();
		String path = SCManager.getPath(itemURL);
		if (!project.holds(path)) {
			m_callback.notUnderSourceControl(itemURL, true);
			return;
		}
		if (project.isCheckedOut(path)) {
			if (m_callback.checkedOut(itemURL, true) != OVERWRITE)
				return;
		}
		else
			project.checkout(path);
		write(itemURL, path, project.find(path, null, null, null));
	}

	/** Undoes the object's checkout: the webbase gets its latest checked-in version back. */
	public void uncheckout(URL itemURL, Object options) throws Exception {
		ScProject project = m_manager.getProject();
		String path = SCManager.getPath(itemURL);
		if (!project.holds(path)) {
			m_callback.notUnderSourceControl(itemURL, true);
			return;
		}
		project.uncheckout(path);
		write(itemURL, path, project.find(path, null, null, null));
	}

	/** Writes a version into the webbase, unless the object is checked out and the callback keeps it. */
	private void get(URL url, String path, int version, boolean justOne) throws Exception {
		if (m_manager.getProject().isCheckedOut(path) && m_callback.checkedOut(url, justOne) != OVERWRITE)
			return;
		write(url, path, version);
	}

	private void write(URL url, String path, int version) throws Exception {
		ScProject project = m_manager.getProject();
		AgoURLHelper.copyToURL(project.read(path, version), url, project.getContentType(path, version));
	}
}
