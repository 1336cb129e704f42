package com.syrorio.rt.util;

/**
 * Decides which menu commands an event poster hands on. Posters take it as an argument; no
 * caller asks it anything yet.
 */
public interface AgiCommandFilter {
}
