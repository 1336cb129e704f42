package com.syrorio.des.impl.model;

/**
 * No element of the model holds the position asked for.
 */
public class NotInElementException extends Exception {
}
