/*
 * Represents the many side of a container-managed relationship as a Set. It stores persistence
 * beans in a HashSet, while callers pass in and receive EJB local objects. Adding or removing a
 * bean links or unlinks it through the bean's persistence delegate, and each change marks every
 * iterator handed out so far as modified. After invalidate() runs, every public operation throws
 * IllegalStateException. The bulk operations addAll, removeAll and retainAll accept only another
 * AgpmOneToManySet and throw UnsupportedOperationException for any other collection.
 */
package com.syrorio.srv.ejb2.pm;

import com.syrorio.srv.ejb2.api.AgiEntityComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AgpmOneToManySet implements Set {
	/**
	 * Holds AgpmiPersistence beans, not local objects. Public methods convert with
	 * getBeanFromObject before looking a bean up.
	 */
	protected HashSet m_set;
	protected AgpmiPersistence m_owner;
	protected AgpmRelationInfo m_info;
	/**
	 * Lists the iterators returned since the last change. It is null until the first iterator()
	 * call and reset to null whenever the iterators are invalidated.
	 */
	protected ArrayList m_iterators;
	protected boolean m_valid = true; // indicate if this collection is valid

	public AgpmOneToManySet(AgpmiPersistence owner, AgpmRelationInfo info) {
		this(owner, info, new HashSet());
	}

	private AgpmOneToManySet(AgpmiPersistence owner, AgpmRelationInfo info, HashSet set) {
		m_owner = owner;
		m_info = info;
		m_set = set;
	}

	/**
	 * Copies the given elements directly, without type or relationship checks and without linking
	 * any relations.
	 */
	public AgpmOneToManySet(AgpmiPersistence owner, Collection collection, AgpmRelationInfo info) {
		this(owner, info, new HashSet(collection));
	}

	public boolean add(Object obj) {
		validate();
		checkRelationshipType(obj);
		return addBean(AgpmPersistenceDelegate.getBeanFromObject((AgiEntityComponent) obj));
	}

	private boolean addBean(AgpmiPersistence bean) {
		// A duplicate returns false and leaves the relationship links and the iterators untouched.
		if (m_set.contains(bean)) {
			return false;
		}

		boolean changed = m_set.add(bean);
		if (changed) {
			internalAdd(bean);
			invalidateIterators();
		}
		return changed;
	}

	public boolean addAll(Collection collection) {
		validate();
		ensureProperCollection(collection);
		AgpmOneToManySet set = (AgpmOneToManySet) collection;
		// Reads the other set's beans directly, so they are neither converted nor
		// relationship-checked. Taking a snapshot array keeps the loop independent of changes to
		// either set.
		Object[] objs = set.m_set.toArray();
		boolean changed = false;
		for (int i = 0; i < objs.length; i++) {
			if (addBean((AgpmiPersistence) objs[i]))
				changed = true;
		}
		return changed;
	}

	protected void addRelation(AgpmPersistenceDelegate delegate) {
		delegate.setRelationTo(this);
	}

	protected void checkRelationshipType(Object obj) {
		if (obj == null) {
			throw new IllegalArgumentException();
		}
		if (!(obj instanceof AgiEntityComponent)) {
			throw new IllegalArgumentException("obj: " + obj);
		}
		AgpmiPersistence bean = AgpmPersistenceDelegate.getBeanFromObject((AgiEntityComponent) obj);
		// An entity that does not take part in this relationship with the owner is rejected with
		// IllegalArgumentException.
		if (!AgpmPersistenceDelegate.hasRelationship(m_info, m_owner, bean)) {
			throw new IllegalArgumentException();
		}
	}

	public void clear() {
		validate();
		int size = m_set.size();
		// The beans are copied to an array first because internalRemove changes m_set while the
		// loop runs.
		AgpmiPersistence[] beans = new AgpmiPersistence[size];
		beans = (AgpmiPersistence[]) m_set.toArray(beans);

		for (int i=0; i < size; i++) {
			internalRemove(beans[i]);
		}
	}

	public boolean contains(Object obj) {
		validate();
		// Null and non-entity arguments return false rather than throwing.
		if( !( obj instanceof AgiEntityComponent ) ) {
			return false;
		}
		AgpmiPersistence bean = AgpmPersistenceDelegate.getBeanFromObject((AgiEntityComponent) obj);
		return m_set.contains(bean);
	}

	public boolean containsAll(Collection collection) {
		validate();
		// A null collection gives true only when this set is empty.
		if (collection == null) {
			return m_set.size() == 0;
		}
		Iterator iter = collection.iterator();
		while (iter.hasNext()) {
			Object obj = iter.next();
			if (!contains(obj)) {
				return false;
			}
		}
		return true;
	}

	protected static void ensureProperCollection(Collection collection) {
		if (!(collection instanceof AgpmOneToManySet)) {
			throw new UnsupportedOperationException();
		}
	}

	public boolean equals(Object obj) {
		validate();
		if (!(obj instanceof AgpmOneToManySet)) {
			return false;
		}
		AgpmOneToManySet set = (AgpmOneToManySet) obj;
		// Equality compares only the underlying bean sets, and the owner and relation info are
		// ignored.
		return m_set.equals(set.m_set);
	}

	protected final AgpmiPersistence getOwner() {
		return m_owner;
	}

	public final AgpmRelationInfo getRelationInfo() {
		return m_info;
	}

	public int hashCode() {
		validate();
		return m_set.hashCode();
	}

	protected void internalAdd(AgpmiPersistence bean) {
		AgpmPersistenceDelegate beanDelegate = bean.getPersistenceDelegate();
		addRelation(beanDelegate);
	}

	protected boolean internalRemove(AgpmiPersistence bean) {
		boolean deleted = m_set.remove(bean);
		if (deleted) {
			AgpmPersistenceDelegate beanDelegate = bean.getPersistenceDelegate();
			removeRelation( beanDelegate );
			invalidateIterators();
		}
		return deleted;
	}

	protected void invalidate() {
		m_valid = false;
		invalidateIterators();
	}

	protected void invalidateIterators() {
		if (m_iterators == null) {
			return;
		}

		int size = m_iterators.size();
		for (int i = 0; i < size; i++) {
			AgpmIterator iter = (AgpmIterator) m_iterators.get(i);
			iter.setModified();
		}
		// Dropping the list means the next iterator() call starts a fresh one, and iterators
		// already marked are no longer tracked.
		m_iterators = null;
	}

	public boolean isEmpty() {
		validate();
		return m_set.isEmpty();
	}

	public Iterator iterator() {
		validate();
		if (m_iterators == null) {
			m_iterators = new ArrayList();
		}
		AgpmIterator iterator = new AgpmIterator(this, m_set.iterator());
		// Every returned iterator is recorded so that a later add or remove can mark it modified.
		m_iterators.add(iterator);
		return iterator;
	}

	/**
	 * Only unlinks the relationship. Removing the element from m_set is left to the calling
	 * iterator, and other iterators are not marked.
	 */
	protected void iteratorRemove(AgpmiPersistence bean) {
		AgpmPersistenceDelegate beanDelegate = bean.getPersistenceDelegate();
		removeRelation( beanDelegate );
	}

	public boolean remove(Object obj) {
		validate();
		checkRelationshipType(obj);
		
		AgpmiPersistence bean = AgpmPersistenceDelegate.getBeanFromObject((AgiEntityComponent) obj);
		return internalRemove(bean);
	}

	public boolean removeAll(Collection collection) {
		validate();
		ensureProperCollection(collection);
		boolean changed = false;
		// Walks the other set through its own AgpmIterator, which registers that iterator with the
		// other set, and uses internalNext to get raw beans.
		AgpmIterator iter  = (AgpmIterator) collection.iterator();
		while (iter.hasNext()) {
			AgpmiPersistence bean = iter.internalNext();
			if (internalRemove(bean)) {
				changed = true;
			}
		}
		return changed;
	}

	protected void removeRelation( AgpmPersistenceDelegate delegate ) {
		// Relations stored in a link table are removed through the overload that also takes this
		// set; all others need only the relation info.
		if( m_info.hasLinkTable() ) {
			delegate.removeRelationTo( this, m_info );
		} else {
			delegate.removeRelationTo( m_info );
		}
	}

	public boolean retainAll(Collection collection) {
		validate();
		ensureProperCollection(collection);

		AgpmOneToManySet otherSet = (AgpmOneToManySet) collection;
		boolean changed = false;

		AgpmIterator iter  = (AgpmIterator) iterator();
		while (iter.hasNext()) {
			AgpmiPersistence bean = iter.internalNext();
			if (!otherSet.m_set.contains(bean)) {
				// Removing through the iterator keeps that iterator valid, because iteratorRemove
				// does not invalidate iterators.
				iter.remove();
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Adds the bean without type checks and without linking the relation; it only marks the
	 * iterators modified.
	 */
	protected void simplyAdd(AgpmiPersistence bean) {
		m_set.add(bean);
		invalidateIterators();
	}

	public int size() {
		validate();
		return m_set.size();
	}

	public Object[] toArray() {
		validate();
		Object[] objs = new Object[size()];
		return toArray(objs);
	}

	public Object[] toArray(Object[] objs) {
		validate();
		// Arrays shorter than the set are rejected rather than replaced. The elements stored are
		// local objects taken from next(), and any slots left over are set to null.
		if (objs.length < size()) {
			throw new IllegalArgumentException();
		}
		int i = 0;
		Iterator iter = iterator();
		while (iter.hasNext()) {
			objs[i] = iter.next();
			i++;
		}
		for (; i < objs.length; i++) {
			objs[i] = null;
		}
		return objs;
	}

	protected void validate() {
		if (!m_valid) {
			throw new IllegalStateException("Access to container-managed collection is only allowed in the same transaction context when it is obtained (spec 10.3.8).");
		}
	}
}
