// Stand-in for the classic JDK compiler entry sun.tools.javac.Main, gone from the JDK:
// it hands on to the JDK compiler through javax.tools.
package sun.tools.javac;

import java.io.OutputStream;

import javax.tools.ToolProvider;

public class Main
{
    private final OutputStream m_out;

    public Main(OutputStream out, String program)
    {
        m_out = out;
    }

    public boolean compile(String[] args)
    {
        return ToolProvider.getSystemJavaCompiler().run(null, m_out, m_out, args) == 0;
    }
}
