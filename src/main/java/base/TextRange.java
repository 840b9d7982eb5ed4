package base;

/**
 * The bytes [begin, end) of a document.
 */
public class TextRange {
    /**
     * end is exclusive, so end - begin is the length; equal values are an empty range.
     */
    public long begin;
    public long end;

    public TextRange(long begin, long end) {
        this.begin = begin;
        this.end = end;
    }
}
