/*
 * Exposes the validator as the ValidateEJB command: each createCommandProcessor call returns a new
 * PvEJBValidator, and main runs one directly through AgoCommandLineProcessor.
 */
package com.syrorio.srvtools.deploy.ejb.validator;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

public class AgoValidateEJBCommand extends AgoCommandProcessorFactory
{
   /* KW string constants */
   protected static final String VALIDATE_EJB = "ValidateEJB";

   public AgiProcessor createCommandProcessor()
   {
      return new PvEJBValidator();
   }

   public String getCommandName()
   {
      return VALIDATE_EJB;
   }

   public static final void main(String[] cmdlineArgs)
   {
      AgoCommandLineProcessor.main(new PvEJBValidator(), cmdlineArgs);
   }
}
