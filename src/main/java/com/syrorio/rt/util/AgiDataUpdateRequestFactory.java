package com.syrorio.rt.util;

/**
 * Prepares the update requests of a data source, whose changed rows the row factory makes.
 */
public interface AgiDataUpdateRequestFactory
{
	AgiDataUpdateRequest prepareUpdateRequest(AgiDataSource source, AgiDataRowFactory rowFactory) throws AgoApiException;
}
