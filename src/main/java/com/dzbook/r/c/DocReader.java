/*
 * Reads a document's bytes by position through a read-only RandomAccessFile. Each method catches
 * IOException: failed seeks and closes are reported, and failed queries answer 0, or -1 from read.
 */
package com.dzbook.r.c;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import util.ErrorReporter;

/**
 * Random access to a document's bytes; a failed read reads as the end of the file.
 */
public class DocReader {
    /**
     * The file's path string, which DataHelper uses as the key of the file's notes.
     */
    public final String path;
    private final RandomAccessFile file;

    /**
     * Only opening passes IOException on; later failures are caught.
     */
    public DocReader(File file) throws IOException {
        this.path = file.getPath();
        this.file = new RandomAccessFile(file, "r");
    }

    public void seek(long pos) {
        try {
            file.seek(pos);
        } catch (IOException e) {
            ErrorReporter.report(e);
        }
    }

    public long getPosition() {
        try {
            return file.getFilePointer();
        } catch (IOException e) {
            return 0;
        }
    }

    public int read(byte[] buffer) {
        try {
            return file.read(buffer);
        } catch (IOException e) {
            return -1;
        }
    }

    public long getSize() {
        try {
            return file.length();
        } catch (IOException e) {
            return 0;
        }
    }

    public void close() {
        try {
            file.close();
        } catch (IOException e) {
            ErrorReporter.report(e);
        }
    }
}
