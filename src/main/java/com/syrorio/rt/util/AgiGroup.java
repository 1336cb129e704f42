package com.syrorio.rt.util;

/**
 * A group known to the server's security.
 */
public interface AgiGroup {
}
