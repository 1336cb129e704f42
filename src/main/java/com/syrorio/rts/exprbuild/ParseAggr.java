/*
 * Builds the tree node for an aggregate function call while the expression parser is reading it.
 * buildAggrFunction reads one operand, or for tokens 1200 and 1340 an operand, a rate and a unit.
 * It then reads an optional trailing "for all" through isForAll and checks the operands' name
 * references through checkAggrNames. That check also marks each name as aggregated and gives it an
 * ordinal from globMap. The result is a TreeExpression whose head is an ExprAggr node holding the
 * operand trees. The token of that TreeExpression is chosen from the operand's native expression
 * type.
 */
package com.syrorio.rts.exprbuild;

import com.syrorio.rt.util.TreeNode;
import com.syrorio.rts.expreval.ExprAggr;
import com.syrorio.rts.expreval.ExprName;
import com.syrorio.rts.expreval.TreeExpression;

import java.io.IOException;

/**
 * The class parses aggregate expressions. 
 */
public final class ParseAggr {
    
    // for easy keyword matching
    static final String FOR = "for";
    /**
     * isForAll only tests for ALL after FOR has matched, so "all" on its own is never taken as
     * this clause.
     */
    static final String ALL = "all";
    
    /**
     * Build an aggregating function. token identifies the type of function to build.
     */
    protected static TreeExpression buildAggrFunction(
        ExpressionParser parser,
        int token,
        GetNamedVar globMap)
        throws IOException, ExprException {
    
        // Receives the operand's native expression type, which decides which variant token
        // replaces the incoming one.
        int opcode = 0;
        // Keeps the incoming token, because token is overwritten below and the 1200/1340 branch
        // still needs the original to choose between its two families of variants.
        int toptoken = token;
        
        TreeExpression exprObj = null;
        TreeExpression tree = null;
        TreeNode aggr = null;
        String bandA = null;

        // A token with no case falls to default and leaves exprObj null, so the caller gets null
        // without any error being raised.
        switch (token) {
            // The operand type picks the variant: 3 gives 660, 5 or 4 gives 640, and any other
            // type keeps 620.
            case 620 :
                {
                    // <aggfn> ( <expression> ) [ for all ]
                    tree = parser.requestExpression(1,
                                                    false);
                    if (tree != null) {
                        // The "for all" clause is read only after the operand, so it is expected
                        // to follow the operand in the text.
                        boolean all = isForAll(parser);
        
                        // Besides returning the common band, this call marks every name in tree as
                        // aggregated and sets its ordinal.
                        bandA = checkAggrNames(tree, parser, parser.getNamedVars(), globMap);
                        opcode = tree.getNativeExpressionType();
                        if (opcode == 3) {
                            token = 660;
                        } else if (opcode == 5
                            || opcode == 4) {
                            token = 640;
                        }
        
                        // The resulting shape is exprObj -> aggr -> tree: the operand becomes a
                        // child of the aggregate node, not of exprObj.
                        exprObj = new TreeExpression(token);
                        aggr =
                            ExprAggr.init(all,
                                          bandA,
                                          false);
                        exprObj.appendHead(aggr);
                        aggr.appendHead(tree);
                    }
                }
                break;
    
            // Builds the same shape as 620 but keeps token 680 whatever the operand type.
            case 680 :
                {
                    // <aggfn> ( <expression> ) [ for all ]
                    tree = parser.requestExpression(1,
                                                    false);
                    if (tree != null) {
                        // The named variables are fetched before isForAll runs, unlike in case
                        // 620, which fetches them after.
                        NamedVariable[] vars = parser.getNamedVars();
                        boolean all = isForAll(parser);
        
                        bandA = ParseAggr.checkAggrNames(tree, parser, vars, globMap);
                        exprObj = new TreeExpression(token);
                        aggr =
                            ExprAggr.init(all,
                                          bandA,
                                          false);
                        exprObj.appendHead(aggr);
                        aggr.appendHead(tree);
                    }
                }
                break;
    
            // Has two forms. When isCountStar returns a column name, the aggregate node is built
            // from that name with its last flag true and has no operand subtree. Otherwise it is
            // built like the other cases from a unit expression.
            case 700 :
                {
                    // <aggfn> (<expression>) [ for all ]
                    String aggrColumn = parser.isCountStar();
                    if (aggrColumn != null) {
        
                        // support countStar
                        boolean all = isForAll(parser);
        
                        exprObj = new TreeExpression(token);
                        aggr =
                            ExprAggr.init(all,
                                           aggrColumn,
                                          true);
        
                        exprObj.appendHead(aggr);
                    } else {
                        // Reads the operand with getUnitExpression rather than requestExpression,
                        // as cases 920 and 1060 also do.
                        tree = parser.getUnitExpression();
                        NamedVariable[] vars = parser.getNamedVars();
                        if (tree != null) {
                            boolean all = isForAll(parser);
        
                            bandA = ParseAggr.checkAggrNames(tree, parser, vars, globMap);
        
                            exprObj = new TreeExpression(token);
                            aggr =
                                ExprAggr.init(all,
                                               bandA,
                                              false);
        
                            exprObj.appendHead(aggr);
                            aggr.appendHead(tree);
                        }
                    }
                }
                break;
    
            // Maps six operand types to variants. For example, an operand of native type 9 turns
            // 920 into 1000, and a type not listed keeps 920.
            case 920 :
                {
                    tree = parser.getUnitExpression();
                    if (tree != null) {
                        boolean all = isForAll(parser);
        
                        bandA = checkAggrNames(tree, parser, parser.getNamedVars(), globMap);
                        opcode = tree.getNativeExpressionType();
        
                        // pick the variant for the operand type
                        if (opcode == 3) {
                            token = 960;
                        } else if (opcode == 5 || opcode == 4) {
                            token = 940;
                        } else if (opcode == 0) {
                            token = 980;
                        } else if (opcode == 11) {
                            token = 1040;
                        } else if (opcode == 9) {
                            token = 1000;
                        } else if (opcode == 10) {
                            token = 1020;
                        }
        
                        exprObj = new TreeExpression(token);
                        aggr =
                            ExprAggr.init(all,
                                           bandA,
                                          false);
        
                        exprObj.appendHead(aggr);
                        aggr.appendHead(tree);
                    }
                }
                break;
    
            // Follows the same six-way mapping as 920, onto the variants 1080 to 1180; a type not
            // listed keeps 1060.
            case 1060 :
                {
                    tree = parser.getUnitExpression();
                    if (tree != null) {
                        boolean all = isForAll(parser);
        
                        bandA = checkAggrNames(tree, parser, parser.getNamedVars(), globMap);
                        opcode = tree.getNativeExpressionType();
        
                        // pick the variant for the operand type
                        if (opcode == 3) {
                            token = 1100;
                        } else if (opcode == 5 || opcode == 4) {
                            token = 1080;
                        } else if (opcode == 0) {
                            token = 1120;
                        } else if (opcode == 11) {
                            token = 1180;
                        } else if (opcode == 9) {
                            token = 1140;
                        } else if (opcode == 10) {
                            token = 1160;
                        }
        
                        exprObj = new TreeExpression(token);
                        aggr =
                            ExprAggr.init(all,
                                           bandA,
                                          false);
        
                        exprObj.appendHead(aggr);
                        aggr.appendHead(tree);
                    }
                }
                break;
    
            // Both tokens share this three-operand form: a unit expression, a requested rate
            // expression, a comma, and a second unit expression.
            case 1200 :
            case 1340 :
                {
                    tree = parser.getUnitExpression();
                    if (tree == null) {
                        // A missing first operand leaves the switch with exprObj null and reports
                        // no error here.
                        break;
                    }
    
                    TreeExpression rate = parser.requestExpression(1,
                                                                   true);
                    TreeExpression unit2 = null;
                    if (rate != null) {
                        // The comma between the rate and the second unit is required; without it
                        // error 16 is raised.
                        if (!parser.keyMatch(',')) {
                            parser.doExc(16,
                                         null);
                        }
        
                        unit2 = parser.getUnitExpression();
                        if (unit2 != null) {
                            // The second unit must have native type 5; any other type raises error
                            // 1.
                            if (unit2.getNativeExpressionType() != 5) {
                                parser.doExc(1,
                                             null);
                            }
            
                            boolean all = isForAll(parser);
            
                            NamedVariable[] vars = parser.getNamedVars();
                            bandA = ParseAggr.checkAggrNames(tree,
                                                              parser,
                                                              vars,
                                                              globMap);
                            String bandR = ParseAggr.checkAggrNames(rate,
                                                                     parser,
                                                                     vars,
                                                                     globMap);
                            // A null-safe comparison, so the operand and the rate must resolve to
                            // the same band, or both to none, or error 16 is raised.
                            if (bandA == null ? bandR != null : !bandA.equals(bandR)) {
                                parser.doExc(16,
                                             null);
                            }
                            opcode = tree.getNativeExpressionType();
            
                            // pick the variant for the operand type
                            if (opcode == 3) {
                                // toptoken picks the family. For example, an operand of type 3
                                // gives 1240 under 1200 and 1380 under 1340; each pair in this
                                // chain is 140 apart.
                                if (toptoken == 1200) {
                                    token = 1240;
                                } else {
                                    token = 1380;
                                }
                            } else if (opcode == 5
                                || opcode == 4) {
                                if (toptoken == 1200) {
                                    token = 1220;
                                } else {
                                    token = 1360;
                                }
                            } else if (opcode == 0) {
                                if (toptoken == 1200) {
                                    token = 1260;
                                } else {
                                    token = 1400;
                                }
                            } else if (opcode == 11) {
                                if (toptoken == 1200) {
                                    token = 1320;
                                } else {
                                    token = 1460;
                                }
                            } else if (opcode == 9) {
                                if (toptoken == 1200) {
                                    token = 1280;
                                } else {
                                    token = 1420;
                                }
                            } else if (opcode == 10) {
                                if (toptoken == 1200) {
                                    token = 1300;
                                } else {
                                    token = 1440;
                                }
                            }
            
                            exprObj = new TreeExpression(token);
                            aggr =
                                ExprAggr.init(all,
                                               bandA,
                                              false);
                            exprObj.appendHead(aggr);
                            aggr.appendHead(tree);
            
                            // The rate and the second unit are chained as siblings after the
                            // operand, so the aggregate node's children run operand, rate, unit.
                            tree.insertAfter(rate);
                            rate.insertAfter(unit2);
                        }
                    }
    
                    // a missing operand is a syntax error
                    if (rate == null || unit2 == null) {
                        // Reached when the operand was present but the rate or the second unit was
                        // not read; both are treated as syntax error 1.
                        parser.doExc(1,
                                     null);
                    }
                }
                break;
    
            default :
        }
    
        return exprObj;
    }
    
    /**
     * Returns true only for "for" followed by "all", and false when "for" is absent. "for"
     * followed by anything else raises error 1.
     */
    private static boolean isForAll(ExpressionParser parser)
            throws IOException, ExprException {
        boolean all = false;

        // optional trailing "for all" clause
        if (parser.keyMatch(FOR)) {
            if (parser.keyMatch(ALL)) {
                all = true;
            } else {
                parser.doExc(1,
                             null);
            }
        }
        return all;
    
    }
    
    /**
     * This function checks to make sure that all of the column references in this expression belong
     * to the same "band".
     * 
     * @return String This returns the band reference that passed checking.
     */
    protected static final String checkAggrNames(
        TreeExpression tree,
        ExpressionParser parser,
        NamedVariable[] parsedVars,
        GetNamedVar globMap)
        throws ExprException, IOException {
        // Starts the recursion with no band, so the first name reference met fixes the band that
        // every later one must match.
        return ParseAggr.checkTreeAggrNames(tree,
                                             parser,
                                             null,
                                             parsedVars,
                                             globMap);
    }
    
    /**
     * Visits the tree in post-order, children first and then this node. The band found so far is
     * threaded through the calls in accRef, and the band that passed checking is returned.
     */
    private static String checkTreeAggrNames(
        TreeExpression tree,
        ExpressionParser parser,
        String accRef,
        NamedVariable[] parsedVars,
        GetNamedVar globMap)
        throws ExprException, IOException {
    
        // Children are walked through getHead and getNext, and each child is cast to
        // TreeExpression.
        TreeExpression traverse = (TreeExpression) tree.getHead();
        while (traverse != null) {
            accRef =
                ParseAggr.checkTreeAggrNames(traverse,
                                              parser,
                                              accRef,
                                              parsedVars,
                                            globMap);
    
            traverse = (TreeExpression) traverse.getNext();
        }
    
        // Only two node-type cases are handled. Type 6020 is rejected inside an aggregate, and
        // types 0 to 200 are handled as ExprName references; all other types pass through
        // unchanged.
        int target = tree.getNodeType();
    
        if (target == 6020) {
    
            // node type 6020 is rejected inside an aggregate
            parser.doExc(36,
                         null);
    
        } else if (target >= 0 && target <= 200) {
    
            String thisRef = ((ExprName) tree).getBand();
    
            // Bands are compared without regard to case, and when accRef is still null any band is
            // accepted.
            if (accRef == null || accRef.equalsIgnoreCase(thisRef)) {
    
                String refName = ((ExprName) tree).getName();
    
                // find the named variable for this reference
                int found = 0;
                // Searches parsedVars by name, skipping null entries, to find the variable this
                // reference resolves to.
                for (found = 0; found < parsedVars.length; found++) {
                    if (parsedVars[found] != null && refName.equals(parsedVars[found].getName())) {
                        break;
                    }
                }
                // A variable with flag bit 2 set cannot be used inside an aggregate, and error 35
                // is raised with its name.
                if (((parsedVars[found]).getFlags() & 2) != 0) {
                    parser.doExc(35,
                                 refName);
                }
    
                ((ExprName) tree).setAggr();
                // Stays -1 when no globMap is supplied, so the name's ordinal is then set to -1.
                int colID = -1;
    
                if (globMap != null) {
                    colID = globMap.getOrdinal(parsedVars[found]);
                }    
                ((ExprName) tree).setOrdinal(colID);
    
                // From here on every other name in the tree must be in this band.
                accRef = thisRef;
            } else {
                // A reference whose band differs from the one already fixed raises error 35,
                // without a name.
                parser.doExc(35,
                             null);
            }
        }
    
        // Returns null when the tree holds no name references, which is how checkAggrNames can
        // give null to its callers.
        return accRef;
    }
}
