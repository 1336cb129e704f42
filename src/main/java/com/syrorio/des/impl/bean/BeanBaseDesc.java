/*
 * Describes the bean base to the code generator, which finds BeanBase.meta in the directory named
 * by the CodeGen.BeanDescFiles ini entry under ID BeanBaseInfo; property initialization writes
 * nothing.
 */
package com.syrorio.des.impl.bean;

import com.syrorio.des.impl.codegen.AgoCodeGen;
import com.syrorio.rt.util.AGC;

import java.io.PrintStream;

public class BeanBaseDesc extends AgoCodeGen {

    protected String getDescFileDirectory() {
        return AGC.getStringFromIni("CodeGen.BeanDescFiles");
    }

    protected String getDescFileName() {
        return "BeanBase.meta";
    }

    protected int getDescInfoID() {
        return BeanBase.BeanBaseInfo;
    }

    public void outputPropertyInit(String indent, String parentName, String name, PrintStream out) {
        //No default output for properties....
    }
}
