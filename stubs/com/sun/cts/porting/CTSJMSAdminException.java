// Stand-in for the compatibility-test harness's JMS administration failure.
package com.sun.cts.porting;

public class CTSJMSAdminException extends Exception
{
}
