/*
 * Keeps a private key password, a mail user list, per-database user/password pairs and two
 * certificate blobs as binary registry values named data1 to data5, each encrypted as a whole with
 * AgCrypto. data1 holds the password string followed by two 4-byte counts, the byte lengths of
 * data2 (mail users) and data3 (database users), so any save of data2 or data3 must also rewrite
 * its count in data1 or later loads fail the length check. initialize or load fills the static
 * caches for key version "\\4.0"; other versions are always read straight from the registry.
 * Writes first run saveInit once, which creates whichever of data1 to data3 is absent, data1
 * first, because saving a count needs data1 to exist.
 */
package com.syrorio.rts.rtsutil;

import com.syrorio.rt.toolkit.AgToolkit;
import com.syrorio.rt.toolkit.AgiRegKey;
import com.syrorio.rt.util.UUID;
import com.syrorio.shr.util.AgCrypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DBRegistry {
	 /**
	  * Debug tracing is on whenever the system property sssw.dbg.reg is set, whatever its value.
	  */
	 static boolean debug = ( System.getProperty("sssw.dbg.reg") != null );

	/** mask to display passwords rather than 'showing' them*/
	private static final String dsp_PassWord = "****";
	/** default Database user */
	private static final String def_DBUser = "dba";
	/** default Database password*/
	private static final String def_DBPass = "sql";
	/** default private key password*/
	private static final String def_PKPass = "test";
	/** private key password and sizes of the mail and db user lists */
	private static final String def_KValName = "data1";
	/** mail user list */
	private static final String def_KValMail = "data2";
	/** data base user & passwords*/
	private static final String def_KValDBUser = "data3";
	/** data plug cert */
	private static final String def_KValDPCert = "data4";
	/** data plug dec cert */
	private static final String def_KValDPDCert = "data5";
	/** mail user list => data2 */
	private static final int loc_SizeMail = 0;
	/** data base user & passwords => data3*/
	private static final int loc_SizeDBUser = 1;
	/**  default data base user & pasword for an stored def-db entry*/
	public static final String def_defaultDB = "?def-db?";
	/** private key password*/
	private static String  g_prikeyPwd = null;
	/** Data Base Users and paswords*/
	private static Hashtable g_DBUserPass = null;
	/** data plug cert */
	private static byte[] g_dpCert = null;
	/** data plug dec cert */
	private static byte[] g_dpdCert = null;
	/** indicate if we initialize regusty keys*/
	private static boolean g_inited = false;
	/**
	 * Set once saveInit has run without failing, so later saves skip it; saveInit resets it to
	 * false on any error.
	 */
	private static boolean g_initsave = false;
	/** low nibble mask */
	static final int LOMASK = 15;

/**
 * Opens the registry key for the given version, with a flag chosen by the booleans: create wins
 * over write, and write wins over read-only.
 */
private static final AgiRegKey SSKeyOpen (boolean bWrite, boolean bCreate, String keyVer)  throws Exception{
	// open flags: 4 create, 3 read/write, 1 read
	int openType = bCreate ? 4
							: bWrite ? 3
									 : 1;
	// The version string starts with a backslash and is appended to the root, so "\\4.0" opens the
	// root plus "\\4.0".
	String keyRoot = "Software\\SilverStream Software Inc.\\eXtend\\AppServer"; //default silver key
	if (keyVer.equals("\\4.0"))
		keyRoot = "Software\\SilverStream Software Inc.\\eXtend\\AppServer";
	else if (keyVer.equals("\\4.0"))
		keyRoot = "Software\\SilverStream Software Inc.\\eXtend\\AppServer";
	else {
		// Versions below 4.0 use an older root path: "\\3.5" parses to 3.5 and switches root,
		// while an unparsable version such as "\\x" keeps the default root.
		try {
			float ver = Float.parseFloat(keyVer.substring(1));
			if (ver < 4.0)
				keyRoot = "Software\\SilverStream Software Inc.\\SilverStream";
		} catch (Exception e1) {
			keyRoot = "Software\\SilverStream Software Inc.\\eXtend\\AppServer";
		}
	}
   	// The 2 passed here is handed to the toolkit unchanged.
   	return AgToolkit.getToolkit().openRegKey (keyRoot+keyVer, 2, openType);
}

/**
 * Any exception, including a missing key, counts as the value not existing.
 */
private static final boolean SSValueExists (String value, String keyVer){
	boolean exists = false;
	AgiRegKey key;
	try {
		key = SSKeyOpen (false, false, keyVer);
		if (key != null) {
			byte[] b = key.getBinaryValue(value);
			key.close();
			exists = b != null;
		}
	}	catch (Exception e){}
	return exists;
}

public static boolean addDBUserPass (String dbname, String username, String password) throws Exception{
	return addDBUserPass(dbname, username, password, "\\4.0");
	}

/**
 * The entry is stored under the lower-cased database name, so lookups ignore case, and a second
 * add for the same name replaces the first.
 */
public static boolean addDBUserPass (String dbname, String username, String password, String keyVer) throws Exception{
// TODO TOO CHECK ENCRIPTION
	try {
		// For "\\4.0" this returns the cached table itself, so the put below changes the cache
		// before the save runs.
		Hashtable tab = loadDBUserPass(keyVer);

		if (tab == null)
			tab = new Hashtable();

		if (debug) System.out.println("DBRegistry - add DB: " + dbname + " " + username + " " + dsp_PassWord);
		// The value is username then password in writeString format, encrypted per entry; the
		// in-memory table always holds entries in this encrypted form.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		writeString(os, username);
		writeString(os, password);

		byte[] bval = os.toByteArray();
		bval = AgCrypto.RegEncrypt(bval);
		tab.put(dbname.toLowerCase(), bval);
		// Passing true also rewrites the data3 length stored in data1.
		saveDBUserPass(tab, true, keyVer);
		if ("\\4.0".equals(keyVer))
			g_DBUserPass = tab;
	} catch (Exception e) {
		if (debug) System.out.println("DBRegistry - Failed to add DB USER: " + e);
		throw e;
	}
	return true;
	}

/**
 * Stores the blob as data4 and replaces the cached copy; a null certificate writes nothing and
 * returns 0.
 */
public static final synchronized int addDPCert (byte[] cert) throws Exception {
	if (cert == null)
		return 0;	
	writeValData(def_KValDPCert, cert, "\\4.0");	
	g_dpCert = cert;
	return cert.length;
}

public static final synchronized int addDPDCert (byte[] cert) throws Exception {
	if (cert == null)
		return 0;	
	writeValData(def_KValDPDCert, cert, "\\4.0");	
	g_dpdCert = cert;
	return cert.length;
}

/**
 * Reverses stretchBytes: each pair of input bytes gives one byte, with the first byte as the low
 * nibble and the second as the high one, and only the low 4 bits of each input byte are used.
 * Input of odd length gives null.
 */
private static byte[] condenseBytes(byte[] bytes) {
	int len = bytes.length;

	if (len % 2 == 1)
	{
		return null;
	}
	byte[] newBytes = new byte[len / 2];
	int idx = 0;
	for (int i = 0; i < len;)
	{
		byte bl = (byte) (bytes[i++] & 0xF);
		byte bh = (byte) (bytes[i++] & 0xF);
		newBytes[idx++] = (byte) ((bh << 4) | bl);
	}

	return newBytes;
}

/**
 * Reverses encrypt: keeps the low byte of each char, rebuilds the bytes from nibble pairs,
 * decrypts them and reads one writeString-encoded string.
 */
public static String decrypt(String s)
{
//	Returns the decrypted string. Will be null if there
//	is any error
	try
	{
		int size = s.length();
		byte[] bytes = new byte[size];
		s.getBytes(0, size, bytes, 0);
		bytes = condenseBytes(bytes);
		bytes = AgCrypto.RegDecrypt(bytes);
		ByteArrayInputStream is = new ByteArrayInputStream(bytes);
		return readString(is);
	} catch (Exception e)
	{
		return null;
	}
}

public static boolean delDBUserPass (String dbname) throws Exception{
	return delDBUserPass(dbname, "\\4.0");
	}

/**
 * Removes the entry under the lower-cased name and saves only if something was removed; for
 * "\\4.0" the cached table is changed in place.
 */
public static boolean delDBUserPass (String dbname, String keyVer) throws Exception{
	boolean res = false;
	Hashtable tab = loadDBUserPass(keyVer);

	if (tab != null)
		try {
			res = tab.remove(dbname.toLowerCase()) != null;
			if (res) // hmmm si no existia no salvamos nada...
				saveDBUserPass(tab, true, keyVer);
		} catch (Exception e) {
			throw e;
		}
	return res;
	}

/**
 * Encodes the string with writeString, encrypts it, and spreads each byte over two chars in the
 * range 0x40 to 0x4F, so the result is twice the encrypted length.
 */
public static String encrypt(String s)
{
//	Returns the encrypted string. Will be null if there
//	is any error
	try
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		writeString(os, s);
		byte[] bytes = os.toByteArray();
		bytes = AgCrypto.RegEncrypt(bytes);
		bytes = stretchBytes(bytes);
		// This constructor puts each byte into the low 8 bits of a char with a zero high byte,
		// which decrypt reads back.
		return new String(bytes, 0);
	}
	catch (Exception e)
	{
		return null;
	}
}

/**
 * Returns {username, password} for the lower-cased name, or null when the table is null, the name
 * is missing, or decoding fails.
 */
private static String[] fetchDBUserPass (Hashtable tab, String dbname) {
	String[] info = null;
// TODO TOO CHECK ENCRIPTION
	if (tab != null)
		try {
			if (debug) System.out.println("DBRegistry - get DB: " + dbname);
			byte[] vals = (byte[]) tab.get(dbname.toLowerCase());
			if (vals == null) {
				if (debug) System.out.println("DBRegistry - get DB NOT found");
			} else { // TODO TOO CHECK ENCRIPTION
				vals = AgCrypto.RegDecrypt(vals);
				ByteArrayInputStream is = new ByteArrayInputStream(vals);
				info = new String[2];
				info[0] = readString(is);
				info[1] = readString(is);
				if (debug) System.out.println("DBRegistry - get DB found: " + info[0] + " " + dsp_PassWord);
			}
		} catch (Exception e) {}
	return info;
	}

/**
 * Sets a fresh UUID-based string as the private key password through setPrikeyPwd.
 */
public static boolean genPrikeyPwd () throws Exception{
	return setPrikeyPwd(UUID.generate().toEncodedString());
	}

public static Enumeration getDBNames () {
	return getDBNames("\\4.0");
}

/**
 * Returns null when no table could be loaded, including when no database entry exists.
 */
public static Enumeration getDBNames (String keyVer) {
	Hashtable tab = loadDBUserPass(keyVer);
	if (tab == null)
		return null;
	return tab.keys();
}

/**
 * Reads only the cache, so this gives null until load, initialize or addDBUserPass for "\\4.0" has
 * filled it.
 */
public static String[] getDBUserPass (String dbname) {
	return fetchDBUserPass(g_DBUserPass, dbname);
	}

public static String[] getDBUserPass (String dbname, String keyVer) {
	return fetchDBUserPass(loadDBUserPass(keyVer), dbname);
	}

/** Returns the data plug cert (registry value data4), cached after the first read.
*/
public static final byte[] getDPCert () throws Exception{
	if (g_dpCert == null) {		
		g_dpCert =readValData(def_KValDPCert, "\\4.0");		
	}
	return g_dpCert;
}

/** Returns the data plug dec cert (registry value data5), cached after the first read.
*/
public static final byte[] getDPDCert () throws Exception{
	if (g_dpdCert == null) {		
		g_dpdCert = readValData(def_KValDPDCert, "\\4.0");		
	}
	return g_dpdCert;
}

/**
 * @return the password of the default data base entry, or null if there is none
 */
public static final String getDefaultPwd () {
	return getDefaultPwd ("\\4.0");
}

/**
 * The default credentials are an ordinary entry under the name "?def-db?", and index 1 holds the
 * password.
 */
public static final String getDefaultPwd (String keyVer) {
	String[] vals = getDBUserPass(def_defaultDB, keyVer);
	if (vals == null)
		return null;
	return vals[1];
}

public static final String getDefaultUser () {
	return getDefaultUser ("\\4.0");
}

public static final String getDefaultUser (String keyVer) {
	String[] vals = getDBUserPass(def_defaultDB, keyVer);
	if (vals == null)
		return null;
	return vals[0];
}

/**
 * Returns a vector of the mail users.
 *
 * @return A vector of mail users. It is guaranteed that
 * every value inside of the vector is a POP3User.
 * Will be null if there are any read errors
 */
public static final Vector getMailUsers () {
	return getMailUsers ("\\4.0");
}

/**
 * The expected size comes from data1, and readMailUsers rejects a data2 whose length differs from
 * it; any failure gives null.
 */
public static final Vector getMailUsers (String keyVer) {

	try {
		 int msize = readSize(loc_SizeMail, keyVer);
		 return readMailUsers(msize, keyVer);
	} catch (Exception e) {
		if (debug) System.out.println("DBRegistry - Failed to read mail users: "+ e);
		return null;
	}
}

/**
 * The cache is only set by setPrikeyPwd and initialize, so otherwise each call reads data1 again.
 */
public static final String getPriKeyPwd () {
	if (g_prikeyPwd != null)
	{	if (debug) System.out.println("DBRegistry - PriKeyPwd: " + dsp_PassWord);
		return g_prikeyPwd;
	}
	return getPriKeyPwd ("\\4.0");
}

/**
 * The password is the writeString-encoded string at offset 0 of data1; any read failure leaves the
 * result null.
 */
public static final String getPriKeyPwd (String keyVer) {
	String s = null;
	try {
		byte[] bstr = readValData(def_KValName, keyVer);		
		s = readString(bstr, 0);
	} catch (Exception e) {
		if (debug) System.out.println("DBRegistry - Failed to get PriKeyPwd: "+ e);
	}
	if (debug) System.out.println("DBRegistry - PriKeyPwd: (" + (s == null ? null : dsp_PassWord) + ")");
	return s;
}

public static String getSilverMasterName(){
	return getSilverMasterName("\\4.0");
}

/**
 * Reads the SilverMaster string value; any failure, including a missing key, returns an empty
 * string.
 */
public static String getSilverMasterName(String keyVer){
	AgiRegKey rkSS;
	String SilMaster;
	try{
		rkSS = SSKeyOpen(false, false, keyVer); // Leer Registry
		try{				
				
			SilMaster = rkSS.getStringValue("SilverMaster");
		}finally{
			rkSS.close();
		}
	}catch(Exception e){SilMaster = "";}
	return SilMaster;
}

/**
 * Runs its steps only while not yet initialized: values that exist but fail to load cause an
 * exception, while a registry with none of data1 to data3 is filled with default values.
 */
public static boolean initialize() throws Exception{	
	String keyVer = "\\4.0";
	if (!g_inited){
		if (debug) System.out.print("DBRegistry - loading ... ");
		
		g_inited = load();
		if (g_inited){
			if (debug) System.out.println("OK");
		} else
			if (keysExists(keyVer)){
				if (debug) System.out.println("FAILED");
				throw new Exception("Unable to read SilverStream Registry key values.\nRegistry key corrupt or does not exist");
			} else {
				if (debug) System.out.println("Initializing with defaults");				
				try {
					// Defaults are written only when none of the three values exist.
					// This is set before addDBUserPass, so the data1 that saveInit creates during
					// that call holds this default.
					g_prikeyPwd = def_PKPass;
					// This write creates data1 through saveInit before storing the default
					// database entry.
					addDBUserPass(def_defaultDB, def_DBUser, def_DBPass, keyVer);
					g_inited = true;
				} catch (Exception e) {
					throw new Exception("Unable to initialize SilverStream Registry key values.");
				}
			}
	}
	if (debug) System.out.println("DBRegistry.initialize() => " +  g_inited);  
	if (debug) System.out.print("DBRegistry ");
	if (debug) System.out.print("DBUser("+getDefaultUser()+") ");
	if (debug) System.out.print("DBPass("+dsp_PassWord+") ");
	if (debug) System.out.print("PKPass("+dsp_PassWord+") ");
	if (debug) try {System.out.print("MailUs("+ readSize(0, keyVer)+")");} catch (Exception e){}
	if (debug) try {System.out.print("DBUser("+ readSize(1, keyVer)+")");} catch (Exception e){}
	if (debug) System.out.println();	
	return g_inited;
}

/**
 * Only data1 to data3 are checked; the certificate values data4 and data5 play no part.
 */
private static boolean keysExists (String keyVer) {	
	return ( SSValueExists(def_KValName, keyVer)
			|| SSValueExists (def_KValMail,keyVer)
			|| SSValueExists(def_KValDBUser, keyVer) );	
}
/**
 * Reads the two counts after the password string in data1 and uses them to validate and load data2
 * and data3 into the cache.
 */
public static synchronized boolean load() throws Exception{
	String keyVer = "\\4.0";
	boolean res = false;
	if (!keysExists(keyVer)){
		if (debug) System.out.println("DBRegistry - registry keys do no exist");
		return false;
	}
	try {
		byte[] bdata = readValData(def_KValName, keyVer);

		// A password written as null has length -1, read back here through sign extension and
		// clamped to 0; with the 2-byte prefix the counts then start at offset 2.
		int slen = readShort(bdata, 0);
		if (slen < 0)
			slen = 0;
		slen += 2; // to pos to count long
		int msize = readLong(bdata, slen); // read 4 bytes
		int dsize = readLong(bdata, slen+4);// read 4 bytes

		// The list is discarded; the call is made for its checks, since a missing data2 or a
		// length mismatch throws and makes load return false.
		readMailUsers (msize, keyVer);

		g_DBUserPass = readDBUserPass (dsize, keyVer);

		res = true;
	} catch (Exception e) {
		if (debug) System.out.println("DBRegistry - Failed to load defaults from registry " + e);
		if (debug) e.printStackTrace();
	}
	if (debug) System.out.println("DBRegistry.load() => " + res); 
	return res;
}

/**
 * Returns the cached table when keyVer is the same string object as the "\\4.0" literal passed by
 * the overloads; other versions are parsed from the registry, and any failure returns null.
 */
private static Hashtable loadDBUserPass (String keyVer) {

	if (keyVer == "\\4.0")
		return g_DBUserPass;

	if (keysExists(keyVer))
		try {
			byte[] bdata = readValData(def_KValName, keyVer);

			int slen = readShort(bdata, 0);
			if (slen < 0)
				slen = 0;
			slen += 2; // to pos to count long
			// Skips the mail count; only the database count is needed.
			readLong(bdata, slen); // read 4 bytes
			int dsize = readLong(bdata, slen+4);// read 4 bytes

			return readDBUserPass (dsize, keyVer); // TODO agrega o sobre escribe
		} catch (Exception e) {
			if (debug) System.out.println("DBRegistry - Failed to load defaults from registry " + e);
			if (debug) e.printStackTrace();
		}
	return null;
}

/**
 * data3 is a 2-byte count followed, for each entry, by a name string, a 2-byte length and that
 * many bytes of plain username and password.
 */
private static final Hashtable readDBUserPass (int dsize, String keyVer) throws Exception{
// TODO TOO CHECK ENCRIPTION
	Hashtable tab = null;

	byte[] bout = readValData(def_KValDBUser, keyVer);
	if (bout == null)
		throw new Exception("Internal error: could not read db users");
	if (bout.length != dsize)
		throw new Exception("Internal error: Registry is value "+def_KValDBUser+" "+ dsize + "<>" + bout.length);

	ByteArrayInputStream is = new ByteArrayInputStream(bout);
	int nusers = readShort(is);
	if (debug) System.out.println("DBRegistry - Loading "+ nusers + " DBUserInfo");
	// With zero entries the result is null rather than an empty table.
	if (nusers > 0)
	{
		tab = new Hashtable();
		for (int i=0;i < nusers;i++)
		{
			String dbna = readString(is);
			int vlen = readShort(is);
			byte[] vals = new byte[vlen];
			is.read(vals);
			// Each entry is encrypted again here so the table keeps the per-entry encrypted form
			// that fetchDBUserPass decrypts and saveDBUserPass decrypts before writing.
			vals = AgCrypto.RegEncrypt(vals);
			tab.put(dbna.toLowerCase(), vals);
			if (debug) System.out.println(" "+i +" - "+dbna);
		}
	}
	return tab;
}

/**
 * Reads a big-endian 4-byte int, for example 00 00 01 02 gives 258.
 */
private static int readLong(InputStream is) throws IOException {
	int val =  (is.read() & 0xff) << 24;
	val |= (is.read() & 0xff) << 16;
	val |= (is.read() & 0xff) << 8;
	val |= is.read() & 0xff;

	return val;
}

private static int readLong(byte[] is, int ofs) {
	int val =  (is[ofs] & 0xff) << 24;
	val |= (is[ofs+1] & 0xff) << 16;
	val |= (is[ofs+2] & 0xff) << 8;
	val |= is[ofs+3] & 0xff;

	return val;
}

/**
 * data2 is a 2-byte count followed by one string for each mail user, each turned into a POP3User.
 */
private static final Vector readMailUsers (int msize, String keyVer) throws Exception{
// TODO TOO CHECK ENCRIPTION
	Vector mailUsers = new Vector();
	byte[] bout = readValData(def_KValMail, keyVer);
	if (bout == null)
		throw new Exception("Internal error: could not read mail users");
	if (bout.length != msize)
		throw new Exception("Internal error: Registry is value "+def_KValMail+" "+ msize + "<>" + bout.length);

	ByteArrayInputStream is = new ByteArrayInputStream(bout);
	int nusers = readShort(is);
	if (debug) System.out.println("DBRegistry - Loading "+ nusers + " MailUsers");
	if (nusers > 0)
	{
		for (int i=0;i < nusers;i++)
		{
			String s = readString(is);
			if (debug) System.out.println(" "+i +" - "+s);
			mailUsers.addElement(new POP3User(s));
		}
	}
	return mailUsers;
}

/**
 * Big-endian 2-byte read; the first byte is not masked, so a read past the end gives a negative
 * value.
 */
private static int readShort(InputStream is) throws IOException {
	int val = is.read() << 8;
	val |= is.read() & 0xff; 

	return val;
}

/**
 * The first array byte is sign-extended, so a prefix of FF FF reads as -1, not 65535.
 */
private static int readShort(byte[] is, int ofs) throws IOException {
	int val = is[ofs] << 8;
	val |= is[ofs+1] & 0xff; 
	return val;
}

/**
 * The two counts are always the last 8 bytes of data1, whatever the password length. With an
 * 18-byte data1, loc 0 reads at offset 10 and loc 1 at offset 14.
 */
private static final int readSize (int loc, String keyVer) throws Exception{
	byte[] bval = readValData(def_KValName, keyVer);
	int slen = bval.length -8 + (loc * 4);
	return readLong(bval, slen);
}

/**
 * The prefix is a byte count, halved to give chars; each char is two bytes, high byte first. A
 * negative char count leaves the result null.
 */
private static String readString(InputStream is) throws IOException
{
	String s = null;
	int n = readShort(is) / 2;
	if (n == 0)		s = "";
	else if (n > 0)
	{
		char[] c = new char[n];

		for (int i=0;i < n;i++)
			c[i] = (char) readShort(is);

		s = new String(c);
	}

	return s;
}

/**
 * The offset is advanced 2 before each char, so the first char is read just after the 2-byte
 * prefix.
 */
private static String readString(byte[] is, int ofs) throws IOException	{
	String s = null;
	int n = readShort(is, ofs) / 2;
	if (n == 0)		s = "";
	else if (n > 0)
	{
		char[] c = new char[n];

		for (int i=0;i < n;i++) {
			ofs += 2;
			c[i] = (char) readShort(is, ofs);
		}
		s = new String(c);
	}
	return s;
}

/**
 * The key is opened read-only and closed even when decryption throws; the whole value is decrypted
 * before it is returned.
 */
private static final byte[] readValData(String valname, String keyVer) throws Exception {
	AgiRegKey rkSS = SSKeyOpen(false, false, keyVer); // Leer Registry
	try{
		byte[] data= rkSS.getBinaryValue(valname);
		return AgCrypto.RegDecrypt(data);
	}finally{
		rkSS.close();
	}
}

/**
 * Each entry is decrypted before writing, so data3 holds plain entries and only the whole value is
 * encrypted by writeValData. A null or empty table writes just the 2-byte count 0.
 */
private static final synchronized int saveDBUserPass(Hashtable DBUserPass, boolean bsavesize, String keyVer)throws Exception {
// TODO TOO CHECK ENCRIPTION
	int nusers = DBUserPass == null ? 0 : DBUserPass.size();
	if (debug) System.out.println("DBRegistry - Saving "+ nusers + " DBUserInfo");
	// saveInit runs before anything is built, because saveSize below needs data1 to exist.
	if (!g_initsave)
		saveInit(keyVer);

	ByteArrayOutputStream os = new ByteArrayOutputStream();
	writeShort(os, nusers);
	byte[] vals;
	if (nusers > 0)
	{
		Enumeration ks = DBUserPass.keys();
		while (ks.hasMoreElements())
		{
			String dbna = (String)ks.nextElement();
			// Keys are already stored lower-cased, so this lookup finds the same entry.
			vals = (byte[])DBUserPass.get(dbna.toLowerCase());
			vals = AgCrypto.RegDecrypt(vals);
			writeString(os, dbna);
			writeShort(os, vals.length);
			os.write(vals);
		}
	}
	byte[] bout = os.toByteArray();
	// The count in data1 is updated before data3 is written, so a failed data3 write leaves the
	// two out of step.
	if (bsavesize)
		saveSize(bout.length, loc_SizeDBUser, keyVer);

	writeValData(def_KValDBUser, bout, keyVer);
	return bout.length;
}

/**
 * The flag is set first so that the saveMailUsers and saveDBUserPass calls below skip saveInit and
 * do not call it again.
 */
private static synchronized boolean saveInit(String keyVer) throws Exception{
	try {
		
		byte[] bval;
		g_initsave = true;
		
		// data1 is created first, with zero counts, because the two saves below update their
		// counts inside it.
		if (!SSValueExists(def_KValName, keyVer)) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// initialize sets the cached password before its first save, so a registry being set
			// up with defaults gets "test" here.
			writeString(os, getPriKeyPwd()); // Default In null at this point so Read Default private key
			writeLong(os, 0); // space to write size of mail users
			writeLong(os, 0); // space to write size of db users
			bval = os.toByteArray();
			writeValData(def_KValName, bval, keyVer);
		}

		if (!SSValueExists(def_KValMail, keyVer))
			saveMailUsers(null, true, keyVer);

		if (!SSValueExists(def_KValDBUser, keyVer))
			saveDBUserPass(null, true, keyVer);

	} catch(Exception e) {
		g_initsave = false;
		if (debug) System.out.println("DBRegistry - Failed to init save: " + e);
		if (debug) e.printStackTrace();
	}
	return g_initsave;
}

/**
 * Each element is stored through its toString and read back as a POP3User; a null vector is saved
 * as an empty list.
 */
private static final synchronized int saveMailUsers(Vector mailUsers, boolean bsavesize, String keyVer) throws Exception {
// TODO TOO CHECK ENCRIPTION
	int nusers = mailUsers == null ? 0 : mailUsers.size();
	if (debug) System.out.println("DBRegistry - Saving "+ nusers + " MailUsers");
	if (!g_initsave)
		saveInit(keyVer);

	ByteArrayOutputStream os = new ByteArrayOutputStream();
	writeShort(os, nusers);
	for (int i = 0; i < nusers; i++)
		writeString(os, mailUsers.elementAt(i).toString());

	byte[] bout = os.toByteArray();
	if (bsavesize)
		saveSize(bout.length, loc_SizeMail, keyVer);

	writeValData(def_KValMail, bout, keyVer);
	return bout.length;
}

/**
 * Overwrites one count in place, at 8 bytes from the end plus 4 times loc, and writes data1 back,
 * so the password before it stays unchanged.
 */
private static final void saveSize(int size, int loc1, String keyVer) throws Exception {
	byte[] bval = readValData(def_KValName, keyVer);
	int slen = bval.length -8 + (loc1 * 4);
	writeLong(bval, slen, size);
	writeValData(def_KValName, bval, keyVer);
}

public static boolean setDefaultUser (String username, String password) throws Exception{
	return setDefaultUser(username, password, "\\4.0");
}

public static boolean setDefaultUser (String username, String password, String keyVer) throws Exception{
	return addDBUserPass(def_defaultDB, username, password, keyVer);
}

public static boolean setMailUsers (Vector users) throws Exception{
	return setMailUsers(users, "\\4.0");
}

/**
 * Errors are rethrown as RuntimeException carrying only the message text of the original.
 */
public static boolean setMailUsers (Vector users, String keyVer) throws Exception{
	boolean retval = false;
	try {
		int len = saveMailUsers(users, true, keyVer);
		if (users.size() == 0 || len > 0)
			retval = true;
	}
	catch (Exception e) {
		if (debug) System.out.println("DBRegistry - Failed to save mail users: "+ e);
		throw new RuntimeException(e.toString());
	}
	if (debug) System.out.println("DBRegistry - Add MailUser: " + retval);
	return retval;
}

/***
 * Stores the private key password under the default key version.
 */
public static boolean setPrikeyPwd(String prikeyPwd) throws Exception{
	return setPrikeyPwd(prikeyPwd,"\\4.0");
}

/**
 * The password length sets where the counts sit, so both counts are read from the end of the old
 * data1 and appended after the new string. For "ab" the new data1 is 6 bytes of string plus 8
 * bytes of counts.
 */
public static boolean setPrikeyPwd(String prikeyPwd, String keyVer) throws Exception{
// TODO CHECK ENCRIPTION
	boolean res = false;
	try {
		if (!g_initsave)
			saveInit(keyVer);
// TODO hmm what happen if there is not such values data2 & data3
		int msize = readSize(loc_SizeMail, keyVer); // read size of MailUsers
		int dsize = readSize(loc_SizeDBUser, keyVer);// read size of DBUsers

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		writeString(os, prikeyPwd);
		writeLong(os, msize);
		writeLong(os, dsize);

		writeValData(def_KValName, os.toByteArray(), keyVer);
		// Only the "\\4.0" cache is updated, matching what getPriKeyPwd() returns.
		if ("\\4.0".equals(keyVer))
			g_prikeyPwd = prikeyPwd;

		if (debug) System.out.println("DBRegistry - Set PriKeyPwd: {" + dsp_PassWord + "}");
		
	} catch (Exception e) {
		if (debug) System.out.println("DBRegistry - Failed to generate private key password: "+ e);
		throw e;
	}
	return true;
}

/**
 * The prefix is a byte count, so n bytes are skipped; a null or empty string has no bytes after
 * its prefix.
 */
private static void skipString(InputStream is) throws IOException {
	int n = readShort(is);
	if (n > 0)
		is.skip(n);
}

/**
 * Each byte becomes two bytes, low nibble first, each added to 0x40. For 0x3A the result is 0x4A
 * then 0x43.
 */
private static byte[] stretchBytes(byte[] bytes) {
	int len = bytes.length;
	byte[] newBytes = new byte[2 * len];
	int idx = 0;
	for (int i = 0; i < len;i++)
	{
		byte b = bytes[i];
		newBytes[idx++] = (byte) (0x40 + (b & 0xF));
		newBytes[idx++] = (byte) (0x40 + ((b >> 4) & 0xF));
	}
	return newBytes;
}

/**
 * Writes big-endian, the opposite of readLong.
 */
private static void writeLong(OutputStream os, int val) throws IOException {
	os.write(0xff & (val >> 24));
	os.write(0xff & (val >> 16));
	os.write(0xff & (val >> 8));
	os.write(0xff & val);
}

private static void writeLong(byte[] os, int ofs, int val) {
	os[ofs] = (byte) (0xff & (val >> 24));
	os[ofs+1] = (byte) (0xff & (val >> 16));
	os[ofs+2] = (byte) (0xff & (val >> 8));
	os[ofs+3] = (byte) (0xff & val);
}

private static void writeShort(OutputStream os, int val) throws IOException	{
	os.write(0xff & (val >> 8));
	os.write(0xff & val);
}

/**
 * The prefix is the byte count: null writes -1 (FF FF), an empty string writes 0, and "ab" writes
 * 00 04 00 61 00 62.
 */
private static void writeString(OutputStream os, String s) throws IOException {
	int n = s == null ? -1 : s.length();
	int x = n > 0 ? n * 2 : n; // Assuming that we are writing Java chars...
	writeShort(os, x);
	if (n > 0)
	{
		char[] c = new char[n];
		s.getChars(0, n, c, 0);
		for (int i=0;i < n;i++)
		{
			os.write(c[i] >> 8);
			os.write(c[i] & 0xFF);
		}
	}
}

/**
 * Opens with the create flag so a missing key is created, encrypts the whole value, and closes the
 * key even when the write fails.
 */
private static final void writeValData(String valname, byte[] valdata, String keyVer) throws Exception {
	AgiRegKey rkSS = SSKeyOpen(true, true, keyVer); // Leer Registry
	try{
		rkSS.setValue(valname,AgCrypto.RegEncrypt(valdata));
	}finally{
		rkSS.close();
	}
}}
