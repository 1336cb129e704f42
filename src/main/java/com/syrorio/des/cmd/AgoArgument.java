/*
 * Describes one command argument, used both as a declared template returned by getArguments and as
 * an actual value passed to go, where paramData holds the converted value.
 */
package com.syrorio.des.cmd;

public class AgoArgument {
    /**
     * Null means a positional argument matched by index; otherwise the switch letter, which
     * processCommand requires to be exactly one character.
     */
    public String sw;
    public int index;
    /**
     * TYPE_NONE marks a plain flag; any other type means the switch takes a parameter.
     */
    public int paramType;
    /**
     * An optional typed switch may also appear bare, and is then passed on without data.
     */
    public boolean paramOptional;
    public Object paramData;

    public static final int TYPE_NONE=0;
    public static final int TYPE_STRING=1;
    public static final int TYPE_INTEGER=2;
    public static final int TYPE_PROPERTIES=3;
    public static final int TYPE_METADATA=4;
    public static final int TYPE_FILE=5;
    public static final int TYPE_URL=6;
    public static final int TYPE_SERVER=7;

    public AgoArgument() {

    }
    public AgoArgument( int index, int paramType ) {
        this.index = index;
        this.paramType = paramType;
    }
    public AgoArgument( int index, int paramType, Object paramData ) {
        this.index = index;
        this.paramType = paramType;
        this.paramData = paramData;
    }
    public AgoArgument( String sw ) {
        this.sw = sw;
        this.paramType = TYPE_NONE;
    }
    public AgoArgument( String sw, int paramType ) {
        this.sw = sw;
        this.paramType = paramType;
    }
    public AgoArgument( String sw, int paramType, Object paramData ) {
        this.sw = sw;
        this.paramType = paramType;
        this.paramData = paramData;
    }
    public AgoArgument( String sw, int paramType, boolean paramOptional ) {
        this.sw = sw;
        this.paramType = paramType;
        this.paramOptional = paramOptional;
    }
}
