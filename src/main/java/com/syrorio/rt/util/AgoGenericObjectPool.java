package com.syrorio.rt.util;

import java.util.LinkedList;

/**
 * A pool of objects that a factory makes. A cleaner thread disposes of the free objects that
 * stayed unused for a whole cleaning interval.
 */
public class AgoGenericObjectPool {
	private AgiPooledObjectFactory m_factory;
	private LinkedList m_free = new LinkedList();
	private LinkedList m_untouched = new LinkedList();

	/**
	 * @param factory makes and disposes of the objects
	 * @param cleanMillis the cleaning interval; 0 or less keeps the objects for ever
	 */
	public AgoGenericObjectPool(AgiPooledObjectFactory factory, long cleanMillis) {
		m_factory = factory;
		Thread cleaner = new Thread(new ObjectPoolCleaner(this, cleanMillis), "ObjectPoolCleaner");
		cleaner.setDaemon(true);
		cleaner.start();
	}

	/** A free object of the pool, or a new one. */
	public synchronized Object getObject() throws Exception {
		if (m_free.isEmpty())
			return m_factory.makeNewPooledObject();
		Object o = m_free.removeLast();
		m_untouched.remove(o);
		return o;
	}

	/** Gives an object back to the pool. */
	public synchronized void returnObject(Object o) {
		m_free.addLast(o);
	}

	/** Takes the objects that stayed free since the last registerUntouchedObjects out of the pool. */
	synchronized LinkedList getUntouchedObjects() {
		LinkedList untouched = m_untouched;
		m_free.removeAll(untouched);
		m_untouched = new LinkedList();
		return untouched;
	}

	/** Marks the free objects; those still free at the next getUntouchedObjects go. */
	synchronized void registerUntouchedObjects() {
		m_untouched = new LinkedList(m_free);
	}

	void disposeOf(Object o) {
		m_factory.disposeOfPooledObject(o);
	}
}
