package com.syrorio.des.impl.designer;

import com.syrorio.rts.exprbuild.GetNamedVar;
import com.syrorio.rts.exprbuild.NamedVariable;

import java.awt.Image;

/**
 * Interface which must be implemented by designers which provide
 * named variable information in a tree of variables.
 * <p>
 * See Also:  {@link GetNamedVar}
 */
public interface GetNamedVarUI extends GetNamedVar {


    /**
     * Determines if this variable has child variables.
     * <p>
     * See Also:  getNamedVarChildren()
     * @param arg a possible argument to getNamedVarName()
     * @return true if this variable groups child variables.
     */
    public boolean allowsNamedVarChildren(GetNamedVarUIArg arg);

     /**
      * Returns the NamedVariable associated with this NamedVarUI.
      * @return The NamedVariable associated with this NamedVarUI.
      */
    public NamedVariable getNamedVar(GetNamedVarUIArg arg);

     /**
      * Returns an array of grouped variables attached to this
      * NamedVarUI.
      * @return the child variables of this NamedVarUI, or null.
      */
    public GetNamedVarUI[] getNamedVarChildren(GetNamedVarUIArg arg);

    /**
     * Returns an image which distinguishes this named variable.
     * @return an image which distinguishes this named variable.
     */
    public Image getNamedVarIcon();

    /**
     * Returns the name of the variable as noted in the UI
     * of the designer.
     * @return the name of the variable as noted in the UI
     * of the designer.
     * @param arg a possible argument to the classes which manipulate
     * named variables.
     */
    public String getNamedVarName(GetNamedVarUIArg arg);

    /**
     * Returns the variable one level above this variable in
     * the group.
     * @return the variable one level above this variable in
     * the group.
     */
    public GetNamedVarUI getNamedVarParent();

    /**
     * Returns the "." delimited path of names where the leading
     * names are those of the parents, and the last name is the
     * name of this variable.
     * @return the previously described path
     * @param arg a possible argument to getNamedVarName()
     */
    public String getNamedVarPath(GetNamedVarUIArg arg);
}
