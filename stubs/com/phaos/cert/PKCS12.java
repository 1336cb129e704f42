// Stand-in for the com.phaos certificate toolkit's PKCS12: a PKCS#12 store that can be written out.
package com.phaos.cert;

import java.io.IOException;
import java.io.OutputStream;

public abstract class PKCS12
{
	public abstract void output(OutputStream out) throws IOException;
}
