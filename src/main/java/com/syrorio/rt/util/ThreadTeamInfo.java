package com.syrorio.rt.util;

/**
 * The data one task of a ThreadTeamManager works on; the task decides what it holds.
 */
public interface ThreadTeamInfo
{
}
