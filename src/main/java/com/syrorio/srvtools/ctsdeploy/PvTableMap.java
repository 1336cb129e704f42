/*
 * Looks up database table names for entity beans, either by bean name, by ejb-jar name plus bean
 * name, or by a sorted, colon-joined list of field names. The constructor loads TABLE_DEFS into a
 * static map from each key to a list of table names. Each construction appends those rows again to
 * that shared map. Lookups by bean, and field lookups with clean set, remove the last name in the
 * list. A key listed several times therefore gives out a different table on each call until its
 * list runs empty.
 */
package com.syrorio.srvtools.ctsdeploy;

import com.syrorio.rt.util.AgSort;
import com.syrorio.srvtools.deploy.AgoDeploymentException;

import java.util.ArrayList;
import java.util.HashMap;

class PvTableMap
{
    /**
     * These are column indexes into each TABLE_DEFS row: the table name, an optional ejb-jar name,
     * and the key, which is either a bean name or a field list ending in a colon.
     */
    public static final int TABLE_NAME  = 0;
    public static final int EJBJAR_NAME = 1;
    public static final int TABLE_KEY   = 2;
    
    //XXX should just be reading from a properties file but this is quicker for now
    private static final String[][] TABLE_DEFS = {
     {"R1_TAB", null,                  "A_ID:id:name:value:"}
    ,{"R2_TAB", null,                  "B_ID:id:name:value:"}
    ,{"R3_TAB", null,                  "A1_ID:A2_ID:B1_ID:B2_ID:id:name:value:"}
    ,{"R4_TAB", null,                  "A1_ID:A2_ID:B1_ID:B2_ID:B3_ID:B4_ID:id:name:value:"}
    ,{"R5_TAB", null,                  "A1_ID:A2_ID:A3_ID:A4_ID:B1_ID:B2_ID:B3_ID:B4_ID:id:name:value:"}
    ,{"R6_TAB", null,                  "A_ID:B_ID:"}
    ,{"R7_TAB", null,                  "AEJB_ID:B_ID:"}
    ,{"R8_TAB", null,                  "AEJB_ID:id:name:value:"}
    ,{"B2_TAB", null,                  "id:name:value:"}

    ,{"ALIAS_TAB", null,               "AliasEJB"}
    ,{"ADDRESS_TAB", null,             "AddressEJB"}
    ,{"LINEITEM_TAB", null,            "LineItemEJB"}
    ,{"PHONE_TAB", null,               "PhoneEJB"}
    ,{"CREDITCARD_TAB", null,          "CreditCardEJB"}
    ,{"ORDER_TAB", null,               "OrderEJB"}
    ,{"CUSTOMER_TAB", null,            "CustomerEJB"}
    ,{"PRODUCT_TAB", null,             "ProductEJB"}
    ,{"CUSTOMER_ALIAS_TAB", null,      "ALIASES_ID:CUSTOMERS_ID:"}    
    
    //EJB 1.1 tests
    ,{"LONGBEAN_TAB",     "ejb_depEcmp11_pkey_ejb.jar", "LongBean"}
    ,{"FLOATBEAN_TAB",    "ejb_depEcmp11_pkey_ejb.jar", "FloatBean"}
    ,{"STRINGBEAN_TAB",   "ejb_depEcmp11_pkey_ejb.jar", "StringBean"}
    ,{"COMPOUNDBEAN_TAB", "ejb_depEcmp11_pkey_ejb.jar", "CompoundBean"}

    //EJB 2.0 tests - simulate dup tables
    ,{"LONGBEAN_TAB2",     "ejb_depEcmp20_pkey_ejb.jar", "LongBean"}
    ,{"FLOATBEAN_TAB2",    "ejb_depEcmp20_pkey_ejb.jar", "FloatBean"}
    ,{"STRINGBEAN_TAB2",   "ejb_depEcmp20_pkey_ejb.jar", "StringBean"}
    ,{"COMPOUNDBEAN_TAB2", "ejb_depEcmp20_pkey_ejb.jar", "CompoundBean"}

    //EJB 2.0 tests 
    ,{"BB1_TAB", null, "BRAND_NAME:KEY_ID:PRICE:"}
    ,{"BB1_TAB1", null, "BRAND_NAME:KEY_ID:PRICE:"}
    ,{"BB1_TAB2", null, "BRAND_NAME:KEY_ID:PRICE:"}
    ,{"BB1_TAB3", null, "BRAND_NAME:KEY_ID:PRICE:"}
    ,{"BB1_TAB4", null, "BRAND_NAME:KEY_ID:PRICE:"}
    ,{"BB1_TAB5", null, "BRAND_NAME:KEY_ID:PRICE:"}
    ,{"BB1_TAB6", null, "BRAND_NAME:KEY_ID:PRICE:"}
    ,{"BB1_TAB7", null, "BRAND_NAME:KEY_ID:PRICE:"}
    ,{"BB1_TAB8", null, "BRAND_NAME:KEY_ID:PRICE:"}
    ,{"BB1_TAB9", null, "BRAND_NAME:KEY_ID:PRICE:"}

    ,{"BB2_TAB", null, "brandName:id:price:"}
    ,{"BB2_TAB1", null, "brandName:id:price:"}
    ,{"BB2_TAB2", null, "brandName:id:price:"}
    ,{"BB2_TAB3", null, "brandName:id:price:"}
    ,{"BB2_TAB4", null, "brandName:id:price:"}
    ,{"BB2_TAB5", null, "brandName:id:price:"}
    ,{"BB2_TAB6", null, "brandName:id:price:"}
    ,{"BB2_TAB7", null, "brandName:id:price:"}
    ,{"BB2_TAB8", null, "brandName:id:price:"}
    ,{"BB2_TAB9", null, "brandName:id:price:"}

    ,{"BB3_TAB", null, "id:name:price:"}
    ,{"CSI_TAB", null, "name:primary:"}
    ,{"TXN_TAB", null, "brandName:keyId:price:"}

    ,{"PK1_TAB", null, "BRAND_NAME:ID:PRICE:PRODUCT:"}
    ,{"PK2_TAB", null, "brandName:id:price:product:"}
    ,{"UN_TAB", null, "accountNumber:city:first:last:middle:state:street:zip:"}
    ,{"HOME_TAB", null, "accountNumber:cardBalance:city:code:creditCardNumber:expires:first:homePhone:id:last:middle:name:paymentType:state:street:workPhone:zip:"}
   };

    //XXX dups here only work because each lookup removes the last entry
    //this really should be a HashMap of HashMaps where no removing would be needed but this is quicker
    private static HashMap m_tables = new HashMap();

    PvTableMap()
    {
        int size = TABLE_DEFS.length;
        
        for (int i=0; i<size; i++)
        {
            String[]  t = TABLE_DEFS[i];
            String key  = t[TABLE_KEY];

            // For example, ejb_depEcmp11_pkey_ejb.jar and LongBean give the key
            // ejb_depEcmp11_pkey_ejb.jarLongBean, so the same bean name in two jars keeps separate
            // table lists.
            if( t[EJBJAR_NAME] != null )
                key = new StringBuffer(t[EJBJAR_NAME]).append(key).toString();

            // Rows that share a key collect into one list in TABLE_DEFS order, so the key
            // BRAND_NAME:KEY_ID:PRICE: holds BB1_TAB through BB1_TAB9.
            ArrayList tableDefs = (ArrayList)m_tables.get(key);
            if( tableDefs == null )
            {
                tableDefs = new ArrayList();
                m_tables.put( key, tableDefs );
            }

            tableDefs.add( t[TABLE_NAME] );
        }
    }

    /**
     * Every element is followed by a colon, so id, name, value becomes "id:name:value:", the same
     * form as the field keys in TABLE_DEFS. An empty array gives "".
     */
    private String getParamString(String[] args)
    {
        StringBuffer params = new StringBuffer();
        
        int size = args.length;
        for (int i=0; i<size; i++)
        {
            params.append(args[i]);
            params.append(":");
        }

        return params.toString();
    }

    String getTableName(String ejbJar, String beanName, PvEntityBeanInfo ebi) throws AgoDeploymentException
    {
        // String.valueOf turns a null jar into "null", so that key matches no qualified entry and
        // the lookup falls through to the bare bean name.
        String key = new StringBuffer(String.valueOf(ejbJar)).append(beanName).toString();
        ArrayList tableNames = (ArrayList)m_tables.get(key);
        if (tableNames != null)
        {
            int size = tableNames.size();
            // A key whose list earlier calls have emptied throws here, rather than falling back to
            // the next lookup.
            if (size == 0)
                throw new AgoDeploymentException(new StringBuffer("Missing table definition: ").append(beanName).toString());
            
            return((String)tableNames.remove(size - 1));
        }
        
        tableNames = (ArrayList)m_tables.get(beanName);
        if (tableNames != null)
        {
            int size = tableNames.size();
            if (size == 0)
                throw new AgoDeploymentException(new StringBuffer("Missing table definition: ").append(beanName).toString());
            
            return((String)tableNames.remove(size - 1));
        }

        // if we don't find the table anywhere, search for the fields...        
        String[] fields = ebi.getAllFieldNames();
        return getTableName(fields, true);
    }

    /**
     * This lookup does not remove anything, so repeated calls with the same fields return the same
     * table.
     */
    String getTableName(String[] args) throws AgoDeploymentException
    {
        return getTableName(args, false);
    }

    private String getTableName(String[] args, boolean clean) throws AgoDeploymentException
    {
        // The fields are sorted before joining, so the key does not depend on the order in which
        // the names were passed in.
        AgSort.sort( args, false );
        String p = getParamString( args );
        ArrayList tableNames = (ArrayList)m_tables.get(p);

        if (tableNames != null)
        {
            int size = tableNames.size();
            if (size > 0)
            {
                // With clean set, successive calls for BRAND_NAME, KEY_ID and PRICE return
                // BB1_TAB9, then BB1_TAB8, and so on. Without it, the last entry is only read.
                if (clean)
                    return((String)tableNames.remove(size - 1));
                else
                    return((String)tableNames.get(size - 1));
            }
        }
        
        // This is reached both when no list exists for the key and when the list is empty. The
        // message includes the joined key.
        throw new AgoDeploymentException(new StringBuffer("Missing table definition: ").append(p).toString());
    }
}
