/*
 * Groups the security roles, method permissions and container transactions of one
 * assembly-descriptor element as three child nodes built over the same DOM element. The three
 * typed getters find each child by class, and addChild, merge and print all go through them, so
 * they see a missing child as null. merge folds another descriptor's three lists into this one's,
 * and print writes all three in the same fixed order.
 */
package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.Misc;

import java.util.Vector;

import org.w3c.dom.Element;

public class EJBAssemblyDesc extends EJBBase implements Cloneable {
    // cached class lookups, filled lazily by the list getters
    static Class methodPermissionsClass;
    static Class rolesClass;
    static Class transactionsClass;

    public EJBAssemblyDesc(EJBClassCache cache, Element assemblyElem) {
        super(cache, assemblyElem);
        // All three children wrap the same assemblyElem; the order they are added in is the order
        // getChild scans them.
        addChild(new EJBRoles(cache, assemblyElem));
        addChild(new EJBMethodPermissions(cache, assemblyElem));
        addChild(new EJBTransactions(cache, assemblyElem));
    }

    public EJBBase addChild(String childTag) {
        EJBBase child = null;
        // Each supported tag goes to the list that owns it; any other tag is logged and null is
        // returned, so callers must check for null.
        if (childTag.equals("security-role"))
            return getRoleList().addChild(childTag);
        else if (childTag.equals("method-permission"))
            return getMethodPermissionList().addChild(childTag);
        else if (childTag.equals("container-transaction"))
            return getTransactionList().addChild(childTag);
        else {
            System.out.println(
                    new StringBuffer("EJBAssemblyDesc:addChild ").append("inappropriate child tag name '")
                        .append(childTag).append("'").toString());
            return null;
        }
    } // addChild

    public EJBMethodPermissions getMethodPermissionList() {
        // getChild returns the first child whose class is EJBMethodPermissions or a subclass of
        // it, or null if there is none.
        return (EJBMethodPermissions) getChild(
                (methodPermissionsClass != null) ? methodPermissionsClass
                        : (methodPermissionsClass = classForName(
                                "com.syrorio.des.impl.ejbintrospect.EJBMethodPermissions")));
    } // getMethodPermissionList

    public EJBRoles getRoleList() {
        return (EJBRoles) getChild((rolesClass != null) ? rolesClass
                : (rolesClass = classForName("com.syrorio.des.impl.ejbintrospect.EJBRoles")));
    } // getRoleList

    public EJBTransactions getTransactionList() {
        return (EJBTransactions) getChild((transactionsClass != null) ? transactionsClass
                : (transactionsClass = classForName("com.syrorio.des.impl.ejbintrospect.EJBTransactions")));
    } // getTransactionList

    /**
     * Each list is merged only when both descriptors have it; otherwise it is skipped with no
     * error added, and any errors found by the list merges are added to the caller's vector.
     */
    void merge(EJBAssemblyDesc desc, Vector errors) {
        EJBRoles theirRoles = desc.getRoleList();
        if (theirRoles != null) {
            EJBRoles roles = getRoleList();
            if (roles != null)
                roles.merge(theirRoles, errors);
        }

        EJBMethodPermissions theirMethodPerms = desc.getMethodPermissionList();
        if (theirMethodPerms != null) {
            EJBMethodPermissions methodPerms = getMethodPermissionList();
            if (methodPerms != null)
                methodPerms.merge(theirMethodPerms, errors);
        }

        EJBTransactions theirTrans = desc.getTransactionList();
        if (theirTrans != null) {
            EJBTransactions trans = getTransactionList();
            if (trans != null)
                trans.merge(theirTrans, errors);
        }
    } // merge

    public void print(int indent) {
        System.out.println(
                new StringBuffer(String.valueOf(Misc.getIndent(indent))).append("assembly-descriptor:").toString());

        // A missing list prints a placeholder line at the same depth a list would use, so the
        // output keeps its shape.
        if (getRoleList() != null)
            getRoleList().print(indent + 1);
        else
            System.out.println(new StringBuffer(String.valueOf(Misc.getIndent(indent + 1))).append("No roles found.")
                    .toString());

        if (getMethodPermissionList() != null)
            getMethodPermissionList().print(indent + 1);
        else
            System.out
                    .println(new StringBuffer(String.valueOf(Misc.getIndent(indent + 1)))
                    .append("No method permissions found.")
                    .toString());

        if (getTransactionList() != null)
            getTransactionList().print(indent + 1);
        else
            System.out.println(new StringBuffer(String.valueOf(Misc.getIndent(indent + 1)))
                    .append("No container transactions found.")
                    .toString());
    } // print

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, an Error, so the getters
     * need no throws clause.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    } // classForName

} // EJBAssemblyDesc
