package com.syrorio.des.impl.agentcodegen;

import com.syrorio.des.impl.codegen.AgiCodeGen;
import com.syrorio.des.impl.codegen.AgiCodeGenContainer;
import com.syrorio.des.impl.codegen.AgoCodeGenerator;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MetaData;

import java.net.URL;

/**
 * The agent (business object) generator as far as this tree holds it: the Builder writes out and
 * compiles an agent that holds its whole source (WHOLECODE, as ImportSource stores it), and the
 * trigger helper below. Generating the parts of a designed agent is the designer's, which is not in
 * this tree: such an agent is reported as not generated.
 */
public class AgentGenerator extends AgoCodeGenerator {
	protected String getBaseClassName() {
		return Object.class.getName();
	}

	protected String getObjectTypeName() {
		return "Agent";
	}

	public void addGeneratedCode() throws Exception {
		throw new AgoException("The parts of a designed agent are not generated here: " + m_name);
	}

	public String getValueSyntax(String control, int colid, String type, Object clientData) {
		return null;
	}

	/** An agent whose metadata names no code generation class is described by CgAgent. */
	public AgiCodeGen instantiateCodeGen(MetaData instanceMeta, AgiCodeGenContainer parent, URL imagePrefix) throws Exception {
		if (instanceMeta.getStringValue("CodeGenClass", "").length() > 0)
			return super.instantiateCodeGen(instanceMeta, parent, imagePrefix);
		CgAgent codegen = new CgAgent();
		codegen.setWebbaseURL(imagePrefix);
		codegen.setup(instanceMeta, this, parent);
		return codegen;
	}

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
