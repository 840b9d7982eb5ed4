package reader.render;

import com.dzbook.r.c.AkReaderView;
import com.dzbook.r.c.DocReader;

import java.io.File;
import java.io.IOException;

/**
 * Opens a document's file for the page view.
 */
public class DocReaderFactory {
    public static DocReader open(File file, AkReaderView view) throws IOException {
        return new DocReader(file);
    }
}
