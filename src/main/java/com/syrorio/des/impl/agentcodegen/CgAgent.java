package com.syrorio.des.impl.agentcodegen;

import com.syrorio.des.impl.codegen.AgoCodeGen;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MetaData;

import java.io.PrintStream;

/**
 * The code generator description of a business object (agent): its description file
 * (CgAgent.mdb) holds the trigger templates, Ids 28 to 35, that BusobjHelper copies into a
 * business object's metadata.
 */
public class CgAgent extends AgoCodeGen {
	/** The description entry of the agent itself. */
	public static final int AGENT_INFO = 1;

	/** The description ships on the class path beside this class. */
	protected String getDescFileDirectory() {
		return "com/syrorio/des/impl/agentcodegen/";
	}

	protected String getDescFileName() {
		return "CgAgent.mdb";
	}

	protected int getDescInfoID() {
		return AGENT_INFO;
	}

	/** The entry of the description with that id. */
	public MetaData getMetaData(int id) throws AgoException {
		return findMetaData(id);
	}

	public void outputPropertyInit(String indent, String parentName, String name, PrintStream out) {
		// an agent has no properties to initialise
	}
}
