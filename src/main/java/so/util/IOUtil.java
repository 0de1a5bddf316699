package so.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

/**
 * Fixed-size fields of the saved formats: a count is four bytes, a byte array is its count and
 * then its bytes, and a date is its eight-byte millisecond time. Each read takes exactly the bytes
 * that its write gave.
 */
public final class IOUtil {

    private IOUtil() {
    }

    public static void writeLen(DataOutput out, int len) throws IOException {
        out.writeInt(len);
    }

    public static int readLen(DataInput in) throws IOException {
        return in.readInt();
    }

    public static void writeBytes(DataOutput out, byte[] bytes) throws IOException {
        // The count goes first so readBytes knows how many bytes to take.
        writeLen(out, bytes.length);
        out.write(bytes);
    }

    public static byte[] readBytes(DataInput in) throws IOException {
        // A negative count throws NegativeArraySizeException. Any other count is allocated before
        // any bytes are read.
        byte[] bytes = new byte[readLen(in)];
        // This throws EOFException if fewer bytes remain than the count says.
        in.readFully(bytes);
        return bytes;
    }

    public static void writeDatetime(DataOutput out, Date date) throws IOException {
        out.writeLong(date.getTime());
    }

    public static Date readDatetime(DataInput in) throws IOException {
        return new Date(in.readLong());
    }
}
