package com.syrorio.rt.util;

/**
 * A metadata node as the designer's models see it: a typed node with name/value properties and
 * ordered child nodes. MetaData implements it over its own tree, XMLModel over an XML text buffer.
 */
public interface AgiMetaData extends AgiPropertyBag, QSortCompare
{
	String getType();

	void setType(String type);

	AgiMetaData getParentAgiMeta();

	AgiMetaData getAgiMetaChild(int index);

	AgiMetaData getFirstAgiMetaChild();

	AgiMetaData getNextAgiMetaData();

	AgiMetaData getPrevAgiMetaData();

	AgiMetaData getTypedAgiMetaData(String type, boolean create);

	AgiMetaData removeMeta();

	void DEBUGDump();
}
