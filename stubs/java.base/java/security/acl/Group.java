// Stand-in for java.security.acl, removed from the JDK in 14. Patched into java.base (see pom.xml and bin/).
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Group extends Principal
{
    boolean addMember(Principal user);

    boolean removeMember(Principal user);

    boolean isMember(Principal member);

    Enumeration members();
}
