/*
 * Converts an epub, which is a zip, into a plain-text file. container.xml gives the path of the
 * package document, whose manifest maps item ids to hrefs and whose spine itemrefs give the
 * reading order. Each spine document's body is turned from HTML into text and appended, followed
 * by a blank line. The text file's path is returned, or null after any failure is reported.
 */
package base;

import android.net.Uri;
import android.text.Html;

import com.dzbook.r.c.AkReaderView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import util.ErrorReporter;

/**
 * An epub's text in reading order (the documents of its spine, as plain text), into a UTF-8 file
 * in the app's cache.
 */
public class EpubExtractor {
    public static String extract(String path, AkReaderView view) {
        // Named from the epub's file name alone: /sdcard/a/book.epub becomes book.txt in the cache
        // dir, and an existing file of that name is overwritten.
        File out = new File(view.hostContext.getCacheDir(), new File(path).getName() + ".txt");
        try (ZipFile zip = new ZipFile(path); FileOutputStream text = new FileOutputStream(out)) {
            // The first full-path attribute is taken as the package; if there is none, get(0)
            // throws and the catch returns null.
            String opf = find(read(zip, "META-INF/container.xml"), "full-path=\"([^\"]+)\"").get(0);
            // The package's folder with its slash: "OEBPS/content.opf" gives "OEBPS/", and a
            // package at the zip's root gives "", since lastIndexOf returns -1.
            String dir = opf.substring(0, opf.lastIndexOf('/') + 1);
            String pkg = read(zip, opf);
            Map<String, String> hrefs = new HashMap<String, String>();
            for (String item : find(pkg, "(<item\\s[^>]*>)")) {
                // The \s before id keeps attribute names that merely end in id from matching; an
                // item lacking either an id or an href makes get(0) throw.
                hrefs.put(find(item, "\\sid=\"([^\"]+)\"").get(0), find(item, "href=\"([^\"]+)\"").get(0));
            }
            for (String id : find(pkg, "<itemref\\s[^>]*idref=\"([^\"]+)\"")) {
                // Manifest hrefs are relative to the package's folder and may be percent-encoded,
                // so they are decoded and prefixed with dir.
                String html = read(zip, dir + Uri.decode(hrefs.get(id)));
                // Drops everything up to and including the opening body tag and everything from
                // </body> on; (?s) lets the dots span lines.
                String body = html.replaceAll("(?s).*<body[^>]*>|</body>.*", "");
                text.write((Html.fromHtml(body).toString().trim() + "\n\n").getBytes(StandardCharsets.UTF_8));
            }
            return out.getPath();
        } catch (Exception e) {
            ErrorReporter.report(e);
            return null;
        }
    }

    /**
     * Group 1 of each match in order, or an empty list when nothing matches.
     */
    private static List<String> find(String text, String regex) {
        List<String> found = new ArrayList<String>();
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) {
            found.add(m.group(1));
        }
        return found;
    }

    private static String read(ZipFile zip, String name) throws IOException {
        try (InputStream in = zip.getInputStream(zip.getEntry(name))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // Every entry is decoded as UTF-8, whatever encoding its XML declares.
            return bytes.toString("UTF-8");
        }
    }
}
