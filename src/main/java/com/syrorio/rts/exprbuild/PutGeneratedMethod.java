package com.syrorio.rts.exprbuild;

/**
 * Records a method that generated code declares (ResultJavaMethod).
 */
public interface PutGeneratedMethod
{
    public void putGeneratedMethod(String methName, String declaration);
}
