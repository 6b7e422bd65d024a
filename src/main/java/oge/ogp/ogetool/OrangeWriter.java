package oge.ogp.ogetool;

import android.support.annotation.NonNull;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class OrangeWriter extends BufferedOutputStream
{
    public OrangeWriter(@NonNull OutputStream out)
    {
        super(out);
    }

    /**
     * Little-endian, the least significant byte first, as OrangeReader.readInt32 reads it.
     */
    public void writeInt32(int value) throws IOException
    {
        // write keeps only the low 8 bits of its argument, so each shift emits one byte: 5000
        // gives 88 13 00 00.
        write(value);
        write(value >> 8);
        write(value >> 16);
        write(value >> 24);
    }

    /**
     * Length-prefixed UTF-8, the prefix being the byte count as a little-endian int32, as
     * OrangeReader.readString reads it.
     */
    public void writeString(String s) throws IOException
    {
        // The prefix counts bytes, not chars: "中文" is 2 chars but gets a prefix of 6.
        byte[] b = s.getBytes("UTF-8");
        writeInt32(b.length);
        write(b);
    }
}
