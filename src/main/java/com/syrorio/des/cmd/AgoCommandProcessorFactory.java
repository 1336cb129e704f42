package com.syrorio.des.cmd;

/**
 * The abstract class which all the AgiCommandProcessorFactory objects are derived
 * from.
 */
public abstract class AgoCommandProcessorFactory implements AgiCommandProcessorFactory {

	/** 
	 * Instantiate and return an instance of the command processors.
	 * @return The AgiProcessor object.
	 */
	public abstract AgiProcessor createCommandProcessor();

	/** 
	 * @return Command description
	 */
	public String getCommandDescription() {
		// A fresh processor is built just to read its description, so each call costs one
		// instantiation.
		AgiProcessor proc = createCommandProcessor();
		return proc.getCommandDescription();
	}

	/** 
	 * This method should be implemented so that it returns the generic name 
	 * of the command.
	 * @return A string which represents the command name processed by the
	 * command processor.  This method is used by the command line and console to 
	 * find the correct command processor given command line/console input.
	 */
	public abstract String getCommandName();

	/** 
	 * Return an instance of the command processor 
	 */
	public final AgiProcessor getCommandProcessor() {
		// This method is final and returns a new instance on every call, so no processor is
		// reused.
		return createCommandProcessor();
	}
}
