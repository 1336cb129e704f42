// Stand-in for the maker's ORB stub generator (not to be had): a code generator is the set of
// options it hands to glassfish-corba's rmic (org.glassfish.rmic.Main), which does the work.
package com.syrorio.jbroker.tools.rmi2iiop;

public abstract class CodeGenerator
{
    /** The rmic options that select this generator's kind of stubs and ties. */
    protected abstract String[] getRmicOptions();

    String[] rmicOptions()
    {
        return getRmicOptions();
    }
}
