package com.syrorio.des.impl.jp;

/**
 * The symbol names of the partial Java grammar (partial_java_grammar.tbl). It shares the terminal
 * and nonterminal numbering of the whole grammar, so its nodes carry the same types.
 */
class JPPartialNames extends JPNames {
}
