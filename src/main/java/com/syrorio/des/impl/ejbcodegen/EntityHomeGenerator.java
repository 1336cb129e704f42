package com.syrorio.des.impl.ejbcodegen;

import com.syrorio.des.impl.codegen.PvCgUtil;
import com.syrorio.des.impl.deploy.EJBDeplHelper;
import com.syrorio.des.impl.ejbintrospect.EJBClass;
import com.syrorio.des.impl.ejbintrospect.EJBEntityBean;
import com.syrorio.des.impl.ejbintrospect.EJBMethod;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.MetaData;
import com.syrorio.shr.util.CompileCache;

import java.util.Collection;
import java.util.Enumeration;

/**
 * Entity home class generator
 */
public class EntityHomeGenerator extends HomeGenerator {
	
	/** 
	 * flag for setting data
	 */
	private int SETDATA_DEPOP = 0;
	
	/**
	 * flag for building primary key data
	 */
	private final int SETDATA_DEPOP_PK = 1;

	/**
	 * Flag for building primary key for the row
	 */
	private final int SETDATA_EXTRACT_PK = 2;
	
    /** 
     * holds meta data for field mappings
     */
    private MetaData m_mdMappings;

    /**
     * putFindMethod compares this with 35 to choose how finder metadata is looked up.
     */
    int m_version;
    
    /**
     * These defaults hold until setVersion replaces them. The finder list and a single finder
     * share the same default type name.
     */
    private String m_metatype_EJB_FIELD_MAPPING = "EJBFieldMapping";
    private String m_metatypeEJB_FINDER_LIST = "EJBFinder";
    private String m_metatypeEJB_FINDER = "EJBFinder";
    private String m_metatypeEJB_FIELD = "Field";
    private String m_metaEJB_PART_OF_PRIMARY_KEY = "EJBPartOfPrimaryKey";
    private String m_metaNAME = "Name";
    private String m_metaEJB_PRIMARY_KEY_CLASS = "EJBPrimaryKeyClass";
    private String m_metaEJB_HOME_INTERFACE_CLASS = "EJBHomeInterfaceClass";
    private String m_metaEJB_FOREIGN_KEY_SIMPLE = "EJBForeignKeySimple";
    private String m_metaEJB_FOREIGN_BEAN = "EJBForeignBean";
    
    /**
     * Class constructor
     * @param src		cache for source code
     */
    public EntityHomeGenerator(CompileCache src){
        super(src);
    }
    
    /**
     * Get home base class name.
     *
     * @return the home class name
     */
    protected String getBaseClassName() {
        return EJBCGResources.getString(EJBCGResources.ENTITY_HOME_BASE_CLASS_NAME);
    }

    /**
     * Compute the name of the ejbFind method on the bean based on the find method
     * on the home.
     * @param findName		name of the home find method
     * @return the ejbFind method name
     */
    private String getEJBFindName(String findName) {
        // This resets the shared m_eb buffer, so a caller must get the name before building its
        // own line in m_eb.
        m_eb.reset("ejb");
        m_eb.append(findName);
        // Capitalize the letter after "ejb" so we get ejbFindXXX, not ejbfindXXX
        if (m_eb.charAt(3) == 'f') {
            m_eb.setCharAt(3, 'F');
        }
        return m_eb.toString();
    }

    /**
     * Initialize the class object.  Get important information so that
     * other parts of codegen don't have to compute it.
     *
     * @return true if initialization was successful.
     */
    protected boolean init() {
        // m_mdMappings is set only when super.init succeeds. findChild must find the field mapping
        // node, since its result is used at once.
        if (super.init()) {
            m_mdMappings = (MetaData)m_mdEJBDesignInfo.findChild(m_metatype_EJB_FIELD_MAPPING, null, null).clone();
            return true;
        }
        return false;
    }
    
    protected void putAllMethods() {
    	super.putAllMethods();
        // The internal methods read m_mdMappings, which init fills. They are written only when the
        // bean has container-managed fields.
        if (this.hasContainerManagedFields()) {
            // Section for all internal methods
            println();
            putMethodSectionComment("Internal");
            println();

            // Bean methods for handling container-managed entity bean items.
            putPopulateEntityBeanMethod();
            println();
            putDepopulateEntityBeanMethod();
            println();
            putExtractEntityBeanPKMethod();
            println();
            putConstructEntityBeanPKMethod();
            println();
            putDepopulateEntityBeanPKMethod();
            println();
        }
    }
    /**
     * Puts out the body for a finder method for a bean-managed entity bean.
     * <p> 
     * These methods create a finder bean, call the matching ejbFind method
     * on it, and return the wrapped results.
     *
     * @param mdMethod The method signature to put out a body for.
     */
    private void putBeanImplementedFindMethod(EJBMethod mdMethod) {
        String[] paramInfo = mdMethod.getParametersInfo();
        int paramInfoLength = paramInfo == null ? 0 : paramInfo.length;

        // method signature with beginning curly brace
        this.putMethodSignature(mdMethod, null);
        this.beginBlock();

        // standard entity bean code to get the action, set up the database
        // connection, etc...
        this.putBeanManagedFindSetup(mdMethod);
        
        println("AgoEJBEntityContext ctxt = newEJBContext();");

        this.putCastToBeanLine("b", "createFinderBean(ctxt)");
        
        // The find name is computed before m_eb is reset below, since getEJBFindName also writes
        // into m_eb.
        final String ejbFindName = this.getEJBFindName(mdMethod.getName());
        final String params = this.getParamsForCall(mdMethod);
        m_eb.reset("Object o = b.");
        m_eb.append(ejbFindName); m_eb.append(params); m_eb.append(';');
        println(m_eb.toString());
        
        // cast the wrapped result to a collection, an enumeration or the declared return type
        String rtName;
        EJBClass returnClass = mdMethod.getReturnType();
        // Collection and Enumeration results are cast to the interface; any other return type is
        // cast to its own class name. A Collection finder gives Collection r = (Collection)
        // wrapBean(o);
        if( returnClass.instanceOf( Collection.class ) )
        {
        	rtName = "Collection";
        }
        else if( returnClass.instanceOf( Enumeration.class ) )
        {
        	rtName = "Enumeration";
        }
        else
        {
        	rtName = returnClass.getName();
        }
        m_eb.reset(rtName); m_eb.append(" r = (");m_eb.append(rtName);m_eb.append(") wrapBean(o);");
        println(m_eb.toString());
        println ("return r;");

        // catch blocks, finally block, etc...
        this.putBeanManagedFindCleanup(mdMethod);
        this.endBlock();
    }

    /**
     * Write the end of a bean-managed finder block
     *
     * @param mdMethod The method signature 
     */
    private void putBeanManagedFindCleanup(final EJBMethod mdMethod) {
        // catch blocks
        this.endBlock();
        // The endBlock above closes the try body opened by the setup code, so the catches written
        // here follow it. Each declared exception gets its own catch, numbered by its position.
        try {
            final EJBClass [] exceptions = PvMethodExceptionsHelper.handleFindMethods(this.getImplObject(), mdMethod);
            boolean finderFound = false;
            int i = 0;

            if (exceptions != null) {
                for (int c = exceptions.length; i < c; i++) {
                    // do we have a finder exception?
                    finderFound = finderFound ||
                                  exceptions[i].getName().equals("javax.ejb.FinderException") ||
                                  exceptions[i].getName().equals("javax.ejb.ObjectNotFoundException");

                    this.putRemoteInterfaceMethodCatchOne(exceptions[i], i);
                }
            }
            // The two finder catches are added only when neither exception was declared. After the
            // loop, i equals the number of declared exceptions, so the added catches continue the
            // numbering. The subclass goes first for the same reason as in
            // putContainerManagedFindCleanup.
            if (!finderFound) {
                this.putRemoteInterfaceMethodCatchOne("ObjectNotFoundException", i);
                this.putRemoteInterfaceMethodCatchOne("FinderException", i);
            }
        } catch (ClassNotFoundException cnfe) {
            // A class that cannot be found is reported and generation goes on. The finder catches
            // are then skipped, but the catch-all and finally below are still written.
            System.out.println("Internal error: class not found for " + mdMethod.getName() + "\n" + cnfe.getMessage());
        }

        this.putRemoteInterfaceMethodCatchAll();
        this.putRemoteInterfaceMethodFinally();

    }

    /**
     * Writes the beginning code for the body for a bean-managed finder
     *
     */
    private void putBeanManagedFindSetup(final EJBMethod mdMethod) {
        putRemoteInterfaceMethodSetup(mdMethod);
    }

    /**
     * Generate the constructEntityBeanPK method.
     *
     */
    private void putConstructEntityBeanPKMethod() {
        String s;

        s = EJBCGResources.getString(EJBCGResources.ENTITY_HOME_CONSTRUCTPK_SIG);
        this.putCodeBlock(s);
        this.beginBlock();

        EJBEntityBean eb = (EJBEntityBean)m_bean;

        String pkeyClassName = eb.getPrimaryKeyClassName();

        String fldName = eb.getPrimaryKeyField();
        MetaData pkFld = null;
        int pkFldType = 0;

        // pkFld is used without a null check, so when getPrimaryKeyField gives a name, the mapping
        // must hold a field with that name.
        if (fldName != null) {
            pkFld = m_mdMappings.findChild(m_metatypeEJB_FIELD, m_metaNAME, fldName);
            pkFldType = pkFld.getIntValue("Type", 0);
        }
        m_eb.reset(pkeyClassName); m_eb.append(" thePK");

        // A primary key field not of Type 1 is a single value assigned from its PKIndex column.
        // Otherwise thePK is created empty and its key fields are filled.
        if ((fldName != null) && (pkFldType != 1)) {
            m_eb.append(";");
        } else {
            m_eb.append(" = new ");
            m_eb.append(pkeyClassName);
            m_eb.append("();");
        }
        println(m_eb.toString());

        if ((fldName != null) && (pkFldType != 1)) {
            String fClass = pkFld.getStringValue("JavaClass", null);
            Integer colIndex = (Integer)pkFld.getObjectValue("PKIndex");

            // Unless both PKIndex and JavaClass are present, no assignment is written for the key.
            if ((colIndex != null) && (fClass != null)) {
                putPopulateLine("thePK", "row", fClass, colIndex, pkFld);
            }
        } else if (fldName != null) { // pkeyClass has a bean field
            putPopulateFields(pkFld, null, true);
        } else { // need to recurse the mapping
            putPopulateFields(m_mdMappings, null, true);
        }

        println("return thePK;");
        
        this.endBlock();
    }

    /**
     * 
     * Writes the end of a container-managed finder block
     * @param mdMethod The method signature to put out a body for.
     */
    private void putContainerManagedFindCleanup(EJBMethod mdMethod) {
        this.endBlock();

        // ObjectNotFoundException extends FinderException in javax.ejb, so its catch must come
        // first. In the reverse order the subclass catch is unreachable and the generated class
        // does not compile.
        this.putRemoteInterfaceMethodCatchOne("ObjectNotFoundException", 0);
        this.putRemoteInterfaceMethodCatchOne("FinderException", 0);
        this.putRemoteInterfaceMethodCatchAll();
        this.putRemoteInterfaceMethodFinally();
    }

    /**
     * Writes the beginning code for the body for a container-managed finder
     *
     * @param mdMethod The method signature to put out a body for.
     */
    private void putContainerManagedFindSetup(EJBMethod mdMethod) {
        this.putRemoteInterfaceMethodSetup(mdMethod);
    }

    /**
     * Put out the body for a create method for an entity bean
     *
     * <br>
     * Create steps:<br>
     * Create a new bean instance cast to the bean implementing class.<br>
     * Pass the bean to super.create.<br>
     * Call the ejbCreate method with the parameters of the create method.<br>
     * Write the export line.<br>
     * Call the ejbPostCreate method with the parameters of the create method if available.<br>
     * Return the new bean
     *
     * @param mdMethod The method signature
     */
    protected void putCreateMethod(EJBMethod mdMethod) {
        String[] paramInfo = mdMethod.getParametersInfo();
        int paramInfoLength = paramInfo == null ? 0 : paramInfo.length;

        // method signature with beginning curly brace
        this.putMethodSignature(mdMethod, null);
        this.beginBlock();

        // standard begininning code for a create method
        this.putCreateMethodSetup(mdMethod);

        this.putCastToBeanLine("b", "createBean(action)");
        
        // super.create gets the bean before ejbCreate runs. The EJBObject it returns is what the
        // method returns, cast to the declared return type.
        println("EJBObject e = super.create(b);");

        // call to the bean's ejbCreate method.
        final String paramList = getParamsForCall(mdMethod);
        m_eb.reset("");
        // bpk is declared only when there are no container-managed fields, which is also when
        // export line 33 is chosen below. Both choices hang on the same test.
        if (!this.hasContainerManagedFields()) {
        	m_eb.append("Object bpk = ");
        }
        m_eb.append("b.ejbCreate"); m_eb.append(paramList); m_eb.append(";");
        println(m_eb.toString());

        String exportLine = EJBCGResources.getString(this.hasContainerManagedFields() ? 32 : 33);
        println(exportLine);

        // call to bean's ejbPostCreate method
        for (final Enumeration e = this.getImplObject().getMethods("ejbPostCreate");
        e.hasMoreElements(); ) {
            final EJBMethod mdPostCreateMethod = (EJBMethod) e.nextElement();
            // Get the compatibility level between the ejbPostCreate and create methods
            int compatibilityLevel = mdMethod.compare(mdPostCreateMethod);
            
            // If the level has the 8 bit set, skip to the next method
            if ((compatibilityLevel & 8) != 0)
                continue;

            // Matching method found. Write the call to the 
            // ejbPostCreate method and break out of the loop
            m_eb.reset("b.ejbPostCreate"); m_eb.append(paramList); m_eb.append(";");
            println(m_eb.toString());
        	// At most one ejbPostCreate is called, the first compatible one. If all are
        	// incompatible, no call is written.
        	break;
        }

        m_eb.reset("return ("); m_eb.append(mdMethod.getReturnTypeName());
        m_eb.append(") e;");
        println(m_eb.toString());

        // standard ending code for a create method including catch statements
        this.putCreateMethodCleanup(mdMethod);
        this.endBlock();
    }

    /**
     * Generate the depopulateEntityBean method.  The
     * depopulate method does object->db field transfers.
     *
     */
    private void putDepopulateEntityBeanMethod() {
        String s;
        s = EJBCGResources.getString(EJBCGResources.ENTITY_HOME_DEPOPULATE_SIG);
        this.putCodeBlock(s);
        this.beginBlock();

        s = EJBCGResources.getString(EJBCGResources.ENTITY_HOME_DEPOPULATE_PREAMBLE);
        this.putCodeBlock(s);
        this.putCastToBeanLine("theBean", "bean");

        println();

        // With an original row, only columns whose value changed are written.
        println("if (origRow != null)");
        this.beginBlock();
        putDepopulateFields(m_mdMappings, null);
        this.endBlock();
        
        println("else");
        this.beginBlock();
		// Without an original row, a template row is filled with every writable field. The literal
		// 0 passed next must stay equal to SETDATA_DEPOP.
		println( "row = getDataRowTemplate(MetaDataEJB.META_EJB_BEAN_DATASET);" );        
        // Here, the row has all nulls
        putSetDataFields(m_mdMappings, null, 0);

        this.endBlock();
        
        s = EJBCGResources.getString(EJBCGResources.ENTITY_HOME_DEPOPULATE_POSTAMBLE);
        this.putCodeBlock(s);
        this.endBlock();
    }

    private void putDepopulateEntityBeanPKMethod() {
        String s;

        s = EJBCGResources.getString(EJBCGResources.ENTITY_HOME_DEPOPULATEPK_SIG);
        this.putCodeBlock(s);
        this.beginBlock();

        s = EJBCGResources.getString(EJBCGResources.ENTITY_HOME_DEPOPULATEPK_PREAMBLE);
        this.putCodeBlock(s);

        EJBEntityBean eb = (EJBEntityBean)m_bean;

        String pkeyClassName = eb.getPrimaryKeyClassName();

        String fldName = eb.getPrimaryKeyField();
        MetaData pkFld = null;
        int pkFldType = 0;

        if (fldName != null) {
            pkFld = m_mdMappings.findChild(m_metatypeEJB_FIELD, m_metaNAME, fldName);
            pkFldType = pkFld.getIntValue("Type", 0);
        }
        // The key comes in as entityBeanPK and is cast to the primary key class before its fields
        // are written to row.
        m_eb.reset(pkeyClassName); m_eb.append(" thePK = ("); m_eb.append(pkeyClassName);
        m_eb.append(") entityBeanPK;");
        println(m_eb.toString());

        if ((fldName != null) && (pkFldType != 1)) {
            Integer colIndex = (Integer)pkFld.getObjectValue("PKIndex");
            putSetDataLine("thePK", colIndex, pkFld);
        } else if (fldName != null) { // pkeyClass has a bean field
            putSetDataFields(pkFld, null, SETDATA_DEPOP_PK);
        } else { // need to recurse the mapping
            putSetDataFields(m_mdMappings, null, SETDATA_DEPOP_PK);
        }
        
        s = EJBCGResources.getString(EJBCGResources.ENTITY_HOME_DEPOPULATE_POSTAMBLE);
        this.putCodeBlock(s);
        this.endBlock();
    }

    /**
     * Comparison and update code for the fields of the depopulate method
     * @param mdStart		node whose children are the fields
     * @param parentName	variable holding the parent object, or null for the bean
     */
    private void putDepopulateFields(final MetaData mdStart, final String parentName) {
        String[] xparams = new String[3];
        for (MetaData mdField = mdStart.getFirstChild(); mdField != null; mdField = mdField.getNextMetaData()) {
        	
        	// Generate depopulate code for the field. mdField.getNameProperty() returns the property name
        	// and the variable holding the parent bean (EJB or EJBPK) is stored in 'parentName' parameter
	   		String fqField = (parentName == null) ? new StringBuffer("theBean.").append(mdField.getNameProperty()).toString() : 
	  	  				new StringBuffer(parentName).append('.').append(mdField.getNameProperty()).toString();

            // For field name at the top level the path is theBean.name. Under a nested field addr
            // it is theBean.addr.street.
            Integer colIndex = (Integer)mdField.getObjectValue("Index");
            // A field with a column is written only if it is not ReadOnly. Without a column, Type
            // 1 is a nested object and Type 2 a reference to another bean.
            if (colIndex != null) {
            	if( !mdField.getBooleanValue("ReadOnly", false) )
            	{
	            	// The field is serialized first so that the byte array can be compared with
	            	// the original column and then written unchanged.
	            	if( mdField.getBooleanValue("EJBSerializable", false) )
	                {
	                    String strColIndex = String.valueOf(colIndex);
	                    println ("try");
		            	beginBlock();
	                    m_eb.reset("byte[] ba = AgConvert.serializableToByteArray("); m_eb.append(fqField); m_eb.append(");");
	                    println(m_eb.toString());
	                    m_eb.reset("if (!Misc.equals(origRow.getData("); m_eb.append(String.valueOf(colIndex));
	                    m_eb.append("), ba))");
	                    println(m_eb.toString());
	                    beginBlock();
	                    putCodeBlock(EJBCGResources.getString(EJBCGResources.ENTITY_HOME_CREATE_ROW));
	                    m_eb.reset("row.setData("); m_eb.append(strColIndex); m_eb.append(", ba);");
	                    println(m_eb.toString());
	                    endBlock();
	            	    endBlock();
	                    putCodeBlock(EJBCGResources.getString(EJBCGResources.ENTITY_HOME_CATCHALL));
	                } else {
		                putCompareLine(mdField, fqField);			
		                this.beginBlock();
		                String s = EJBCGResources.getString(EJBCGResources.ENTITY_HOME_CREATE_ROW);
		                this.putCodeBlock(s);
		                putSetDataLine(fqField, colIndex, mdField);
		                this.endBlock();
	            	}
            	}
            } else {
                int iType = mdField.getIntValue("Type", 0);
                if (iType == 1) {
                    // do a property/bean case
                	m_eb.reset("if ("); m_eb.append(fqField); m_eb.append(" != null)");
                	println( m_eb.toString() );
                    this.beginBlock();
                    putDepopulateFields( mdField, fqField );
                    this.endBlock();
                } else if (iType == 2) {
                    String pkType = mdField.getStringValue(m_metaEJB_PRIMARY_KEY_CLASS, null);
                    if (pkType != null) {
                    	// do a REFERENCE field case
                    	m_eb.reset("if ("); m_eb.append(fqField); m_eb.append(" != null)");
                    	println( m_eb.toString() );
                        this.beginBlock();
                	    String pkVarName = "pk";
                        m_eb.reset(pkType); m_eb.append(" "); m_eb.append(pkVarName); 
                        m_eb.append(" = ("); m_eb.append(pkType);
                        // The referenced bean's key is fetched once into pk. A simple key maps one
                        // child column; a complex key is walked field by field with pk as the
                        // parent.
                        m_eb.append(") ");m_eb.append(fqField);m_eb.append(".getPrimaryKey();");
                        println(m_eb.toString());						
                        boolean simple = mdField.getBooleanValue("EJBForeignKeySimple", false);
                        if( simple )
                        {
                        	// ForeignKeySimple
                        	MetaData pkField = mdField.getFirstChild();
                        	
                        	colIndex = (Integer)pkField.getObjectValue("Index");

                            // read-only key fields are not written, but the block still gets closed
                            if (!pkField.getBooleanValue("ReadOnly", false)) {
			                    putCompareLine(pkField, pkVarName);			
			                    this.beginBlock();
			                    putSetDataLine(pkVarName, colIndex, pkField);
			                    this.endBlock();
                            }
                        } else {
                        	// ForeignKeyComplex
                            putDepopulateFields( mdField, pkVarName );
                        }
                        this.endBlock();
                    }
                }
            }
        }
    }

    /**
     * Methods that satisfy finders like:
     *
     * findByName(String name) returns com.syrorio.test.ejbs.Colors
     */
    private void putExpressionFindMethod(EJBMethod mdMethod, final String whereClause) {

        // method signature with beginning curly brace
        this.putMethodSignature(mdMethod, null);
        this.beginBlock();
        
        // standard entity bean code to get the action, set up the database
        // connection, etc...
         
        this.putRemoteInterfaceMethodSetup(mdMethod);

        String[] params = mdMethod.getParametersInfo();
        final String findName = mdMethod.getName();
        
        //  Check the return type and choose FIND_COLLECTION,
        //  FIND_ENUMERATION or FIND_SINGLETON for the call to super.findByQuery.
        String rettypearg, retcast;
        EJBClass returnClass = mdMethod.getReturnType();
        if( returnClass.instanceOf( Collection.class ) )
        {
            rettypearg = "FIND_COLLECTION";
            retcast = "(Collection)";
        }
        else if( returnClass.instanceOf( Enumeration.class ) )
        {
            rettypearg = "FIND_ENUMERATION";
            retcast = "(Enumeration)";
        }
        else
        {
            rettypearg = "FIND_SINGLETON";
            retcast = new StringBuffer("(").append(returnClass.getName()).append(")").toString();
        }

        // build the array of objects that will go in
        int n = params.length / 2;
        m_eb.reset("Object [] paramArray = new Object["); m_eb.append(String.valueOf(n+1)); m_eb.append("];");
        println(m_eb.toString());
        println( "paramArray[0] = \"\";" );
        for (int i = 0 ; i<n ; i++) {
            String paramType = params[i*2];
            String paramName = params[i*2+1];
            m_eb.reset("paramArray["); m_eb.append(i+1); m_eb.append("] = ");
            String objtype = EJBGeneratorBase.getObjectType( paramType );
            if( objtype != null )
            {
                m_eb.append("new "); m_eb.append(objtype); m_eb.append("("); 
                m_eb.append(paramName); m_eb.append(");");
            }
            else
            {
                m_eb.append(paramName); m_eb.append(';');
            }
            println(m_eb.toString());
        }

        //  Quote the double quotes in the where clause 
        //  and put in the call to super.findByQuery.
        AgoEditBuffer eb1 = new AgoEditBuffer( whereClause );
        // Escaping keeps double quotes in the where clause from ending the string literal that is
        // written into the generated call.
        eb1.escape("\"");
        // The mangled name is the same key putFindMethod used to find this finder's metadata.
        m_eb.reset("return "); m_eb.append(retcast); m_eb.append("super.findByQuery(\""); m_eb.append(mdMethod.getMangledName());
        m_eb.append("\", \""); m_eb.append(eb1.toString()); m_eb.append("\", paramArray, "); m_eb.append(rettypearg); m_eb.append(");");
        println(m_eb.toString());
        
        // standard entity bean code to clean up--this will put out the
        // catch blocks, finally block, and end the method.
        this.putContainerManagedFindCleanup(mdMethod);
        this.endBlock();
    }

    /**
     * Generate the extractEntityBeanPK method
     * extractEntityBeanPK's job is to transfer db fields to PK fields
     *
     */
    private void putExtractEntityBeanPKMethod() {
        String s;
        s = EJBCGResources.getString(EJBCGResources.ENTITY_HOME_EXTRACTPK_SIG);
        this.putCodeBlock(s);
        this.beginBlock();
        s = EJBCGResources.getString(EJBCGResources.ENTITY_HOME_DEPOPULATEPK_PREAMBLE);
        this.putCodeBlock(s);
        this.putCastToBeanLine("theBean", "entityBean");
        
        // SETDATA_EXTRACT_PK copies only primary key fields from theBean into their PKIndex
        // columns.
        putSetDataFields(m_mdMappings, null, SETDATA_EXTRACT_PK);

        s = EJBCGResources.getString(EJBCGResources.ENTITY_HOME_DEPOPULATE_POSTAMBLE);
        this.putCodeBlock(s);
        this.endBlock();
    }

    /**
     * Put out the findByPrimaryKey method for a container managed entity bean.
     *
     * The generated method delegates to super.findByPrimaryKey and casts the
     * result to the remote interface.
     *
     * @param mdMethod The method signature (for findBy primary key)
     */
    private void putFindByPrimaryKeyMethod(EJBMethod mdMethod) {
        final String remoteIF = m_bean.getRemoteInterface().getName();

        // method signature with beginning curly brace
        this.putMethodSignature(mdMethod, null);
        this.beginBlock();
        
        // standard entity bean code to get the action, set up the database
        // connection, etc...
        this.putContainerManagedFindSetup(mdMethod);
        
        m_eb.reset("return ("); m_eb.append(remoteIF); m_eb.append(") super.findByPrimaryKey(");
        String[] params = mdMethod.getParametersInfo(); 
        // params[1] is the name of the first parameter, since the entries alternate type and name.
        // findByPrimaryKey must declare at least one parameter.
        m_eb.append(params[1]);m_eb.append(");"); 
        println(m_eb.toString());
        
        // standard entity bean code to clean up--this will put out the
        // catch blocks, finally block, and end the method.
        this.putContainerManagedFindCleanup(mdMethod);
        this.endBlock();
    }

    /**
     * Put out a finder method.  Determine how the finder method will be invoked
     * and call the appropriate method for writing it to the file.
     *
     * @param mdMethod The method signature
     */
    protected void putFindMethod(EJBMethod mdMethod) {

        // Without container-managed fields, every finder delegates to the bean's ejbFind method,
        // findByPrimaryKey included.
        if (!this.hasContainerManagedFields()) {
            putBeanImplementedFindMethod(mdMethod);
        } else {
            // findByPrimaryKey never consults finder metadata.
            if (mdMethod.getName().equals("findByPrimaryKey")) {
                putFindByPrimaryKeyMethod(mdMethod);
                return;
            }
            // Check the finders list to decide how to run the find method

            final String mangledName = mdMethod.getMangledName();
            // Only version 35 reads the finder list and decides by finderMethodType. Every other
            // version looks the finder up directly and treats Type 0 as overridden. In both
            // branches, a finder without metadata produces no output.
            if( m_version == 35 )
            {
    	        MetaData mdFinderList = m_mdEJBDesignInfo.findChild(m_metatypeEJB_FINDER_LIST, null, null);
				MetaData mdFinder = EJBDeplHelper.getFinderMethodMeta(mdFinderList, m_metatypeEJB_FINDER, m_metaNAME, mangledName );
				if( mdFinder != null )
				{
					if( "Method".equals(mdFinder.getStringValue("finderMethodType", null)) )
	            	{
        	    		putOverriddenFindMethod(mdMethod);
					}
	            	else
    	        	{
	        	    	putExpressionFindMethod(mdMethod, mdFinder.getStringValue("LinkClause"));
	            	}
				}
            }
            else
            {
    	        MetaData mdFinder = m_mdEJBDesignInfo.findChild(m_metatypeEJB_FINDER, m_metaNAME, mangledName, true);
	            if( mdFinder != null )
    	        {
        	        int iFinderType = mdFinder.getIntValue("Type", 0);
            	    if (iFinderType == 0) {
	                    putOverriddenFindMethod(mdMethod);
    	            } else {
        	            putExpressionFindMethod(mdMethod, mdFinder.getStringValue( "LinkClause" ));
            	    }
	            }
            }
        }
    }

    /**
     * Call putFindMethod on all of the find methods.  Write out the section
     * comment for the find methods.
     */
    protected void putFindMethods() {
        // Write the comment for the "find" methods section
        putMethodSectionComment("Find");
        
        // write each of the "find" methods
        final Enumeration el = this.getInterfaceDesc().getMethods("find*");
        while (el.hasMoreElements()) {
        	EJBMethod mdMethod = (EJBMethod) el.nextElement();
            putFindMethod(mdMethod);
            println();
        }
    }
    
    /**
     * Put out the imports for the generated home class.
     *
     * @param pkg the classes' package
     */
    protected void putImports(String pkg) {
        // These lines come after the base class imports.
        super.putImports(pkg);
        println("//----- other imports -----");
        println("import com.syrorio.rt.util.*;");
        println("import java.io.ObjectInputStream;");
    }

    /**
     * This writes a find method to the file. Instead of building a query, the
     * generated method calls the bean's ejbFindXXX method on a finder bean.
     * @param mdMethod		data for home method
     */
    private void putOverriddenFindMethod(EJBMethod mdMethod) {
        this.putMethodSignature(mdMethod, null);
        this.beginBlock();
        // standard entity bean code to get the action, set up the database
        // connection, etc...
        this.putBeanManagedFindSetup(mdMethod);

        println("AgoEJBEntityContext ctxt = newEJBContext();");

		putCastToBeanLine("b", "createFinderBean(ctxt)");
        
        String[] paramInfo = mdMethod.getParametersInfo();
        int paramInfoLength = paramInfo == null ? 0 : paramInfo.length;
        // The ejbFind result is typed with the declared return type and returned without wrapBean,
        // unlike putBeanImplementedFindMethod.
        String rtype = mdMethod.getReturnType().getName();
        final String ejbFindName = this.getEJBFindName(mdMethod.getName());
        m_eb.reset(rtype); 
        m_eb.append(" o = b."); m_eb.append(ejbFindName); m_eb.append(getParamsForCall(mdMethod)); m_eb.append(';');
        println(m_eb.toString());
        
        // finderCleanup runs only on the normal path; an exception goes to the catch blocks
        // written by putBeanManagedFindCleanup.
        println("super.finderCleanup(b, ctxt);");
        
        println("return o;");
		
        // catch blocks, finally block, etc...
        this.putBeanManagedFindCleanup(mdMethod);
        this.endBlock();
    }

    /**
     * Generate the populateEntityBean method.
     * populateEntityBean's job is to transfer db fields to object fields
     * Note: if there are no container managed fields this method isn't generated.
     */
    private void putPopulateEntityBeanMethod() {
        String beanName = "theBean";
        String s;
        s = EJBCGResources.getString(EJBCGResources.ENTITY_HOME_POPULATE_SIG);
        this.putCodeBlock(s);
        this.beginBlock();
        this.putCastToBeanLine(beanName, "bean");
        putPopulateFields(m_mdMappings, null, false);
        this.endBlock();
    }
    
    /**
     * Writes the assignments that fill the bean or the primary key from the row
     * @param mdStart		node whose children are the fields
     * @param parentName	variable holding the parent object, or null for the top level object
     * @param bPK			true to fill the primary key, false to fill the bean
     */
	private void putPopulateFields(final MetaData mdStart, final String parentName, final boolean bPK) {
        for (MetaData mdField = mdStart.getFirstChild(); mdField != null; mdField = mdField.getNextMetaData()) {
        	if( bPK && !mdField.getBooleanValue(m_metaEJB_PART_OF_PRIMARY_KEY,false) ) continue;	// skip if not primary key for primary key scan
            final String tlObjName = bPK ? "thePK" : "theBean";
            // fill in mdField data
            final String sFieldName = mdField.getNameProperty();
            // create a fully qualified field name
            final String fqFieldName = new StringBuffer(parentName == null ? tlObjName : parentName).
            		append(".").append(sFieldName).toString();
            
            final String fClass = mdField.getStringValue("JavaClass", null);
            
            // Primary key scans read PKIndex and bean scans read Index. A field with no column
            // goes on to the Type checks.
            Integer colIndex = (Integer)mdField.getObjectValue( bPK ? "PKIndex" : "Index" );
            if (colIndex != null) {
            	putPopulateLine(fqFieldName, "row", fClass, colIndex, mdField);
            } else {

                int iType = mdField.getIntValue("Type", 0);
                if (iType == 1) {
                	// do a property/bean case
                    m_eb.reset(fqFieldName); m_eb.append(" = new "); m_eb.append(fClass); m_eb.append("();");
                    println ( m_eb.toString());
                    putPopulateFields(mdField, fqFieldName, bPK);
                } else if (iType == 2) {
                    // foreignBeanPKClassName
                    String pkType = mdField.getStringValue(m_metaEJB_PRIMARY_KEY_CLASS,null);
                    if (pkType != null) {
                        String homeName = mdField.getStringValue(m_metaEJB_HOME_INTERFACE_CLASS,null);
                        if (homeName != null) {
                        	// This is a REFERENCE field
                            println ("try");
                            this.beginBlock();

                            String pkVarName = "pk";

                            m_eb.reset(pkType); m_eb.append(" "); m_eb.append(pkVarName);
                        	// A simple key is declared without a value and filled from the single
                        	// child column. A complex key is created and then filled field by
                        	// field, recursing with pk as the parent.
                        	boolean simple = mdField.getBooleanValue(m_metaEJB_FOREIGN_KEY_SIMPLE, false);
                            if( simple )
                            {
                    			// ForeignKeySimple return
                            	m_eb.append(";");
                            	println(m_eb.toString());

                            	MetaData pkField = mdField.getFirstChild();
                            	colIndex = (Integer)pkField.getObjectValue( bPK ? "PKIndex" : "Index" );

                            	putPopulateLine(pkVarName, "row", (String)pkField.getObjectValue("JavaClass"), colIndex, pkField);                    
                            }
                            else
                            {
                            	// ForeignKeyComplex
                                m_eb.append(" = new "); m_eb.append(pkType); m_eb.append("();");
                                println( m_eb.toString());
                            	
                            	putPopulateFields(mdField, pkVarName, bPK);
                            }
                            
                            String s = EJBCGResources.getString(EJBCGResources.ENTITY_HOME_GET_FOREIGN_BEAN);
                            // The order of these five values must match the placeholders of
                            // resource string 10: foreign bean name, field path, field class, key
                            // variable, home interface name.
                            String[] xparams = 
                            	{ 
                            		mdField.getStringValue(m_metaEJB_FOREIGN_BEAN), 
                            		fqFieldName, fClass,
                                	pkVarName, homeName
                            	};
                            
                            m_eb.reset(s); m_eb.translateBuffer( xparams );
                            this.putCodeBlock( m_eb.toString() );
                            this.endBlock();

                            // Any exception while resolving the reference sets the field to null
                            // instead of ending the populate.
                            println ("catch (Exception exx)");

                            this.beginBlock();
                            m_eb.reset(fqFieldName); m_eb.append(" = null;"); println(m_eb.toString());
                            this.endBlock();
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes assignment for one property for the populate method
     * @param assignMe The left-hand side of the assignment statement
     * @param fldMeta Meta data for permanent storage field
     */
    private void putPopulateLine(String assignMe, String rowName, String fieldType, Integer colNum, MetaData fldMeta) {
    	// colNum is unboxed on every path, so it must not be null. Serializable fields are
    	// deserialized. Otherwise, a type with an object type uses AgConvert.toPrimitive plus that
    	// name, a type with an AgConvert method uses that method, and any other type gets a plain
    	// cast.
    	if( fldMeta.getBooleanValue( "EJBSerializable", false ) )
        {
        	putPopulateSerializable(assignMe, fieldType, colNum.intValue(), rowName);
        }
        else
        {
	    	// Use a primitive conversion if one exists
    	    final String fieldObjectType = EJBGeneratorBase.getObjectType(fieldType);
        	
          if (fieldObjectType == null) {
            final String convertMethod = PvCgUtil.getAgConvertMethod(fieldType);
            if (convertMethod != null) {
              	this.m_eb.reset(assignMe); this.m_eb.append(" = AgConvert."); this.m_eb.append(convertMethod);
              	this.m_eb.append('('); this.m_eb.append(rowName); this.m_eb.append(".getData(");
    			this.m_eb.append(colNum.intValue()); this.m_eb.append("));");
            	println(this.m_eb.toString());
            } else {
                  //$$assignMe = ($$field)$$colValue;
                this.m_eb.reset(assignMe); this.m_eb.append(" = ("); this.m_eb.append(fieldType);
                this.m_eb.append(") ");this.m_eb.append(rowName); this.m_eb.append(".getData(");
                this.m_eb.append(colNum.intValue()); this.m_eb.append(");");
                println(this.m_eb.toString());
            }
        } else {
	    	// $$assignMe = AgConvert.toPrimitive$$field($$colValue);
        m_eb.reset(assignMe); m_eb.append(" = AgConvert.toPrimitive");
        m_eb.append(fieldObjectType); m_eb.append('(');m_eb.append(rowName); m_eb.append(".getData(");
        m_eb.append(colNum.intValue()); m_eb.append("));");
        println(m_eb.toString());
        } // if null
        }
    }
    
    /**
     * Write the Java code for deserializing a field in the field population code
     *
     * @param fldName     field name
     * @param fieldType   field type
     * @param colNum      column position
     * @param rowName     name of the row variable
     */
    private void putPopulateSerializable(final String fldName, final String fieldType, final int colNum, String rowName) {
    	// Resource string 11 follows the try block directly, as for every serializable read and
    	// write in this class.
    	println ("try");
        this.beginBlock();
        m_eb.reset("ByteBufferInputStream bbis = new ByteBufferInputStream((byte[])");m_eb.append(rowName);
        m_eb.append(".getData("); m_eb.append(colNum); m_eb.append("));");
        println( m_eb.toString() );
        println ("AgoObjectInputStream ois = new AgoObjectInputStream(bbis);");
        m_eb.reset(fldName);m_eb.append(" = (");m_eb.append(fieldType);m_eb.append(") ois.readObject();");
        println(m_eb.toString());
        this.endBlock();
        putCodeBlock(EJBCGResources.getString(EJBCGResources.ENTITY_HOME_CATCHALL));
    }

    /**
     * Depopulate the persistent representation of the bean or the primary key
     * tlObjName is either "theBean" or "thePK"
     * @param mdStart		starting node
     * @param parentName	bean field path
     * @param flag			flag for primary key population
     */
    private void putSetDataFields(final MetaData mdStart, String parentName, int flag) {
        // Only SETDATA_DEPOP_PK targets thePK. SETDATA_EXTRACT_PK reads theBean but still keeps
        // only primary key fields, at their PKIndex columns.
        String tlObjName = (flag == SETDATA_DEPOP_PK) ? "thePK" : "theBean";
        
        // A nested path is null-guarded as one block. The block opened here is closed at the end
        // of the method, so both checks must stay on parentName.
        if( parentName != null ) {
        	m_eb.reset("if ("); m_eb.append(parentName); m_eb.append(" != null)");
        	println( m_eb.toString() );
            this.beginBlock();
        }

        for (MetaData mdField = mdStart.getFirstChild(); mdField != null; mdField = mdField.getNextMetaData()) {
        	if( flag != SETDATA_DEPOP && !mdField.getBooleanValue(m_metaEJB_PART_OF_PRIMARY_KEY,false) ) continue;	// skip if not primary key for primary key scan
        	String sFieldName = mdField.getNameProperty();

        	// create a fully qualified field name
        	String fqFieldName = new StringBuffer(parentName == null ? tlObjName : parentName).
        			append(".").append(sFieldName).toString();
        	Integer colIndex = (Integer)mdField.getObjectValue( flag == SETDATA_DEPOP ? "Index" : "PKIndex" );
        	if (colIndex != null) {

            // this method takes care of serializable test for depop method
            
            if( flag != SETDATA_DEPOP || !mdField.getBooleanValue( "ReadOnly", false) )
            {
            	// ReadOnly is honoured only when depopulating the bean; both primary key flags
            	// write every key field.
            	putSetDataLine(fqFieldName, colIndex, mdField);
            	
            }

            } else {
                int iType = mdField.getIntValue("Type", 0);
                if (iType == 1) {
                    // do a FieldMap
                    putSetDataFields(mdField, fqFieldName, flag );
                } else if (iType == 2) {
                    String pkType = mdField.getStringValue(m_metaEJB_PRIMARY_KEY_CLASS, null);
                    if (pkType != null) {
                      // foreignBeanPKClassName
                      m_eb.reset("if (");m_eb.append(fqFieldName);m_eb.append(" != null)");
                      println(m_eb.toString());
                		      this.beginBlock();
                		      String pkVarName = "pk";

                		      m_eb.reset(pkType); m_eb.append(" "); m_eb.append(pkVarName); m_eb.append(" = (");
                		      m_eb.append(pkType); m_eb.append(") ");m_eb.append(fqFieldName);m_eb.append(".getPrimaryKey();");
                		      println(m_eb.toString());
                		      
                        boolean simple = mdField.getBooleanValue(m_metaEJB_FOREIGN_KEY_SIMPLE, false);
                		        if( simple )
                		        {
                			          MetaData pkField = mdField.getFirstChild();
                			          colIndex = (Integer)pkField.getObjectValue( flag == SETDATA_DEPOP ? "Index" : "PKIndex" );
                                
                                // read-only PK field should not be populated; the block still gets closed
                                if(!(flag == SETDATA_DEPOP && pkField.getBooleanValue("ReadOnly", false))){
                			         putSetDataLine(pkVarName, colIndex, pkField);
                                }
                		      } else {
                	            putSetDataFields(mdField, pkVarName, flag );
                		      }
                		      this.endBlock();
                    }
                }
            }
        }

        // Closes the null guard opened at the top for a nested path.
        if( parentName != null )
        	this.endBlock();
    }

    /**
     * Writes assignment code for one property for the DepopulatePK method
     * @param fqField		bean property path
     * @param colNum		column index
     * @param fldMeta		property data
     */
    private void putSetDataLine( String fqField, Integer colNum, MetaData fldMeta)
    {
        // Use convert to primitive if it exists
		String primType = (String)fldMeta.getObjectValue("JavaClass");
        String objType = EJBGeneratorBase.getObjectType(primType);
        // After this swap, primType is non-null only when JavaClass has an object type. That test
        // runs before the serializable one, so such a field never takes the serializable path.
        if( objType == null )
        {
        	objType = primType;
        	primType = null;
        }
        int dbType = fldMeta.getIntValue("JavaDataType", -1);

        if( primType != null )
        {
          	this.m_eb.reset("row.setData(");
          	this.m_eb.append(colNum.toString()); this.m_eb.append(", AgConvert.toType(");
          	this.m_eb.append("new "); this.m_eb.append(objType); 
          	this.m_eb.append("("); this.m_eb.append( fqField ); this.m_eb.append("), ");
            
            // JavaDataType defaults to -1 when absent and is written as a char cast. Example:
            // column 3, JavaClass int, JavaDataType 4 and getObjectType returning "Integer" give
            // row.setData(3, AgConvert.toType(new Integer(theBean.count), (char)4, null));
            m_eb.append("(char)"); m_eb.append(Integer.toString( dbType ));
            this.m_eb.append(", null));");
            println(this.m_eb.toString());
        }
        else if( fldMeta.getBooleanValue( "EJBSerializable", false ) )
        {
            println("try");
            this.beginBlock();
            // Code to write the serializable string
            this.m_eb.reset("row.setData(");this.m_eb.append(colNum.toString());
            this.m_eb.append(", AgConvert.serializableToByteArray("); this.m_eb.append( fqField ); this.m_eb.append("));");
            println(this.m_eb.toString());

            this.endBlock();
            putCodeBlock(EJBCGResources.getString(EJBCGResources.ENTITY_HOME_CATCHALL));
        	
        }
        else
        {
          	m_eb.reset("row.setData(");
          	m_eb.append(colNum.toString()); m_eb.append(", AgConvert.toType(");
          	m_eb.append( fqField ); m_eb.append(", ");
            
            m_eb.append("(char)"); m_eb.append(Integer.toString( dbType ));
            m_eb.append(", null));");
            println(this.m_eb.toString());
        }
    }
    
    /**
     * Set version property
     * @param version new version
     */
    public void setVersion( final int version )
    {
    	// Any call switches every lookup name below to the lower-case names, whatever the version
    	// value. m_metaEJB_FOREIGN_KEY_SIMPLE keeps its default. Call this before init, because
    	// init already looks up the field mapping by m_metatype_EJB_FIELD_MAPPING.
    	m_version = version;
    	
        m_metatype_EJB_FIELD_MAPPING = "fieldMap";  
        m_metatypeEJB_FINDER_LIST = "finderMethodsList";
        m_metatypeEJB_FINDER = "finderMethod";  
        m_metaEJB_PART_OF_PRIMARY_KEY = "partOfPrimaryKey";  
        m_metaNAME = "name";  
        m_metaEJB_PRIMARY_KEY_CLASS = "primaryKeyClass";  
        m_metaEJB_HOME_INTERFACE_CLASS = "homeInterfaceClass";  
        m_metatypeEJB_FIELD = "fieldMapping";  
        m_metaEJB_FOREIGN_BEAN = "foreignBeanName";
    }
}
