package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgiBandDescriptor;
import com.syrorio.rt.util.AgiDataRow;
import com.syrorio.rt.util.AgiDataRowFactory;
import com.syrorio.srv.security.AgUser;

/**
 * Makes the rows that a data source returns on the server: update rows of its band for its user.
 */
public class AmbryDataRowFactory implements AgiDataRowFactory
{
	private AgUser            m_user;
	private AgiBandDescriptor m_band;

	public AmbryDataRowFactory(AgUser user, AgiBandDescriptor band)
	{
		m_user = user;
		m_band = band;
	}

	public AgiDataRow createDataRow(String rowKey)
	{
		return new AmbryUpdateRow(m_user, m_band, rowKey);
	}

	public AgiDataRow createDataRow(String rowKey, Object[] data)
	{
		return new AmbryUpdateRow(m_user, m_band, rowKey, data);
	}
}
