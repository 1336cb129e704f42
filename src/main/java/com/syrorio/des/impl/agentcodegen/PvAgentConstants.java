package com.syrorio.des.impl.agentcodegen;

/**
 * Constants of business objects (agents): their trigger listener interfaces, by trigger index,
 * and the column type codes they handle.
 */
public class PvAgentConstants {
	/** The TRIGGER names, by the trigger bit of BusobjHelper.setTriggers(Class). */
	public static final String[] m_interfaceNames = {
		"AgiScheduledListener", "AgiMailListener", "AgiTableListener", "AgiServerListener",
		"AgiInvokedListener", "AgiDataSourceListener", "Servlet", "AgiClusterListener"
	};

	/** The column type codes (as AgConvert.toType reads them). */
	public static final String DATATYPE_STRING = "bBsilfdNSLDtTU";
}
