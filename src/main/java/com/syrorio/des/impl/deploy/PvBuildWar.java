/*
 * Packs a project directory into a WAR archive and, when the d switch is set, deploys it by
 * running a DeployWAR command line through AgoCommandLineProcessor. go reads the arguments,
 * optionally redirects messages to an error file, then calls writeWARFile, which drains a stack of
 * directories through processDirectoryTree. That walk adds every regular file to the Archive and
 * collects JSP paths, which getDeplDescXML and getJSPServletEntry turn into a web.xml. For a full
 * deploy without the f switch, createDeplPlan builds a plan document from the first u entry, which
 * is written to a temporary file and passed to DeployWAR. The inherited m_display may be swapped
 * for m_errorFileDisplay, which go closes in its finally block.
 */
package com.syrorio.des.impl.deploy;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.FileMessageDisplay;
import com.syrorio.shr.util.Archive;
import com.syrorio.shr.util.JarDuplicateEntryException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Command processor for BuildWAR, relying on the inherited m_display, setArguments,
 * getArgumentData and hasSwitch from AgoProcessor.
 */
class PvBuildWar extends AgoProcessor {

    // Interface to the resources
	private AgoRsrcMgr m_ic = JSPJarResources.getIC();


    // Member to hold the failure message display
    private FileMessageDisplay m_errorFileDisplay;


    /**
     * Start of the generated web.xml: the web-app 2.2 DOCTYPE plus the opening root tag.
     * getDeplDescXML appends the servlet entries and then WAR_DEPL_DESC_XML_END.
     */
    private static final String WAR_DEPL_DESC_XML_BEGIN = 
        "<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.2//EN\" \"http://java.sun.com/j2ee/dtds/web-app_2_2.dtd\">\n" +
        "<web-app>\n";

    private static final String WAR_DEPL_DESC_XML_END = "</web-app>";

    /**
     * Per-JSP servlet template; getJSPServletEntry supplies the short file name for %1 and the
     * relative path for %2.
     */
    private static final String JSP_SERVLET_XML = 
        "<servlet>\n" +
        "<servlet-name>%1</servlet-name>\n" +
        "<jsp-file>%2</jsp-file>\n" +
        "</servlet>";

    /** Default constructor */
    public PvBuildWar() {}


    /**
     * Only the first urlList element is used, as the context root. For u "/app;/alt" the list is
     * ["/app","/alt"], so the plan gets one urls/el holding "/app". go calls this only when f is
     * absent, and a full deploy then requires u, so urlList is non-null here.
     */
    private Document createDeplPlan(ArrayList urlList) {
        Element dp = new Element("warJarOptions"); 
        Element warJar = new Element("warJar");
        dp.addContent(warJar);
        String contextRoot = (String)urlList.get(0);
        // An empty first element, as from u ";/x", leaves warJar with no urls element.
        if(contextRoot != null && contextRoot.length() > 0) {
            Element urlsElement = new Element("urls");
            Element urlElement = new Element("el");
            urlElement.setText(contextRoot);
            urlsElement.addContent(urlElement);
            warJar.addContent(urlsElement);
        }
        // DeployWAR validates its plan (BuildWAR passes no -x): the plan names its DTD
        return new Document(dp, new DocType("warJarOptions", "-//Syrorio//DTD J2EE WAR Deployment Plan//EN", "deploy_war.dtd"));
    }


    /**
     * Positions 0 to 2 are server, database and project directory for a full deploy; without d,
     * position 0 alone is the project directory.
     */
    public AgoArgument[] getArguments() {
        AgoArgument[] args =
        {
            new AgoArgument(0, AgoArgument.TYPE_STRING),
            new AgoArgument(1, AgoArgument.TYPE_STRING),
            new AgoArgument(2, AgoArgument.TYPE_STRING),
            new AgoArgument("u", AgoArgument.TYPE_STRING), 
            new AgoArgument("n", AgoArgument.TYPE_STRING),
            new AgoArgument("x"),
            new AgoArgument("o"),
            new AgoArgument("e", AgoArgument.TYPE_FILE),
            new AgoArgument("f", AgoArgument.TYPE_STRING),
            new AgoArgument("d"),
            new AgoArgument("?")
        };

        return args;
    }

    public String getCommandDescription() {
    	return JSPJarResources.getIC().getString(JSPJarResources.BUILD_WAR_DESC);
    }


    /**
     * Concatenates header, one servlet block per collected JSP in walk order, and footer. With an
     * empty list the result is a web-app element with no servlets.
     */
    private String getDeplDescXML(ArrayList jspFileNames)
    {
        AgoEditBuffer eb = new AgoEditBuffer();

        // First, the beginning stuff...
        eb.append(WAR_DEPL_DESC_XML_BEGIN);

        // Second, each <servlet>...
        int len = jspFileNames.size();
        for(int i = 0; i < len; ++i) {
            eb.append(getJSPServletEntry((String)jspFileNames.get(i)));
        }

        // Third, the web.xml ending stuff...
        eb.append(WAR_DEPL_DESC_XML_END);

        return eb.toString();
    }

    private String getJSPServletEntry(String jspFileName)
    {
        AgoEditBuffer xeb = new AgoEditBuffer(JSP_SERVLET_XML);

        // Strips a leading "./" so both the path and the derived name are relative to the WAR
        // root.
        if (jspFileName.startsWith("./"))
            jspFileName = jspFileName.substring(2);

        int lastSlash = jspFileName.lastIndexOf('/');

        String jspName;
        // For "./pages/a/login.jsp" the path becomes "pages/a/login.jsp" and the name "login.jsp";
        // a name without '/' is used whole.
        if (lastSlash == -1 || lastSlash == jspFileName.length())
            jspName = jspFileName;
        else
            jspName = jspFileName.substring(lastSlash + 1);

        String xlateArgs[] = { 
                               jspName,
                               jspFileName
                             };

        // Fills the template's markers from xlateArgs in order, name first and path second.
        xeb.translateBuffer(xlateArgs);
        return xeb.toString();
    }

    /**
     * Process the command given.
     */

    public int go( AgoArgument args[] ) throws Exception {
        int rc = 0;
        try {
            // No arguments at all shows usage and returns success without building anything.
            if (args.length == 0) {
                printUsage(System.out);
                return 0;
            }

            // Determine if it's a Usage command or a "regular" command
            for(int argIndex = 0; argIndex < args.length; ++argIndex) {
                // Any ? or h switch wins over the other arguments and only prints usage.
                if (args[argIndex] != null &&
                    args[argIndex].sw != null) {
                    if (args[argIndex].sw.equalsIgnoreCase("?") ||
                        args[argIndex].sw.equalsIgnoreCase("h")) {
                        printUsage(System.out);
                        return 0;
                    }
                }
            }

            // Set the arguments
            super.setArguments(args);

            // parse e argument
            File errorFile = (File)getArgumentData("e");
            // Messages go to the error file only when it initialises; otherwise m_display stays
            // the earlier display and the failure is reported there.
            if(errorFile != null) {
                // If an error file was given, reinitialize m_display so
                // that messages are written to that file.
                try {
                    // Delete any existing error file first.
                    errorFile.delete();

                    m_errorFileDisplay = new FileMessageDisplay();
                    m_errorFileDisplay.init(errorFile);
                    m_display = m_errorFileDisplay;
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    m_display.displayError(m_ic.getString(JSPJarResources.ERR_CREATING_ERROR_LOG));
                }
            }


            // With d, positions 0 and 1 become server and database and the project directory
            // shifts to position 2.
            boolean doFullDeploy = hasSwitch("d");


            // ---------------------------------------------------------------
            // Analyze and process the arguments...
            // ---------------------------------------------------------------

            // Determine the server
            String server = null;
            String database = null;
            if(doFullDeploy)
            {
                server = (String)getArgumentData(0);    // User can only "not" define the database on the
                if (server == null)                     // command line, if he just wants to build the war.
                    throw new AgoUsageException(m_ic.getString(JSPJarResources.ERR_JSP_DEPLOY_INPUT_DATA_NO_URLS));

                // Determine the database
                database = (String)getArgumentData(1);
                if (database == null)
                    throw new AgoUsageException(m_ic.getString(JSPJarResources.BUILD_JSP_JAR_USAGE));
            }


            // Determine the complete name of the project directory
			String projDir;
            if(doFullDeploy)
				projDir = (String)getArgumentData(2);
			else
				projDir = (String)getArgumentData(0);
            if(projDir == null)
				throw new AgoUsageException(m_ic.getString(JSPJarResources.ERR_NO_ROOTDIR));

			// Normalises separators and drops one trailing slash, so "C:\proj\" becomes "C:/proj".
			// processDirectoryTree depends on this when it cuts projDir.length() + 1 characters
			// from each path.
			projDir = projDir.replace('\\', '/');
			int term = projDir.lastIndexOf("/");
			int len = projDir.length();
            if(term == len - 1)
               projDir = projDir.substring(0, term);

            // -----------------------------------------------------------
            // For a full deploy, either a url or a deployment plan must
            // be specified. If neither is, throw an exception.
            // -----------------------------------------------------------
            String urlString = (String)getArgumentData("u");
            String providedDeplPlan = (String)getArgumentData("f");
            // Only a full deploy needs u or f; a build alone accepts neither.
            if(urlString == null && providedDeplPlan == null && doFullDeploy)
                throw new AgoUsageException(m_ic.getString(JSPJarResources.ERR_NO_URLS_OR_PLAN));

            // -----------------------------------------------------------
            // Determine the WAR file name
            // -----------------------------------------------------------
            String warFileName = (String)getArgumentData("n");
            // Without n the WAR goes to the path of a new temporary file named agw*.war in the
            // default temp directory.
            if(warFileName == null)
            {
                File tempWarFile = File.createTempFile("agw", ".war", null);
                warFileName  = tempWarFile.getPath();
            }

            // -----------------------------------------------------------
            // If the urlString was passed, parse the contextRoot and 
            // build up the urlList.
            // -----------------------------------------------------------
            ArrayList urlList = null;
            if(urlString != null)
            {
                urlList = new ArrayList();
                // Splits on every ';' by repeatedly cutting the front off urlString: "a;b;c" gives
                // ["a","b","c"], and a trailing ';' adds an empty final element.
                for(int sem = urlString.indexOf(";"); sem != -1; sem = urlString.indexOf(";"))
                {
                    urlList.add(urlString.substring(0, sem));
                    urlString = urlString.substring(sem+1);
                }
                urlList.add(urlString);
            }

            // -----------------------------------------------------------
            // Determine whether a web.xml file is to be created
            // -----------------------------------------------------------
            boolean doCreateWebXML = !hasSwitch("x");

            // -----------------------------------------------------------
            // Determine whether an existing data object can be replaced
            // -----------------------------------------------------------
            boolean doOverwrite = hasSwitch("o");


            // Passed on to DeployWAR as -i, like U and P below as -U and -P, only when present.
            boolean doIgnoreErrors = hasSwitch("i");

            // define a username and password if specified
            String username = (String)getArgumentData("U");
            String password = (String)getArgumentData("P");

            // ---------------------------------------------------------------
            // Build the WAR file
            // ---------------------------------------------------------------
            try {
                // Printed to System.out even when an error file replaces m_display.
                System.out.println("Creating WARFile :" + warFileName);
                // The WAR is written before any deployment, so it exists even if deployment later
                // fails.
                writeWARFile(projDir, warFileName, doCreateWebXML);
            }
            catch(IOException ioe2) {
                m_display.displayError(ioe2);
                return -1;
            }


            if(doFullDeploy)
            {
                // ---------------------------------------------------------------
                // If a deployment description was not provided, create a temporary
                // one now.
                // ---------------------------------------------------------------
                String deplPlanFileName = null;
                // Without f a plan is built from the u context root and written to a temporary
                // depl-plan*.xml file.
                if(providedDeplPlan == null)
                {
                    // Create the deployment plan as a temporary file....
					Document deplPlanDoc = createDeplPlan(urlList);
                    File tempFile = File.createTempFile("depl-plan", ".xml", null);
                    try {
                        FileOutputStream tempFileOutputStream = 
                            new FileOutputStream(tempFile);
                        // The inner finally closes the stream even when output fails; an
                        // IOException from writing or closing is reported and returns -1.
                        try {
						XMLOutputter xout = new XMLOutputter();
						xout.setNewlines(true);
						xout.output(deplPlanDoc, tempFileOutputStream);
                        }
                        finally {
                            tempFileOutputStream.close();
                        }
                    }
                    catch(IOException ex) {
                        m_display.displayError(ex);
                        return -1;
                    }
                    deplPlanFileName = tempFile.getPath();
                }
                else {
                    deplPlanFileName = providedDeplPlan;
                }


                // Begin deployment....
                final int MAX_DEPLOY_WAR_ARGS = 11;
                // Slots are filled in order and argCount tracks how many were used.
                String[] deployWARArgs = new String[MAX_DEPLOY_WAR_ARGS];
                int argCount = 0;
                deployWARArgs[argCount++] = "DeployWAR";
                deployWARArgs[argCount++] = server;
                deployWARArgs[argCount++] = database;
                deployWARArgs[argCount++] = warFileName;
                deployWARArgs[argCount++] = "-f";
                deployWARArgs[argCount++] = deplPlanFileName;

                if(username != null) {
                    deployWARArgs[argCount++] = "-U";
                    deployWARArgs[argCount++] = username;
                }
                if(password != null) {
                    deployWARArgs[argCount++] = "-P";
                    deployWARArgs[argCount++] = password;
                }
                if(doOverwrite)
                    deployWARArgs[argCount++] = "-o";

                if(doIgnoreErrors)
                    deployWARArgs[argCount++] = "-i";

                // Copies only the filled slots so the processor never sees trailing nulls.
                String[] realArgs = new String[argCount];
                System.arraycopy(deployWARArgs, 0, realArgs, 0, argCount);

                AgoCommandLineProcessor cmdLineProc = new AgoCommandLineProcessor();
                // DeployWAR's return code becomes this command's result.
                rc = cmdLineProc.processCommand(realArgs, m_display);
            }
        }
        // We want to capture any and all failures, but we really don't want
        // the message display perturbed if we're writing to a file. And if
        // we do finally throw the exception, then we need to close that file.
        catch(Exception ex) {
            // When messages go to the error file the exception is logged there; otherwise its
            // stack trace is printed. It is rethrown either way.
            if(m_errorFileDisplay == m_display) {
                m_display.displayError(ex);
            }
            else {
                ex.printStackTrace();
            }
            throw ex;
        }
        finally {
            // Closing here covers normal return, early returns and exceptions; close failures are
            // ignored so they cannot mask the outcome.
            if(m_errorFileDisplay != null) {
                try {
                    m_errorFileDisplay.close();
                    m_errorFileDisplay = null;
                }
                catch(Exception ex) {}
            }
        }
        return rc;
    }

    public void printUsage(PrintStream out) {
    	out.println(JSPJarResources.getIC().buildMessage(JSPJarResources.BUILD_WAR_USAGE,
    															"BuildWAR", null));
    }





    private void processDirectoryTree(String projDir, ArrayList toDoList, ArrayList jspFileNames, Archive arch)
        throws IOException
    {
		int pdl = projDir.length();

		int sz = toDoList.size();
        if(sz == 0) {
            return;
        }

        File dir = (File)toDoList.remove(sz - 1);

        // Popped entries that are not directories are skipped without error.
        if (dir != null && dir.isDirectory()) {
            String dirName = dir.getPath();
			dirName = dirName.replace('\\', '/');
			if(!dirName.endsWith("/"))
				dirName += '/';
            String[] fileList = dir.list();
            // list() returns null when the directory cannot be read; the walk stops with an
            // IOException naming it.
            if (fileList == null)
                throw new IOException(dir.getPath());
            int c = fileList.length;
            for(int i = 0; i < c; ++i) {

				String fileName = dirName + fileList[i];
				File file = new File(fileName);
				fileName = fileName.replace('\\', '/');
				// Makes the name relative to projDir: with projDir "/p", "/p/web/x.jsp" becomes
				// "web/x.jsp". The JSP check runs before the directory check, so a directory
				// ending in ".jsp" is also recorded.
				fileName = fileName.substring(pdl + 1);

				if(fileName.endsWith(".jsp") || fileName.endsWith(".JSP"))
					jspFileNames.add(fileName);

				fileName = null;

				if (file.isDirectory()) {
					toDoList.add(file);
					continue;
				} 

                // The archive folder is the parent made relative the same way; a file directly in
                // "/p" has parent "/p", not longer than pdl, so it goes to the archive root "".
                String path = file.getParent();
				path = path.replace('\\', '/');
				if(path.length() > pdl)
					path = path.substring(pdl + 1);
				else
					path = "";

				// A file that vanishes or cannot be opened is reported as a status message and the
				// walk continues with the next entry.
				try {
					arch.add(file, path, true);
				} catch (FileNotFoundException e) {
					AgoEditBuffer ebt = new AgoEditBuffer(m_ic.getString(JSPJarResources.ERR_NO_ROOTDIR));
					String xargs[] = { file.getPath() };
					ebt.translateBuffer(xargs);
					m_display.displayStatus(ebt.toString());
				}
			}
		}
    }



    private void writeWARFile(String projDir, String warFileName, boolean doCreateWebXML)
        throws IOException, AgoUsageException
    {
	    // Generate the warfile
	    Archive arch = new Archive();

	    ArrayList toDoList = new ArrayList();

	    File projDirFile = new File(projDir);
	    // Rejects a missing or non-directory project path before anything is written.
	    if (!projDirFile.isDirectory()) {
		throw new AgoUsageException(m_ic.buildMessage(JSPJarResources.ERR_INVALID_PROJ_DIR,
															  projDir, null));
	    }

	    toDoList.add(projDirFile);

	    ArrayList jspFileNames = new ArrayList();

	    // Runs processDirectoryTree at least once; the seeded projDirFile guarantees the first
	    // call has work.
	    do {
		    processDirectoryTree(projDir, toDoList, jspFileNames, arch);
	    } while (toDoList.size() > 0);


	    // Skipped with the x switch; a duplicate web.xml entry, such as one already in the
	    // project's WEB-INF, keeps the existing entry and only prints the stack trace.
	    if(doCreateWebXML ){
		  String ddstr = getDeplDescXML(jspFileNames);		
                try
                {
                    arch.add(ddstr, "web.xml", "WEB-INF", true);
                }
                catch(JarDuplicateEntryException jde) {
		  jde.printStackTrace();
                }
	    }

	    File wf = new File(warFileName);
	    // Nothing reaches warFileName until the whole tree and web.xml are in the archive.
	    arch.write(wf);
    }

}
