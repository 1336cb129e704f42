// Stand-in for the compatibility-test harness's HTTPS connection porting interface.
package com.sun.cts.porting;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public interface CTSHttpsURLConnectionInterface
{
    void init(URL url) throws IOException;

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    void setDoInput(boolean b);

    void setDoOutput(boolean b);

    void setUseCaches(boolean b);
}
