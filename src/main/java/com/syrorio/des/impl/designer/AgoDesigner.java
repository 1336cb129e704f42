package com.syrorio.des.impl.designer;

import com.syrorio.des.impl.codegen.AgiCallable;
import com.syrorio.des.impl.codegen.AgiCodeGen;
import com.syrorio.des.impl.codegen.AgiCodeGenContainer;
import com.syrorio.des.impl.desutil.FontHelper;
import com.syrorio.des.impl.desutil.TableReference;
import com.syrorio.rt.application.AgfAlert;
import com.syrorio.rt.atlas.AtHelper;
import com.syrorio.rt.gui.AgoFontIdentifier;
import com.syrorio.rt.gui.SysImages;
import com.syrorio.rt.inspector.PropertyCollectionChange;
import com.syrorio.rt.inspector.PropertyEditor;
import com.syrorio.rt.inspector.PropertyEditorHelper;
import com.syrorio.rt.inspector.PropertyValueEditorInfo;
import com.syrorio.rt.util.AgiBandDescriptor;
import com.syrorio.rt.util.AgiRowSetDescriptor;
import com.syrorio.rt.util.AgoDescFile;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rt.util.Undoable;
import com.syrorio.rts.adminapi.AgiAdmConnectionPool;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminclient.AgAdmin;
import com.syrorio.rts.exprbuild.ExprMetaUtil;
import com.syrorio.rts.exprbuild.ExpressionParser;
import com.syrorio.rts.exprbuild.GetNamedVar;
import com.syrorio.rts.exprbuild.NamedVariable;
import com.syrorio.rts.expreval.ExprName;
import com.syrorio.rts.expreval.TreeExpression;
import com.syrorio.rts.rtsutil.Field;
import com.syrorio.rts.rtsutil.Relationship;
import com.syrorio.rts.rtsutil.Table;
import com.syrorio.rts.rtsutil.WebBase;

import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An abstract implementation for all AgiDesigner's.
 */
public abstract class AgoDesigner implements AgiDesigner, AgiCallable, GetNamedVarUI {

	/** Shared return value of setPropertyNamedExpression. */
	private static boolean[] m_propRet = new boolean[2];

	protected MetaData m_meta;
	protected AgiCodeGen m_codegen;
	protected MetaData m_properties;
	protected AgiDesignerContainer m_container;

	public static final String ORDERBY_PREFIX = "__OrderByClause";
	public static final String ORDERBY_ADD_NEW = "__AddNewOrderByClause";
	protected static final String VALIDATION_PREFIX = "Validation ";
	protected static final String VALIDATION_ADD_NEW = "__AddNewValidation";

	/**
	 * Creates a dataset associated with this designer and populates the fields
	 * and column fixups required.
	 * @arg parent
	 *    The Dataset which represents the parent of this designer, or the top
	 *    level dataset.
	 * @arg tableName
	 *    The table to be referenced by the dataset.
	 * @arg name
	 *    The name to give the new dataset.
	 * @arg deleteIfNotNeeded
	 *    True if any dataset found to be not necessary should be deleted. False
	 *    if the dataset should be kept anyway.
	 * @return null if no dataset was necessary and it was deleted, otherwise
	 *    the newly created dataset.
	 */
	public MetaData addDataSet(
		MetaData parent,
		String tableName,
		String name,
		boolean deleteIfNotNeeded)
		throws AgoException {
		MetaData ds;
		ds = createDS(parent, tableName, name);
		try {
			if (updateDataSet(ds, tableName) == false) {
				// When deleteIfNotNeeded is false, an unused dataset is still returned.
				if (deleteIfNotNeeded) {
					ds.remove();
					return null;
				}
			}
			return ds;
		} catch (AgoException e) {
			// The new dataset is removed before rethrowing, so a failed update leaves no partial
			// child under parent.
			ds.remove();
			throw e;
		}
	}

	/**
	 * Adds a dataset fixup to the dataset.
	 * @arg ds
	 *    The dataset to which to add the fixup.
	 * @arg tref
	 *    The table reference of the column.
	 * @arg column
	 *    The name of the column.
	 * @arg exprDep
	 *    A EXPRESSION parameter property from which we will get the field and
	 *    table references.
	 * @arg aggregate
	 *    True if the expression is contained within an aggregate function.
	 * @arg intermediateResult
	 *    True if the column is an intermediate result not being returned to
	 *    the parent.
	 */
	protected static void addFieldFixupToDataSet(MetaData ds, TableReference tref, String column,
			MetaData exprDep, boolean aggregate, boolean intermediateResult) {
		MetaData child;
		MetaData[] deps;
		MetaData[] oldDeps;
		child = ds.getFirstChild();
		while (child != null) {
			if ("ColumnFixup".equals(child.getType())) {
				boolean thisOneIntermediate = child.getBooleanValue("IntermediateResult", false);
				// Fixups match on the column name alone, not on the table reference. A repeated
				// column only gains another dependency, so its TableRef and InAggregate stay as
				// they were first set.
				if (column.equals(child.getStringValue("Name"))) {
					// The intermediate flag only ever changes from intermediate to
					// non-intermediate, never back.
					if (intermediateResult == false && thisOneIntermediate == true) {
						// Change to a non-intermediate.
						child.setValue("IntermediateResult", Boolean.FALSE);
					}
					oldDeps = (MetaData[]) child.getProperty("ExpressionDependencies");
					// Every fixup created below holds at least one dependency. Two existing
					// dependencies give a new array of three, with exprDep last.
					deps = new MetaData[oldDeps.length + 1];
					System.arraycopy(oldDeps, 0, deps, 0, oldDeps.length);
					deps[oldDeps.length] = exprDep;
					child.setValue("ExpressionDependencies", deps);
					return;
				}
			}
			child = child.getNextMetaData();
		}
		child = ds.addChild();
		child.setType("ColumnFixup");
		child.setValue("TableRef", tref.getAbsolutePath());
		child.setValue("Name", column);
		deps = new MetaData[1];
		deps[0] = exprDep;
		child.setValue("ExpressionDependencies", deps);
		if (aggregate) {
			child.setValue("InAggregate", true);
		}
		if (intermediateResult) {
			child.setValue("IntermediateResult", true);
		}
	}

	/**
	 * Used by containers to be sure that their dataset name(s)
	 * are included in the dataset results.
	 * @param ds
	 * 		The dataset which needs the allowance for their object
	 * @param name
	 * 		The field to add to the dataset.
	 * @return true
	 */
	public boolean addFieldToContainerDataset(MetaData ds, String name) {
		int index = addFieldToDataSet(ds, name);
		// The dataset index is recorded on this designer's own meta data. The result is always
		// true.
		getMetaData().setValue("Index", index);
		return true;
	}

	/**
	 * Adds a field to the datasets columns associated with a given designer.
	 * @param ds
	 *    The dataset to add the field to.
	 * @param name
	 *    The name of the field.
	 * @return
	 *    The Index of this property in the dataset.
	 */
	public static int addFieldToDataSet(MetaData ds, String name) {
		return addFieldToDataSet(ds, name, (MetaData[]) null, false);
	}

	/**
	 * Adds a field to the datasets columns associated with a given designer.
	 * @param ds
	 *    The dataset to add the field to.
	 * @param name
	 *    The name of the field.
	 * @param exprDep
	 *    A EXPRESSION MetaData to update as the field's index.
	 * @param intermediateResult
	 *    True if the column is being return as an intermediate result.
	 * @return
	 *    The Index of this property in the dataset.
	 */
	public static int addFieldToDataSet(
		MetaData ds,
		String name,
		MetaData exprDep,
		boolean intermediateResult) {
		MetaData[] exprDeps = null;
		if (exprDep != null) {
			exprDeps = new MetaData[1];
			exprDeps[0] = exprDep;
		}
		return addFieldToDataSet(ds, name, exprDeps, intermediateResult);
	}

	/**
	 * Adds a field to the datasets columns associated with a given designer.
	 * @param ds
	 *    The dataset to add the field to.
	 * @param name
	 *    The name of the field.
	 * @param exprDeps
	 *    EXPRESSION MetaDatas to update as the field's index.
	 * @param intermediateResult
	 *    True if the column is being return as an intermediate result.
	 * @return
	 *    The Index of this property in the dataset.
	 */
	public static int addFieldToDataSet(
		MetaData ds,
		String name,
		MetaData[] exprDeps,
		boolean intermediateResult) {
		MetaData child;
		int i, index;
		index = 0;
		child = ds.getFirstChild();
		while (child != null) {
			if ("COLUMN".equals(child.getType())) {
				boolean thisOneIntermediate = child.getBooleanValue("IntermediateResult", false);
				if (name.equals(child.getStringValue("Name"))) {
					// In the case where we're adding a non-temporary property, but we have
					// an intermediate result, replace it with a non-intermediate one.
					if (intermediateResult == false && thisOneIntermediate == true) {
						child.remove();
						return addFieldToDataSet(ds, name, exprDeps, false);
					}
					if (exprDeps != null) {
						for (i = 0; i < exprDeps.length; i++) {
							exprDeps[i].setValue("Index", index);
						}
					}
					return index;
				}
				// Only non-intermediate columns count toward the index. For columns A, B
				// (intermediate) and C, C gets index 1.
				if (thisOneIntermediate == false) {
					index++;
				}
			}
			child = child.getNextMetaData();
		}
		child = ds.addChild();
		child.setType("COLUMN");
		child.setValue("Name", name);
		if (intermediateResult) {
			child.setValue("IntermediateResult", true);
		} else if (exprDeps != null) {
			for (i = 0; i < exprDeps.length; i++) {
				exprDeps[i].setValue("Index", index);
			}
			return index;
		}
		return index;
	}

	/**
	 * Adds the entries of a property collection to a property category.
	 * Delegates to PropertyEditor.addMetaDataProperties.
	 */
	public void addMetaDataProperties(MetaData propertyInfo,
									  int categoryID,
									  MetaData childMetaData,
									  String excludeStartsWith,
									  String storagePrefix,
									  String propertyTypeType,
									  String propertyType,
									  Object propertyArg,
									  String addNewText,
									  String addNewStorage) {
		PropertyEditor.addMetaDataProperties(propertyInfo, categoryID, childMetaData, excludeStartsWith, storagePrefix, propertyTypeType, propertyType, propertyArg, addNewText, addNewStorage);
	}

	/**
	 * Adds a list of properties that is treated as a named expression
	 * collection.  Each entry in the instance has a distinct name and value.
	 * @param propertyInfo
	 *    The complete property description created by this Designer
	 *    getPropertyMetaData method.
	 * @param categoryID
	 *    The category id of the property category which contains the list.
	 * @param childMetaData
	 *    The collection holding the named expressions, or null.
	 * @param valPrefix
	 *    Used to identify list members as expression values; it is stripped
	 *    out to find the actual base name.
	 * @param namePrefix
	 *    Prefix of the name, or title, for named expression values.
	 * @param storagePrefix
	 *    Prefix applied to the storage keys of the created properties.
	 * @param expressionPropertyArg
	 *    The argument supplied to the expression editor.
	 * @param addNewProp
	 *    The storage key of the add-new link.
	 * @param addNewText
	 *    The text of the add-new link.
	 * @param propertyDisplayName
	 *    The display name of the expression properties.
	 */
	public void addMetaDataPropertiesNamedExpression(MetaData propertyInfo,
										  int categoryID,
										  MetaData childMetaData,
										  String valPrefix,
										  String namePrefix,
										  String storagePrefix,
										  Object expressionPropertyArg,
										  String addNewProp,
										  String addNewText,
										  String propertyDisplayName) {
		MetaData band, child, sib, prop;
		MetaData cat = AgoDescFile.findMetaData(propertyInfo, categoryID);
		if (cat == null)
			return;
		sib = null;
		while (true) {
			if (sib == null)
				child = cat.getFirstChild();
			else
				child = sib.getNextMetaData();
			if (child == null)
				break;
			// Only header bands survive the rebuild. sib tracks the last kept child, because the
			// next sibling has to be read from a node still in the tree.
			if (child.getBooleanValue("HeaderBand", false) == true) {
				sib = child;
				sib.setValue("Visibility", true);
			} else {
				child.remove();
			}
		}

		// Main list entries.
		if (childMetaData != null) {
			int c = childMetaData.getValueCount(), i;
			String propname, sname;
			for (i=0; i<c; i++) {
				propname = childMetaData.getName(i);
				if (propname.startsWith(valPrefix)) {
					// The value prefix is swapped for the name prefix. With valPrefix "Val" and
					// namePrefix "Name", "Val3" pairs with "Name3".
					sname = namePrefix + propname.substring(valPrefix.length());
					band = cat.addChild();
					band.setType("BAND");
					prop = band.addChild();
					prop.setType("Property");
					prop.setValue("Storage", storagePrefix + sname);
					prop.setValue("JavaClass", "String");
					prop.setValue("Layout", "LeftPane");
					prop.setValue("Width", 66);
					prop.setValue("Margin", 4);
					prop = band.addChild();
					prop.setType("Property");
					prop.setValue("Storage", storagePrefix + propname);
					prop.setValue("SemanticDataType", "Form");
					prop.setValue("FormClass", "com.syrorio.rt.inspector.AgfTextPopupDel");
					prop.setValue("Argument", expressionPropertyArg);
					prop.setValue("Argument2", "com.syrorio.des.ui.guiwebbase.AgfAnyTypeExpressionBuilder");
					prop.setValue("Layout", "RightPane");
					prop.setValue("Property", propertyDisplayName);
				}
			}
		}

		// Setup "No entries" property if we need to.
		if (childMetaData == null || childMetaData.getValueCount() == 0) {
			child = cat.getFirstChild();
			// The header band is expected to be the first remaining child.
			if (child != null)
				child.setValue("Visibility", false);
		}

		// Add-new-list properties.
		band = cat.addChild();
		band.setType("BAND");
		prop = band.addChild();
		prop.setType("Property");
		prop.setValue("Layout", "RightPane");
		prop.setValue("Storage", addNewProp);
		prop.setValue("Msg", addNewText);
		prop.setValue("SemanticDataType", "Form");
		prop.setValue("FormClass", "com.syrorio.rt.inspector.AgfLinkButton");
	}

	/**
	 * Adds a list of label properties to a property category, followed by an
	 * add-new link which opens a dialog.
	 * @param propertyInfo
	 *    The complete property description created by this Designer
	 *    getPropertyMetaData method.
	 * @param categoryID
	 *    The category id of the property category which contains the list.
	 * @param childMetaData
	 *    The collection holding the entries, or null.
	 * @param storagePrefix
	 *    Not used.
	 * @param namePrefix
	 *    Used to identify the list members shown as labels.
	 * @param dialogType
	 *    The class of the dialog opened by the add-new link.
	 * @param addNewProp
	 *    The storage key of the add-new link.
	 * @param addNewText
	 *    The text and title of the add-new link.
	 */
	public static void addMetaDataPropertyLabel(MetaData propertyInfo,
									  int categoryID,
									  MetaData childMetaData,
									  String storagePrefix,
									  String namePrefix,
									  String dialogType,
									  String addNewProp,
									  String addNewText) {
		MetaData band, child, sib, prop;
		MetaData cat = AgoDescFile.findMetaData(propertyInfo, categoryID);
		if (cat == null)
			return;
		sib = null;
		while (true) {
			if (sib == null)
				child = cat.getFirstChild();
			else
				child = sib.getNextMetaData();
			if (child == null)
				break;
			if (child.getBooleanValue("HeaderBand", false) == true) {
				sib = child;
				sib.setValue("Visibility", true);
			} else {
				child.remove();
			}
		}

		// Main list entries.
		if (childMetaData != null) {
			int c = childMetaData.getValueCount(), i;
			String propname;
			for (i=0; i<c; i++) {
				propname = childMetaData.getName(i);
				if (propname.startsWith(namePrefix)) {
					band = cat.addChild();
					band.setType("BAND");
					band.setValue("Size", "Thin");
					prop = band.addChild();
					prop.setType("Property");
					prop.setValue("Msg", childMetaData.getStringValue(propname));
					prop.setValue("SemanticDataType", "Label");
					prop.setValue("Layout", "RightPane");
				}
			}
		}

		// Setup "No entries" property if we need to.
		if (childMetaData == null || childMetaData.getValueCount() == 0) {
			child = cat.getFirstChild();
			if (child != null)
				child.setValue("Visibility", false);
		}

		// Add-new-list properties.
		band = cat.addChild();
		band.setType("BAND");
		prop = band.addChild();
		prop.setType("Property");
		prop.setValue("Layout", "RightPane");
		prop.setValue("Storage", addNewProp);
		prop.setValue("Msg", addNewText);
		prop.setValue("Title", addNewText);
		prop.setValue("SemanticDataType", "LinkPopup");
		prop.setValue("DialogClass", dialogType);
	}

	/**
	 * Adds a list of name/type property pairs to a property category,
	 * followed by an add-new link.
	 * @see #addMetaDataPropertyPair(MetaData, int, MetaData, String, String, String, String, String, String, int[], Object, String)
	 */
	public static void addMetaDataPropertyPair(MetaData propertyInfo,
									  int categoryID,
									  MetaData childMetaData,
									  String namePrefix,
									  String typePrefix,
									  String storagePrefix,
									  String smallFormType,
									  String addNewProp,
									  String addNewText,
									  int propertyColumnWidths[]) {
		addMetaDataPropertyPair(propertyInfo, categoryID, childMetaData, namePrefix, typePrefix, storagePrefix, smallFormType, addNewProp, addNewText, propertyColumnWidths, null, null);
	}


	/**
	 * Adds a list of name/type property pairs to a property category,
	 * followed by an add-new link.
	 * @param propertyInfo
	 *    The complete property description created by this Designer
	 *    getPropertyMetaData method.
	 * @param categoryID
	 *    The category id of the property category which contains the list.
	 * @param childMetaData
	 *    The collection holding the entries, or null. A child of it, if any,
	 *    marks the names which are constants.
	 * @param namePrefix
	 *    Used to identify list members as names; it is stripped out to find
	 *    the actual base name.
	 * @param typePrefix
	 *    Prefix which, with the base name, gives the matching type entry.
	 * @param storagePrefix
	 *    Prefix applied to the storage keys of the created properties.
	 * @param smallFormType
	 *    The semantic data type of the type properties.
	 * @param addNewProp
	 *    The storage key of the add-new link.
	 * @param addNewText
	 *    The text of the add-new link.
	 * @param propertyColumnWidths
	 *    The widths of the name and the type property.
	 * @param smallFormArg
	 *    An optional argument for the type properties of variable entries.
	 * @param smallFormTitle
	 *    The title used together with smallFormArg.
	 */
	public static void addMetaDataPropertyPair(MetaData propertyInfo,
									  int categoryID,
									  MetaData childMetaData,
									  String namePrefix,
									  String typePrefix,
									  String storagePrefix,
									  String smallFormType,
									  String addNewProp,
									  String addNewText,
									  int propertyColumnWidths[],
									  Object smallFormArg,
									  String smallFormTitle) {
		MetaData band, child, sib, prop;
		MetaData cat = AgoDescFile.findMetaData(propertyInfo, categoryID);
		if (cat == null)
			return;
		sib = null;
		while (true) {
			if (sib == null)
				child = cat.getFirstChild();
			else
				child = sib.getNextMetaData();
			if (child == null)
				break;
			// Children marked DontDeleteMe are kept like header bands.
			if (child.getBooleanValue("HeaderBand", false) == true || child.getBooleanValue("DontDeleteMe", false) == true) {
				sib = child;
				sib.setValue("Visibility", true);
			} else {
				child.remove();
			}
		}

		// Main list entries.
		if (childMetaData != null) {
			// The first child of the collection, if any, lists the constant names. A name found
			// there becomes a read-only label with argument "R". All other names are editable.
			MetaData subMeta = childMetaData.findChild(null, null, null);
			boolean hasConstants = (subMeta != null);

			int c = childMetaData.getValueCount(), i;
			String propname, sname;
			boolean isVariable;
			for (i=0; i<c; i++) {
				propname = childMetaData.getName(i);
				if (propname.startsWith(namePrefix)) {
					// For namePrefix "Name" and typePrefix "Type", "Name2" pairs with "Type2".
					sname = typePrefix + propname.substring(namePrefix.length());
					isVariable = true;
					if (hasConstants)
						isVariable = (subMeta.getStringValue(propname, null) == null);
					band = cat.addChild();
					band.setType("BAND");
					prop = band.addChild();
					prop.setType("Property");
					prop.setValue("Storage", storagePrefix + propname);
					if (isVariable)
						prop.setValue("JavaClass", "String");
					else
						prop.setValue("SemanticDataType", "Label");
					prop.setValue("Layout", "FullWidth");
					// propertyColumnWidths needs at least two entries: the name width, then the
					// type width.
					prop.setValue("Width", propertyColumnWidths[0]);
					prop.setValue("Margin", 3);
					prop = band.addChild();
					prop.setType("Property");
					prop.setValue("Storage", storagePrefix + sname);
					prop.setValue("SemanticDataType", smallFormType);
					prop.setValue("Layout", "FullWidth");
					prop.setValue("Width", propertyColumnWidths[1]);
					if (isVariable) {
						if (smallFormArg == null)
							prop.setValue("Argument", "X");
						else {
							prop.setValue("Argument", smallFormArg);
							prop.setValue("Property", smallFormTitle);
						}
					} else {
						prop.setValue("Argument", "R");
					}
				}
			}
		}

		// Setup "No entries" property if we need to.
		if (childMetaData == null || childMetaData.getValueCount() == 0) {
			// Unlike the other list builders, this hides the first header band, not the first
			// child.
			child = cat.getFirstChild();
			while (child != null) {
				if (child.getBooleanValue("HeaderBand", false) == true) {
					child.setValue("Visibility", false);
					break;
				}
				child = child.getNextMetaData();
			}
		}

		// Add-new-list properties.
		band = cat.addChild();
		band.setType("BAND");
		prop = band.addChild();
		prop.setType("Property");
		prop.setValue("Layout", "RightPane");
		prop.setValue("Storage", addNewProp);
		prop.setValue("Msg", addNewText);
		prop.setValue("SemanticDataType", "Form");
		prop.setValue("FormClass", "com.syrorio.rt.inspector.AgfLinkButton");
	}

	/**
	 * Returns whether this designer has named variable children; false by default.
	 */
	public boolean allowsNamedVarChildren(GetNamedVarUIArg arg) {
		return false;
	}

	/**
	 * Builds a link clause joining the source table to the destination table
	 * through a chain of relationships.
	 * @param sourceTable     The original source table.
	 * @param sourceTableName The name that will refer to the source table in
	 *   the query if it has the same name as the destination table.
	 * @param rels            A vector of Relationships that tell how to get
	 *   from the source table to the dest table. This vector must not be empty.
	 * @param destTable       The destination table. This is needed to
	 *   construct the destination field names.
	 * @return The link clause.
	 */
	protected String buildLinkClause(Table sourceTable, String sourceTableName,
										Vector rels, Table destTable) {
		String qualName = sourceTable.getName();
		// When source and destination share a name, the given alias tells them apart.
		if (qualName.equals(destTable.getName()))
			qualName = sourceTableName;
		String relString = qualName; // Point to the source field.
		// Every relationship but the last becomes a path step. With source name T and
		// relationships R1 and R2, each field pair gives "T.R1.<left> = <right full name>", and
		// the pairs are joined with " and ".
		for (int i=0; i<rels.size()-1; i++) {
			Relationship r = (Relationship)rels.elementAt(i);
			relString += "." + r.getName();
		}

		// Now construct all the field names.
		Relationship last = (Relationship)rels.lastElement();
		Field[] left = last.getOtherFields(destTable);
		Field[] right = last.getThisFields(destTable);
		Assert.isTrue(left.length == right.length, "Relationship has mismatched number of fields.");

		String ret = null;
		for (int i=0; i<left.length; i++) {
			String s = relString + "." + left[i].getName() +
				" = " + right[i].getFullName();
			if (ret == null)
				ret = s;
			else
				ret += " and " + s;
		}
		return ret;
	}

	/**
	 * Confirms the switch to the given table. If the designer holds
	 * expressions, ordering or a where clause, the user is asked whether
	 * to go on.
	 * If false is returned, then the change to the table should not be
	 * performed.
	 * @param newTable     The new table that is to be selected.
	 *
	 */

	protected boolean confirmTableChange(String newTable) {
		// Staying on the same table never prompts.
		String oldtable = m_meta.getStringValue("_Table", null);
		if (newTable.equals(oldtable))
			return true;

		//check if any of the data has a table reference
		boolean dataHasTableReferences = false;
		MetaData exprMD = m_meta.getTypedMetaData("Expressions", false);
		if (exprMD !=null && exprMD.getValueCount() > 0) {
			dataHasTableReferences = true;
		}
		if(!dataHasTableReferences) {
			MetaData orderByMD = m_meta.getTypedMetaData("Ordering", false);
			if(orderByMD !=null && orderByMD.getValueCount() > 0) {
				dataHasTableReferences = true;
			}
		}
		if(!dataHasTableReferences) {
			String where = m_meta.getStringValue("WhereClause", null);
			if(where != null && where.length() > 0) {
				dataHasTableReferences = true;
			}
		}
		// The user is asked only when expressions, ordering or a where clause exist, and a no
		// answer cancels the change.
		if(dataHasTableReferences) {
			boolean ret = AgfAlert.showYesNoAlert(AtHelper.getWindow(AtHelper.getCurrentFocus()),
				SysImages.getString(2), DesImplResources.getString(DesImplResources.TABLE_CHANGE_WARNING));
			if (!ret) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Called for an AgiDesignerContainer by updateDataSet to allow containers
	 * to build any part of their datasets which is not the child datasets
	 * themselves.
	 * @param dsOwner        The dataset being built.
	 * @param defaultEntity  The default entity to use for this dataset.
	 * @return 2 by default.
	 * @exception AgoException if any error occurs.
	 */
	public int createChildDataSet(MetaData dsOwner, String defaultEntity)
		throws AgoException {
		return 2;
	}

	/**
	 * A factory method that creates an appropriate AgiCodeGen for a
	 * description.
	 * This must not return null.
	 */
	protected abstract AgiCodeGen createCodeGen();


	/**
	 * Helper method to create a new DataSet.
	 * @param parent
	 *        The parent dataset.
	 * @param tableName
	 *        The table on which to open the dataset, or null.
	 * @param name
	 *        The name to give this dataset.
	 */
	public static MetaData createDS(MetaData parent, String tableName, String name) {
		MetaData ds = parent.addChild();
		ds.setType("DATASET");
		ds.setValue("Name", name);
		if (tableName!=null) {
			// _Table is set only when a table name is given.
			ds.setProperty("_Table", tableName);
		}
		return ds;
	}

	/**
	 * Return the name that is public to the Callable associated with this
	 * Designer.
	 */
	public String getCallableName() {
		return getName();
	}
	public AgiCodeGen getCodeGen() {
		return m_codegen;
	}

	public AgiDesignerContainer getContainer() {
		return m_container;
	}

	/**
	 * Get an array of container designers which represent active alises.
	 * @param topLevel
	 * 		The top level dataset which contains this active alias.
	 */
	public Object[] getContainerAliases(MetaData topLevel) {
		return null;
	}

	/**
	 * Returns an Undoable based on a property edit of the validation or
	 * ordering collections.
	 *
	 * @param property     The property being edited.
	 * @param object       The property object that is being edited.
	 * @param helper       The property editor helper for this edit.
	 *
	 * @return              The Undoable described by this state, or null.
	 */
	public Undoable getCustomUndoEvent(String property,
									Object object,
									Vector pbv,
									PropertyEditorHelper helper) {
		// Only add-new and delete change the collection's shape, so only they produce an undoable
		// collection change. Edits of an existing entry return null.
		if (property.equals(VALIDATION_ADD_NEW) ||
			(property.startsWith(VALIDATION_PREFIX) && "__Ag__[Delete]__".equals(object))) {
			return new PropertyCollectionChange(this, getMetaData(),
				"TextFieldValidations", property, object, helper);
		}
		if (property.equals(ORDERBY_ADD_NEW) ||
			(property.startsWith(ORDERBY_PREFIX) && "__Ag__[Delete]__".equals(object))) {
			return new PropertyCollectionChange(this, getMetaData(),
				"Ordering", property, object, helper);
		}
		return null;
	}

	/**
	 * Counts the column name entries of a result set description.
	 */
	protected int getDSOColumnCount(MetaData resultSet) {
		int count = 0;
		int n = resultSet.getValueCount();
		for (int i = 0; i < n; i++) {
			String name = resultSet.getName(i);
			// Columns are the values whose keys start with "Name". Their position counts only
			// those entries, in value order.
			if (name.startsWith("Name"))
				count++;
		}
		return count;
	}

	/**
	 * Get the column name at the given position of a result set description.
	 */
	protected String getDSOColumnName(MetaData resultSet, int idx) {

		int count = 0;
		int n = resultSet.getValueCount();
		for (int i = 0; i < n; i++) {
			String name = resultSet.getName(i);
			if (name.startsWith("Name")) {
				if (idx == count)
					return resultSet.getStringValue(name, null);
				count++;
			}
		}
		return null;
	}

	/**
	 * Get the first character of the column type at the given position, or 'o'
	 * if it is unknown.
	 */
	protected char getDSOColumnType(MetaData resultSet, int idx) {
		int count = 0;
		int n = resultSet.getValueCount();
		for (int i = 0; i < n; i++) {
			String name = resultSet.getName(i);
			if (name.startsWith("Name")) {
				if (idx == count) {
					// The type key shares the name's suffix, so "Name2" is read with "Type2".
					String tname = "Type" + name.substring("Name".length());
					String type = resultSet.getStringValue(tname, null);
					if (type == null || type.length() < 1)
						return 'o';
					else
						return type.charAt(0);
				}
				count++;
			}
		}
		return 'o';
	}


	/**
	 *  Get the Event prototype info encapsulated in a MetaData object
	 *  which contains the description of all the events for the associated javabean
	 *  created by this Designer.  This method may also be called at runtime.
	 *
	 * @exception AgoException      Thrown if any error occurs
	 */
	public MetaData getEventInfo() throws AgoException {
		return m_codegen.getEventInfo();
	}

	/**
	 * Generate a common expression property argument for an AgiDesigner.
	 *
	 * @param g The designer UI that is exposing the name var view.
	 * @param getNamedVarArg The GetNamedVarUIArg used to describe
	 *   the expression type and context.
	 * @return The property arguemnt to supply for the expression property.
	 */
	public static Object[] getExpressionPropertyArg(GetNamedVarUI g, Object getNamedVarArg) {
		Object o[] = new Object[2];
		o[0] = g;
		o[1] = getNamedVarArg;
		return o;
	}
	public String getHelpPage() {
		return getRTClassName();
	}

	public Image getImage() {
		return null;
	}


	/**
	 *  Return the MetaData object owned by this Designer, creating it if
	 *  needed.  This method may also be called at runtime.
	 */
	public MetaData getMetaData() {
		// The meta data is created lazily and typed only when the subclass names a type.
		if (m_meta == null) {
			m_meta = new MetaData();
			String type = getMetaDataType();
			if (type != null)
				m_meta.setType(type);
		}
		return m_meta;
	}

	protected String getMetaDataType() {
		return null;
	}


	/**
	 *  Get the Method prototype info encapsulated in a MetaData object which
	 *  contains the description of all the methods of the associated javabean
	 *  created by this Designer.  This method may also be called at runtime.
	 *
	 * @exception AgoException      Thrown if any error occurs
	 */
	public MetaData getMethodInfo() throws AgoException {
		return m_codegen.getMethodInfo();
	}
	public abstract String getName();

	/**
	 * Return a named variable to represent this type; null by default.
	 */
	public NamedVariable getNamedVar(GetNamedVarUIArg arg) {
		return null;
	}

	/**
	 * Find the variable that matches the group name.
	 *
	 * @param name The group name we are searching for within this context.
	 * @return The matching variable, or null if one is not found.
	 */
	public NamedVariable getNamedVar(String name, Object arg) {
		return GetNamedVarUIHelper.getNamedVar(this, name, (GetNamedVarUIArg)arg);
	}

	/**
	 * Return any children that our implementation supports; null by default.
	 */
	public GetNamedVarUI[] getNamedVarChildren(GetNamedVarUIArg arg) {
		return null;
	}

	/**
	 * Return the icon that should be used when displaying a NamedVar.
	 *
	 * @return The icon which will be wrapped around our designer. Not required
	 *   to return a non-null value.
	 */
	public Image getNamedVarIcon() {
		return null;
	}

	/**
	 * Adds dataset columns for field references found while parsing an
	 * expression and updates the column id of the variable.
	 */
	public NamedVariable getNamedVarMain(NamedVariable var, String expression, Object arg2, MetaData topLevelMd) {
		GetNamedVarUIArg arg = (GetNamedVarUIArg)arg2;
		int colid = var.getColid();
		int mode = arg.getMode();

		// In mode 7 a field with a negative colid is added to the dataset named after the excluded
		// designer. Its colid is encoded as -1 - index, so index 0 gives -1 and index 3 gives -4.
		// If no such dataset exists, the variable comes back unchanged.
		if (mode == GetNamedVarUIArg.GETNAMEDVARS_INDEPENDENT && colid < 0) {
			// Add the field to the dataset of the excluded designer, if it has one.
			AgiDesigner exclude = (AgiDesigner)arg.getExclude();
			String name = exclude.getMetaData().getStringValue("Name");
			MetaData ds = topLevelMd.findChild("DATASET", "Name", name);
			if (ds != null) {
				int i = addFieldToDataSet(ds, expression);
				var.setColid(-1 - i);
			}
			return var;
		}

		if (colid >= 65536) {
			return var;
		}
		if (mode == GetNamedVarUIArg.GETNAMEDVARS_LINK_CLAUSE || mode == GetNamedVarUIArg.GETNAMEDVARS_WHERE_CLAUSE || mode == GetNamedVarUIArg.GETNAMEDVARS_ORDERBY_EXP) {
			return var;
		}

		// The two values -999999 and -999998 are excluded from the fixup here, as they are in
		// updateDataSet.
		if (colid < 0 && colid != -999999 && colid != -999998) {
			// Add a dataset fixup.
			int dot = expression.indexOf('.');
			int idx = addFieldToDataSet(topLevelMd, expression.substring(dot + 1));
			var.setColid(-1 - idx);
		}
		return var;
	}

	public String getNamedVarName(GetNamedVarUIArg arg) {
		return null;
	}

	/**
	 * Return the container of this object.
	 */
	public GetNamedVarUI getNamedVarParent() {
		AgiDesignerContainer c = getContainer();
		if (c instanceof GetNamedVarUI)
			return (GetNamedVarUI)c;
		return null;
	}

	/**
	 * Get the fully displayed path of this object.
	 */
	public String getNamedVarPath(GetNamedVarUIArg arg) {
		return GetNamedVarUIHelper.getNamedVarPath(this, arg);
	}

	/**
	 * Get the ordinal of a named variable; -1 by default.
	 */
	public int getOrdinal(NamedVariable var) {
		return -1;
	}

	public abstract String getPrefix();

	public Object getProperty(String prop)
	{
		if ("FontIdentifer".equals(prop))
			return FontHelper.readFontFromMetaData(getMetaData());
		if (prop.startsWith(VALIDATION_PREFIX)) {
			MetaData vb = getTypedMetaData("TextFieldValidations", false);
			if (vb == null)
				return "";
			// The prefix includes its trailing space, so "Validation Rule1" reads the key "Rule1".
			// A missing collection reads as "".
			String p = prop.substring(VALIDATION_PREFIX.length());
			return vb.getStringValue(p, "");
		}
		if (prop.startsWith(ORDERBY_PREFIX)) {
			MetaData ord = getMetaData().getTypedMetaData("Ordering", false);
			if (ord == null)
				return "";
			String p = prop.substring(ORDERBY_PREFIX.length());
			return ord.getStringValue(p, "");
		}
		Object ret = getMetaData().getProperty(prop);
		// Stored font names are translated on the way out.
		if (FontHelper.META_FONTNAME.equals(prop))
			ret = FontHelper.translateFontName((String)ret);
		return ret;
	}

	public String getPropertyEditorGenericTitle() {
		return null;
	}
	public String getPropertyEditorPluralTitle()
	{
		return getPropertyEditorTitle();
	}

	public String getPropertyEditorTitle() {
		return getPrefix();
	}

	/**
	 *  Compute and return the property description of this Designer.  This
	 *  method may also be called at runtime.
	 *
	 * @exception AgoException      Thrown if any error occurs
	 */
	public MetaData getPropertyMetaData() throws AgoException {
		if (m_properties != null) {
			return m_properties;
		}
		// The description is cached until invalidateProperties or a structural change clears
		// m_properties. init must have created m_codegen first.
		m_properties = m_codegen.getPropertyInfo();
		return m_properties;
	}

	/**
	 * Get the property value given a property in meta data that contains named
	 * expressions.
	 * @param property
	 *		The property currently being edited.
	 * @param metaProperty
	 *		The type of the named expression meta data.
	 * @param namedExpressionPrefix
	 *		The prefix of the property which is stripped to get the storage key.
	 */
	public Object getPropertyNamedExpression(
		String property,
		MetaData meta,
		String metaProperty,
		String namedExpressionPrefix,
		String namePrefix,
		String defaultNamePrefix) {
		MetaData m = meta.getTypedMetaData(metaProperty, false);
		if (m == null)
			return "";
		String name = property.substring(namedExpressionPrefix.length());
		String ret = m.getStringValue(name);
		// An empty name falls back to a default. With namePrefix "Name" and defaultNamePrefix
		// "Expression ", "Name2" gives "Expression 2".
		if (Misc.emptyString(ret) && name.startsWith(namePrefix))
			ret = defaultNamePrefix + name.substring(namePrefix.length());
		return ret;
	}

	public String getRTClassName() {
		return null;
	}

	/**
	 * Get the top level container for this designer.
	 */
	public AgiDesignerContainer getTopLevelContainer() {
		if (m_container == null) {
			// A top-level designer without a container is its own top level only if it is a
			// container.
			if (this instanceof AgiDesignerContainer)
				return (AgiDesignerContainer)this;
			return null;
		}
		AgiDesignerContainer ret = m_container;
		AgiDesignerContainer c = m_container;
		// The walk follows getContainer upward, so every container must also be an AgiDesigner.
		while (c != null) {
			ret = c;
			c = ((AgiDesigner)ret).getContainer();
		}
		return ret;
	}

	public MetaData getTypedMetaData(String type, boolean create)
	{
		return getMetaData().getTypedMetaData(type, create);
	}

	/**
	 * Build an automatic link clause for a form. This uses the first relationship
	 * of the ref table which connects it with the form table.
	 * @param formTable     The table for this form.
	 * @param formTableName The name of the form table in the query. This may
	 *   be the table name or an alias.
	 * @param refTable      The table to which we want to link.
	 * @return The link clause. If no link clause can be found, returns null,
	 *   which will cause the caller to remain with no link clause.
	 */
	protected String guessLinkClause(Table formTable, String formTableName, Table refTable) {
		Enumeration e;
		Relationship r;
		try {
			e = refTable.getRelationships();
			if (e == null || e.hasMoreElements() == false)
				return null;
		} catch (Exception e2) {
			return null;
		}
		do {
			if (e.hasMoreElements() == false)
				return null;
			r = (Relationship)e.nextElement();
			// Tables are compared by identity. The first direct relationship in either direction
			// wins.
			if (r.getTable1() == refTable && r.getTable2() == formTable)
				break;
			if (r.getTable1() == formTable && r.getTable2() == refTable)
				break;
		} while (true);

		Vector rels = new Vector();
		rels.addElement(r);

		// With one relationship the clause is prefixed only by the form table name.
		return buildLinkClause(r.getSourceTable(refTable), formTableName, rels, refTable);
	}

	/**
	 *  Initialize the designer instance.  An AgoDesigner is initialized by
	 *  creating an instance of an AgiCodeGen and setting it up with the
	 *  MetaData description object provided by this Designer and the code
	 *  generator of the container, if any.
	 * <p>
	 *  This method may also be called at runtime.
	 *
	 * @exception Exception      Thrown if any error occurs
	 */
	public void init(Object codeGenMainObject) throws Exception {

		AgiCodeGenContainer cgParent = null;
		if (m_container != null) {
			// The container's code generator must be an AgiCodeGenContainer.
			cgParent = (AgiCodeGenContainer) ((AgiDesigner) m_container).getCodeGen();
		}
		m_codegen = createCodeGen();
		m_codegen.setup(getMetaData(), null, cgParent);
	}

		/**
		 *  Initialize the designer from a MetaData object. An AgoDesigner is
		 *  initialized by creating an instance of an AgiCodeGen and setting it
		 *  up with the given MetaData object and the code generator of the
		 *  container, if any.
		 *
		 * <p>
		 *  This method may also be called at runtime.
		 *
		 * @exception Exception      Thrown if any error occurs
		 */
		public void initFromMetaData(MetaData meta, Object codeGenMainObject) throws Exception{
		AgiCodeGenContainer cgParent = null;
				if (m_container != null) {
						cgParent = (AgiCodeGenContainer)((AgiDesigner)m_container).getCodeGen();
				}
				m_codegen = createCodeGen();
		// The given meta data replaces any existing one before the code generator is set up.
		m_meta = meta;
		m_codegen.setup(m_meta, null, cgParent);
		}

	/**
	 * Sets the _Table property to the first table of the webbase.
	 * @param w The webbase URL.
	 */
	public void initTableProperty(URL w) {
		try {
			WebBase x = WebBase.fromURL(w);
			Enumeration e = x.getTables();
			// Only the first table is used. When there are no tables or the lookup fails, _Table
			// stays unset.
			if (e.hasMoreElements()) {
				Table t = (Table) e.nextElement();
				setProperty("_Table", t.getName());
			}
		} catch (Exception x) {
			// unable to init the table property, this must be done by a user
		}
	}

	public void invalidateProperties()
	{
		m_properties = null;
	}

	/**
	 * Return true if there is an object control binding on the
	 * container for the given path.
	 * @param c
	 * 		The container which contains this view and any other
	 *      contained views.
	 * @param path
	 * 		A dotted path to a value which may or may not really exist
	 * 		as a bound node.
	 */
	public static boolean isBoundValue(AgiDesignerContainer c, String path) throws AgoException {
		int dot = path.indexOf('.');
		// A path without a dot never names a bound value.
		if (dot == -1)
			return false;

		// First value is the name of the RowSet.
		String views = path.substring(0, dot);
		Vector nodes = new Vector();
		c.getAllDesigners(nodes, true);
		Enumeration e = nodes.elements();
		while (e.hasMoreElements()) {
			Object desc = e.nextElement();
			if (desc instanceof AgiRowSetDescriptor) {
				AgiRowSetDescriptor m = (AgiRowSetDescriptor)desc;
				if (views.equals(m.getRowSetName())) {
					// The name of the view matches, look for bands.
					Enumeration bands = m.getBandDescriptors();
					if (bands == null || bands.hasMoreElements() == false)
						continue;

					// Now have to find the column name.
					String colName = path.substring(dot+1);
					dot = colName.indexOf('.');
					String bandName;
					AgiBandDescriptor band = null;
					if (dot != -1) {
						// Is a band.name.
						bandName = colName.substring(0, dot);
						colName = colName.substring(dot+1);
						while (bands.hasMoreElements()) {
							band = (AgiBandDescriptor)bands.nextElement();
							if (bandName.equals(band.getBandName()))
								break;
							band = null;
						}
					} else {
						// Assume first band is used.
						band = (AgiBandDescriptor)bands.nextElement();
					}
					// Look for column name on the bucket.
					if (band == null)
						continue;
					int i, n = band.getColumnCount();
					for (i=0; i<n; i++) {
						if (colName.equals(band.getColumnName(i)))
							return true;
					}

					// Raise an AgoException so a user knows why the property failed.
					throw new AgoException("Column " + colName + " not found on control " + views);
				}
			}
		}
		return false;
	}

	public boolean isFullTextSearchTable(String table) {
		return true;
	}

	/**
	 * Identifies the main code container.
	 *
	 * @return  true if this is the main code container; false by default.
	 */
	public boolean isMainCodeContainer() {
		return false;
	}

	public boolean propertyMetaDataHasChanged()
	{
		return (m_properties == null);
	}

	public static void setConnPoolPropertyList(MetaData desc, URL w, boolean pluginTypesOnly)
	{
		if (desc == null)
			return;
		MetaData list = desc.getFirstChild();
		if (list != null)
			list.remove();
		// The first child is replaced by a fresh List. A null URL or a failed lookup leaves the
		// list empty.
		list = desc.addChild();
		list.setType("List");
		if (w == null)
			return;
		try {
			AgiAdmServer admSrv = AgAdmin.getServer(w.getProtocol(), w.getHost(),
							w.getPort());
			// Only get connection pools that match type
			int types = 3;
			// When pluginTypesOnly is false, bit 4 is added to the type mask of 3.
			if (pluginTypesOnly == false)
				types |= 4;
			Enumeration e = admSrv.getConnectionPools(types);
			if (e == null)
				return;
			while (e.hasMoreElements()) {
				AgiAdmConnectionPool p = (AgiAdmConnectionPool) e.nextElement();
				MetaData child = list.addChild();
				child.setValue("Msg", p.getName());
				child.setValue("Value", p.getName());
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Called by Container to set the AgiDesignerContainer which owns this
	 * designer.
	 */
	public void setContainer(AgiDesignerContainer container) { m_container = container; }

	/**
	 * Shut down any properties that are no longer applicable because of a
	 * data source property change.
	 */
	protected void setDataSourcePropVisibility(MetaData propertyInfo, int orderby, int expression) {
		MetaData m = getMetaData();
		boolean dsp = m.getBooleanValue("DataSourceType", false);
		Enumeration e = propertyInfo.depthFirstElements();
		while (e.hasMoreElements()) {
			MetaData p = (MetaData)e.nextElement();
			String storage = p.getStringValue("Storage");
			if (storage == null)
				continue;

			if ("_Table".equals(storage) ||
				"WhereClause".equals(storage) ||
				"Distinct".equals(storage) ||
				"LimitReturnedRows".equals(storage) ||
				"MaxClientRows".equals(storage) ||
				"AutomaticQuery".equals(storage)) {

				MetaData par = p.getParentMetaData();
				// A property inside a band hides or shows the whole band.
				if ("BAND".equals(par.getType()))
					p = par;

				// A data source type hides the query properties and shows DataSourceName;
				// otherwise the reverse holds.
				if (dsp)
					p.setValue("Visibility", Boolean.FALSE);
				else
					p.setValue("Visibility", Boolean.TRUE);
			}
			if (storage.equals("DataSourceName")) {
				if (dsp)
					p.setValue("Visibility", Boolean.TRUE);
				else
					p.setValue("Visibility", Boolean.FALSE);
			}
		}
		// Hide ordering as the same as the where clause.
		Boolean vis;
		if (dsp)
			vis = Boolean.FALSE;
		else
			vis = Boolean.TRUE;
		// An id of -1 skips that category.
		if (orderby != -1) {
			MetaData opi = AgoDescFile.findMetaData(propertyInfo, orderby);
			if (opi != null)
				opi.setValue("Visibility", vis);
		}
		if (expression != -1) {
			MetaData epi = AgoDescFile.findMetaData(propertyInfo, expression);
			if (epi != null)
				epi.setValue("Visibility", vis);
		}
	}

	/**
	 * Sets the named variable argument of an expression property, so that
	 * the PropertyEditor can later use it for its expression editor.
	 *
	 * @param desc     The AgiDesigner's meta data.
	 * @param property The name of this property that is using the
	 *   named expression builder.
	 */
	public static void setExpressionPropertyArg(MetaData desc, String property, GetNamedVarUI g, GetNamedVarUIArg getNamedVarArg) {

		// Report a root GetNamedVarUI that differs from the given one.
		if (getNamedVarArg != null && g != getNamedVarArg.getRootGetNamedVarUI()) {
			Assert.printStackTrace("Here's an example of mismatched GetNamedVarUIs:");
		}

		AgoDescFile.setPropertyArg(desc,
									property,
									getNamedVarArg);
	}


	/**
	 * We will handle special property types when setting the property.
	 * In particular, we will handle the Font property type.
	 *
	 * @param property     The property to set.
	 * @param object       The property object that needs to be set.
	 *
	 * @return             true if the property was handled or set.
	 */
	public boolean setProperty(String prop, Object object)
	{
		// An editor request opens the value editor and stores nothing.
		if (object instanceof PropertyValueEditorInfo) {
			PropertyValueEditorInfo edinfo = (PropertyValueEditorInfo)object;
			PropertyEditor.launchPropertyValueEditor(edinfo);
			return true;
		}
		// An empty TitleExpression is stored as null.
		if ("TitleExpression".equals(prop) && Misc.emptyString((String)object))
			object = null;
		// "FontIdentifer" is spelled the same way in getProperty, and both must stay in step.
		if ("FontIdentifer".equals(prop)) {
			FontHelper.writeFontToMetaData((AgoFontIdentifier)object, getMetaData());
			return true;
		}
		if (VALIDATION_ADD_NEW.equals(prop)) {
			MetaData vb = getTypedMetaData("TextFieldValidations", true);
			int c = vb.getValueCount();
			int max = 0, i;
			for (i=0; i<c; i++) {
				String name = vb.getName(i);
				int num = 0;
				try {
					// Names whose suffix does not parse count as 0. With Rule1 and Rule4 the new
					// rule is Rule5.
					num = Integer.parseInt(name.substring("Rule".length()));
				} catch (Exception e) {}
				if (num > max)
					max = num;
			}
			vb.setValue("Rule"+(max+1), "");
			// Adding or deleting a rule changes the number of rows, so the cached property
			// description is dropped and rebuilt.
			m_properties = null;
			return true;
		}
		if (prop.startsWith(VALIDATION_PREFIX) && object instanceof String) {
			MetaData vb = getTypedMetaData("TextFieldValidations", true);
			String p = prop.substring(VALIDATION_PREFIX.length());
			if ("__Ag__[Delete]__".equals((String)object)) {
				vb.deleteProperty(p);
				m_properties = null;
			} else if (object != null) {
				vb.setValue(p, (String)object);
			}
			return true;
		}
		boolean[] collectionRet = setPropertyCollection(
			prop, 
			object, 
			ORDERBY_PREFIX, 
			ORDERBY_ADD_NEW, 
			"Ordering", 
			"Clause");
		// The first flag means the ordering collection handled the property. The second means its
		// structure changed and the cache must be rebuilt.
		if (collectionRet[0] != false) {
			if (collectionRet[1])
				m_properties = null;
			return true;
		}


		// Properties not handled above go straight to the meta data.
		return getMetaData().setProperty(prop, object);
	}

	/**
	 * Sets a property collection property.
	 * @return boolean array where the first entry indicates handled in this method
	 * 		and the second entry indicate changed structure.
	 */
	public boolean[] setPropertyCollection(
		String property,
		Object propertyObject,
		String delimiter,
		String addNewProperty,
		String collectionProperty,
		String childClauseProperty) {
		return PropertyEditor.setPropertyCollection(this.getMetaData(),
			property, propertyObject,
			delimiter, addNewProperty, collectionProperty, childClauseProperty);
	}

	/**
	 * Sets the property in an expression list collection.
	 * @param property     The property flag that is using the
	 *   named expression builder.
	 * @param propertyObject
	 * @param metaProperty
	 *        The property folder name that contains the expressions saved.
	 * @param namedExpressionPrefix
	 *        The property folder key.
	 * @return boolean array where the first entry indicates handled in this method
	 * 		and the second entry indicate changed structure.
	 */
	public boolean[] setPropertyNamedExpression(
		String property,
		Object propertyObject,
		MetaData meta,
		String metaProperty,
		String namedExpressionPrefix,
		String namePrefix,
		String valuePrefix,
		String addNewProperty,
		String defaultNamePrefix) {

		// m_propRet is one static array shared by every instance, so each call overwrites the
		// result of the one before. Callers must read both flags before any other call to this
		// method.
		m_propRet[0] = false;
		m_propRet[1] = false;
		if (property.startsWith(namedExpressionPrefix) &&
			propertyObject instanceof String) {
			MetaData m = meta.getTypedMetaData(metaProperty, true);
			String name = property.substring(namedExpressionPrefix.length());
			if ("__Ag__[Delete]__".equals((String)propertyObject)) {
				m.deleteProperty(name);
				// Deleting removes the value and its paired name. With valuePrefix "Value" and
				// namePrefix "Name", deleting "Value2" also removes "Name2".
				m.deleteProperty(namePrefix + name.substring(valuePrefix.length()));
				m_propRet[1] = true;
			} else {
				// An empty string is stored as null rather than "".
				if (Misc.emptyString((String)propertyObject))
					propertyObject = null;
				m.setValue(name, (String)propertyObject);
			}
			m_propRet[0] = true;
		} else if (addNewProperty.equals(property)) {
			MetaData m = meta.getTypedMetaData(metaProperty, false);
			if (m == null) {
				m = meta.addChild();
				m.setType(metaProperty);
			}
			int c = m.getValueCount(), i, max = 0;
			for (i=0; i<c; i++) {
				String name = m.getName(i);
				if (name.startsWith(valuePrefix)) {
					int num = -1;
					try {
						num = Integer.parseInt(name.substring(valuePrefix.length()));
					} catch (Exception e) {}
					// The next free suffix is one past the highest numeric suffix. For Value0 and
					// Value3 this gives max 4, which adds Value4 and Name4 = defaultNamePrefix +
					// "5". A suffix that does not parse stays -1 and never raises max.
					if (num >= max) {
						max = num + 1;
					}
				}
			}
			m.setValue(valuePrefix + max, "");
			m.setValue(namePrefix + max, defaultNamePrefix + (max + 1));
			m_propRet[0] = true;
			m_propRet[1] = true;
		}
		return m_propRet;
	}

	/**
	 * Set the visibility of an object by its ID.
	 * This simply finds the node with that id and sets
	 * the value of "Visibility" on it and all its descendants.
	 */
	protected void setPropertyVisibility(MetaData propertyInfo, int id, boolean visible)
	{
		// The node is found by its Id, and its visibility is applied to all of its descendants.
		MetaData b = propertyInfo.findChild(null, "Id", Misc.getInteger(id));
		if (b != null) {
			b.setValue("Visibility", visible);
			Enumeration e = b.depthFirstElements();
			while (e.hasMoreElements()) {
				MetaData p = (MetaData) e.nextElement();
				p.setValue("Visibility", visible);
			}
	}
	}

	public static void setTablePropertyList(MetaData desc, URL w) {
		setTablePropertyList(desc, w, false);
	}

	public static void setTablePropertyList(MetaData desc, URL w, boolean excludeManualVersioned) {
		if (desc == null)
			return;
		MetaData list = desc.getFirstChild();

		if (list != null)
			list.remove();

		list = desc.addChild();
		list.setType("List");

		if (w == null)
			return;

		try {
			WebBase x = WebBase.fromURL(w);
			Enumeration e = x.getTables();
			while (e.hasMoreElements()) {
				Table t = (Table) e.nextElement();
				if (excludeManualVersioned) {
					MetaData tableMD = t.getMetaData();
					int versionType = tableMD.getIntValue("^Versioned", 0);
					// With excludeManualVersioned, tables whose ^Versioned value is 2 are left
					// out.
					if (versionType == 2)
						continue;
				}
				MetaData child = list.addChild();
				child.setValue("Msg", t.getName());
				child.setValue("Value", t.getName());
			}
		} catch (Exception x) {
		}
	}

	/**
	 * Refreshes the table list of a designer and sets up the where clause and
	 * order by properties.
	 * @param designerProp
	 * 		The property description of the designer.
	 * @param orderByID
	 * 		The property ID of the order by clause category.
	 * @param tableListID
	 * 		The property ID of the table list to refresh.
	 * @param currentWebbase
	 * 		The current webbase URL.
	 */
	public void setupTableProperties(MetaData designerProp, int orderByID, int tableListID, URL currentWebbase) {
		MetaData t = AgoDescFile.findMetaData(designerProp, tableListID);
		setTablePropertyList(t, currentWebbase);
		if (getProperty("_Table") == null)
			initTableProperty(currentWebbase);

		GetNamedVarUI root = (GetNamedVarUI)getTopLevelContainer();
		GetNamedVarUIArg arg = new GetNamedVarUIArg(GetNamedVarUIArg.GETNAMEDVARS_LINK_CLAUSE, this, root);
		setExpressionPropertyArg(designerProp, "WhereClause", root, arg);
		// The ordering expressions are parsed with mode 7, which getNamedVarMain handles by adding
		// fields to the excluded designer's dataset. The where clause uses mode 6, which
		// getNamedVarMain returns untouched.
		arg = new GetNamedVarUIArg(GetNamedVarUIArg.GETNAMEDVARS_INDEPENDENT, this, root);
		addMetaDataProperties(designerProp, orderByID, getTypedMetaData("Ordering", false), null,
			ORDERBY_PREFIX, "SemanticDataType", "OrderByExperssion",
			getExpressionPropertyArg(root, arg),
			"Add New Clause", "__AddNewOrderByClause");
	}

	public String toString() {
		return getName();
	}

	public void updateControlState(PropertyEditor editor, Object headerProperty) {
		//for now do nothing
	}

	/**
	 * The callback method a containing dataset calls to ask the designer to
	 * add information to the dataset: the control binding and the
	 * validation expressions.
	 * @param ds
	 *    The dataset to add any additional fixups to.
	 * @param defaultEntity
	 *  	If the designer has no entity, use then the specified default.
	 * @return true if fields of the dataset are used, otherwise false.
	 */
	public boolean updateDataSet(MetaData ds, String defaultEntity) throws AgoException {
		int i;
		MetaData child;
		MetaData meta = getMetaData();
		String myName = meta.getStringValue("Name");
		String dsName = ds.getStringValue("Name");
		// The designer's own dataset is never given fixups for itself.
		if (dsName!=null && dsName.equals(myName)) {
			return false;
		}
		boolean divaFieldUsed = false;

		// Add datasets fixups needed for the ControlBinding and/or the validations.
		String data = meta.getStringValue("BoundProperty");
		if (!Misc.emptyString(data)) {
			AgiDesignerContainer c = getContainer();
			// Bindings are checked against the topmost container. A designer with a BoundProperty
			// must have a container.
			while (true) {
				AgiDesignerContainer cc = ((AgiDesigner)c).getContainer();
				if (cc == null) {
					break;
				}
				c = cc;
			}
			// A value already bound on a row set control uses ControlBinding and drops Index.
			// Otherwise the field is added to the dataset, and the Index is kept instead.
			if (isBoundValue(c, data)) {
				// No need for dataset fixup.
				meta.deleteProperty("Index");
				meta.setValue("ControlBinding", data);
			} else {
				// Need dataset fixup to pick up the requested object.
				meta.deleteProperty("ControlBinding");
				if (addFieldToContainerDataset(ds, data)) {
					divaFieldUsed = true;
				}
			}
		} else {
			// No control binding, so delete any control binding properties.
			meta.deleteProperty("Index");
			meta.deleteProperty("ControlBinding");
		}

		// Map the user forms in the TextFieldValidations into Expression fields.
		child = getTypedMetaData("TextFieldValidations", false);
		if (child != null) {

			// First delete any previous validations.
			int cc = child.getValueCount(), j;
			// Deleting shifts the value positions, so the scan restarts after each removal. The
			// loop ends after a full pass that finds no ExpRule entry (j == cc).
			do {
				cc = child.getValueCount();
				for (j=0; j<cc; j++) {
					String name = child.getName(j);
					if (name.startsWith("ExpRule")) {
						child.deleteProperty(name);
						break;
					}
				}
			} while (j < cc);

			String st, est;

			cc = child.getValueCount();
			for (i=0; i<cc; i++) {
				st = child.getName(i);
				// Each Rule<n> value maps to an Exp<n> entry, for example "Rule2" to "ExpRule2".
				// Only the text before the first newline is parsed. A value with no newline, or
				// with an empty first line, loses its Exp entry.
				if (st.startsWith("Rule")) {
					est = "Exp" + st;
					st = child.getStringValue(st, null);
					if (st == null || st.length() == 0) {
						child.deleteProperty(est);
						continue;
					}
					// Only the first line holds the expression.
					int cr = st.indexOf("\n");
					if (cr == -1) {
						child.deleteProperty(est);
						continue;
					}
					st = st.substring(0, cr);
					if (StringMisc.isEmpty(st)) {
						child.deleteProperty(est);
						continue;
					}
					GetNamedVar view = (GetNamedVar)getTopLevelContainer();
					GetNamedVarUIArg parseArg = new GetNamedVarUIArg(GetNamedVarUIArg.GETNAMEDVARS_VALIDATION_EXP, this, (GetNamedVarUI)view);
					int a[][] = null;
					try {
						a = ExprMetaUtil.getExpressionArrays(st, view, parseArg);
						if (a != null) {
							child.setValue(est, a[0]);
							for (j=0; j<a[1].length; j++) {
								// A negative column id other than the two excluded values means
								// the expression reads a dataset field, so the dataset is needed.
								if (a[1][j] < 0 && a[1][j] != -999999 && a[1][j] != -999998) {
									divaFieldUsed = true;
								}
							}
						} else {
							child.deleteProperty(est);
						}
					} catch (AgoException e) {
						// The stale Exp entry is removed before the parse error is rethrown.
						child.deleteProperty(est);
						throw e;
					}
				}
			}
		}

		return divaFieldUsed;
	}

	/**
	 * This performs common orderby clause handling for a form or query.
	 * @param ds
	 *   The dataset which requires the order by clause.
	 * @param parseArg
	 *   Parsing arguments to use for this design view.
	 */
	public void updateDataSetOrderBy(MetaData ds, GetNamedVarUIArg parseArg)
			throws AgoException {
		// If there are order by clauses, set them here.
		MetaData ord = getTypedMetaData("Ordering", false);
		if (ord == null)
			return;
		// Every call adds another Ordering child to ds.
		MetaData dsOrd = ds.addChild();
		dsOrd.setType("Ordering");
		int c = ord.getValueCount(), i;
		for (i=0; i<c; i++) {
			String val = ((String)ord.getValue(i)).trim();

			// Parse ASC, ASCENDING, DESC or DESCENDING from the right. Assume
			// nothing is on the right because that is how it was saved.
			String exp = val, lastWord = "";
			// The last word sets the direction, case-insensitively: "Price desc" gives "Price" and
			// Desc. Any other last word stays part of the expression and gives Asc. A single word
			// without a space keeps an empty OrderBy.
			int s = val.lastIndexOf(' ');
			if (s != -1) {
				lastWord = val.substring(s+1).trim();
				exp = val.substring(0, s);
				if (lastWord.equalsIgnoreCase("ascending") == true ||
					lastWord.equalsIgnoreCase("asc") == true) {
					lastWord = "Asc";
				} else if (lastWord.equalsIgnoreCase("descending") == true ||
					lastWord.equalsIgnoreCase("desc") == true) {
					lastWord = "Desc";
				} else {
					exp = exp + " " + lastWord;
					lastWord = "Asc";
				}
			}

			TreeExpression e;
			try {
				e = ExpressionParser.fromString(exp, parseArg.getRootGetNamedVarUI(), 0, parseArg);
			} catch (Exception x) {
				// The clause number in the message counts from 1.
				throw new AgoException(x, "Error parsing OrderBy clause " + (i+1) + ": " + exp);
			}
			MetaData child = dsOrd.addChild();
			child.setValue("Expression", e);
			child.setValue("OrderBy", lastWord);
		}
	}

	/**
	 * Update a dataset when it has a reference designer.
	 * @return whether the parent dataset is needed.
	 */
	public boolean updateDataSetReference(MetaData ds, String defaultEntity,
										String url, String tableName,
										MetaData createDataView)
										throws AgoException {

		MetaData meta = getMetaData();

		MetaData child;
		MetaData ref;
		try {
			URL u = new URL(url);
			String[] parts = AgoURLHelper.splitWebbaseURL(u);

			// The URL_Reference is added beside ds, under its parent, not inside ds.
			ref = ((MetaData) ds.getParent()).addChild();
			ref.setType("URL_Reference");
			ref.setProperty("URL", parts[2]);
			ref.setProperty("Name", meta.getStringValue("Name"));

			String relativeURL = meta.getStringValue("URL");
			// Host and Webbase are stored only when the designer's URL is absolute, meaning it
			// contains ':' or starts with '/'.
			if ((relativeURL != null) && ((relativeURL.indexOf(':') != -1) || (relativeURL.charAt(0) == '/'))) {
				ref.setProperty("Host", parts[0]);
				ref.setProperty("Webbase", parts[1]);
			}

			// Carry over the table references of the original dataset.
			MetaData newDS = createDataView.findChild("DATASET", null, null, false);
			if (newDS != null) {
				String[] tr = newDS.getStringArrayValue("TableRefs");
				if (tr != null) {
					ref.setProperty("TableRefs", tr);
				}
			}
		} catch (MalformedURLException e) {
			// A malformed URL returns before any reference is added.
			return false;
		}
		if (tableName == null) {
			// Without a table the reference is kept but gets no dataset.
			return false;
		}
		String expr = meta.getStringValue("Expression", null);
		MetaData eds;
		boolean divaFieldUsed = false;

		eds = ref.addChild();
		eds.setType("DATASET");
		eds.setProperty("_Table", tableName);

		boolean autoOpen = meta.getBooleanValue("AutomaticQuery", true);
		// A link clause, or AutomaticQuery set to false, suppresses the initial query.
		if (autoOpen == false || Misc.emptyString(expr) == false)
			eds.setValue("NoInitialQuery", true);


		// Without a link clause nothing more is needed.
		if (Misc.emptyString(expr)) {
			return false;
		}

		int count = 0;
		int removed = 0;

		// Update the link clause.
		AgoDesignerHelper.updateDataSetLinkClause(this, ds, meta, tableName, expr, eds);

		// Mark all columns as non-intermediate results.
		child = eds.getFirstChild();
		while (child != null) {
			if ("COLUMN".equals(child.getType())) {
				String name = child.getStringValue("Name");
				count++;
				child.setValue("IntermediateResult", false);
			}
			child = child.getNextMetaData();
		}
		return divaFieldUsed;
	}

	/**
	 * Common code for updating a dataset WHERE clause, for either a form or a
	 * query.
	 * Updates the Expression and Distinct flags of the given dataset.
	 * Meanwhile, the WhereClause property is converted to an Expression
	 * stored within the DATASET metadata of the dataset.
	 * The exception message if the expression can not be parsed is:
	 * <pre>
	 *  Invalid 'Where clause'.
	 * </pre>
	 * @param ds
	 *   The dataset to update.
	 * @param wherePropertyName
	 *   The property name that is this view's expression property.
	 * @param parseArg
	 *   The GetNamedVarUIArg to supply for named expression parsing and building.
	 */
	public void updateDataSetWhere(MetaData ds, String wherePropertyName, Object parseArg)
		throws AgoException {
		MetaData meta = getMetaData();
		String where = meta.getStringValue(wherePropertyName);
		if (where != null && where.length() > 0) {
			TreeExpression whereExp;
			try {
				whereExp = ExpressionParser.fromString(where, this, 0, parseArg);
			} catch (Exception x) {
				throw new AgoException(x, "Invalid 'Where clause'.");
			}
			ds.setValue("Expression", whereExp);
			// Distinct is copied here only when there is a where clause. updateDistinct copies it
			// always.
			ds.setValue("Distinct", meta.getBooleanValue(
																		  "Distinct", false));
		}
	}

	/**
	 * Updates the "Distinct" and "MaxClientRows" flags of the given dataset.
	 */
	public void updateDistinct(MetaData ds) throws AgoException {
		MetaData meta = getMetaData();

		ds.setValue("Distinct",
										meta.getBooleanValue("Distinct", false));

		boolean limit = meta.getBooleanValue("LimitReturnedRows", false);
		if (limit) {
			int n = meta.getIntValue("MaxClientRows", -1);
			// MaxClientRows is set only when the row limit is on and positive.
			if (n > 0) {
				ds.setValue("MaxClientRows", n);
			}
		}
	}

		/**
		 * Parse the given expression and create an expression metaproperty.
		 * @param getNamedVar
		 *   The GetNamedVar that will be supplied to the parsing routine.
		 * @param expressionID
		 *   The index of this collection expression if it is an indexed
		 *   TreeExpression.
		 * @param collectionName
		 *   The expression collection's collection name.
		 * @param expression
		 *   The expression to parse.
		 * @param arg
		 *   The parsing arguments to supply to those who need it.
		 * @return the result of ExprMetaUtil.updateExpression.
		 */
		public final Object[] updateExpression(
			GetNamedVar getNamedVar,
			int expressionID,
			String collectionName,
			String expression,
			GetNamedVarUIArg arg)
			throws AgoException {
			return ExprMetaUtil.updateExpression(getMetaData(), getNamedVar, expressionID,
				collectionName, expression, arg, ExprMetaUtil.DEPENDS_SUB_NODES);
		}

		/**
		 * Parse an expression into the MetaData tree.
		 * @param getNamedVar
		 *   The GetNamedVar that will be supplied to the parsing routine.
		 * @param collectionName
		 *   The expression name.
		 * @param expression
		 *   The expression to parse.
		 * @param arg
		 *   The parsing arguments to supply to those who need it.
		 * @return the result of ExprMetaUtil.updateExpression.
		 */
		public final Object[] updateExpression(
			GetNamedVar getNamedVar,
			String collectionName,
			String expression,
			GetNamedVarUIArg arg)
			throws AgoException {
			return ExprMetaUtil.updateExpression(getMetaData(), getNamedVar, -1,
				collectionName, expression, arg,
				ExprMetaUtil.DEPENDS_BYTE_ARRAY);
		}

	/**
	 * Parses an expression, and tells whether it refers to dataset fields.
	 * @param expName
	 *    The name of the expression.
	 * @param expValue
	 *    The expression form value to save as a string.
	 * @param mode
	 *    The mode in which to parse the expression.
	 */
	public boolean updateExpressionInDataset(String expName, String expValue, int mode)
		throws AgoException {
		GetNamedVarUI container = (GetNamedVarUI)this.getTopLevelContainer();

		GetNamedVarUIArg expArg = new GetNamedVarUIArg(mode, this, container);
		Object ret[] = updateExpression(
			container,
			expName,
			expValue,
			expArg);
		if (ret == null)
			return false;
		ExprName refVars[] = (ExprName[])ret[1];
		if (refVars == null)
			return false;
		// Any referenced variable with a negative column id means the expression uses dataset
		// fields.
		for (int i = 0; i < refVars.length; i++)
			if (refVars[i].getColid() < 0)
				return true;
		return false;
	}

	/**
	 * Clears the link clause, the link dependencies and all EXPRESSION
	 * children of this designer's meta data.
	 *
	 * @exception AgoException      Thrown if any error occurs
	 */
	public void updateMetaData() throws AgoException {
		MetaData meta = getMetaData();
		meta.deleteProperty("LinkClause");
		meta.deleteProperty("LinkDependencies");
		// Each search starts again from the top after a removal, until no EXPRESSION child
		// remains.
		MetaData child = meta.findChild("EXPRESSION", null, null);
		while (child != null) {
			child.remove();
			child = meta.findChild("EXPRESSION", null, null);
		}
	}
}
