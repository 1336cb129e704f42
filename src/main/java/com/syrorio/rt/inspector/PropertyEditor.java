package com.syrorio.rt.inspector;

import com.syrorio.rt.util.MetaData;

import java.util.Hashtable;

/**
 * Stand-in for the property inspector dialog (part of the designer GUI host, which is not in this
 * source tree). It keeps the metadata work that the designers hand to it: the property entries
 * of a collection, the setting of collection entries, and which entries are enabled.
 */
public class PropertyEditor {
	private final Hashtable m_disabled = new Hashtable();

	/**
	 * Adds a "Property" entry to the category (the "BAND" child with that Id, else the property
	 * info itself) for each named child of the collection, and one for adding a new child.
	 */
	public static void addMetaDataProperties(MetaData propertyInfo, int categoryID, MetaData collection,
			String excludeStartsWith, String storagePrefix, String propertyTypeType, String propertyType,
			Object propertyArg, String addNewText, String addNewStorage) {
		MetaData category = propertyInfo.findChild("BAND", "Id", new Integer(categoryID));
		if (category == null)
			category = propertyInfo;
		for (MetaData child = collection == null ? null : collection.getFirstChild(); child != null; child = child.getNextMetaData()) {
			String name = child.getStringValue("Name", null);
			if (name == null || (excludeStartsWith != null && name.startsWith(excludeStartsWith)))
				continue;
			MetaData p = category.addChild();
			p.setType("Property");
			p.setValue("Msg", name);
			p.setValue("Storage", storagePrefix + name);
			if (propertyTypeType != null)
				p.setValue(propertyTypeType, propertyType);
			if (propertyArg != null)
				p.setValue("Argument", propertyArg);
		}
		if (addNewText != null) {
			MetaData p = category.addChild();
			p.setType("Property");
			p.setValue("Msg", addNewText);
			p.setValue("Storage", addNewStorage);
		}
	}

	/**
	 * Sets an entry of a collection: the add-new property adds a child of the collection type
	 * holding the value; "__Ag__[Delete]__" as the value of an entry's property removes the entry,
	 * named after the property's text behind the delimiter.
	 *
	 * @return {handled, structure changed}
	 */
	public static boolean[] setPropertyCollection(MetaData meta, String property, Object value, String delimiter,
			String addNewProperty, String collectionProperty, String childClauseProperty) {
		if (property.equals(addNewProperty)) {
			if (value == null || value.toString().length() == 0)
				return new boolean[] {true, false};
			MetaData child = meta.addChild();
			child.setType(collectionProperty);
			child.setValue("Name", value.toString());
			child.setValue(childClauseProperty, value);
			return new boolean[] {true, true};
		}
		int at = property.indexOf(delimiter);
		if (at < 0)
			return new boolean[] {false, false};
		MetaData child = meta.findChild(collectionProperty, "Name", property.substring(at + delimiter.length()));
		if (child == null)
			return new boolean[] {false, false};
		if ("__Ag__[Delete]__".equals(value)) {
			child.remove();
			return new boolean[] {true, true};
		}
		child.setValue(childClauseProperty, value);
		return new boolean[] {true, false};
	}

	/** Opens the value editor of a property: the stand-in has no dialog to open. */
	public static void launchPropertyValueEditor(PropertyValueEditorInfo info) {
	}

	/** Enables or disables the entry of a property. */
	public void enableControl(Object cookie, String property, boolean enable) {
		if (enable)
			m_disabled.remove(property);
		else
			m_disabled.put(property, property);
	}

	public boolean isEnabled(String property) {
		return !m_disabled.containsKey(property);
	}
}
