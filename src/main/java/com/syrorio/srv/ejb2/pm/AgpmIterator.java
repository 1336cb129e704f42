/*
 * Iterates over the persistence beans of an AgpmOneToManySet and hands callers each bean's EJB
 * local object. Removals go back to the owning set so the relationship link is dropped before the
 * element leaves the underlying iterator. Once the set calls setModified, every further hasNext,
 * next or remove raises an illegal-state error.
 */
package com.syrorio.srv.ejb2.pm;

import com.syrorio.srv.ejb2.base.EJB2Rsrc;
import com.syrorio.srv.ejb2.util.EJBUtil;

import java.util.Iterator;

public final class AgpmIterator implements Iterator {
	private final AgpmOneToManySet m_set;
	private Iterator m_iterator;
	private boolean m_modified = false;
	private Object m_lastOne;

	AgpmIterator(AgpmOneToManySet set, Iterator iterator) {
		m_set = set;
		m_iterator = iterator;
	}

	public boolean hasNext() {
		if (m_modified) {
			throwIllegalStateException();
		}
		return m_iterator.hasNext();
	}

	/**
	 * Returns the raw persistence bean instead of its local object. The set's removeAll and
	 * retainAll use this to skip the conversion.
	 */
	AgpmiPersistence internalNext() {
		if (m_modified) {
			throwIllegalStateException();
		}
		m_lastOne = m_iterator.next();
		return (AgpmiPersistence) m_lastOne;
	}

	public Object next() {
		AgpmiPersistence bean = internalNext();
		return bean.getEntityContext().getEJBLocalObject();
	}

	public void remove() {
		if (m_modified) {
			throwIllegalStateException();
		}
		// Calling remove before any next throws a plain IllegalStateException.
		if (m_lastOne == null) {
			throw new IllegalStateException();
		}
		// The set unlinks the relationship first, and the underlying iterator then removes the
		// element. iteratorRemove does not invalidate iterators, so this iterator stays usable
		// afterwards.
		m_set.iteratorRemove((AgpmiPersistence) m_lastOne);
		m_iterator.remove();
	}

	void setModified() {
		m_modified = true;
	}

	private void throwIllegalStateException() throws IllegalStateException {
		EJBUtil.throwIllegalStateException(EJB2Rsrc.ERR_COLLECTION_MODIFIED);
	}
}
