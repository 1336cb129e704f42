/*
 * A command-line processor that takes an EJB jar and a deployment plan as positional file
 * arguments, plus an optional -v verbosity level. go stores the parsed arguments first, so that
 * getArgumentData and hasSwitch can read them. It then parses the plan, stops early for a missing
 * plan or an EJB 1.1 plan, and otherwise passes both files to AgoEJBValidator.validate.
 */
package com.syrorio.srvtools.deploy.ejb.validator;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.srvtools.deploy.DeployUtil;

import java.io.File;
import java.io.PrintStream;

import org.jdom.DocType;
import org.jdom.Document;

class PvEJBValidator extends AgoProcessor {
    private AgoRsrcMgr m_ic = ValidatorRsrc.getIC();
    private int m_verboseLevel;

    public PvEJBValidator() {}

    /**
     * Positions 0 and 1 are the jar and the plan; "v" takes an integer and "?" takes no value.
     */
    public AgoArgument[] getArguments() {
        AgoArgument args[] = {
            new AgoArgument(0, AgoArgument.TYPE_FILE),
            new AgoArgument(1, AgoArgument.TYPE_FILE),
            new AgoArgument("v", AgoArgument.TYPE_INTEGER), new AgoArgument("?")
        };

        return args;
    }

    public String getCommandDescription() {
        return m_ic.getString(ValidatorRsrc.VALIDATE_EJB_DESCRIPTION);
    }

    /**
     * Returns -1 when the plan cannot be parsed, 31294 when the plan's DOCTYPE names an EJB 1.1
     * DTD, and 0 after validation has run.
     */
    public int go(AgoArgument[] args) throws Exception {
        super.setArguments(args);

        Integer verboseLevelInteger = (Integer) getArgumentData("v");
        // Without -v the level is 0.
        m_verboseLevel = (verboseLevelInteger == null) ? 0 : verboseLevelInteger.intValue();

        File ejbJarFile = (File) getArgumentData(0);
        if (ejbJarFile == null) {
            throw new AgoUsageException(m_ic.buildMessage(ValidatorRsrc.MISSING_FILE_ERR, "ejb jar", null));
        }

        File dpFile = (File) getArgumentData(1);
        if (dpFile == null) {
            throw new AgoUsageException(
                m_ic.buildMessage(ValidatorRsrc.MISSING_FILE_ERR, "deployment plan", null));
        }

        // If the dp file cannot be read, abort.
        // If the dp file is an EJB 1.1 deployment plan, stop here.
        if (dpFile != null) {
            // Passes false as the second argument whenever the x switch is present.
            Document doc = DeployUtil.parseXMLFile(dpFile, !hasSwitch("x"));

            if (doc == null) {
                System.out.println(
                    "Validation aborted: the deployment plan file "
                        + dpFile
                        + " is missing.");
                return -1;
            } else {
                DocType type = doc.getDocType();

                if (type != null) {
                    String systemId = type.getSystemID();

                    // The system ID must equal one of the two names exactly. A plan with no
                    // DOCTYPE goes on to full validation.
                    if ("deploy-ejb_1_1.dtd".equals(systemId) || "deploy-ejb.dtd".equals(systemId)) {
                        System.out.println("An EJB11 jar was detected. Trying to validate it...");
                        return 31294;
                    }
                }
            }
        }

        // m_display comes from AgoProcessor and is passed through to the validator.
        AgoEJBValidator.validate(m_display, ejbJarFile, dpFile, m_verboseLevel);
        return 0;
    }

    public void printUsage(PrintStream out) {
        out.println(m_ic.buildMessage(ValidatorRsrc.VALIDATE_EJB_USAGE, "ValidateEJB", null));
    }
}
