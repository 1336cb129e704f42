package com.syrorio.srv.ambry;

/**
 * The webbases' garbage collection counter, held in AmbryWebbase.g_gccount.
 */
class AmbryGCCount
{
}
