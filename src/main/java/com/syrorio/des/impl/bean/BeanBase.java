/*
 * Holds the info ID constant that BeanBaseDesc returns as its description ID.
 */
package com.syrorio.des.impl.bean;

public class BeanBase {
    public static final int BeanBaseInfo = 0;
}
