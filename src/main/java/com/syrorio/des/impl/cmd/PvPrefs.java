package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * This class is the AGO command processor for the Prefs command, used to
 * store default values for the compilers.
 *
 * @see      com.syrorio.des.cmd.AgoProcessor
 *
 */
class PvPrefs extends AgoProcessor
{
   /**
    *  Returns an array of the arguments that the Prefs command accepts.
    *
    * @return     array of arguments
    */
   public AgoArgument[]  getArguments()
   {
      AgoArgument[]  args =
      {
         new AgoArgument( "f", AgoArgument.TYPE_METADATA ),   // preferences file
         new AgoArgument( "s", AgoArgument.TYPE_FILE ),   // save to file
         new AgoArgument( "l" ),      // list preferences
         new AgoArgument( "c", AgoArgument.TYPE_STRING ),   // compiler
         new AgoArgument( "d", AgoArgument.TYPE_STRING ),   // compiler directory
         new AgoArgument( "a", AgoArgument.TYPE_STRING ),   // compiler flags
         new AgoArgument( "g", AgoArgument.TYPE_STRING ),   // debug flags
         new AgoArgument( "t", AgoArgument.TYPE_STRING ),   // temp directory
         new AgoArgument( "r", AgoArgument.TYPE_STRING ),   // RMI2IIOP compiler in process
         new AgoArgument( "?" )   // only usage
      };

      return args;
   }

   /**
    * Returns command description, for help.
    */
   public String getCommandDescription()
   {
      return Resources.getIC().getString( Resources.PREFS_DESCRIPTION );
   }

   /**
    *  Runs the Prefs command, and either sets or prints out the current
    *  default values for the compiler options.
    *
    * @param args                 command line arguments
    * @return 0 when the command has run
    * @exception Exception if an unhandled exception occurs.
    */
   public int go( AgoArgument[] args )
      throws Exception
   {
      super.setArguments( args );

      File outfile = (File)getArgumentData( "s" );

      // Only one action runs per call, in this order of precedence: -s, then -l, then -r, then
      // setting compiler values.
      if ( outfile != null )
      {
         // If saving file specified, we want a detailed thing
         listPrefs( outfile );
      }
      else
      if ( hasSwitch( "l" ) )
      {
         listPrefs( null );
      }
      else 
      if ( hasSwitch( "r" ) )
      {
         // Boolean.valueOf yields true only for "true" in any case. Any other text is stored as
         // false without an error, unlike the check on -g.
         Preferences.getPreferences( "RMI_COMPILER" ).setValue( "RMI2IIOPCompilerInProc", Boolean.valueOf( (String)getArgumentData( "r" ) ) );
         m_display.displayMessage( Resources.getIC().buildMessage( Resources.SETTING_RMI, (String)getArgumentData( "r" ), null) );
         Preferences.savePreferences();
      }
      else
      {
         // otherwise, they are setting this thing
         MetaData       meta = (MetaData)getArgumentData( "f" );

         // When -f supplies a file, its metadata is merged as it stands, and -c, -d, -a, -t and -g
         // are ignored.
         if ( meta == null )
         {
            meta = new MetaData();
            MetaData   compilerMeta = new MetaData( "COMPILER" );

            meta.addChild( compilerMeta );

            compilerMeta.setValue( "COMPILER", (String)getArgumentData( "c" ) );
            compilerMeta.setValue( "CompilerDir", (String)getArgumentData( "d" ) );
            compilerMeta.setValue( "CompilerFlags", (String)getArgumentData( "a" ) );

            compilerMeta.setValue( "TempDir", (String)getArgumentData( "t" ) );

            String str = (String)getArgumentData( "g" );
            if ( str != null )
            {
               // -g accepts only true or false, ignoring case, and is stored as a boolean.
               if ( !str.equalsIgnoreCase( "true" ) &&
                    !str.equalsIgnoreCase( "false" ) )
               {
                  throw new AgoUsageException( Resources.getIC().buildMessage( Resources.ERR_TRUE_FALSE, "true", "false" ) );
               }
               compilerMeta.setValue( "DebugFlags", str.equalsIgnoreCase( "true" ) );
            }

            // A run that leaves compilerMeta without any values is a usage error, so an empty
            // COMPILER section is never merged.
            if ( compilerMeta.getValueCount() == 0 )
            {
               throw new AgoUsageException( Resources.getIC().getString( Resources.ERR_NO_PREFERENCES ) );
            }
         }
   
         setPrefs( meta );
      }

      return 0;
   }

   /**
    * List all preferences
    */
   private void listPrefs( File outfile ) throws Exception
   {
      MetaData meta = Preferences.getPreferences();

      OutputStream out;
      if ( outfile != null )
      {
         out = new FileOutputStream( outfile );
      }
      else
      {
         out = System.out;
      }

      // Save all preferences
      try
      {
         MetaDataStreamer.toStream( meta, out, null, 262144 );
      }
      finally
      {
         // Only a stream opened here is closed. System.out is left open for later output.
         if ( outfile != null )
         {
            out.close();
         }
      }
   }

   /**
    * Prints command usage
    *
    * @param out where to put output
    */
   public void printUsage( PrintStream out )
   {
      out.println( Resources.getIC().buildMessage( Resources.PREFS_USAGE, "Prefs", null ) );
   }

   /**
    * Store the new preferences
    */
   private void setPrefs( MetaData meta ) throws Exception
   {
      MetaData       existingMeta = Preferences.getPreferences();

      // Clear the type before merging into the stored preferences
      meta.setType( "" );

      // The merge goes into the stored preferences object, so savePreferences must come after it
      // to persist the change.
      MetaData.mergeMeta( meta, existingMeta, null );

      Preferences.savePreferences();
   }
}
