// Stand-in for java.security.acl, removed from the JDK in 14. Patched into java.base (see pom.xml and bin/).
package java.security.acl;

public class NotOwnerException extends Exception
{
    public NotOwnerException()
    {
    }
}
