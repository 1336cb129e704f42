/*
 * Carries one queued attribute change: its target, a type code, the table describing the change
 * and any extra parameters. The constructor sets every field once, and only getters expose them
 * afterwards.
 */
package com.syrorio.rts.adminclient;

import java.util.Hashtable;

class PvAdmObjAttrChange
{
	private PiAdmAllowsAttributeChanges	m_target;
	private int		m_type;
	private Hashtable	m_change;
	private Object[]	m_params;

	PvAdmObjAttrChange(PiAdmAllowsAttributeChanges target, int type, Hashtable change, Object[] params)
	{
		m_target = target;
		m_type = type;
		m_change = change;
		m_params = params;
	}

	Hashtable	getChange()
	{ return m_change; }

	Object[]	getExtraParameters()
	{ return m_params; }

	PiAdmAllowsAttributeChanges	getTarget()
	{ return m_target; }

	int	getType()
	{ return m_type; }
}
