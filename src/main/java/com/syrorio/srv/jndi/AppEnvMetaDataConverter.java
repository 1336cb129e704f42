package com.syrorio.srv.jndi;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataTypeEnumeration;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.compctx.AgResourceReferences;

/**
 * Turns a component's deployment metadata into its java:comp/env environment and resource
 * references, and JNDI names into corbaname URLs of the server's name service.
 */
public final class AppEnvMetaDataConverter
{
    private AppEnvMetaDataConverter()
    {
    }

    /**
     * The env entries (EJBEnvironment/EJBEnvEntry: Name, Type, Value) as properties holding values
     * of their declared types, and the EJB references (EJBRefs/EJBRef: Name, EJBLink) as the
     * names they link to.
     */
    public static MetaData processEnvironmentMeta(AgiHttpd server, MetaData deploymentInfo)
    {
        MetaData env = new MetaData("JavaCompEnv");
        MetaData list = deploymentInfo.getTypedMetaData("EJBEnvironment", false);
        if (list != null) {
            MetaDataTypeEnumeration e = new MetaDataTypeEnumeration(list, "EJBEnvEntry", true);
            while (e.hasMoreElements()) {
                MetaData entry = (MetaData) e.nextElement();
                env.setProperty(entry.getStringValue("Name"),
                    convert(entry.getStringValue("Type"), entry.getStringValue("Value")));
            }
        }
        list = deploymentInfo.getTypedMetaData("EJBRefs", false);
        if (list != null) {
            MetaDataTypeEnumeration e = new MetaDataTypeEnumeration(list, "EJBRef", true);
            while (e.hasMoreElements()) {
                MetaData ref = (MetaData) e.nextElement();
                env.setProperty(ref.getStringValue("Name"), new javax.naming.LinkRef(ref.getStringValue("EJBLink")));
            }
        }
        return env;
    }

    /** The resource references (J2EEResRefs/J2EEResRef: Name, Type, DataSource). */
    public static AgResourceReferences processResourceRefMeta(MetaData deploymentInfo)
    {
        AgResourceReferences refs = new AgResourceReferences();
        MetaData list = deploymentInfo.getTypedMetaData("J2EEResRefs", false);
        if (list != null) {
            MetaDataTypeEnumeration e = new MetaDataTypeEnumeration(list, "J2EEResRef", true);
            while (e.hasMoreElements()) {
                MetaData ref = (MetaData) e.nextElement();
                refs.addReference(ref.getStringValue("Name"), ref.getStringValue("Type"),
                    ref.getStringValue("DataSource"));
            }
        }
        return refs;
    }

    /**
     * The corbaname URL of a name in the server's name service; a null name gives the URL of the
     * root naming context.
     */
    public static String convertToCorbanameUrl(String jndiName, AgiHttpd server)
    {
        String url = "corbaname:iiop:" + server.getHost() + ":" + server.getNameServicePort();
        return jndiName == null ? url : url + "#" + jndiName;
    }

    private static Object convert(String type, String value)
    {
        if (value == null || type == null || type.equals("java.lang.String"))
            return value;
        if (type.equals("java.lang.Integer"))
            return Integer.valueOf(value.trim());
        if (type.equals("java.lang.Long"))
            return Long.valueOf(value.trim());
        if (type.equals("java.lang.Short"))
            return Short.valueOf(value.trim());
        if (type.equals("java.lang.Byte"))
            return Byte.valueOf(value.trim());
        if (type.equals("java.lang.Double"))
            return Double.valueOf(value.trim());
        if (type.equals("java.lang.Float"))
            return Float.valueOf(value.trim());
        if (type.equals("java.lang.Boolean"))
            return Boolean.valueOf(value.trim());
        if (type.equals("java.lang.Character"))
            return value.length() > 0 ? Character.valueOf(value.charAt(0)) : null;
        return value;
    }
}
