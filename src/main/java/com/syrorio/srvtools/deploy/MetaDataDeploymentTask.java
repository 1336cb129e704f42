/*
 * Streams the meta data in a MetaDataDeploymentInfo to its URL through MetaDataStreamer, and names
 * each task by that URL's string form.
 */
package com.syrorio.srvtools.deploy;

import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.ThreadTeamInfo;
import com.syrorio.rt.util.ThreadTeamTask;

public class MetaDataDeploymentTask implements ThreadTeamTask {

	public void doTask(ThreadTeamInfo info) throws Exception {
		MetaDataDeploymentInfo metaDataInfo = (MetaDataDeploymentInfo)info;
		// Only the meta data, URL and MIME type come from the info; the other arguments are fixed
		// at null, 0 or false.
		MetaDataStreamer.toURL(
				metaDataInfo.m_metaData,
	            metaDataInfo.m_locationURL,
	            null,
	            0,
	            null,
	            metaDataInfo.m_mimeType,
	            null,
	            false);
	}

	public String getTaskName(ThreadTeamInfo info) {
		return ((MetaDataDeploymentInfo)info).m_locationURL.toString();
	}
}
