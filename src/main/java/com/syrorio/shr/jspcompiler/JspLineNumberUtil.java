package com.syrorio.shr.jspcompiler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Maps lines of a Java file that JSPCompilerBase generated back to the lines of its JSP page,
 * through the "// jsp:N" marks that precede each generated chunk.
 */
public final class JspLineNumberUtil
{
    private JspLineNumberUtil()
    {
    }

    /**
     * For each Java line number, the JSP line (as text) of the nearest mark above it, or "?" when
     * no mark precedes it.
     */
    public static String[] getJspSourceLineNumbers(File javaFile, int[] javaLines) throws IOException
    {
        ArrayList marks = new ArrayList();
        BufferedReader in = new BufferedReader(new FileReader(javaFile));
        try {
            String current = "?";
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("// jsp:"))
                    current = line.substring(7).trim();
                marks.add(current);
            }
        } finally {
            in.close();
        }
        String[] result = new String[javaLines.length];
        for (int i = 0; i < javaLines.length; i++) {
            int index = javaLines[i] - 1;
            result[i] = index >= 0 && index < marks.size() ? (String) marks.get(index) : "?";
        }
        return result;
    }
}
