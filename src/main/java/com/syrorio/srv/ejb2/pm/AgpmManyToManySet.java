package com.syrorio.srv.ejb2.pm;

/**
 * Related beans of one owner in a many-to-many relationship. Each change writes or deletes a
 * row of the link table and keeps the partner's set of the other side in step.
 */
public class AgpmManyToManySet extends AgpmOneToManySet {

	public AgpmManyToManySet(AgpmiPersistence owner, AgpmRelationInfo info) {
		super(owner, info);
	}

	private AgpmManyToManySet partnerSet(AgpmPersistenceDelegate delegate) {
		return (AgpmManyToManySet) delegate.getRelationship(m_info.getPartnerInfo().getRelationIndex());
	}

	protected void addRelation(AgpmPersistenceDelegate delegate) {
		AgpmManyToManySet partner = partnerSet(delegate);
		delegate.setRelationToUsingLinkTable(this);
		partner.simplyAdd(m_owner);
	}

	protected void removeRelation(AgpmPersistenceDelegate delegate) {
		AgpmManyToManySet partner = partnerSet(delegate);
		delegate.removeRelationTo(this, m_info);
		if (partner.m_set.remove(m_owner))
			partner.invalidateIterators();
	}
}
