package com.dzbook.r.c;

/**
 * The text style that the page layout measures with; the reader view hands it on as its
 * state-changed listener.
 */
public class TextStyle {
}
