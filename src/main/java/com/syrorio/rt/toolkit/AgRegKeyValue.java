package com.syrorio.rt.toolkit;

/**
 * One value of a registry key, as the native enumeration fills it in.
 */
class AgRegKeyValue
{
	String valName;
	Object valData;
}
