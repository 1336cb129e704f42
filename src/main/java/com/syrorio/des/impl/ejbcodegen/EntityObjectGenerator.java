package com.syrorio.des.impl.ejbcodegen;

import com.syrorio.des.impl.ejbintrospect.EJBMethod;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.shr.util.CompileCache;

/**
 * This class is a code generator for EJB Entity Objects (which can be Entity Beans)
 */
public class EntityObjectGenerator extends ObjectGenerator
{
	public EntityObjectGenerator(CompileCache cache)
	{
		super(cache);
	}
	protected String getBaseClassName()
	{
        return EJBCGResources.getString(EJBCGResources.ENTITY_OBJ_BASE_CLASS_NAME);
    }
	/**
	 * The entity-specific checkModified method is emitted after all interface methods.
	 */
	protected void
	putAllMethods() throws ClassNotFoundException, AgoException
	{
		//Interface Methods
		super.putAllMethods();

		// Entity-specific
		putCheckModifiedMethod();
	}
	/**
	 * Emits the modification check for a method unless it is listed as a non-mutator.
	 */
	protected void putCallCheckModified(EJBMethod mdMethod)
	{
		String mang = mdMethod.getMangledName();
		String [] nonMutators = m_mdEJBDesignInfo.getStringArrayValue("NonMutatorMethods");
		if (nonMutators == null)
			nonMutators = m_mdEJBDesignInfo.getStringArrayValue("NonMutatorMethods");
		int len = nonMutators == null ? 0 : nonMutators.length;
		boolean bCallCheckModified = true;
	
		for (int i = 0; (bCallCheckModified && (i < len)); i++)
		{
			bCallCheckModified = !(mang.equals(nonMutators[i]));
		}
	
		if (bCallCheckModified)
		{
			// Container-managed beans call the generated checkModified(action). Bean-managed beans
			// emit the resource template instead.
			if (hasContainerManagedFields()) // Check for modified fields
				println(
					"checkModified(action);");
			else // bean-managed persistence - simple case - user does it from each setX method
				println(EJBCGResources.getString(EJBCGResources.ENTITY_OBJ_BMP_SET_MODIFIED));
		}
	}
	/**
	 * Generate set statements for the fields
	 */
	private void
	putCheckModifiedFields(MetaData mdStart, String parentName)
	{
		String setModString = EJBCGResources.getString(EJBCGResources.ENTITY_OBJ_CHECK_MODIFIED_BODY);
	
		for (MetaData mdField = mdStart.getFirstChild(); mdField != null; mdField = mdField.getNextMetaData())
		{
			// Top-level fields are qualified with "theBean", the variable declared by
			// putCheckModifiedMethod.
			String fqField = (parentName == null ? "theBean" : parentName) + "." + mdField.getNameProperty();
			Integer colIndex = (Integer) mdField.getObjectValue("Index");
	
			if (colIndex != null)
			{
				// Base type case
				putCompareLine(mdField, fqField);
				beginBlock();
				putCodeBlock(setModString);
				endBlock();
			}
			else
			{
				// Object type case - mdField is actually a MetaData object
				// that represents an object that is broken up into several columns
				int iType = mdField.getIntValue("Type", 0);
				if (iType == 1) // Inlined object
					// "columns"
					putCheckModifiedFields(mdField, fqField);
				else
				if (iType == 2) // Foreign key
					// "fkfield" type
				{
					String pkType = mdField.getStringValue("EJBPrimaryKeyClass", null);
					// A foreign key without "EJBPrimaryKeyClass" emits nothing.
					if (pkType != null)
					{
						// compile compare statement
						m_eb.reset("if (");
						m_eb.append(fqField);
						m_eb.append(" != null)");
	
						println(m_eb.toString());
						beginBlock();
	
						String pkVarName = "pk";
						m_eb.reset(pkType);
						m_eb.append(" ");
						m_eb.append(pkVarName);
						m_eb.append(" = (");
						m_eb.append(pkType);
						m_eb.append(")");
						m_eb.append(" ");
						m_eb.append(fqField);
						m_eb.append(".getPrimaryKey();");
	
						println(m_eb.toString());
	
						boolean simple =
							mdField.getBooleanValue("EJBForeignKeySimple", false);
						if (simple)
						{
							// Base type case
							MetaData pkField = mdField.getFirstChild();
	
							putCompareLine(pkField, pkVarName);
							beginBlock();
							putCodeBlock(setModString);
							endBlock();
						}
						else
							putCheckModifiedFields(mdField, pkVarName);
	
						endBlock();
					}
				}
			}
		}
	}
	/**
	 * Generate the checkModified() method
	 */
	private void
	putCheckModifiedMethod()
	{
		// One of "EJBFieldMapping" or "fieldMap" must exist, because the result is cloned without
		// a null check.
		MetaData mdMappings = m_mdEJBDesignInfo.findChild("EJBFieldMapping", null, null);
		if (mdMappings == null)
			mdMappings = m_mdEJBDesignInfo.findChild("fieldMap", null, null);
		mdMappings = (MetaData) mdMappings.clone();
	
		String s = EJBCGResources.getString(EJBCGResources.ENTITY_OBJ_CHECK_MODIFIED_SIG);
		println(s);
		beginBlock();
	
		// Fields are compared only when super.isModified(action) is false.
		println("if (!(super.isModified(action)))");
		beginBlock();
		// Generate the orig fields into a data row
		println("AgiDataRow origRow = super.getEntityRow(action);");
	
		putCastToBeanLine("theBean", "getBean(action)");
		putCheckModifiedFields(mdMappings, null); // recursively process top level mdMappings
	
		endBlock();
		endBlock();
	}
	protected void
	putConstructor()
	{
		String sig = EJBCGResources.getString(EJBCGResources.ENTITY_OBJ_CONSTRUCTOR_SIG);
		println("public " + generateShortClassName() + sig);
		beginBlock();
		String sup = EJBCGResources.getString(EJBCGResources.ENTITY_OBJ_CONSTRUCTOR_BODY);
		println(sup);
		endBlock();
	}
	protected void putGetBeanLine(String varName)
	{
		putCastToBeanLine("b", "loadBean(action)");
	}
}
