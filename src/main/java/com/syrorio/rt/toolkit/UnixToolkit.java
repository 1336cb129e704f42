package com.syrorio.rt.toolkit;

/**
 * Unix implementation of the toolkit. The environment-variable calls go through the agcrypto_jni
 * native library, and the registry calls go through AgRegMeta.
 */
class UnixToolkit extends AgToolkit {

	private static boolean bhaveNative = false;

	/**
	 * Loads the native library on first use. Each method that calls a native method must call this
	 * first. A load failure is rethrown as a RuntimeException that carries the original error
	 * text.
	 */
	static void checkNativeCall() throws RuntimeException {
		if (!bhaveNative) {
			try {
				System.loadLibrary("agcrypto_jni");
			} catch (Throwable e) {
				throw new RuntimeException(
						getToolkitName()
								+ " native call error: "
								+ e);
			}
			// The flag is set only after a successful load, so a failed load is tried again on the
			// next call.
			bhaveNative = true;
		}
	}
	/**
	 * Looks up the given environment variable and, if it is defined,
	 * replaces the contents of the buffer with its value.
	 * @return true if the variable was found, false otherwise
	 */
	public boolean getEnvironmentVariable(String variableName, StringBuffer value, int size) {
		checkNativeCall();
		byte[] buf = natGetEnvironmentVariable(variableName,size);
		if(buf != null){
			// The whole buffer is replaced, and it is left untouched when the variable is not
			// found. The bytes are decoded with the platform default charset.
			value.replace(0, value.length(), new String(buf));
		}
		return buf != null;
	}

	/**
	 * @see AgiRegistry
	 * Return the specified registry from the AgRegMeta class
	 */
	public AgiRegKey getRootKey(int sysdef) {
		return AgRegMeta.getRootKey(sysdef);
	}

	public static String getToolkitName() {
		return null;
	}

	static native byte[] natGetEnvironmentVariable(String variableName,int size);
	static native void natSetEnvironmentVariable(String name);

	/**
	 * @see AgiRegistry
	 * Returns new AgiRegKey object
	 */
	public AgiRegKey openRegKey(
		AgiRegKey parent,
		String subkeyname,
		int rightsrequested)
		{
		// The parent must be an AgRegMeta; any other AgiRegKey implementation throws
		// ClassCastException here.
		return new AgRegMeta((AgRegMeta)parent,subkeyname,rightsrequested);
		}

	/**
	 * @see AgiRegistry
	 * Opens the given subkey below the specified root key.
	 */
	public AgiRegKey openRegKey(
		String subKey,
		int sysDefKey,
		int access)
		throws Exception{
		return AgRegMeta.openRegKey(subKey,sysDefKey,access);
	}

	/**
	 * This method sets the environment variable.
	 * @param  name     a <code>String</code> representing the
	 * 		    environment variable to set
	 */
	public void setEnvironmentVariable(String name, String value) {
		checkNativeCall();
		if(name != null){
			// The native side receives one "name=value" string. A null value gives "name=", and a
			// null name sets nothing.
			name += "=";
			if(value != null){
				name += value;
			}
			natSetEnvironmentVariable(name);
		}
	}
}
