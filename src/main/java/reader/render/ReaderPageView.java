package reader.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.widget.Toast;

import com.dzbook.r.c.AkDocInfo;
import com.dzbook.r.c.AkReaderView;
import com.dzbook.r.c.DocReader;
import com.dzbook.r.c.ReaderSettings;
import com.dzbook.r.c.TextStyle;

import reader.anim.PageCurl;
import base.BasePageView;
import base.EpubExtractor;
import base.TextChar;
import base.TextRange;
import page.BitmapPool;
import page.PageData;
import page.SelectionRange;
import util.CharFilter;
import util.CodecFactory;
import util.DisplayUtil;
import util.ErrorReporter;
import util.LayoutUtil;
import util.NoteRangeFinder;
import util.TextCodec;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ReaderPageView extends BasePageView {
	    private static int pageWidth = 0;

	    private String filePath = null;

	    private DocReader docReader = null;

	    private int pageHeight = 0;
	    private Paint contentPaint = null;
	    private Paint titlePaint = null;
	    private int charsPerPage = 0;
	    private float contentWidth = 0F; //内容绘制的宽度
	    private float contentHeight = 0F; //内容绘制的高度
	    private int linesPerPage = 0; //当前布局，每页能放的行数
	    private int charsPerLine = 0; //当前布局，每行能放的字数
	    private boolean isTextFile; //当前打开的是否为txt或kf文件
	    private TextCodec textCodec = null; //文本编码工具
	    private SelectionRange selection = null;// 选择区域
	    private Paint debugFramePaint = null;
	    protected boolean animFlag = false;
	    private ArrayList<Integer> selectedIndexes = new ArrayList<Integer>(50);// 选中字符在页面字符列表中的索引
	    AkDocInfo docInfo = null;

	    //划线相关
	    private float lastX;// 文字选择上次的坐标
	    private float lastY;

	    private boolean forwardEdgeHit;// 判断左右划线时是否到达边缘
	    private boolean backwardEdgeHit;

	    public ReaderPageView(AkReaderView readerView) {
	        super(readerView);
	        titlePaint = new Paint();
	        titlePaint.setLinearText(false);
	        titlePaint.setAntiAlias(true);
	        titlePaint.setSubpixelText(false);
	        titlePaint.setTextSize(DisplayUtil.dip2px(readerView.hostContext, 12.0F));
	        contentPaint = new Paint();
	        contentPaint.setLinearText(false);
	        contentPaint.setAntiAlias(true);
	        contentPaint.setSubpixelText(false);
	    }

	    private static int resolveColor(int color) {
	        return color == 0xffffffff ? 0xffeeeeee : color;
	    }



	    private int layoutForward(long pageOffset, int charOffset,
	                              List<TextChar> items, TextChar currentItem) {
	        items.add(currentItem);
	        int bytesRead = textCodec.byteLength(currentItem.ch);
	        currentItem.startPos = (int) (charOffset + pageOffset);
	        currentItem.endPos = bytesRead + currentItem.startPos;
	        return charOffset + bytesRead;
	    }

	    private TextChar newCharItem(char charVal, TextChar previousItem, boolean pageStart) {
	        if (previousItem == null) {
	            int flag = 0;
	            if (AkReaderView.headMarkEnabled && pageStart) {
	                flag = 5;
	            }
	            return new TextChar(charVal, null, (char) flag, ReaderSettings.marginLeft,
	                    ReaderSettings.marginTop, -1.0F, contentWidth, contentHeight, contentPaint, textStyle, linesPerPage);
	        }
	        return new TextChar(charVal, previousItem, previousItem.ch, previousItem.x + previousItem.width, previousItem.y, previousItem.height, contentWidth, contentHeight, contentPaint, textStyle, linesPerPage);
	    }

	    private BitmapPool.PageBitmap renderPage(List<TextChar> pageItems, long pageOffset, int charOffset) {
	        BitmapPool.PageBitmap page = pageManager.obtainBitmap(pageWidth, pageHeight);
	        Canvas canvas = new Canvas(page.bitmap);
	        drawPage(canvas, pageItems, textStyle, pageOffset, charOffset);
	        return page;
	    }

	    private void setPage(int position, PageData data) {
	        if (pageManager.getPages()[position] != null) {
	            pageManager.getPages()[position].recycle();
	        }
	        pageManager.getPages()[position] = data;
	    }

	    private void markSelected(TextChar item, int index) {
	        // 特殊符号区间内的字符和头标记不参与选中
	        if (!(item.ch >= '\u076c' && item.ch <= '\u0dff') && item.ch != '\u0005') {
	            item.markStyle = AkReaderView.markStyle;
	            selectedIndexes.add(index);
	        }
	    }

	    private void alignLines(List<TextChar> items) {
	        if (PageCurl.enabled) {
	            LayoutUtil.justify(items, pageWidth / 2 - ReaderSettings.columnGap);
	            float fullScreenDY = 0;
	            boolean dyFlag = true;
	            for (TextChar item : items) {
	                if (item.y > contentHeight / 2) {
	                    if (dyFlag) {
	                        fullScreenDY = contentHeight / 2 - item.y;
	                        dyFlag = false;
	                    }
	                    item.y -= (contentHeight / 2 - ReaderSettings.marginTop) - fullScreenDY;
	                    item.x += pageWidth / 2 + ReaderSettings.columnGap - ReaderSettings.marginLeft;
	                }
	            }
	        } else {
	            LayoutUtil.justify(items, pageWidth - ReaderSettings.marginLeft);
	        }
	    }

	    private void restoreSelection(String[] noteInfo) {
	        if (noteInfo != null) {
	            int noteID = Integer.parseInt(noteInfo[0]);
	            long begin = Long.parseLong(noteInfo[1]);
	            long end = Long.parseLong(noteInfo[2]);
	            if (noteInfo[3] != null) {
	                selection.text = noteInfo[3];
	            }
	            List<TextChar> items = pageManager.getPages()[1].getItems();
	            if (selection.begin != begin || selection.end != end) {
	                for (TextChar charItem : items) {
	                    if (charItem.startPos >= begin && charItem.endPos <= end) {
	                        charItem.markStyle = AkReaderView.markStyle;
	                    }
	                }
	            }
	            for (TextChar item : items) {
	                if (item.markStyle != 0) {
	                    item.noteId = noteID;
	                    if (selection.style == 1) {
	                        item.underline = true;
	                    } else if (selection.style == 2) {
	                        item.highlight = true;
	                    }
	                    item.markStyle = 0;
	                }
	            }
	            selection = null;
	        }
	    }

	    private int layoutBackward(long pageOffset, int charOffset,
	                               List<TextChar> items, TextChar currentItem) {
	        items.remove(currentItem);
	        int bytesRead = textCodec.byteLength(currentItem.ch);
	        currentItem.startPos = (int) (pageOffset - charOffset);
	        currentItem.endPos = currentItem.startPos - bytesRead;
	        return charOffset - bytesRead;
	    }

	    private void saveSelectionNote(boolean add2db) {
	        PageData cachedPage = pageManager.getPages()[1];
	        if (!TextUtils.equals(docInfo.path, cachedPage.docInfo.path)) {
	            loadDocInfo(cachedPage.docInfo);
	        }
	        Bitmap sharedBitmap = cachedPage.getBitmap();
	        Canvas canvas = new Canvas(sharedBitmap);
	        if (add2db) {
	            restoreSelection(readerView.dataHelper.addNoteByPosition(docReader, textCodec.getCharset(),
	                    selection.text, selection.begin, selection.end,
	                    selection.style, readerView));
	        }
	        try {
	            drawPage(canvas, cachedPage.getItems(), textStyle, cachedPage.startOffset,
	                    cachedPage.getLength());
	        } catch (Exception e) {
	            ErrorReporter.report(e);
	        }
	        pageManager.getPages()[1].setBitmap(sharedBitmap);
	    }

	    //加载文档第一页
	    private PageData loadStart(AkDocInfo pageInfo)
	            throws UnsupportedEncodingException {
	        if (!loadDocInfo(pageInfo)) {
	            return null;
	        }
	        return loadPage(textCodec.skipHeader(docReader), false);
	    }

	    //载入文档当前位置的页，位置无效时载入最后一页
	    private PageData loadAtPosition(AkDocInfo pageInfo)
	            throws UnsupportedEncodingException {
	        if (!loadDocInfo(pageInfo)) {
	            return null;
	        }
	        long offset = pageInfo.currentPos;
	        if (offset == Long.MAX_VALUE || offset >= docReader.getSize()) {
	            return loadPreviousPage(docReader.getSize(), false);
	        }
	        return loadPage(offset, false);
	    }

	    private AkDocInfo buildDocInfo() {
	        AkDocInfo docInfo = null;
	        if (pageManager != null && pageManager.getCurrentPage() != null) {
	            PageData curPageData = pageManager.getCurrentPage();
	            try {
	                docInfo = curPageData.docInfo.clone();
	                if (docInfo != null) {
	                    docInfo.currentPos = curPageData.endOffset
	                            - curPageData.getLength();
	                    docInfo.docSize = curPageData.docSize;
	                    docInfo.pageText = curPageData.toString();
	                    float readRate = docInfo.currentPos * 100F
	                            / (docInfo.docSize - 1);
	                    docInfo.percent = readRate > 100F ? 100F
	                            : readRate;
	                }
	            } catch (CloneNotSupportedException e1) {
	                e1.printStackTrace();
	            }
	        }
	        return docInfo;
	    }

	    @Override
	    public int noteIdAt(float x, float y) {
	    	 //选中笔记点
	        if (pageManager.getPages()[1] != null) {
	            for (TextChar item : pageManager.getPages()[1].getItems()) {
	                if (item.noteEnd && y > item.y
	                        && y < item.y + item.height) {
	                    return item.noteId;
	                }
	            }
	            return -1;
	        }
	        return -1;
	    }

	    @Override
	    public int charPosAt(int x, int y) {
	    	 //选中字符
	        if (pageManager.getPages()[1] != null) {
	            for (TextChar item : pageManager.getPages()[1].getItems()) {
	                if (y >= item.y && y <= item.y + item.height) {
	                    if (item.x <= x && (item.x + item.width) > x) {
	                        if (item.noteId != -1) {
	                            return item.noteId;
	                        }
	                        if (item.type == 2) {
	                            return -item.ch;
	                        }
	                    }
	                }
	            }
	            return -1;
	        }
	        return -1;
	    }

	    //读取下一页
	    protected PageData loadPage(long pageOffset, boolean autoJump)
	            throws UnsupportedEncodingException {

	        TextChar.resetLayout();

	        List<TextChar> items;
	        docReader.seek(pageOffset);
	        long currentOffset = docReader.getPosition();
	        int charOffset = 0;
	        byte[] rawBytes = new byte[charsPerPage * 4];
	        int bytesRead = docReader.read(rawBytes);
	        if (bytesRead >= 0) {
	            String pageText = null;
	            if (bytesRead < rawBytes.length) {
	                byte[] truncated = new byte[bytesRead];
	                System.arraycopy(rawBytes, 0, truncated, 0, truncated.length);
	                pageText = new String(truncated, textCodec.getCharset());
	            } else {
	                pageText = new String(rawBytes, textCodec.getCharset());
	            }
	            int length = pageText.length();
	            items = new ArrayList<TextChar>();
	            TextChar lastChar = null;
	            for (int index = 0; index < length; index++) {
	            	//剩余内容全为空白时不再排版
	                if (length - index > 0
	                        && length - index < 10
	                        && TextUtils.isEmpty(pageText.substring(index)
	                        .trim())) {
	                    charOffset += pageText.substring(index).getBytes(textCodec.getCharset()).length;
	                    break;
	                }
	                char currentChar = pageText.charAt(index);
	                if (isTextFile && Math.abs(currentChar) < 9) {//txt中的控制字符统一替换
	                    currentChar = '\u0002';

	                }
	                if (currentChar == '\u077b') {
	                    if (!TextChar.breakHandled) {
	                        if (items.size() > 0) {// 之前的字符都标记为强制断页
	                            for (TextChar item : items) {
	                                item.pageBreak = true;
	                            }
	                        }
	                    }
	                }
	                lastChar = newCharItem(currentChar, lastChar, currentOffset == 0);

	                if (lastChar.y + lastChar.height > contentHeight) {
	                    if (currentChar == '\u0005') {// 加判断，防止头标记被拆成两页
	                        charOffset = layoutForward(pageOffset, charOffset, items, lastChar);
	                        break;
	                    }
	                    TextChar lastItem = items.get(items.size() - 1);
	                    if (lastItem.y + lastItem.height > contentHeight) {
	                        charOffset = layoutBackward(pageOffset, charOffset, items, lastItem);
	                    }
	                    break;
	                }
	                charOffset = layoutForward(pageOffset, charOffset, items, lastChar);
	                if (currentChar == '\u0005'){//头标记前已有内容时在此分页
	                    if (items.size() > 1) {
	                        break;
	                    }
	                }
	            }
	            docReader.seek(charOffset + pageOffset);

	            if (items.size() <= 0) {
	                return null;
	            }

	            alignLines(items);

	            BitmapPool.PageBitmap pageBitmap = renderPage(items, pageOffset, charOffset);
	            PageData result = new PageData(pageBitmap, items, pageOffset,
	                    charOffset);
	            result.endOffset = pageOffset + charOffset;
	            result.docInfo = docInfo;
	            result.docSize = docReader.getSize();
	            return result;
	        }
	        if (autoJump
	                && readerView.getOnPageChangeListener() != null) {
	            AkDocInfo nextDocInfo = readerView.getOnPageChangeListener().getNextDocInfo();
	            if (nextDocInfo != null) {
	                return loadStart(nextDocInfo);
	            } else {
	            	return null;
	            }
	        } else {
	        	return null;
	        }
	    }


	    String ellipsize(Paint textPaint, String text, float width) {
	        if (text == null) {
	            return null;
	        }
	        if (textPaint.measureText(text) > width) {
	            String dot = "...";
	            float extraLen = textPaint.measureText(dot);
	            do {
	                text = text.substring(0, text.length() - 1);
	            } while (textPaint.measureText(text) + extraLen > width);

	            return text + dot;
	        }
	        return text;
	    }

	    @Override
	    public void turnToNextPage() {
	        pageManager.shiftForward();
	        PageData pageData = pageManager.getPages()[1];
	        if (pageData != null) {
	            long offset = pageData.endOffset;
	            if (!TextUtils.equals(docInfo.path, pageData.docInfo.path)) {
	                loadDocInfo(pageData.docInfo);
	            }
	            PageData nextPage = null;
	            try {
	                nextPage = loadPage(offset, true);
	            } catch (Exception e1) {
	                e1.printStackTrace();
	            }
	            pageManager.setNextPage(nextPage);
	            readerView.refresh();
	            readerView.getOnPageChangeListener().onTurnNextPage(
	                    getDocInfo());
	            if (pageManager.getCurrentPage().isFirstPage()) {
	                readerView.getOnPageChangeListener().onOpenBook();
	            }
	        }
	    }

	    @Override
	    public void seekToPercent(float ratio) {
	        AkDocInfo myDocInfo = buildDocInfo();
	        if (myDocInfo != null) {
	            if (ratio <= 0.01f) {
	                myDocInfo.currentPos = 0;
	            } else if (ratio >= 99.99f) {
	                myDocInfo.currentPos = myDocInfo.docSize - 1;
	            } else {
	                myDocInfo.currentPos = (long) ((myDocInfo.docSize - 1) * ratio / 100F);
	            }
	        }
	        restoreDocPosition(myDocInfo);
	    }

	    @Override
	    public void scrollToPosition(int width, int height,
	                                 boolean retainCurrentPos) {
	        if (!readerView.scroller.isFinished()) {
	            readerView.scroller.abortAnimation();
	        }
	        readerView.touchMode = 0;
	        if (retainCurrentPos) {
	            AkDocInfo myDocInfo = buildDocInfo();
	            setSize(width, height);
	            restoreDocPosition(myDocInfo);
	        } else {
	            setSize(width, height);
	        }
	    }

	    @Override
	    public void drawItems(Canvas canvas) {
	        for (TextChar item : pageManager.getPages()[1].getItems()) {
	            item.drawMarks(canvas);
	        }
	    }

	    public void drawHeaderFooter(Canvas canvas, Paint paint, String before, String after) {
	        paint.setTextSize(DisplayUtil.dip2px(readerView.hostContext, ReaderSettings.headerTextSize));
	        paint.setColor(ReaderSettings.headerColor);
	        paint.setTextAlign(Paint.Align.LEFT);

	        int beforeCount = before != null && before.length() > 0 ? 1 : 0;
	        int afterCount = after != null && after.length() > 0 ? 1 : 0;
	        float maxWidth = 0;
	        switch (beforeCount + afterCount) {
	            case 0:
	                return;
	            case 1:
	                maxWidth = (contentWidth - ReaderSettings.marginLeft) * 0.9F;
	                break;
	            case 2:
	                maxWidth = 0.45F * (contentWidth - ReaderSettings.marginLeft);
	                break;
	        }

	        if (1 == beforeCount) {
	            canvas.drawText(ellipsize(paint, before, maxWidth),
	                    ReaderSettings.marginLeft, ReaderSettings.headerBaseline, paint);
	        }

	        if (ReaderSettings.statusBitmap != null && !ReaderSettings.statusBitmap.isRecycled()) {
	            canvas.drawBitmap(ReaderSettings.statusBitmap, pageWidth
	                            - ReaderSettings.statusBitmap.getWidth() - ReaderSettings.marginLeft,
	                    ReaderSettings.headerBaseline
	                            - paint.getTextSize(), paint);
	        } else {
	            if (1 == afterCount) {
	                paint.setTextAlign(Paint.Align.RIGHT);
	                canvas.drawText(ellipsize(paint, after, maxWidth),
	                        contentWidth, ReaderSettings.headerBaseline, paint);
	            }
	        }
	    }

	    @Override
	    public void drawHighlight(Canvas canvas, TextRange noteRange) {
	        // 画高亮
	        List<TextChar> items = pageManager.getPages()[1].getItems();
	        int originalColor = contentPaint.getColor();
	        contentPaint.setColor(ReaderSettings.highlightColor);
	        for (TextChar item : items) {
	            if (item.startPos < noteRange.begin
	                    || item.endPos > noteRange.end) {
	                continue;
	            }
	            item.drawText(canvas, contentPaint, false);
	        }
	        contentPaint.setColor(originalColor);
	    }

	    @Override
	    public void drawPage(Canvas canvas, List<TextChar> pageItems,
	                         TextStyle style, long pageOffset, int length) {
	        canvas.drawColor(Color.WHITE);


	        if (ReaderSettings.backgroundBitmap == null
	                || ReaderSettings.backgroundBitmap.isRecycled()) {

	            canvas.drawColor(resolveColor(ReaderSettings.backgroundColor));

	        } else {
	            Rect imageRect = new Rect(0, 0, ReaderSettings.backgroundBitmap.getWidth(),
	                    ReaderSettings.backgroundBitmap.getHeight());

	            Rect pageRect = new Rect(0, 0, pageWidth,
	                    pageHeight);
	            canvas.drawBitmap(ReaderSettings.backgroundBitmap, imageRect, pageRect, null);
	        }

	        if (ReaderSettings.showDebugFrame) {
	            if (debugFramePaint == null) {
	                debugFramePaint = new Paint();
	                debugFramePaint.setColor(0x33ff0000);
	                debugFramePaint.setStyle(Paint.Style.STROKE);
	                debugFramePaint.setStrokeWidth(3.0f);
	            }
	            canvas.drawRect(ReaderSettings.marginRight,
	                    ReaderSettings.marginTop, pageWidth
	                            - ReaderSettings.marginLeft, pageHeight
	                            - (ReaderSettings.marginBottom + ReaderSettings.footerHeight),
	                    debugFramePaint);
	        }

	        contentPaint
	                .setColor(resolveColor(ReaderSettings.textColor));
	        TextChar markedItem = null;
	        boolean hasMarkChar = false; //页面中是否含有特殊标记字符
	        if (pageItems != null) {
	            List<SelectionRange> selectionRanges = NoteRangeFinder.findRanges(filePath,
	                    pageOffset, pageOffset + length, readerView);
	            Iterator<TextChar> iter = null;
	            for (SelectionRange selectionRange : selectionRanges) {
	                iter = pageItems.iterator();
	                TextChar item = null;
	                while (iter.hasNext()) {
	                    item = iter.next();
	                    if (item.type != 0) {
	                        continue;
	                    }
	                    if (item.startPos >= selectionRange.begin
	                            && item.endPos <= selectionRange.end) {
	                        if (selectionRange.style == 1) {
	                            item.underline = true;
	                        } else if (selectionRange.style == 2) {
	                            item.highlight = true;
	                        }
	                        item.noteId = selectionRange.noteId;
	                        markedItem = item;
	                        continue;
	                    }
	                    if (item.endPos > selectionRange.end) {
	                        if (markedItem != null) {
	                            if (!selectionRange.showMarker) {
	                                break;
	                            }
	                            markedItem.noteEnd = true;
	                            markedItem = null;
	                        }
	                        break;
	                    }
	                }
	                if (markedItem != null && selectionRange.showMarker) {
	                    markedItem.noteEnd = true;
	                    markedItem = null;
	                }
	            }
	            for (TextChar charItem : pageItems) {
	                if (charItem.ch == '\u077e') {
	                    hasMarkChar = true;
	                }
	                charItem.drawText(canvas, contentPaint, true);
	                charItem.drawNoteIcon(canvas, readerView);
	            }
	        }


	        if (ReaderSettings.pageMode == 0
	                && ReaderSettings.showHeader
	                && !hasMarkChar) {// 含特殊标记字符的页面不画页眉
	            drawHeaderFooter(canvas, titlePaint,
	                    docInfo.chapterName, docInfo.bookName);
	        }


	        if (PageCurl.enabled) {
	            PageCurl.draw(canvas);
	        }

	    }

	    public boolean loadDocInfo(AkDocInfo pageInfo) {
	        return openBook(pageInfo, pageWidth, pageHeight);
	    }


	    @Override
	    public boolean openBook(AkDocInfo pageInfo, int width, int height) {
	        boolean succeed = false;
	        if (pageInfo != null) {
	            String path = pageInfo.path;
	            if (path.toLowerCase().endsWith(".epub")) {
	                filePath = EpubExtractor.extract(path, readerView);
	            } else {
	                filePath = path;
	            }
	            if (filePath != null) {
	                try {
	                    closeDocument(false);
	                    setSize(width, height);
	                    pageManager = readerView.pageManager;
	                    textStyle = readerView
	                            .getTextStyle();
	                    docInfo = pageInfo;
	                    String lowerName = filePath.toLowerCase();
	                    isTextFile = lowerName.endsWith(".txt") || lowerName.endsWith(".kf");
	                    textCodec = CodecFactory.getInstance()
	                            .getCodec(filePath);
	                    docReader = DocReaderFactory.open(new File(
	                            filePath), readerView);
	                    succeed = true;
	                } catch (Exception e1) {
	                    e1.printStackTrace();
	                }
	            }
	        }
	        return succeed;
	    }

	    @Override
	    public boolean canHandle(String path) {
	        return true;
	    }

	    @Override
	    public boolean closeDocument(boolean finishing) {

	        try {
	            // A position that can't be saved still lets the reader close and its pages clear.
	            try {
	                AkDocInfo pageInfo = getDocInfo();
	                if (pageInfo != null) {
	                    if (readerView.dataHelper.saveDocument(pageInfo, true) >= 0) {
	                        readerView.dataHelper.uploadAutoBookmark(readerView.hostContext,
	                                pageInfo.bookId);
	                    }
	                }
	            } catch (Exception e) {
	                ErrorReporter.report(e);
	            }
	            if (docReader != null) {
	                docReader.close();
	                docReader = null;
	            }
	            if (pageManager != null) {
	                pageManager.clear();
	            }
	        } catch (Exception e) {
	        }
	        return true;
	    }

	    @Override
	    public TextRange findNoteRange(int x, int y) {
	        TextRange result = null;
	        if (pageManager.getPages()[1] == null) {
	            return null;
	        } else {
	            List<TextChar> items = pageManager.getPages()[1].getItems();
	            if (items != null) {
	                out1:
	                for (TextChar item : items) {
	                    if (y > item.y
	                            && y < item.y + item.height && item.x <= x && (item.x + item.width) > x) {
	                        if (NoteRangeFinder.noteRanges == null)
	                            return null;
	                        for (TextRange range : NoteRangeFinder.noteRanges) {
	                            if (range.begin <= item.startPos
	                                    && range.end >= item.endPos) {
	                                result = range;
	                                break out1;
	                            }
	                        }
	                        break out1;
	                    }
	                }
	            }
	        }
	        return result;
	    }

	    //读取上一页
	    protected PageData loadPreviousPage(long pageOffset,
	                                        boolean autoJump)
	            throws UnsupportedEncodingException {
	        TextChar.resetLayout();
	        List<TextChar> items = new ArrayList<TextChar>();
	        byte[] rawBytes;
	        boolean fromStart = false;
	        if (pageOffset < charsPerPage * 4) {
	            docReader.seek(0);
	            int bytesToRead = (int) pageOffset - textCodec.skipHeader(docReader);
	            rawBytes = new byte[bytesToRead];
	            fromStart = true;
	        } else {
	            docReader.seek(pageOffset - charsPerPage * 4);
	            rawBytes = new byte[charsPerPage * 4];
	        }

	        int bytesRead = docReader.read(rawBytes);
	        if (bytesRead <= 0 && autoJump
	                && readerView.getOnPageChangeListener() != null) {
	            AkDocInfo previousDocInfo = readerView.getOnPageChangeListener().getPreDocInfo();
	            if (previousDocInfo != null) {
	                return loadAtPosition(previousDocInfo);
	            }
	        }

	        String contentText = new String(rawBytes, textCodec.getCharset());
	        int contentLength = contentText.length();
	        if (contentLength <= 0) {
	        	return null;
	        } else {
	            TextChar lastChar = null;
	            for (int pos = 0; pos < contentLength; pos++) {
	                char c = contentText.charAt(pos);
	                if (isTextFile && Math.abs(c) < 9) {
	                    c = '\u0002';
	                }
	                if (c == '\u0005') {
	                    if (pos != contentLength - 1) {
	                        items.clear();
	                    }
	                }
	                lastChar = newCharItem(c, lastChar, fromStart);
	                items.add(lastChar);
	            }
	            TextChar lastItem = items.get(items.size() - 1);

	            List<TextChar> pageItems = new ArrayList<TextChar>();
	            float startDY = lastItem.y + lastItem.height
	                    - contentHeight + ReaderSettings.marginTop;
	            float showDY = 0;

	            for (TextChar item : items) {
	                if (item.y >= startDY) {
	                    item.y -= startDY;
	                    if (pageItems.isEmpty() && item.y + item.width < item.height * 2) {
	                        showDY = item.y - ReaderSettings.marginTop;
	                    }
	                    item.y -= showDY;
	                    pageItems.add(item);
	                }
	            }
	            int bytes = 0;
	            for (int index = pageItems.size() - 1; index > -1; index--) {
	                TextChar item = pageItems.get(index);
	                int charLen = textCodec.byteLength(item.ch);
	                item.endPos = (int) (pageOffset - bytes);
	                bytes += charLen;
	                item.startPos = item.endPos - charLen;
	            }
	            items.clear();
	            docReader.seek(pageOffset - bytes);
	            if (pageItems.size() > 0) {
	                alignLines(pageItems);
	                BitmapPool.PageBitmap pageBitmap = renderPage(pageItems, pageOffset - bytes,
	                        bytes);
	                PageData result = new PageData(pageBitmap, pageItems, pageOffset - bytes,
	                        bytes);
	                result.endOffset = pageOffset;
	                result.docInfo = docInfo;
	                result.docSize = docReader.getSize();
	                return result;
	            }
            return null;
	        }
	    }

	    @Override
	    public void turnToPrevPage() {
	        pageManager.shiftBackward();
	        PageData currentPage = pageManager.getPages()[1];
	        if (currentPage != null) {
	            long offset = currentPage.endOffset - currentPage.getLength();
	            if (!TextUtils.equals(docInfo.path, currentPage.docInfo.path)) {
	                loadDocInfo(currentPage.docInfo);
	            }
	            PageData prePage = null;
	            try {
	                prePage = loadPreviousPage(offset, true);
	            } catch (Exception e1) {
	                e1.printStackTrace();
	            }
	            pageManager.setPreviousPage(prePage);
	            readerView.refresh();
	            readerView.getOnPageChangeListener().onTurnPrePage(
	                    getDocInfo());
	        }

	    }

	    @Override
	    public void onTouchDown(float startX, float startY) {
	        super.onTouchDown(startX, startY);
	        selection = new SelectionRange(0, 0, AkReaderView.markStyle);
	        lastY = startY;
	        lastX = startX;
	        forwardEdgeHit = false;
	        backwardEdgeHit = false;
	    }

	    @Override
	    public void restoreDocPosition(AkDocInfo pageInfo) {
	        try {
	            AkDocInfo myDocInfo = pageInfo.clone();
	            if (myDocInfo != null) {
	                if (docReader != null && docInfo != null && TextUtils.equals(docInfo.path, myDocInfo.path)) {//同一文档只更新位置
	                    pageManager.clear();
	                    docInfo.currentPos = myDocInfo.currentPos;
	                } else {
	                    loadDocInfo(myDocInfo);
	                }


	                if (myDocInfo.currentPos >= docReader.getSize() - 1) {
	                    myDocInfo.currentPos = docReader.getSize();
	                    docReader.seek(myDocInfo.currentPos);
	                    // 对齐到字符边界
	                    myDocInfo.currentPos += textCodec.alignToChar(docReader);
	                    PageData second = loadPreviousPage(myDocInfo.currentPos, false);
	                    setPage(1, second);

	                    PageData first = loadPreviousPage(myDocInfo.currentPos
	                            - pageManager.getPages()[1].getLength(), true);
	                    setPage(0, first);

	                    if (docInfo != null && !TextUtils.equals(docInfo.path, myDocInfo.path)) {
	                        loadDocInfo(myDocInfo);
	                    }

	                    PageData third = loadPage(myDocInfo.currentPos, true);
	                    setPage(2, third);

	                } else {
	                    if (myDocInfo.currentPos <= 0) {
	                        myDocInfo.currentPos = 0;
	                        docReader.seek(myDocInfo.currentPos);
	                        myDocInfo.currentPos += textCodec.skipHeader(docReader);
	                    } else {
	                        docReader.seek(myDocInfo.currentPos);
	                        myDocInfo.currentPos += textCodec.alignToChar(docReader);
	                    }

	                    PageData second = loadPage(myDocInfo.currentPos, false);
	                    setPage(1, second);
	                    setPage(2, loadPage(myDocInfo.currentPos + second.getLength(), true));
	                    if (docInfo != null && !TextUtils.equals(docInfo.path, myDocInfo.path)) {
	                        loadDocInfo(myDocInfo);
	                    }
	                    setPage(0,
	                            loadPreviousPage(myDocInfo.currentPos, true));
	                }

	            }
	        } catch (Exception e1) {
	            ErrorReporter.report(e1);
	        }
	    }

	    @Override
	    public AkDocInfo getDocInfo() {
	        return buildDocInfo();
	    }

	    @Override
	    public void onTouchMove(float toX, float toY) {
	        super.onTouchMove(toX, lastY);
	        float lineShift;
	        List<TextChar> items = pageManager.getPages()[1].getItems();
	        if (lastX > toX) {
	            if (PageCurl.enabled) {
	                if (forwardEdgeHit) {
	                    return;
	                }
	                if (lastX > contentWidth + ReaderSettings.columnGap && toX < contentWidth + ReaderSettings.columnGap) {
	                    forwardEdgeHit = true;
	                    return;
	                }
	            }
	            int index = 0;
	            for (TextChar item : items) {
	                boolean selected = false;
	                lineShift = 0;
	                if (AkReaderView.markStyle == 1) {
	                    lineShift = item.height;
	                }
	                if (lastY > item.y + lineShift
	                        && lastY <= lineShift + (item.y + item.height)) {
	                    selected = item.x <= lastX && (item.x >= toX
	                            || item.x < toX
	                            && (item.x + item.width + ReaderSettings.selectSlop) >= toX);
	                    if (selected) {
	                        markSelected(item, index);
	                    }
	                }
	                index++;
	            }
	        } else {
	            if (PageCurl.enabled) {
	                if (backwardEdgeHit) {
	                    return;
	                }
	                if (lastX <= contentWidth&&toX > contentWidth) {
	                    backwardEdgeHit = true;
	                    return;
	                }
	            }
	            int index = 0;
	            for (TextChar item : items) {
	                boolean selected = false;
	                lineShift = 0;
	                if (AkReaderView.markStyle == 1) {
	                    lineShift = item.height;
	                }
	                if (lastY > item.y + lineShift
	                        && lastY <= lineShift + (item.y + item.height)) {
	                    selected = item.x <= toX && (item.x >= lastX
	                            || item.x < lastX
	                            && (item.x + item.width + ReaderSettings.selectSlop) >= lastX);
	                    if (selected) {
	                        markSelected(item, index);
	                    }
	                }
	                index++;
	            }
	        }
	        lastX = toX;
	    }

	    public void setSize(int width, int height) {
	        pageWidth = width;
	        pageHeight = height;
	        LayoutUtil.reset();
	        if (pageManager != null) {
	            pageManager.clear();
	        }

	        contentPaint.setTypeface(readerView.typeface);

	        contentPaint.setTextSize(ReaderSettings.textSize);
	        contentPaint.setColor(resolveColor(ReaderSettings.textColor));
	        titlePaint.setColor(ReaderSettings.headerColor);


	        float lineHeight = LayoutUtil
	                .getLineHeight(contentPaint) + ReaderSettings.lineSpacing; //lineHeight
	        contentWidth = pageWidth - ReaderSettings.marginRight;
	        contentHeight = pageHeight
	                - (ReaderSettings.marginBottom + ReaderSettings.footerHeight);
	        linesPerPage = (int) (contentHeight / lineHeight);
	        charsPerLine = (int) (contentWidth - ReaderSettings.marginLeft)
	                / LayoutUtil.measureCharWidth(contentPaint, "什", textStyle);
	        charsPerPage = linesPerPage
	                * charsPerLine;
	    }

	    @Override
	    public String getSelectedText(float toX, float toY) {
	        super.onTouchMove(toX, lastY);
	        if (selectedIndexes.isEmpty()) {
	            return null;
	        }
	        if (pageManager.getPages()[1] == null) {
	            selectedIndexes.clear();
	            return null;
	        }

	        List<TextChar> items = pageManager.getPages()[1].getItems();
	        Collections.sort(selectedIndexes, new Comparator<Integer>() {
	            @Override
	            public int compare(Integer l, Integer r) {
	                return l - r;
	            }
	        });
	        if (selectedIndexes.get(0) >= items.size()) {
	            selectedIndexes.clear();
	            return null;
	        }
	        // 清除开头被误加选中的控制字符
	        while (!selectedIndexes.isEmpty()
	                && items.get(selectedIndexes.get(0)).ch < 32) {
	            selectedIndexes.remove(0);
	        }
	        if (selectedIndexes.isEmpty()) {
	            return null;
	        }
	        TextChar leftGuideItem = items.get(selectedIndexes.get(0));
	        selection.begin = leftGuideItem.startPos;
	        TextChar rightGuideItem = items.get(selectedIndexes.get(selectedIndexes
	                .size() - 1));
	        selection.end = rightGuideItem.endPos;

	        StringBuilder sb = new StringBuilder();
	        boolean insertFlag = true;
	        for (int i = selectedIndexes.get(0); i <= selectedIndexes.get(selectedIndexes.size() - 1); i++) {
	            TextChar item = items.get(i);
	            // 只收集普通文字字符
	            if (item.type != 0) {
	                continue;
	            }
	            if (CharFilter.isAllowed(item.ch)) {
	                sb.append(item.ch);
	            } else {
	                Toast.makeText(readerView.hostContext, "本次划线保存失败,包含非法字符", Toast.LENGTH_SHORT).show();
	                insertFlag = false;
	                break;
	            }
	        }
	        selection.text = sb.toString();
	        selection.style = AkReaderView.markStyle;
	        saveSelectionNote(insertFlag);
	        selectedIndexes.clear();
	        return sb.toString();
	    }

	    @Override
	    public void resetAnimation() {
	        ReaderSettings.pageMode = 0;
	        readerView
	                .setAnim(ReaderSettings.pageAnim);
	    }

	    @Override
	    public String getEncoding() {
	        return textCodec != null ? textCodec.getCharset() : null;
	    }
	}
