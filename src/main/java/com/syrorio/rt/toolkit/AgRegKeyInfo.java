package com.syrorio.rt.toolkit;

/**
 * What the registry reports about a key: its counts of values and subkeys and the longest name
 * and data lengths, as the native query fills them in.
 */
class AgRegKeyInfo
{
	int numSubKeys;
	int maxSubKeyName;
	int numValues;
	int maxValName;
	int maxValData;
}
