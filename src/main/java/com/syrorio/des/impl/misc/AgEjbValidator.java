package com.syrorio.des.impl.misc;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

/**
 * <b>Purpose:</b> Factory for generating PvEjbValidator processors. The <code>AgiProcessor</code> interface
 *                 is implemented by PvEjbValidator.
 *
 * <br>
 */

public class AgEjbValidator extends AgoCommandProcessorFactory {

  /**
   * Name under which this processor is registered and looked up as a command.
   */
  protected static final String VALIDATE_EJB = "ValidateEJB11";

  public AgiProcessor createCommandProcessor() {
    return (new PvEjbValidator());
  }

  public String getCommandName() {
    return VALIDATE_EJB;
  }

    /**
   * Main method so, that this processor can be invoked from command line
   */
  public final static void main(String [] cmdlineArgs )  {
       // Runs a new PvEjbValidator directly instead of going through createCommandProcessor.
       AgoCommandLineProcessor.main(new PvEjbValidator(), cmdlineArgs);
  }
}
