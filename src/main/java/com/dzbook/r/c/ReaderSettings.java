package com.dzbook.r.c;

import android.graphics.Bitmap;

/**
 * The reader's layout (pixels), colours and modes.
 */
public class ReaderSettings {
    /**
     * All values are static, so every reader view in the process shares them. setAnim writes
     * pageMode and pageAnim.
     */
    public static float textSize = 18;
    public static float lineSpacing = 6;
    public static float marginLeft = 16;
    public static float marginRight = 16;
    public static float marginTop = 36;
    /** The text ends above the bottom band that scrolling leaves in place (marginHeight). */
    public static float marginBottom = 30;
    public static float footerHeight = 0;
    public static float columnGap = 16;
    public static float selectSlop = 8;
    /** In dp. */
    public static float headerTextSize = 12;
    public static float headerBaseline = 22;
    /** Where the auto-scroll edge starts, and the height of the bands that scrolling leaves in place. */
    public static float topOffset = 30;
    public static float marginHeight = 30;
    /**
     * Colours are ARGB with full alpha.
     */
    public static int textColor = 0xff333333;
    public static int headerColor = 0xff888888;
    public static int backgroundColor = 0xfff5efdc;
    public static int highlightColor = 0xffd84315;
    public static Bitmap backgroundBitmap;
    public static Bitmap statusBitmap;
    public static boolean showDebugFrame;
    public static boolean showHeader = true;
    /** 0: pages turn by hand; else the auto-scroll mode of AkReaderView.setAnim. */
    public static int pageMode;
    /** The mode of AkReaderView.setAnim chosen for turning by hand. */
    public static int pageAnim;
}
