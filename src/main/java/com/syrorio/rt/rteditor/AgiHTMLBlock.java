package com.syrorio.rt.rteditor;

/**
 * A block of the HTML editor's document: the units of a paragraph or a table cell.
 */
public interface AgiHTMLBlock {
}
