package com.syrorio.des.ui.designerbase;

import com.syrorio.des.impl.codegen.AgoCodeGenerator;
import com.syrorio.des.impl.desutil.AgsDesignerBaseForUseInTheBuildProcessOnly;
import com.syrorio.rt.application.AgsSubprogram;
import com.syrorio.shr.util.CompileCache;
import com.syrorio.rt.util.MetaData;

/**
 * The base of the designer subprograms (form, view, page designers): each edits one design
 * object's metadata and generates its class. The designers themselves are not in this source tree.
 */
public abstract class AgsDesignerBase extends AgsSubprogram implements AgsDesignerBaseForUseInTheBuildProcessOnly {
	/** The design object's metadata. */
	public abstract MetaData getMetaData();

	/** The classes that the designed class extends. */
	public abstract String[] getBaseClasses();

	/** The designer that owns this one (itself for a top-level designer). */
	public abstract AgsDesignerBase getOwnerSubprogram();

	/** The code generator of the designed class, or null. */
	public abstract AgoCodeGenerator getGenerator();

	/** The cache that the designed class is compiled into. */
	public abstract CompileCache getCompileCache();
}
