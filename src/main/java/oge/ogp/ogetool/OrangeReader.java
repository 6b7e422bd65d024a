package oge.ogp.ogetool;

import android.support.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class OrangeReader extends BufferedInputStream
{
    public OrangeReader(@NonNull InputStream in)
    {
        super(in);
    }

    /**
     * Little-endian: the first byte is least significant, e.g. 01 00 00 00 reads as 1; end of
     * stream yields -1 parts and a wrong value.
     */
    public int readInt32() throws IOException
    {
        int d4 = read();
        int d3 = read();
        int d2 = read();
        int d1 = read();
        return (d1 << 24) + (d2 << 16) + (d3 << 8) + d4;
    }

    /**
     * Length-prefixed UTF-8, the prefix being a little-endian int32; reads until the string is
     * filled or the stream ends.
     */
    public String readString() throws IOException
    {
        int nCount = readInt32();
        byte[] b = new byte[nCount];
        int n = 0, nRead;
        while (n < nCount && (nRead = read(b, n, nCount - n)) > 0)
            n += nRead;
        return new String(b, "UTF-8");
    }
}
