package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgiParentedException;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;

import java.util.Locale;

public class AmbryException extends AgoException {
	/**
	 * Create a root exception.
	 */
	public AmbryException() {
	}
	/**
	 * Create a root exception with a message.
	 * @param rsrcMgr Resource manager the exception is from.
	 * @param msgid Message id of the message.
	 */
	public AmbryException(AgoRsrcMgr rsrcMgr, int msgid) {
		this(null, rsrcMgr, msgid, null, null);
	}
	/**
	 * Create a root exception with a message.
	 * @param reason Message for the user.
	 */
	public AmbryException(String reason) {
		super(reason);
	}
	/**
	 * Create an exception with a message and the specified root cause.
	 * @param parent Parent exception.
	 * @param rsrcMgr Resource manager the exception is from.
	 * @param msgid Message id of the message.
	 * @param arg1 A substitution string.
	 * @param arg2 A substitution string.
	 */
	public AmbryException(
		Throwable parent, AgoRsrcMgr rsrcMgr, int msgid, String arg1, String arg2) {
		super(parent, rsrcMgr, msgid, arg1, arg2);
	}
	/**
	 * Create an exception with root exception information.
	 * @param parent Parent exception.
	 * @param message Message field.
	 */
	public AmbryException(Throwable parent, String message) {
		super(parent, message);
	}
	/**
	 * Return the class name and message of this exception followed by
	 * those of its parent exceptions.
	 * @return The exception text.
	 */
	public String toString() {
		AgoEditBuffer s = new AgoEditBuffer();

		s.append(getClass().getName());

		String msg = getMessage();
		if (msg != null) {
			s.append(":");
			s.append(msg);
		}

		Throwable parent = m_parent;
		while (parent != null) {
			s.append(":\n");
			s.append(parent.toString());
			if (parent instanceof AgiParentedException) {
				parent = ((AgiParentedException)parent).getExceptionParent();
			}
			else {
				parent = null;
			}
		}

		return s.toString();
	}

	/**
	 	* Get the exception text with messages in the provided Locale
	 	*
	 	* @return The exception text.
	*/
	public String toString(Locale locale) {
		AgoEditBuffer s = new AgoEditBuffer();

		s.append(getClass().getName());
		s.append(":");

		String msg = getMessage(locale);
		if (msg != null) {
			s.append(msg);
		}

		Throwable parent = m_parent;
		while (parent != null) {
			s.append(":\n");
			if (parent instanceof AgiParentedException) {
				AgiParentedException agiParent = (AgiParentedException)parent;
				s.append(agiParent.getClass().getName());
				msg = agiParent.getMessage(locale);
				if (msg != null) {
					s.append(":");
					s.append(msg);
				}
				parent = agiParent.getExceptionParent();
			}
			else {
				s.append(parent.toString());
				parent = null;
			}
		}

		return s.toString();
	}
}
