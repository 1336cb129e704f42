/*
 * Contract for a hierarchical registry key with typed values and subkeys, plus shared constants:
 * base key paths with version suffixes, access-mode bit flags that can be combined, and the four
 * root ids.
 */
package com.syrorio.rt.toolkit;

import java.util.Hashtable;
import java.util.Vector;

public interface AgiRegKey
{
	String	SILVERSTREAM_KEY_ROOT_OLD = "Software\\SilverStream Software Inc.\\SilverStream";
	String	SILVERSTREAM_KEY_ROOT = "Software\\SilverStream Software Inc.\\eXtend\\AppServer";
	/**
	 * Earlier version suffixes are empty, so paths built with them are the base root path itself.
	 */
	String	SILVERSTREAM_VER_1x 	= "";
	String	SILVERSTREAM_VER_101 	= "";
	String	SILVERSTREAM_VER_150	= "";
	String	SILVERSTREAM_VER_200	= "\\2.0";
	String	SILVERSTREAM_VER_250	= "\\2.5";
	String	SILVERSTREAM_VER_300	= "\\3.0";
	String	SILVERSTREAM_VER_350	= "\\3.5";
	String	SILVERSTREAM_VER_370	= "\\3.7";
	String	SILVERSTREAM_VER_400	= "\\4.0";
	String	SILVERSTREAM_VER_CUR 	= SILVERSTREAM_VER_400;
	String	SILVERSTREAM_KEY_NAME = SILVERSTREAM_KEY_ROOT + SILVERSTREAM_VER_CUR;

	/**
	 * Bit flags combined with OR: KEYOPEN_ALL is 3, and KEYOPEN_CREATE (4) is separate so it can
	 * be added to the others.
	 */
	int KEYOPEN_READ  	 = 0x00000001;
	int KEYOPEN_WRITE  = 0x00000002;
	int KEYOPEN_ALL      = KEYOPEN_READ | KEYOPEN_WRITE;
	int KEYOPEN_CREATE = 0x00000004;

	/**
	 * Consecutive from 1 to 4; AgRegMeta.openRegKey checks this range.
	 */
	int CLASSES_ROOT = 1;
	int LOCALMACHINE_ROOT = 2;
	int USER_ROOT = 3;
	int USERS_ROOT = 4;

	void close() throws Exception ; 
	
	void deleteSubKey(String subkeyName);

	void deleteValue(String valueName);

	void setValue( String valueName, String value);

	String getStringValue( String valueName);

	void setValue( String valueName, int value);

	int getIntValue( String valueName);

	void setValue( String valueName, byte value[] );

	byte getBinaryValue( String valueName )[];

	Hashtable getAllValues();

	/**
	 * AgRegMeta returns null instead of an empty vector when there are no subkeys.
	 */
	Vector getSubkeyNames();
}
