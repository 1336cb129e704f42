package com.syrorio.rts.exprbuild;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.TreeNode;
import com.syrorio.rts.expreval.ExprName;
import com.syrorio.rts.expreval.TreeExpression;

/**
 * Utility methods for use with Metadata when building expressions.
 *
 */
public final class ExprMetaUtil {
    /**
     * Accepted depType values for updateExpression. Any other value, DEPENDS_NONE included, stores
     * no dependency data on the node.
     */
    public static final int DEPENDS_NONE = 0; // No dependencies
    public static final int DEPENDS_BYTE_ARRAY = 1; // int[] ExpressionDependencies (column ids)
    public static final int DEPENDS_STRING_ARRAY = 2; // String[] ExpressionDependencies
    public static final int DEPENDS_SUB_NODES = 3; // DEPENDS node under the expression node (entries may have InAggregate true)
    
    /**
     * Return the metadata for an expression.
     * 
     * @param pageMeta The page metadata.
     * @param exprName The expression name.
     * @return The exression metadata node, null if not found.
     */
    public static MetaData getExpressionMeta(MetaData pageMeta, String exprName) {
        // Looks up by node type and Name value, the same pair that outputExpression writes, so the
        // two stay in step.
        return pageMeta.findChild("EXPRESSION", "Name", exprName);
    }
    
    /**
     * Create and store various expressions.
     * 
     * @param pageMeta The page metadata.
     * @param nvAssoc The named variable associationary.
     * @param aggLevel The aggregate level.
     * @param exprName The expression name.
     * @param exprText The expression text.
     * @param exprBlock The bLock for clickable expressions.
     * @param depType The type of dependencies to set.
     * @return Array of parsed expression, expression columns, and expression metadata.
     * @throws AgoException If an error parsing or updating expression.
     */
    public static Object[] updateExpression(MetaData pageMeta, GetNamedVar nvAssoc, int aggLevel,
                    String exprName, String exprText, Object exprBlock, int depType)
                    throws AgoException {
        // Uses keepNode false and syntax flags 1, so empty or null text deletes any stored node
        // for this name.
        return updateExpression(pageMeta, nvAssoc, aggLevel, exprName,
                    exprText, exprBlock, depType, false, 1);
    }
    
    /**
     * Create and store various expressions.
     * 
     * @param pageMeta The page metadata.
     * @param nvAssoc The named variable associationary.
     * @param aggLevel The aggregate level.
     * @param exprName The expression name.
     * @param exprText The expression text.
     * @param exprBlock The block for clickable expressions.
     * @param depType The type of dependencies to set.
     * @param exprType The expression SOM syntax flags.
     * @return Array of parsed expression, expression columns, and expression metadata.
     * @throws AgoException If an error parsing or updating expression.
     */
    public static Object[] updateExpression(MetaData pageMeta, GetNamedVar nvAssoc, int aggLevel,
                    String exprName, String exprText, Object exprBlock, int depType, int exprType)
                    throws AgoException {
    	// keepNode is false here too, so empty text removes the stored node.
    	return updateExpression(pageMeta, nvAssoc, aggLevel, exprName,
                                exprText, exprBlock, depType, false, exprType);
    }

    /**
     * Create and store various expressions.
     * 
     * @param pageMeta The page metadata.
     * @param nvAssoc The named variable associationary.
     * @param aggLevel The aggregate level.
     * @param exprName The expression name.
     * @param exprText The expression text.
     * @param exprBlock The block for clickable expressions.
     * @param depType The type of dependencies to set.
     * @param keepNode If true keeps meta node if expression text is empty.
     * @param exprType The expression SOM syntax flags.
     * @return Array of parsed expression, expression columns, and expression metadata.
     * @throws AgoException If an error parsing or updating expression.
     */
    public static Object[] updateExpression(MetaData pageMeta, GetNamedVar nvAssoc, int aggLevel,
                    String exprName, String exprText, Object exprBlock, int depType, boolean keepNode, int exprType)
                    throws AgoException {
        // Null and empty text are handled alike: neither is parsed.
        if (exprText != null && exprText.length() != 0) {
        
            // Parsing happens before outputExpression deletes the old node, so a parse failure
            // leaves the prior metadata untouched.
            TreeExpression parsedExpr = 
                parseExpression(exprText, nvAssoc, exprBlock, exprType);
            ExprName[] exprVars = parsedExpr.getExpressionNameRefs();
            MetaData exprMeta = 
                outputExpression(pageMeta, exprText, parsedExpr, aggLevel, exprName, exprVars, depType);
            
            // Return results
            Object[] out = new Object[3];
            // Callers index the result by position: 0 is the parsed tree, 1 the name references, 2
            // the new metadata node.
            out[0] = parsedExpr;
            out[1] = exprVars;
            out[2] = exprMeta;
            return out;
        } else if (!keepNode) {
            
            // Remove expression metadata node.
            ExprMetaUtil.deleteExpression(pageMeta, exprName);
        }
    
        // Empty text returns null whether or not the node was kept.
        return null;
    }
    
    public static String getExpressionText(MetaData pageMeta, String exprName) {
        MetaData expressionMeta = getExpressionMeta(pageMeta, exprName);
        // A missing State reads as 1. State 2 hides the text even though the node still exists.
        if (expressionMeta == null || expressionMeta.getIntValue("State", 1) == 2) {
            return null;
        }
        
        return expressionMeta.getStringValue("Expression");
    }
    
    public static int[][] getExpressionArrays(String exprText, GetNamedVar nameMapping, Object blockIdentifier)
                    throws AgoException {
        // Parses with syntax flags 1, the same default as the shortest updateExpression overload.
        TreeExpression exprObj = parseExpression(exprText, nameMapping, blockIdentifier, 1);
        return getExpressionArrays(exprObj, exprObj.getExpressionNameRefs());
    }

    /** 
     * Remove expression metadata. Called when expression is completely removed.
     * 
     * @param pageMeta The page metadata.
     * @param exprName The expression name.
     */
    private static void deleteExpression(MetaData pageMeta, String exprName) {
        TreeNode exprMeta = getExpressionMeta(pageMeta, exprName);
        // Removing an absent expression is a no-op.
        if (exprMeta != null) {
            exprMeta.remove();
        }
    }

    private static MetaData outputExpression(
        MetaData pageMeta,
        String exprText,
        TreeExpression parsedExpr,
        int aggKey,
        String exprName,
        ExprName[] exprVarNodes,
        int depType)
        throws AgoException {
    
        // Delete prior expression.
        deleteExpression(pageMeta, exprName);
        
        // Set name.
        MetaData exprMeta = pageMeta.addChild();
        exprMeta.setType("EXPRESSION");
        exprMeta.setValue("Name", exprName);
        
        // Set expression type.
        exprMeta.setValue("Type", parsedExpr.getExpressionType());
        
        // Output expression text and expression representation arrays
        exprMeta.setValue("Expression", exprText);
        int[][] exprArrays = getExpressionArrays(parsedExpr, exprVarNodes);
        // Only the expression data is stored here. exprArrays[1] is written only for
        // DEPENDS_BYTE_ARRAY.
        exprMeta.setValue("ExpressionData", exprArrays[0]);
        
        // Set expression id if aggKey not -1.
        if (aggKey != -1) {
            // An aggKey of -1 means no ExpressionID attribute is written at all.
            exprMeta.setValue("ExpressionID", aggKey);
        }
        
        // Set var nodes
        if (depType == ExprMetaUtil.DEPENDS_BYTE_ARRAY) {
            exprMeta.setValue("ExpressionDependencies", exprArrays[1]);
        } else if (depType == ExprMetaUtil.DEPENDS_STRING_ARRAY && exprVarNodes != null) {
            String[] varNames = new String[exprVarNodes.length];
            for (int i = 0; i < exprVarNodes.length; i++) {
                varNames[i] = exprVarNodes[i].getName();
            }
            exprMeta.setValue("ExpressionDependencies", varNames);
        } else if (depType == ExprMetaUtil.DEPENDS_SUB_NODES) {
            
            // Set ref as DEPENDS sub-node
            outputRefVars(exprMeta, exprVarNodes);
        }
        
        return exprMeta;
    }

    private static void outputRefVars(MetaData exprMeta, ExprName[] exprVarNodes) {
        
        // Remove existing DEPENDS node.
        TreeNode dependsIn = exprMeta.findChild("DEPENDS", null, null);
        // Any existing DEPENDS child is dropped first, so the node holds at most one.
        if (dependsIn != null) {
            dependsIn.remove();
        }
        // A null array leaves no DEPENDS child. An empty array leaves an empty one.
        if (exprVarNodes == null) {
            return;
        }
        
        // Set dependency sub-nodes for all dependencies.
        MetaData varsMeta = exprMeta.addChild();
        varsMeta.setType("DEPENDS");

        for (int ii = 0; ii < exprVarNodes.length; ii++) {
            MetaData varMeta = varsMeta.addChild();
            varMeta.setValue("Name", exprVarNodes[ii].getName());
            varMeta.setValue("Identifier", exprVarNodes[ii].getColid());
            // InAggregate is only written when true, so readers must treat its absence as false.
            if (exprVarNodes[ii].isInAggr()) {
                varMeta.setValue("InAggregate", Boolean.TRUE);
            }
        }
    }

    public static TreeExpression parseExpression(
        String exprText,
        GetNamedVar nvAssoc,
        Object clickableBlock,
        int exprType)
        throws AgoException {

        TreeExpression parsedExpr = null;

        try {
            parsedExpr = ExpressionParser.fromString(exprText,
            		nvAssoc, exprType, clickableBlock);
        } catch (Exception e) {
            // Any parser exception is wrapped, with the expression text in the message.
            throw new AgoException(e, "Error parsing expression " + exprText);
        }
        return parsedExpr;
    }
    
    private static int[][] getExpressionArrays(TreeExpression exprObj, ExprName[] exprVarNodes)
                    throws AgoException {
        try {
            
            // Get expression data.
            byte[] exprData = exprObj.toByteArray();
            int[] exprDataInt = new int[exprData.length];
            for (int ii = 0; ii < exprData.length; ii++) {
                // Bytes widen with sign, so byte 0xF0 is stored as -16, not 240.
                exprDataInt[ii] = exprData[ii];
            }
            
            // Create expression dependencies.
            int[] exprVarColids = null;
            // With no name references the dependency array stays null.
            if (exprVarNodes != null) {
                exprVarColids = new int[exprVarNodes.length];
                for (int ii = 0; ii < exprVarNodes.length; ii++) {
                    exprVarColids[ii] = exprVarNodes[ii].getColid();
                }
            }

            // Create return array of expression data and dependencies
            int[][] exprArrays = new int[2][];
            exprArrays[0] = exprDataInt;
            exprArrays[1] = exprVarColids;

            return exprArrays;
        } catch (Exception e) {
            throw new AgoException(e, "unable to get expression bytes");
        }
    }
}
