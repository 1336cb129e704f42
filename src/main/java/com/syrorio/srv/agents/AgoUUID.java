package com.syrorio.srv.agents;

import com.syrorio.rt.util.UUID;

import java.io.Serializable;

/**
 * The identifier of a user content resource as agents hold it.
 */
public class AgoUUID implements Serializable
{
	private String m_uuid;

	public AgoUUID(UUID uuid)
	{
		m_uuid = uuid.toString();
	}
}
