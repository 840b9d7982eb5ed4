package util;

import com.dzbook.r.c.DocReader;

/**
 * A text file's charset: the bytes a character takes, the byte-order mark, and where characters
 * start.
 */
public class TextCodec {
    private final String charset;
    private final int headerLength;

    public TextCodec(String charset, int headerLength) {
        this.charset = charset;
        this.headerLength = headerLength;
    }

    public String getCharset() {
        return charset;
    }

    /**
     * UTF-16 counts 2 per char. UTF-8 counts 1 below 0x80, 2 below 0x800 and 3 above, but each
     * surrogate half counts 2, so a pair makes 4. GBK counts 2 for anything not ASCII.
     */
    public int byteLength(char ch) {
        if (charset.startsWith("UTF-16")) {
            return 2;
        }
        if (ch < 0x80) {
            return 1;
        }
        return "GBK".equals(charset) || ch < 0x800 || Character.isSurrogate(ch) ? 2 : 3;
    }

    /** Moves the reader from the file's start past its byte-order mark; the mark's length. */
    public int skipHeader(DocReader reader) {
        // A file with no mark has length 0, so this seeks to the start.
        reader.seek(headerLength);
        return headerLength;
    }

    /** The bytes from the reader's position to the next character's start, where it leaves the reader. */
    public int alignToChar(DocReader reader) {
        long pos = reader.getPosition();
        int skip = 0;
        if (charset.startsWith("UTF-16")) {
            // UTF-16 characters start on even bytes, so an odd position skips one.
            skip = (int) (pos & 1);
        } else if ("UTF-8".equals(charset)) {
            byte[] b = new byte[1];
            // Continuation bytes look like 10xxxxxx, and at most 3 follow a lead byte. Reading
            // also consumes the first byte that is not a continuation, so the seek below puts the
            // reader back at pos + skip.
            while (skip < 3 && reader.read(b) == 1 && (b[0] & 0xc0) == 0x80) {
                skip++;
            }
        } else {
            // GBK: after an odd run of bytes >= 0x80 the position is inside a character
            byte[] before = new byte[(int) Math.min(pos, 64)];
            reader.seek(pos - before.length);
            reader.read(before);
            // Counts the bytes of 0x80 or more (negative as Java bytes) just before pos, looking
            // back at most 64. An odd count means pos splits a two-byte character.
            for (int i = before.length - 1; i >= 0 && before[i] < 0; i--) {
                skip ^= 1;
            }
        }
        reader.seek(pos + skip);
        return skip;
    }
}
