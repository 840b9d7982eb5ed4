/*
 * Guesses a file's charset from at most its first 4096 bytes and returns a TextCodec that records
 * how many byte-order-mark bytes to skip.
 */
package util;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Finds a text file's charset: from its byte-order mark, else UTF-8 when its start decodes as
 * such, else GBK.
 */
public class CodecFactory {
    private static final CodecFactory instance = new CodecFactory();

    public static CodecFactory getInstance() {
        return instance;
    }

    public TextCodec getCodec(String path) throws IOException {
        byte[] head = new byte[4096];
        int n;
        try (FileInputStream in = new FileInputStream(path)) {
            // read returns -1 for an empty file; clamping that to 0 sends an empty file through to
            // UTF-8 with no mark.
            n = Math.max(0, in.read(head));
        }
        if (n >= 3 && head[0] == (byte) 0xef && head[1] == (byte) 0xbb && head[2] == (byte) 0xbf) {
            return new TextCodec("UTF-8", 3);
        }
        if (n >= 2 && head[0] == (byte) 0xff && head[1] == (byte) 0xfe) {
            return new TextCodec("UTF-16LE", 2);
        }
        if (n >= 2 && head[0] == (byte) 0xfe && head[1] == (byte) 0xff) {
            return new TextCodec("UTF-16BE", 2);
        }
        // With endOfInput false, a multibyte character cut off at byte 4096 is not an error, so
        // GBK is chosen only for bytes that can never be valid UTF-8.
        boolean utf8 = !StandardCharsets.UTF_8.newDecoder()
                .decode(ByteBuffer.wrap(head, 0, n), CharBuffer.allocate(n), false).isError();
        return new TextCodec(utf8 ? "UTF-8" : "GBK", 0);
    }
}
