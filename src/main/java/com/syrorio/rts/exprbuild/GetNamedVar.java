package com.syrorio.rts.exprbuild;

/**
 * Resolves the names that an expression refers to (columns, controls) to NamedVariables.
 */
public interface GetNamedVar
{
    /**
     * Returns the variable of the qualified name, or null when the name is unknown.
     * @param clientData the argument given to ExpressionParser.fromString
     */
    public NamedVariable getNamedVar(String name, Object clientData);

    /**
     * Returns the position of the variable in this name space's rows, or -1.
     */
    public int getOrdinal(NamedVariable nv);

    public boolean isFullTextSearchTable(String name);
}
