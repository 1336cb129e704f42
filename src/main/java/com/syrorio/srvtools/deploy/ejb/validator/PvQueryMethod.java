package com.syrorio.srvtools.deploy.ejb.validator;

import java.util.List;

import org.jdom.Element;

/**
 * One query element of the descriptor: the parameter types of its query method and its
 * result-type-mapping ("Local", "Remote", or null when absent).
 */
class PvQueryMethod
{
	String[] m_params;
	String m_interface;

	PvQueryMethod( Element query )
	{
		Element params = query.getChild( "query-method" ).getChild( "method-params" );
		List list = params == null ? null : params.getChildren( "method-param" );
		m_params = new String[ list == null ? 0 : list.size() ];
		for( int i = 0; i < m_params.length; ++i )
			m_params[ i ] = ( (Element) list.get( i ) ).getTextTrim();
		m_interface = query.getChildTextTrim( "result-type-mapping" );
	}
}
