package com.syrorio.rt.toolkit;

/*
 * An AgRegKey is used to get at information in the Windows Registry.
 * It is only used on Windows.  If used on another
 * platform it will throw an exception.
 *
 */
public class  AgRegKey
implements AgiRegKey
{

   /**
    * Handles of the predefined roots, passed to the native open.
    */
   private static final int HKEY_CLASSES_ROOT   = 0x80000000;
   private static final int HKEY_CURRENT_USER   = 0x80000001;
   private static final int HKEY_LOCAL_MACHINE  = 0x80000002;
   private static final int HKEY_USERS          = 0x80000003;


   /**
    * Range of root ids accepted by getRootKey and openRegKey. Note that 2 is LOCAL_MACHINE and 3
    * is CURRENT_USER, which is not declaration order.
    */
   private static final int MIN_ROOT = 1;
   private static final int MAX_ROOT = 4;

    // used by the native code; use openRegKey to open keys
    //

    private boolean keyOpen;
    private int     regKey;

    static {
        boolean p = false;
        try {
            System.loadLibrary("agreg_jni");
            p = true;
        } catch (UnsatisfiedLinkError e) {
            System.out.println("** agreg_jni.dll not found");
        }
        // dllloaded is declared further down without an initializer. Giving it one would reset it
        // after this block runs.
        dllloaded = p;
    }

    // open one of the predefined root keys
    //
    private AgRegKey (int rootKey){
       isSSKey=false;
       nRegOpenKeyRoot(rootKey);
       }

    // open a subkey of regKey, or create it when accessmode is 4
    //
    public AgRegKey(AgRegKey regKey, String subkeyname,int accessmode)
    {
        checkdllloaded();
        // Mode 4 creates the key. Any other value is handed to the native open as the access mode.
        if (accessmode == 4)
             nRegCreateKey(regKey,subkeyname);
        else
          nRegOpenKey(regKey,subkeyname,accessmode);
    }

    // protect for jni module not loaded
    //
    private static void checkdllloaded()
    {
        if (!dllloaded)
            throw new RuntimeException("AgRegKey: agregkey.dll not loaded");
    }

    // close a key in the registry
    //
    public void close()
    {
        nRegCloseKey();
        keyOpen = false;
    }

    // delete a subkey of this key
    //
    public void deleteSubKey(String subkeyname)
    {
        checkdllloaded();
        nRegDeleteKey(subkeyname);
    }

    public void deleteValue(String valuename)
    {
        checkdllloaded();
        nRegDeleteValue(valuename);
    }

    public void finalize() throws java.lang.Throwable
    {
        super.finalize();
        // The key is closed only if it is still open, so an earlier explicit close is not
        // repeated.
        if (keyOpen) close();
    }

    // get a hashtable of all values for given regkey/windows regentry
    //
    public java.util.Hashtable getAllValues()
    {
        java.util.Hashtable hash = null;
        AgRegKeyInfo info = nRegQueryInfo();
        // The result is null, not an empty table, when the key has no values. Callers must check
        // for null.
        if (info.numValues > 0) {
            hash = new java.util.Hashtable();

            for ( int i = 0; i < info.numValues; i++) {
                AgRegKeyValue val = nRegEnumKey(i, info.maxValName, info.maxValData);
                // Values are enumerated by index from 0 to numValues - 1. A repeated name would
                // overwrite the earlier entry.
                hash.put(val.valName, val.valData);
            }

        }
        return hash;
    }

    // get binary type value
    //
    public byte[] getBinaryValue(String valuename)
    {
        checkdllloaded();
        return nRegQueryBinaryValue(valuename);
    }

    // get int value
    //
    public int getIntValue(String valuename)
    {
        checkdllloaded();
        return nRegQueryIntValue(valuename);
    }

    // get a root key using windows root name
    //
    public static final AgRegKey getRootKey(int id)
    {
        checkdllloaded();
        // Only ids 1 to 4 map to a root. Any other id returns null.
        switch (id) {
        case 1:
            return new AgRegKey(HKEY_CLASSES_ROOT);
        case 2:
            return new AgRegKey(HKEY_LOCAL_MACHINE);
        case 3:
             return new AgRegKey(HKEY_CURRENT_USER);
        case 4:
             return new AgRegKey(HKEY_USERS);
        default:
            return null;
        }
    }

    // get a string value from a windows registry string value
    //
    public String getStringValue(String valuename)
    {
        checkdllloaded();
        return nRegQueryStringValue(valuename);
    }

    // return subkeynames for a regkey to a windows registry entry
    //
    public java.util.Vector getSubkeyNames()
    {
        java.util.Vector vect = null;
        AgRegKeyInfo info = nRegQueryInfo();
        // The result is null, not an empty Vector, when there are no subkeys.
        if (info.numSubKeys > 0) {
            vect = new java.util.Vector();
            for (  int i = 0; i < info.numSubKeys; i++)
                vect.addElement(nRegEnumSubKey(i, info.maxSubKeyName));
        }
        return vect;
    }

    //
    // local native methods to let use windows registry from java
    //
    //

    private native void nRegCloseKey();

    private native void nRegCreateKey(AgRegKey r, String keyname);


    private native void nRegDeleteKey(String subkeyname);

    private native void nRegDeleteValue(String valuename);

    private native AgRegKeyValue nRegEnumKey(int index, int maxValNameLength, int maxValDataLength );

    private native String nRegEnumSubKey(int index, int maxSubKeyNameLength);

    private native void nRegOpenKey(AgRegKey parentKey, String subkeyname,int acessmode);

    private native void nRegOpenKeyRoot(int id);

    private native byte[] nRegQueryBinaryValue(String valuename);

    private native AgRegKeyInfo nRegQueryInfo();

    private native int nRegQueryIntValue(String valuename);

    private native String nRegQueryStringValue(String valuename);


    private native void nRegSetBinaryValue(String valuename, byte[] value);

    private native void nRegSetIntValue(String valuename, int value);

    private native void nRegSetStringValue(String valuename, String value);



    public static AgRegKey openRegKey(String subKey,int rootKey, int accessmode)
    throws Exception
    {

        AgRegKey regKey = null;

        // Checking the range here keeps getRootKey from returning null to the constructor.
        if (rootKey < MIN_ROOT || rootKey > MAX_ROOT)
           throw new Exception("No Such Root Key");


        AgRegKey rkRoot = AgRegKey.getRootKey(rootKey);

        regKey = new AgRegKey(rkRoot,subKey,accessmode);

        return regKey;


     }


   public void setValue(String valuename, int subkeyvalue)
    {
        checkdllloaded();
        nRegSetIntValue(valuename,subkeyvalue);
    }
     public void setValue(String valuename, String subkeyvalue)
    {
        checkdllloaded();
         nRegSetStringValue(valuename,subkeyvalue);
    }

    public void setValue(String valuename, byte[] subkeyvalue)
    {
        checkdllloaded();
        nRegSetBinaryValue(valuename,subkeyvalue);
    }


    // tell wether the library could be loaded or not
    //
    private static boolean dllloaded;


    private static boolean isSSKey;

}
