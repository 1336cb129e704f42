package com.syrorio.srvtools.deploy.ejb;

/**
 * Element names and values of the EJB deployment descriptor (ejb-jar.xml).
 */
public interface EJBDDConstants {
}
