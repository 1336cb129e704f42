package com.syrorio.shr.page;

/**
 * A drop-down choice: a one-row SELECT from which one item is chosen.
 */
public class AgpChoice extends AgpListBase {
	static final long serialVersionUID = 2113532707314080547L;

	public AgpChoice() {
		super();
		setTagName("SELECT");
	}

	public String getPrefix() {
		return "Choice";
	}
}
