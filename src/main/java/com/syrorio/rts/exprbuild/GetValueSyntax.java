package com.syrorio.rts.exprbuild;

/**
 * Gives the Java code that reads a name's value in generated code (ResultJava).
 */
public interface GetValueSyntax
{
    /**
     * @param name the name of the expression
     * @param colid its column id
     * @param type the class the value is cast to ("Integer", "String", "java.math.BigDecimal"...)
     * @param clientData the argument given to ResultJava
     * @return a Java expression of that class
     */
    public String getValueSyntax(String name, int colid, String type, Object clientData);
}
