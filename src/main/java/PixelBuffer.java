/**
 * Plain holder for a byte array with offset, length, stride, capacity and flag fields.
 */
public final class PixelBuffer {

    public byte[] data;
    public int offset;
    public int length;
    public int stride;
    public int capacity;
    public byte flags;

}
