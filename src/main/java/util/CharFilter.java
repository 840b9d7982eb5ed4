package util;

/**
 * Which characters a note may keep: not a half of a surrogate pair (the page lays out each half
 * alone) nor U+FFFD, which stands for bytes that did not decode.
 */
public class CharFilter {
    public static boolean isAllowed(char ch) {
        // Both halves of a pair are refused, so notes drop characters outside the BMP.
        return !Character.isSurrogate(ch) && ch != '\ufffd';
    }
}
