package com.syrorio.des.impl.desutil;

import com.syrorio.rt.util.ContentType;

/**
 * Content types of the design objects that the designer side uploads.
 */
public class DesTypes {
	/** A bean description (uploaded by BeanImporter). */
	public static final String CONTENT_TYPE_BEAN = ContentType.STR_AG_BEAN;
}
