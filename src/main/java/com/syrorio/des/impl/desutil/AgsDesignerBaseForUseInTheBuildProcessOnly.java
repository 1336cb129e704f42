package com.syrorio.des.impl.desutil;

/**
 * Methods that must be implemented by the interface between the Agent Designer
 * which is not used during the Build Process and the Agent Designer which is
 * used during the Build Process.
 *
 */
public interface AgsDesignerBaseForUseInTheBuildProcessOnly
{
   /**
    * Saves any unsaved changes to the agent being edited.
    *
    * @param bRegister
    *           specifies whether the agent is to be registered
    * @return a Boolean specifying whether the save was completed successfully
    */
   boolean doSaveWithOptionalCompile(boolean bRegister);

   /**
    * Checks if any unsaved changes exist for the agent being edited and, if
    * so, prompts the user to save such changes. The agent is then closed and
    * the Agent Designer quit.
    */
   void quitDesigner();

   /**
    * When the 'Debug|SilverStream Server' option in the Agent Designer menu
    * is selected, the properties of the agent being edited must be updated
    * (e.g., the Debug Agent property must be set to the appropriate value),
    * the agent must be saved (including registered version),
    * and the Agent Designer must be quit. In this version of the Agent
    * Designer, these three steps will always be taken.
    * In addition, under certain circumstances, the
    * Agent Designer and/or the Forms Designer will close components it uses,
    * including the connection to the Development Server.
    * <br>
    * The updateProperties() method checks for the conditions under which it
    * is necessary to <i>neither</i> save the agent nor quit the Agent
    * Designer. These conditions are:
    * <ul><li>The 'Debug|Emulation' option is checked.
    * <li>The 'Debug|SilverStream Server' option is checked AND
    * <ul><li>No changes have been made to the agent during this
    * edit session.
    *     <li>No changes have been made to the agent's properties
    * (only the Debug Agent property), and the user has previously
    * saved the agent by choosing 'Debug|SilverStream Server'.
    *     <li>The user has chosen 'File|Save Agent As' to save the
    * agent to a different location and/or to create a new version.
    *     <li>The 'Debug|SilverStream Server' option is checked AND
    * the agent has been saved (not necessarily compiled and registered)
    * since the last 'Debug|Emulation' execution.
    * </ul>
    * </ul><br>
    * If the conditions above are not met, the updateProperties() method
    * sets the value of the Debug Agent property to the correct
    * value, saves and registers the agent, and quits the Agent Designer.
    */
   void updateProperties();
}
