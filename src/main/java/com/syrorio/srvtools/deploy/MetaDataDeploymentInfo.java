package com.syrorio.srvtools.deploy;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.ThreadTeamInfo;

import java.net.URL;

/**
 * The metadata object given to a meta data deployment task
 * 
 */
public class MetaDataDeploymentInfo implements ThreadTeamInfo {
	/** URL to which the meta data object is to be sent */
	public URL m_locationURL;
	/** Meta data object to be stored */
	public MetaData m_metaData;
	/** MIME type of meta data */
	public String m_mimeType;
	
	/**
	 * Constructor
	 * 
	 * @param locationURL URL to which the meta data is sent
	 * @param metaData Meta data object to be stored
	 * @param mimeType MIME type of the meta data
	 */
	public MetaDataDeploymentInfo(
			URL locationURL, MetaData metaData, String mimeType) {
		super();

		// Stored as given without checks; MetaDataDeploymentTask reads these fields directly.
		m_locationURL = locationURL;
		m_metaData = metaData;
		m_mimeType = mimeType;
	}
}
