/*
 * Holds a query's method name, parameter type names, interface kind, local flag and EJB-QL text,
 * all fixed at construction except the interface kind.
 */
package com.syrorio.srvtools.deploy.ejb;

class QueryInfo {
    public static final int INTF_UNDEF     = -1;
    public static final int INTF_HOME      = 0;
    public static final int INTF_LOCALHOME = 1;

	protected final String   m_methodName; // get
	protected final String[] m_signatureList;

	private int     m_intf = INTF_UNDEF;
	private final boolean m_local; // get

	protected final String m_ql;         // ejb-ql

	QueryInfo(
		String methodName, String[] signatureList,
		String intf, boolean local, String ql
	) {
		m_methodName    = methodName;
        m_signatureList = signatureList;

        // Case-insensitive: "home" gives INTF_HOME (0), "LOCALHOME" gives INTF_LOCALHOME (1); null
        // or any other text keeps INTF_UNDEF (-1).
        if (intf != null) {
            if (intf.equalsIgnoreCase("Home"))
                m_intf = INTF_HOME;
            else if (intf.equalsIgnoreCase("Localhome"))
                m_intf = INTF_LOCALHOME;
        }

        m_local = local;
        m_ql = ql;
	}

	String getEJBQL() {
		return m_ql;
	}
	boolean getLocal() {
		return m_local;
	}
	int getMethodIntf() {
		return m_intf;
	}
	String getMethodName() {
		return m_methodName;
	}
	String[] getParameterTypeList() {
		return m_signatureList;
	}
}
