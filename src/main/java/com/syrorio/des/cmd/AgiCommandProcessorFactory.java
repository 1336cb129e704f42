package com.syrorio.des.cmd;

/**
 * Describes one command and creates a fresh processor for it on each call to
 * createCommandProcessor().
 */
public interface AgiCommandProcessorFactory {

    /**
     *	Returns the name of the command (e.g. "Export") 
     */
    public String getCommandName();
    
    /**
     *	Returns a short one-line explanation of the command's purpose 
     */
    public String getCommandDescription();

    /** 
     *	Returns a new instance of the command processor
     */
    public AgiProcessor createCommandProcessor();
}
