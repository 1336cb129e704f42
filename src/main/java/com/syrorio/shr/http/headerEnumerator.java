package com.syrorio.shr.http;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates through the headers of an HttpMessage, returning a descriptor
 * for each header. When all is set, the keys known to the header factory
 * are enumerated instead of the message's extra headers.
 */

class headerEnumerator implements Enumeration {

	HttpMessage message = null;

	int index = 0;

	Enumeration extras = null;

	boolean all = false;
	
	/**
	 * Constructor.
	 */
	
    headerEnumerator(HttpMessage message,boolean all) {
		this.message = message;
		index = 0;
		this.all = all;
    }

	/**
	 * Returns true if the enumeration contains more elements; false if
	 * its empty.
	 *
	 * @return True if there are more elements in the enumeration; false
	 *	otherwise.
	 */
	
	public boolean hasMoreElements() {
		// Skips empty fixed slots so that index rests on a set header. nextElement does no
		// skipping, so hasMoreElements must be called before each nextElement.
		while(index < HttpMessage.MAX_HEADERS) {
			// When all is true, no fixed slot counts; index simply runs to MAX_HEADERS.
			if(!all && message.values[index] != null) {
				return(true);
			}
			index++;
		}
		
		/*
		 * Retrieve keylist if not retrieved, return false if there isn't one.
		 */
		 		 		 		
		if(extras == null) {
			
			// A null headers table ends the enumeration unless all is true.
			if(!all && message.headers == null) {
				return(false);
			}
																		
			if(all) {
				extras = HttpMessage.factory.keys();
			}
			else {
				extras = message.headers.keys();
			}
		}

		return(extras.hasMoreElements());
	}

	/**
	 * Returns the next element of the enumeration.
	 *
 	 *@return The next Header in the enumeration.
	 * @exception NoSuchElementException There are no more elements in the
	 *	enumeration.
	 */
	 
	public Object nextElement() {
		if(index < HttpMessage.MAX_HEADERS) {
			return(HttpMessage.descriptors[index++]);
		}
		// Reached only if hasMoreElements never fetched the extras.
		if(extras == null) {
			throw(new NoSuchElementException("Enumeration exhausted."));
		}
		String key = (String)extras.nextElement();
		return(HttpMessage.factory.get(key));
	}

}  /* End of headerEnumerator */
