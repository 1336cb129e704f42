package com.syrorio.shr.resourceloader;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

// Work-around class for zip entry input streams:
//   When you open an inputstream on an entry in a jar file,
//   the number of bytes available may be greater than the number of bytes in the file.
//   This class requires the user to tell us the # of bytes in the file (easily obtained
//   from the ZipEntry.getSize()) and limits reads to that length.

public class ZipBugInputStream extends FilterInputStream
{
    private int m_length;
    private int m_pos;

    /**
     * The limit comes from the entry's recorded size. getSize() is -1 when that size is unknown,
     * which makes every read report end of stream.
     */
    public ZipBugInputStream( InputStream in, ZipEntry entry )
    {
        super( in );
        m_length = (int) entry.getSize();
    }

    public int available() throws IOException
    {
        int avail = super.available();

        // available() never reports bytes past the entry's length.
        if ( m_pos + avail > m_length )
            avail = m_length - m_pos;
        return avail;
    }

    public int read() throws IOException
    {
        if ( m_pos >= m_length)
            return -1;

        int val = super.read();

        if ( val < 0 )
            return -1;

        ++m_pos;

        return val;
    }

    public int read( byte[] b, int off, int len ) throws IOException
    {
        // At the limit, len becomes 0. The resulting 0 from the underlying read is reported as end
        // of stream.
        if ( m_pos + len > m_length )
            len  = m_length - m_pos;
        int val = super.read(b, off, len);

        if ( val <= 0 )
            return -1;

        m_pos += val;
        return val;
    }

    public long skip( long n ) throws IOException
    {
        // The position advances by the count the underlying skip
        // returns.
        if ( m_pos + n > m_length )
            n = m_length - m_pos;
        long skipped = super.skip( n );
        m_pos += skipped;
        return skipped;
    }
}
