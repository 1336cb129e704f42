package com.syrorio.des.impl.misc;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

/**
 * <b>Purpose:</b> AgEarValidator is a Factory for PvEarValidator processors. The <code>AgiProcessor</code> interface
 *                 is implemented by PvEarValidator.
 *
 * <br>
 */

public class AgEarValidator extends AgoCommandProcessorFactory {

  /**
   * Name under which this processor is registered and looked up as a command.
   */
  protected static final String VALIDATE_EAR = "ValidateEAR12";

  public AgiProcessor createCommandProcessor() {
    return (new PvEarValidator());
  }

  public String getCommandName() {
    return VALIDATE_EAR;
  }

  /**
   * Main method so, that this processor can be invoked from command line
   */
  public final static void main(String[] cmdlineArgs )  {
    // Runs a new PvEarValidator directly instead of going through createCommandProcessor.
    AgoCommandLineProcessor.main(new PvEarValidator(), cmdlineArgs);
  }
}
