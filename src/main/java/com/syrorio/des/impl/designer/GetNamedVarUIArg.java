/*
 * Carries the context for a named-variable lookup: a mode taken from the GETNAMEDVARS constants, a
 * designer to exclude and the root of the variable tree. It also holds two flags, which stay false
 * until they are set after construction.
 */
package com.syrorio.des.impl.designer;

/**
 * Data structure passed to some GetNamedVarUI methods which carries
 * a bit of context information about what is to be done.
 */
public class GetNamedVarUIArg {


    public final static int GETNAMEDVARS_SCRIPT_EXP = 1;
    public final static int GETNAMEDVARS_CONTROL_EXP = 2;
    public final static int GETNAMEDVARS_VALIDATION_EXP = 3;
    public final static int GETNAMEDVARS_WHERE_CLAUSE = 4;
    public final static int GETNAMEDVARS_ORDERBY_EXP = 5;
    public final static int GETNAMEDVARS_LINK_CLAUSE = 6;
    /**
     * GetNamedVarUIHelper.getNamedVarChildren returns variables only in this mode; in every other
     * mode it returns null.
     */
    public final static int GETNAMEDVARS_INDEPENDENT = 7;

    private int m_mode;
    private boolean m_serverExpression; // as opposed to a client expr.
    private boolean m_allowMultiAggrSources;
    /**
     * In GETNAMEDVARS_INDEPENDENT mode the helper casts this to AgiDesigner and reads its _Table
     * metadata, so in that mode it must be a non-null designer.
     */
    private GetNamedVarUI m_exclude;
    private GetNamedVarUI m_rootGetNamedVarUI;

    public GetNamedVarUIArg(int mode,
                            GetNamedVarUI exclude,
                            GetNamedVarUI rootGetNamedVarUI) {
        m_mode = mode;
        m_exclude = exclude;
        m_rootGetNamedVarUI = rootGetNamedVarUI;
    }

    public boolean getAllowMultiAggrSources() {
        return this.m_allowMultiAggrSources;
    }

    public GetNamedVarUI getExclude() {
        return this.m_exclude;
    }

    public int getMode() {
        return this.m_mode;
    }

    public GetNamedVarUI getRootGetNamedVarUI() {
        return this.m_rootGetNamedVarUI;
    }

    public boolean getServerExpression() {
        return this.m_serverExpression;
    }

    public void setAllowMultiAggrSources(boolean allowMultiAggrSources) {
        m_allowMultiAggrSources = allowMultiAggrSources;
    }

    public void setServerExpression(boolean serverExpression) {
        m_serverExpression = serverExpression;
    }
}
