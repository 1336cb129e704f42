package com.syrorio.rt.toolkit;

/**
 * The toolkit that AgToolkit.getToolkit loads on Linux: the Unix toolkit.
 */
class LinuxToolkit extends UnixToolkit
{
}
