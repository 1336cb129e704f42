/*
 * Holds the target URL, content stream and MIME type for one jar upload; JarDeploymentTask reads
 * these public fields directly.
 */
package com.syrorio.srvtools.deploy;

import com.syrorio.rt.util.ThreadTeamInfo;

import java.io.InputStream;
import java.net.URL;

/**
 * The information given to a jar deployment task.
 */
public class JarDeploymentInfo implements ThreadTeamInfo {
	public URL m_locationURL;
	public InputStream m_inputStream;
	public String m_mimeType;
	
	public JarDeploymentInfo(
			URL locationURL, InputStream inputStream, String mimeType) {
		m_locationURL = locationURL;
		m_inputStream = inputStream;
		m_mimeType = mimeType;
	}
}
