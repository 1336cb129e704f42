package com.syrorio.rt.gui;

import java.awt.Font;

/**
 * A font named by its family, style and size, as design metadata and generated code give it.
 */
public class AgoFontIdentifier extends Font {
	public AgoFontIdentifier(String name, int style, int size) {
		super(name, style, size);
	}
}
