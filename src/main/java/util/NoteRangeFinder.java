package util;

import com.dzbook.r.c.AkReaderView;

import java.util.ArrayList;
import java.util.List;

import page.SelectionRange;

/**
 * The notes on a page, from those of its file.
 */
public class NoteRangeFinder {
    /** The notes of the file that findRanges looked at last. */
    public static List<SelectionRange> noteRanges;

    public static List<SelectionRange> findRanges(String path, long begin, long end, AkReaderView view) {
        // noteRanges is replaced on every call, even when no note overlaps.
        noteRanges = view.dataHelper.getNotes(path);
        List<SelectionRange> found = new ArrayList<SelectionRange>();
        for (SelectionRange note : noteRanges) {
            // Overlap of half-open ranges: a note ending exactly at begin, or starting exactly at
            // end, is left out.
            if (note.begin < end && note.end > begin) {
                found.add(note);
            }
        }
        return found;
    }
}
