package com.syrorio.des.impl.agentcodegen;

import com.syrorio.rt.util.MetaData;

/**
 * The agent (business object) generator's part that other tools call. The generator itself is
 * not in this source tree: the Builder reports agents as having no code generator.
 */
public class AgentGenerator {
	/**
	 * Adds the trigger of that index to the business object's metadata, as a "TRIGGER" child
	 * named after the trigger's listener and copied from the description's template, unless the
	 * business object has it already.
	 */
	public static void createTriggerMetaData(MetaData busobj, MetaData template, int index) {
		String name = PvAgentConstants.m_interfaceNames[index];
		if (busobj.findChild("TRIGGER", "Name", name) != null)
			return;
		MetaData trigger = template == null ? new MetaData("TRIGGER") : (MetaData) template.clone();
		trigger.setType("TRIGGER");
		trigger.deleteProperty("Id");
		trigger.setValue("Name", name);
		busobj.addChild(trigger);
	}
}
