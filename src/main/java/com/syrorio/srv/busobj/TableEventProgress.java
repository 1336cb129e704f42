package com.syrorio.srv.busobj;

/**
 * What a table's listeners were told before a transaction began, handed back to them when it
 * ends; the table that fires the events makes and reads it.
 */
public class TableEventProgress
{
}
