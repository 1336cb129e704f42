// Stand-in for the compatibility-test harness's deployment failure.
package com.sun.cts.porting;

public class CTSDeploymentException extends Exception
{
    public CTSDeploymentException(String message)
    {
        super(message);
    }
}
