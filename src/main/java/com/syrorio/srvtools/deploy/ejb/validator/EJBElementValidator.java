/*
 * Checks JDOM elements from EJB deployment descriptors and deployment plans against fixed lists of
 * allowed text values, keyed by element name. A static table, whose rows start with the element
 * name, is loaded into a map when the class initialises. validateElement looks up each element's
 * name there, and any name not in the table passes unchecked. Descriptor elements are matched
 * case-sensitively and plan elements ignoring case. env-entry elements also have their declared
 * type checked and their value converted to that type through AgConvert.
 */
package com.syrorio.srvtools.deploy.ejb.validator;

import com.syrorio.rt.util.AgConvert;
import com.syrorio.srvtools.deploy.ejb.EJBDDConstants;
import com.syrorio.srvtools.deploy.ejb.EJBDPConstants;

import java.util.HashMap;

import org.jdom.Element;

class EJBElementValidator implements EJBDDConstants, EJBDPConstants {
    /**
     * These names are compared exactly, with case, against the trimmed env-entry-type text, so
     * they must spell the same values as the env-entry-type row of VALID_ELEMENTS.
     */
    private final static String TYPE_BOOLEAN = "java.lang.Boolean";
    private final static String TYPE_STRING = "java.lang.String";
    private final static String TYPE_CHARACTER = "java.lang.Character";
    private final static String TYPE_INTEGER = "java.lang.Integer";
    private final static String TYPE_DOUBLE = "java.lang.Double";
    private final static String TYPE_BYTE = "java.lang.Byte";
    private final static String TYPE_SHORT = "java.lang.Short";
    private final static String TYPE_LONG = "java.lang.Long";
    private final static String TYPE_FLOAT = "java.lang.Float";

    /*
     * Set first element of each sub-array as element name and the rest as valid values.
     */
    private static final String[][] VALID_ELEMENTS = {
        // DD elements
        { "acknowledge-mode", "Auto-acknowledge", "Dups-ok-acknowledge" },
        { "cmp-version", "1.x", "2.x" },
        { "cmr-field-type", "java.util.Set", "java.util.Collection" },
        { "destination-type", "javax.jms.Queue", "javax.jms.Topic" },
        { "ejb-ref-type", "Session", "Entity" },
        {
            "env-entry-type",
            "java.lang.Boolean",
            "java.lang.String",
            "java.lang.Character",
            "java.lang.Integer",
            "java.lang.Double",
            "java.lang.Byte",
            "java.lang.Short",
            "java.lang.Long",
            "java.lang.Float" },
        { "method-intf", "Home", "Remote", "LocalHome", "Local" },
        { "multiplicity", "One", "Many" },
        { "persistence-type", "Bean", "Container" },
        { "reentrant", "False", "True" },
        { "res-auth", "Application", "Container" },
        { "res-sharing-scope", "Sharable", "Unsharable" },
        { "result-type-mapping", "Local", "Remote" },
        { "session-type", "Stateful", "Stateless" },
        { "subscription-durability", "Durable", "NonDurable" },
        { "transaction-type", "Bean", "Container" },
        {
            "trans-attribute",
            "Mandatory",
            "Never",
            "NotSupported",
            "Required",
            "RequiresNew",
            "Supports" },
        // DP elements
        { "authMethod", "NONE", "USERNAME_PASSWORD" },
        { "asContextRequired", "True", "False" },
        { "confidentiality", "NONE", "SUPPORTED", "REQUIRED" },
        { "delayInstantiation", "True", "False" },
        { "establishTrustInClient", "NONE", "SUPPORTED", "REQUIRED" },
        { "establishTrustInServer", "NONE", "SUPPORTED", "REQUIRED" },
        { "integrity", "NONE", "SUPPORTED", "REQUIRED" },
        { "callerPropagation", "NONE", "SUPPORTED", "REQUIRED" },
        { "poolingPolicy", "CREATE", "FAIL", },
        { "primaryKeyClass", "java.lang.Long", "java.lang.Integer", "java.lang.String" },
        { "isolationLevel", "TRANSACTION_READ_COMMITTED", "TRANSACTION_SERIALIZABLE" },
        { "lenientSecurity", "True", "False" },
    };

    /*
     * Extract the sub arrays from VALID_ELEMENTS into a map.
     * First element of the sub array is the key.
     */
    private static HashMap m_map = new HashMap();
    static {
        // Each row is stored under its first entry, so a repeated element name would keep only the
        // later row; the current names are all distinct.
        for (int i = 0, size = VALID_ELEMENTS.length; i < size; i++) {
            String[] entry = VALID_ELEMENTS[i];
            m_map.put(entry[0], entry);
        }
    }

    /**
     * Descriptor values must match an allowed value exactly, so "stateless" fails for session-type
     * where "Stateless" passes.
     */
    public static boolean validateDescriptorElement(Element element) {
        return validateElement(element, true);
    }

    /**
     * Returns true for names with no table row, true when the trimmed text equals one of the
     * allowed values, and false otherwise. An element with no text trims to "", which matches no
     * allowed value and so fails.
     */
    private static boolean validateElement(Element element, boolean caseSensitive) {
        String name = element.getName();
        // env-entry has no row of its own, so once these extra checks pass, the table lookup below
        // finds nothing and returns true.
        if (name.equals("env-entry")) {
            Element entryType = element.getChild("env-entry-type");
            // Null when there is no env-entry-value child; validateEnvEntry accepts that case.
            String value = element.getChildTextTrim("env-entry-value");
            // A missing type is thrown rather than returned as false, so callers see an exception
            // instead of a failed check.
            if (entryType == null) {
                throw new RuntimeException("missing entry-type");
            }
            // The type text is checked against the env-entry-type row first, so an unlisted type
            // returns false before any conversion is tried.
            if (!validateElement(entryType, caseSensitive)) {
                return false;
            }

            if (!validateEnvEntry(entryType, value)) {
                return false;
            }
        }
        String[] allowed = (String[]) m_map.get(name);
        // Elements outside the table are not restricted.
        if (allowed == null) {
            return true;
        }
        String text = element.getTextTrim();
        // Starts at 1 because index 0 holds the element name, not an allowed value.
        for (int i = 1, size = allowed.length; i < size; i++) {
            if (caseSensitive) {
                if (allowed[i].equals(text)) {
                    return true;
                }
            } else {
                if (allowed[i].equalsIgnoreCase(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Picks the converter by the trimmed type text and treats a null result from it as a value
     * that cannot be read as that type. A missing value is accepted.
     */
    private static boolean validateEnvEntry(Element entryType, String value) {
        if (value == null) {
            return true;
        }
        String type = entryType.getTextTrim();
        if (TYPE_BOOLEAN.equals(type)) {
            if (AgConvert.toBoolean(value) == null) {
                return false;
            }
        } else if (TYPE_STRING.equals(type)) {
            if (AgConvert.toString(value) == null) {
                return false;
            }
        } else if (TYPE_CHARACTER.equals(type)) {
            if (AgConvert.toChar(value) == null) {
                return false;
            }
        } else if (TYPE_INTEGER.equals(type)) {
            if (AgConvert.toInteger(value) == null) {
                return false;
            }
        } else if (TYPE_DOUBLE.equals(type)) {
            if (AgConvert.toDouble(value) == null) {
                return false;
            }
        } else if (TYPE_BYTE.equals(type)) {
            if (AgConvert.toByte(value) == null) {
                return false;
            }
        } else if (TYPE_SHORT.equals(type)) {
            if (AgConvert.toShort(value) == null) {
                return false;
            }
        } else if (TYPE_LONG.equals(type)) {
            if (AgConvert.toLong(value) == null) {
                return false;
            }
        } else if (TYPE_FLOAT.equals(type)) {
            if (AgConvert.toFloat(value) == null) {
                return false;
            }
        } else {
            // The type comparisons here are case-sensitive. A plan type written as
            // java.lang.integer passes the case-insensitive table check but still ends here and
            // fails.
            return false;
        }
        return true;
    }

    /**
     * Plan values are matched ignoring case, so "true" and "TRUE" are both accepted for
     * lenientSecurity.
     */
    public static boolean validatePlanElement(Element element) {
        return validateElement(element, false);
    }
}
