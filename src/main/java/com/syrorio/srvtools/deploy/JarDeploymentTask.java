/*
 * Uploads the jar described by a JarDeploymentInfo to its URL, and names each task by that URL's
 * string form.
 */
package com.syrorio.srvtools.deploy;

import com.syrorio.rt.util.AgoUpload;
import com.syrorio.rt.util.ThreadTeamInfo;
import com.syrorio.rt.util.ThreadTeamTask;

public class JarDeploymentTask implements ThreadTeamTask {

	public void doTask(ThreadTeamInfo info) throws Exception {
		// Any other ThreadTeamInfo type fails here with a ClassCastException.
		JarDeploymentInfo jarInfo = (JarDeploymentInfo)info;
		AgoUpload.put(
				jarInfo.m_locationURL,
				jarInfo.m_inputStream,
				jarInfo.m_mimeType);
	}

	public String getTaskName(ThreadTeamInfo info) {
		return ((JarDeploymentInfo)info).m_locationURL.toString();
	}
}
