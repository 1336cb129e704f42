package com.syrorio.rt.util;

/**
 * Interface used by an AgObjectPool to manage 'pooled' objects.
 */
public interface AgiPooledObjectFactory
{
	/** Returns a new pooled object.
	 */
	public abstract Object makeNewPooledObject() throws Exception;

	/** Disposes of a pooled object.
	 * @param pooledObject
	 */
	public abstract void disposeOfPooledObject(Object pooledObject);

}
