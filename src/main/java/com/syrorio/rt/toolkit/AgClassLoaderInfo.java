package com.syrorio.rt.toolkit;

import java.security.cert.Certificate;

/**
 * One class for an AgClassLoader: its raw bytes, the certificates it was signed with, and the
 * class once defined.
 */
public class AgClassLoaderInfo
{
	public byte[] rawdata;
	public Certificate[] certificates;
	public Class clsdata;
}
