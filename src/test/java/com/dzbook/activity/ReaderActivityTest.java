/*
 * Exercises the reader activity and its AkReaderView under Robolectric with native graphics, on a
 * two-chapter text book saved to the book store before each test. Helpers open the screen with
 * bookId, ChapterId and pos extras, take the view as the first child of the content frame, and
 * drive it with synthetic touches while advancing the main looper and calling computeScroll so
 * animations finish. Positions are byte offsets into the chapter files, computed in UTF-8 by at().
 * Tests cover charsets and epub, page turns across chapters, seeking, notes from selections, each
 * page animation, autoscroll, flings, and saving the place when the screen is left.
 */
package com.dzbook.activity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.dzbook.AppConst;
import com.dzbook.bean.BookInfo;
import com.dzbook.bean.CatelogInfo;
import com.dzbook.net.ServerConfig;
import com.dzbook.r.c.AkDocInfo;
import com.dzbook.r.c.AkReaderView;
import com.dzbook.r.c.ReaderSettings;
import com.dzbook.utils.BookUtils;
import com.qbxsb.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import appserver.AppServer;
import base.TextChar;
import page.SelectionRange;

/**
 * The reader's jobs, from its screen opened as the splash opens it, on a shelf book of two text
 * chapters.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final String text0 = "😀 emoji\n" + lines(0, 60);
    private String book;
    private File[] files;
    /**
     * Replaced on each open; findView reads the view from it.
     */
    private ActivityController<ReaderActivity> screen;
    /**
     * Null when the opened activity is already finishing.
     */
    private AkReaderView view;

    private static String lines(int from, int count) {
        StringBuilder text = new StringBuilder();
        for (int i = from; i < from + count; i++) {
            text.append("第").append(i).append("行 line ").append(i).append(": the quick brown fox jumps over the lazy dog.\n");
        }
        return text.toString();
    }

    /**
     * UTF-8 byte offset of the first occurrence of part, the unit the reader's pos uses; for the
     * text "éA" and part "A" it is 2, not 1. A missing part makes indexOf return -1 and substring
     * throw.
     */
    private static long at(String text, String part) {
        return text.substring(0, text.indexOf(part)).getBytes(UTF_8).length;
    }

    @Before
    public void setUp() throws Exception {
        // These settings are static and tests change them, so each test starts from page mode 0,
        // animation 0 and mark style 1, with no app context set.
        ReaderSettings.pageMode = 0;
        ReaderSettings.pageAnim = 0;
        AkReaderView.markStyle = 1;
        AppConst.appContext = null;
        // Both chapters live in the app files dir, and each chapter id is its file path.
        files = new File[]{new File(app.getFilesDir(), "c0.txt"), new File(app.getFilesDir(), "c1.txt")};
        book = addBook("book", files, text0, lines(60, 30));
    }

    private String addBook(String name, File[] files, String... texts) throws Exception {
        BookInfo info = new BookInfo();
        info.bookid = name;
        info.bookname = name;
        // The book starts at the first file; every chapter row uses the file path as both its id
        // and its path.
        info.currentCatelogId = files[0].getPath();
        BookUtils.saveBook(app, info);
        for (int i = 0; i < texts.length; i++) {
            Files.write(files[i].toPath(), texts[i].getBytes(UTF_8));
            CatelogInfo row = new CatelogInfo(name, files[i].getPath());
            row.path = files[i].getPath();
            row.catelogname = "chapter " + i;
            row.isdownload = "0";
            BookUtils.saveCatelog(app, row);
        }
        return name;
    }

    /**
     * Tests pass pos -1 with a null chapter to open at the saved place, and Long.MAX_VALUE to open
     * at the last page.
     */
    private void open(String bookId, String chapterId, long pos) {
        Intent intent = new Intent(app, ReaderActivity.class).putExtra("bookId", bookId)
                .putExtra("ChapterId", chapterId).putExtra("pos", pos);
        screen = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        findView();
    }

    private void findView() {
        // Idling first lets posted loading and layout finish before the view is read.
        shadowOf(Looper.getMainLooper()).idle();
        view = screen.get().isFinishing() ? null
                : (AkReaderView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Chooses a page animation in the screen's menu. */
    private void choose(int mode) {
        // Item titles must follow the page_modes array in order, so index mode selects that
        // animation.
        Menu menu = new RoboMenu(app);
        screen.get().onCreateOptionsMenu(menu);
        assertEquals(app.getResources().getStringArray(R.array.page_modes)[mode], menu.getItem(mode).getTitle());
        screen.get().onOptionsItemSelected(menu.getItem(mode));
    }

    private String page() {
        return view.pageManager.getCurrentPage().toString();
    }

    private List<TextChar> items() {
        return view.pageManager.getCurrentPage().getItems();
    }

    /**
     * Only the path is set; other fields keep their defaults, so the book opens at the start.
     */
    private AkDocInfo doc(File file) {
        AkDocInfo doc = new AkDocInfo();
        doc.path = file.getPath();
        return doc;
    }

    private Bitmap draw() {
        Bitmap shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot;
    }

    private void touch(int action, float x, float y) {
        // Each event has down time 0 and the current uptime, and goes through dispatchTouchEvent
        // as a real touch would.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Fifteen 100 ms steps, 1.5 s in all, each followed by computeScroll so scroller-driven
     * animations reach their end.
     */
    private void settle() {
        for (int i = 0; i < 15; i++) {
            idle(100);
            view.computeScroll();
        }
    }

    private void drag(float x, float y, float toX, float toY) {
        drag(x, y, toX, toY, 2);
    }

    /**
     * Moves are evenly spaced 50 ms apart; with 2 moves from x 250 to 100 they land at 175 and
     * 100, then the up at the end point and a settle.
     */
    private void drag(float x, float y, float toX, float toY, int moves) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= moves; i++) {
            idle(50);
            touch(MotionEvent.ACTION_MOVE, x + (toX - x) * i / moves, y + (toY - y) * i / moves);
        }
        touch(MotionEvent.ACTION_UP, toX, toY);
        settle();
    }

    /** A long press on one character and a drag to another, lineBelow lines under them. */
    private void select(TextChar from, TextChar to, int lineBelow) {
        // Touches the middle of the row lineBelow rows below from, 1 px right of each character's
        // left edge; the 1 s hold makes the down a long press.
        float y = from.y + from.height * (lineBelow + 0.5f);
        touch(MotionEvent.ACTION_DOWN, from.x + 1, y);
        idle(1000);
        touch(MotionEvent.ACTION_MOVE, to.x + 1, y);
        touch(MotionEvent.ACTION_UP, to.x + 1, y);
    }

    /**
     * Counts pixels in rows top up to but not including bottom, across the full width, whose
     * colour is not color.
     */
    private static int pixels(Bitmap shot, int color, int top, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < shot.getWidth(); x++) {
                n += shot.getPixel(x, y) == color ? 0 : 1;
            }
        }
        return n;
    }

    @Test
    public void opensFilesAtAPositionInTheirCharsetAndDrawsThePage() throws Exception {
        open(book, files[0].getPath(), at(text0, "第20行"));
        assertTrue(page().startsWith("第20行"));
        Bitmap shot = draw();
        // The drawn page is also written as a PNG under target.
        try (FileOutputStream out = new FileOutputStream("target/reader-page.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The page must put over 50 non-background pixels in the top 30 rows and over 5000 from
        // row 40 down.
        assertTrue(pixels(shot, ReaderSettings.backgroundColor, 0, 30) > 50);
        assertTrue(pixels(shot, ReaderSettings.backgroundColor, 40, view.height) > 5000);
        // Each case is a charset and a prefix; U+FEFF is encoded in that charset as a byte order
        // mark, while GBK and one UTF-8 case have no mark and must be detected from the bytes
        // alone.
        String[][] cases = {{"UTF-16LE", "\ufeff"}, {"UTF-16BE", "\ufeff"}, {"UTF-8", "\ufeff"}, {"UTF-8", ""}, {"GBK", ""}};
        File file = new File(app.getFilesDir(), "other.txt");
        for (String[] c : cases) {
            String text = c[1] + lines(0, 40);
            Files.write(file.toPath(), text.getBytes(c[0]));
            AkDocInfo doc = doc(file);
            view.openBook(doc);
            assertEquals(c[0], view.getPluginFormat().getEncoding());
            assertTrue(page().startsWith("第0行"));
            doc.currentPos = text.substring(0, text.indexOf("第20行")).getBytes(c[0]).length + 1;
            view.getPluginFormat().restoreDocPosition(doc);
            assertTrue(c[0], page().startsWith("20行"));
            // Turning until there is no next page must end exactly at the file's byte length.
            while (view.pageManager.getNextPage() != null) {
                view.getPluginFormat().turnToNextPage();
            }
            assertEquals(c[0], file.length(), view.pageManager.getCurrentPage().endOffset);
        }
        File epub = new File(app.getFilesDir(), "b.epub");
        // A minimal epub: the container points at OPS/p.opf, the spine lists b before a, and b's
        // href encodes its space as %20. The page must show b's text then a's, with &amp; decoded
        // and the head title left out.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub))) {
            String[] entries = {"META-INF/container.xml", "<rootfile full-path=\"OPS/p.opf\"/>",
                    "OPS/p.opf", "<manifest><item id=\"a\" href=\"a.html\"/><item href=\"b%20c.html\" id=\"b\"/></manifest>"
                    + "<spine><itemref idref=\"b\"/><itemref idref=\"a\"/></spine>",
                    "OPS/a.html", "<html><head><title>T</title></head><body><p>Then &amp; last</p></body></html>",
                    "OPS/b c.html", "<html><body><h1>First</h1><p>Opening</p></body></html>"};
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(UTF_8));
            }
        }
        view.openBook(doc(epub));
        assertTrue(page(), page().matches("First\\s+Opening\\s+Then & last\\s*"));
        // Rewritten as a single empty entry with no container, the epub cannot be opened: there is
        // no page and the activity finishes.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub))) {
            zip.putNextEntry(new ZipEntry("OPS/a.html"));
        }
        view.openBook(doc(epub));
        assertNull(view.pageManager.getCurrentPage());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void turnsPagesOnIntoTheNextChapterAndBack() throws Exception {
        Files.write(files[1].toPath(), ("\ufeff" + lines(60, 30)).getBytes(UTF_8));
        open(book, files[0].getPath(), Long.MAX_VALUE);
        String last = page();
        assertTrue(last.endsWith("第59行 line 59: the quick brown fox jumps over the lazy dog.\n"));
        view.getPluginFormat().turnToNextPage();
        assertTrue(page().startsWith("第60行"));
        assertEquals(last, view.pageManager.getPrevPage().toString());
        // The current and next pages joined must be a prefix of chapter 1, so nothing is lost or
        // repeated between them.
        assertTrue(lines(60, 30).startsWith(page() + view.pageManager.getNextPage()));
        // The title is the chapter name and the reading percent.
        assertEquals("chapter 1 0.2%", screen.get().getTitle());
        view.getPluginFormat().turnToPrevPage();
        assertEquals(last, page());
        assertTrue(screen.get().getTitle().toString().startsWith("chapter 0 "));
    }

    @Test
    public void seeksToAPercentAndKeepsThePlaceOnANewSize() {
        open(book, files[0].getPath(), -1);
        view.getPluginFormat().seekToPercent(50);
        AkDocInfo place = view.getPluginFormat().getDocInfo();
        // The percent lands within half a point of 50, and currentPos is the byte offset where the
        // shown page begins.
        assertEquals(50, place.percent, 0.5);
        byte[] bytes = text0.getBytes(UTF_8);
        String rest = new String(bytes, (int) place.currentPos, bytes.length - (int) place.currentPos, UTF_8);
        assertTrue(rest.startsWith(page()));
        // A new 240x300 layout keeps currentPos and the page start, and both the drawn and the
        // cached page bitmaps take the new width.
        view.layout(0, 0, 240, 300);
        assertEquals(place.currentPos, view.getPluginFormat().getDocInfo().currentPos);
        assertTrue(rest.startsWith(page()));
        assertEquals(240, draw().getWidth());
        assertEquals(240, view.pageManager.getCurrentPage().getBitmap().getWidth());
    }

    @Test
    public void keepsASelectionAsANote() {
        open(book, files[0].getPath(), at(text0, "第3行"));
        // The first selection is saved with mark style 2 and its middle character must show as
        // highlighted.
        AkReaderView.markStyle = 2;
        select(items().get(5), items().get(7), 0);
        List<SelectionRange> notes = view.dataHelper.getNotes(files[0].getPath());
        assertEquals(1, notes.size());
        SelectionRange first = notes.get(0);
        assertEquals(" line", first.text);
        assertTrue(items().get(6).highlight);
        TextChar mid = items().get(6);
        assertEquals(first.begin, view.getPluginFormat().findNoteRange((int) mid.x + 1, (int) mid.y + 1).begin);
        AkReaderView.markStyle = 1;
        // A second selection overlapping the first replaces it instead of adding one: one note,
        // the same begin, wider text.
        select(items().get(7), items().get(12), 1);
        notes = view.dataHelper.getNotes(files[0].getPath());
        assertEquals(1, notes.size());
        assertEquals(first.begin, notes.get(0).begin);
        assertEquals(" line 3: t", notes.get(0).text);
        assertTrue(items().get(10).underline);
        view.getPluginFormat().seekToPercent(0);
        // A selection at the top of the chapter is refused with a toast, and the note count stays
        // one.
        select(items().get(0), items().get(4), 1);
        assertEquals("本次划线保存失败,包含非法字符", ShadowToast.getTextOfLatestToast());
        assertEquals(1, view.dataHelper.getNotes(files[0].getPath()).size());
        // On the last page a selection adds a second note; turning into chapter 1 and back must
        // restore the page, and reopening must draw the note underlined.
        open(book, files[0].getPath(), Long.MAX_VALUE);
        String last = page();
        select(items().get(0), items().get(4), 1);
        assertEquals(2, view.dataHelper.getNotes(files[0].getPath()).size());
        view.getPluginFormat().turnToNextPage();
        assertTrue(page().startsWith("第60行"));
        view.getPluginFormat().turnToPrevPage();
        assertEquals(last, page());
        open(book, files[0].getPath(), Long.MAX_VALUE);
        assertTrue(items().get(2).underline);
    }

    @Test
    public void findsAndDrawsTheNotesOnAPage() {
        open(book, files[0].getPath(), at(text0, "第8行"));
        view.getPluginFormat().turnToPrevPage();
        TextChar first = items().get(0);
        TextChar end = items().get(3);
        select(first, end, 1);
        int id = view.dataHelper.getNotes(files[0].getPath()).get(0).noteId;
        // Inside the note both noteIdAt and charPosAt return its id; charPosAt gives -1 beside it
        // and findNoteRange gives null at x 200.
        assertEquals(id, view.getPluginFormat().noteIdAt(end.x, end.y + 1));
        assertEquals(id, view.getPluginFormat().charPosAt((int) end.x + 1, (int) end.y + 1));
        assertEquals(-1, view.getPluginFormat().charPosAt((int) items().get(6).x + 1, (int) end.y + 1));
        assertEquals(first.startPos, view.getPluginFormat().findNoteRange((int) end.x + 1, (int) end.y + 1).begin);
        assertNull(view.getPluginFormat().findNoteRange(200, (int) end.y + 1));
        Bitmap shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888);
        // Drawing the note's range onto a transparent bitmap must paint over 20 pixels.
        view.getPluginFormat().drawHighlight(new Canvas(shot), view.getPluginFormat().findNoteRange((int) first.x + 1, (int) end.y + 1));
        assertTrue(pixels(shot, 0, 0, view.height) > 20);
        shot.eraseColor(0);
        // An item marked with style 2 must be drawn by drawItems as well.
        items().get(20).markStyle = 2;
        view.getPluginFormat().drawItems(new Canvas(shot));
        assertTrue(pixels(shot, 0, 0, view.height) > 20);
    }

    @Test
    public void drawsThroughEachAnimationAndAutoScrolls() {
        open(book, files[0].getPath(), at(text0, "第20行"));
        // In modes 0 to 3 a still page is drawn exactly as its cached bitmap.
        for (int mode = 0; mode < 4; mode++) {
            choose(mode);
            Bitmap shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888);
            shot.eraseColor(ReaderSettings.backgroundColor);
            view.draw(new Canvas(shot));
            assertTrue(shot.sameAs(view.pageManager.getCurrentPage().getBitmap()));
        }
        // Modes 4 and 5 autoscroll: at speed 10, 200 draws bring the next page in; after a stop,
        // 200 more change nothing; after a restart, drawing moves past it.
        for (int mode = 4; mode < 6; mode++) {
            choose(mode);
            view.setAutoScrollSpeed(10);
            String next = view.pageManager.getNextPage().toString();
            for (int i = 0; i < 200; i++) {
                draw();
            }
            assertEquals(next, page());
            view.stopAutoScroll();
            for (int i = 0; i < 200; i++) {
                draw();
            }
            assertEquals(next, page());
            view.startAutoScroll();
            for (int i = 0; i < 200 && page().equals(next); i++) {
                draw();
            }
            assertNotEquals(next, page());
        }
        view.stopAutoScroll();
        view.getPluginFormat().seekToPercent(0);
        assertEquals(0, pixels(draw(), 0, 40, view.height - 30));
        // resetAnimation returns to page mode 0, after which drawing no longer moves the page.
        view.getPluginFormat().resetAnimation();
        assertEquals(0, ReaderSettings.pageMode);
        String now = page();
        for (int i = 0; i < 200; i++) {
            draw();
        }
        assertEquals(now, page());
    }

    @Test
    public void eachAnimationTurnsByTapAndDragAndTellsTheEnds() {
        open(book, files[1].getPath(), Long.MAX_VALUE);
        // A tap on the right of the last page of the last chapter only shows the last-page toast.
        touch(MotionEvent.ACTION_DOWN, 300, 200);
        touch(MotionEvent.ACTION_UP, 300, 200);
        assertEquals("已经是最后一页", ShadowToast.getTextOfLatestToast());
        open(book, files[0].getPath(), 0);
        for (int mode = 0; mode < 4; mode++) {
            view.setAnim(mode);
            String[] pages = {page(), view.pageManager.getNextPage().toString(), null};
            // Modes 0 to 2: a tap at x 300 and a leftward drag each turn forward, and a tap at x
            // 20 and a rightward drag each turn back, ending with a tap on the first page.
            if (mode < 3) {
                touch(MotionEvent.ACTION_DOWN, 300, 200);
                touch(MotionEvent.ACTION_UP, 300, 200);
                settle();
                assertEquals(pages[1], page());
                pages[2] = view.pageManager.getNextPage().toString();
                drag(250, 200, 100, 200);
                assertEquals(pages[2], page());
                touch(MotionEvent.ACTION_DOWN, 20, 200);
                touch(MotionEvent.ACTION_UP, 20, 200);
                settle();
                assertEquals(pages[1], page());
                drag(100, 300, 250, 300);
                touch(MotionEvent.ACTION_DOWN, 20, 200);
                touch(MotionEvent.ACTION_UP, 20, 200);
                settle();
            } else {
                // slow drags of 400 px, a page turning at each half page height that passes
                drag(100, 410, 100, 10, 8);
                assertEquals(pages[1], page());
                pages[2] = view.pageManager.getNextPage().toString();
                drag(100, 410, 100, 10, 8);
                assertEquals(pages[2], page());
                drag(100, 10, 100, 410, 8);
                assertEquals(pages[1], page());
                drag(100, 10, 100, 410, 8);
                drag(100, 100, 100, 300);
            }
            // Every mode ends on the first page with the first-page toast, which is reset before
            // the next mode.
            assertEquals(pages[0], page());
            assertEquals("已经是第一页", ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    @Test
    public void aFastUpwardDragFlingsOnByItsLength() {
        open(book, files[0].getPath(), 500);
        view.setAnim(3);
        String next = view.pageManager.getNextPage().toString();
        // Two 60 px upward moves 10 ms apart, then release, make a fast drag that flings on until
        // the next page has scrolled past and become the previous one.
        touch(MotionEvent.ACTION_DOWN, 100, 300);
        idle(10);
        touch(MotionEvent.ACTION_MOVE, 100, 240);
        idle(10);
        touch(MotionEvent.ACTION_MOVE, 100, 180);
        touch(MotionEvent.ACTION_UP, 100, 180);
        for (int i = 0; i < 40; i++) {
            idle(16);
            view.computeScroll();
        }
        assertEquals(next, view.pageManager.getPrevPage().toString());
        String now = page();
        // A tap after the fling must leave the page where it is.
        touch(MotionEvent.ACTION_DOWN, 100, 180);
        touch(MotionEvent.ACTION_UP, 100, 180);
        settle();
        assertEquals(now, page());
    }

    @Test
    public void aSlideTouchedAgainBeforeItEndsStillTurnsItsPage() {
        open(book, files[0].getPath(), 0);
        view.setAnim(1);
        String next = view.pageManager.getNextPage().toString();
        // A tap starts a slide; after only 100 ms and one computeScroll a drag turns again, and
        // the slide's page must still count, leaving the first next page as the previous one.
        touch(MotionEvent.ACTION_DOWN, 300, 200);
        touch(MotionEvent.ACTION_UP, 300, 200);
        idle(100);
        view.computeScroll();
        drag(250, 200, 100, 200);
        assertEquals(next, view.pageManager.getPrevPage().toString());
    }

    @Test
    public void screenOpensTheShelfBookAndSavesThePlaceWhenLeft() throws Exception {
        // The local server receives the bookmark reported when the screen is left.
        AppServer server = new AppServer(0);
        ServerConfig.setHost(app, "http://127.0.0.1:" + server.getPort());
        String text1 = lines(60, 30);
        open(book, files[1].getPath(), at(text1, "第70行"));
        assertTrue(page().startsWith("第70行"));
        view.getPluginFormat().turnToNextPage();
        long place = view.getPluginFormat().getDocInfo().currentPos;
        // Recreating the activity must keep the byte position.
        screen.recreate();
        findView();
        assertEquals(place, view.getPluginFormat().getDocInfo().currentPos);
        // Leaving the screen stores chapter 1 as the book's current chapter and the position on
        // its row.
        screen.pause().stop().destroy();
        BookInfo info = BookUtils.getBookInfo(app, book);
        assertEquals(files[1].getPath(), info.currentCatelogId);
        CatelogInfo row = BookUtils.getCatelogInfo(app, book, info.currentCatelogId);
        assertTrue(row.isAvailable());
        assertEquals(place, row.currentPos);
        // The bookmark reaches the server off the main thread, so the test polls for up to 5 s
        // before checking its pos.
        for (int i = 0; i < 100 && !server.bookmarks.containsKey(book); i++) {
            Thread.sleep(50);
        }
        server.stop();
        assertEquals(String.valueOf(place), server.bookmarks.get(book).get("pos"));
        // With no chapter and pos -1 the screen reopens at the saved place.
        open(book, null, -1);
        assertEquals(place, view.getPluginFormat().getDocInfo().currentPos);
        File one = new File(app.getFilesDir(), "one.txt");
        // A one-chapter book opens at its start and has no next or previous chapter.
        open(addBook(one.getPath(), new File[]{one}, lines(0, 40)), null, -1);
        assertTrue(page().startsWith("第0行"));
        assertNull(screen.get().getNextDocInfo());
        assertNull(screen.get().getPreDocInfo());
        // An unknown book id makes the activity finish.
        open("none", null, -1);
        assertTrue(screen.get().isFinishing());
    }
}
