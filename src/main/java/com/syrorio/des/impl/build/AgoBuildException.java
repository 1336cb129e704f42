package com.syrorio.des.impl.build;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * A build exception that carries a type (warning or error) and a description of the entity being
 * built, so a listener can report the failure against that entity.
 */
public class AgoBuildException extends AgoException
{
	/**
	 * Exception types: a BUILD_WARNING is reported as a warning,
	 * a BUILD_ERROR as an error.
	 */
	public static final int BUILD_WARNING = 0;
	public static final int BUILD_ERROR   = 1;
	
	/**
	 * Holds whatever int the constructor was given. Nothing limits it to BUILD_WARNING or
	 * BUILD_ERROR.
	 */
	private int m_type;
	private String m_entityDesc;
	
	/**
	 * Create a new AgoBuildException.
	 * @param type				The type of exception: BUILD_WARNING or BUILD_ERROR.
	 * @param rsrcMgr			Resource manger to lookup strings in.
	 * @param entityDesc		A description of the design-time entity being built when
	 * 							exception occurs.
	 * @param messageID			ID of message in the resource mgr.
	 */
	public AgoBuildException(int type, AgoRsrcMgr rsrcMgr, String entityDesc, int messageID)
	{
		// There is no parent and there are no substitution parameters. The text comes from rsrcMgr
		// by messageID.
		this(null, type, rsrcMgr, entityDesc, messageID, null, null);
	}
	
	/**
	 * Create a new AgoBuildException.
	 * @param type				The type of exception: BUILD_WARNING or BUILD_ERROR.
	 * @param entityDesc		A description of the design-time entity being built when
	 * 							exception occurs.
	 * @param msgText			The message text.
	 */
	public AgoBuildException(int type, String entityDesc, String msgText)
	{
		this(null, type, entityDesc, msgText);
	}
	
	/**
	 * Create a new AgoBuildException with an exception parent.
	 * @param exParent			Another throwable that is the parent of this one.
	 * @param type				The type of exception: BUILD_WARNING or BUILD_ERROR.
	 * @param rsrcMgr			Resource manger to lookup strings in.
	 * @param entityDesc		A description of the design-time entity being built when
	 * 							exception occurs.
	 * @param messageID			ID of message in the resource mgr.
	 * @param p2Text			A substitution parameter in the message.
	 * @param p3Text			A substitution parameter in the message.
	 */
	public AgoBuildException(Throwable exParent, int type, AgoRsrcMgr rsrcMgr, 
	                         String entityDesc, int messageID, 
	                         String p2Text, String p3Text)
	{
		super(exParent, rsrcMgr, messageID, p2Text, p3Text);
		m_type = type;
		m_entityDesc = entityDesc;
	}
	
	/**
	 * Create a new AgoBuildException with an exception parent.
	 * @param exParent			Another throwable that is the parent of this one.
	 * @param type				The type of exception: BUILD_WARNING or BUILD_ERROR.
	 * @param entityDesc		A description of the design-time entity being built when
	 * 							exception occurs.
	 * @param msgText			The message text.
	 */
	public AgoBuildException(Throwable exParent, int type, String entityDesc, String msgText)
	{
		// The text is used as given, with no resource lookup. Both fields are set here, the same
		// as in the resource-manager constructor.
		super(exParent, msgText);
		m_entityDesc = entityDesc;
		m_type = type;
	}
	
	
	/**
	 * Get the entity description.
	 * This is a description of the design-time entity being built when
	 * exception occurs.
	 */
	public String getEntityDesc()
	{
		return m_entityDesc;
	}
	
	
	/**
	 * Get the type of exception.
	 * @return	Type of exception: BUILD_WARNING or BUILD_ERROR.
	 */
	public int getType()
	{
		return m_type;
	}
}
