package com.syrorio.rt.inspector;

/**
 * Stand-in for the property inspector's per-edit helper (part of the designer GUI host, which is
 * not in this source tree): the inspector hands it to the edited object with each edit.
 */
public class PropertyEditorHelper {
}
