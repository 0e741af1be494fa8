/**
 * A view of a range of a byte buffer, as GameScreen.loadChunk hands it out. The view is only
 * valid until the buffer it wraps is replaced.
 */
public class ByteChunk {

    public byte[] data;
    public int offset;
    public int length;

    /**
     * No copy is made, so writes to data show through. offset and length are not checked.
     */
    public static ByteChunk create(byte[] data, int offset, int length) {
        ByteChunk chunk = new ByteChunk();
        chunk.data = data;
        chunk.offset = offset;
        chunk.length = length;
        return chunk;
    }
}
