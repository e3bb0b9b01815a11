/*
 * Makes a new TextBlock from a label's text and style on each call.
 */
package com.melsanex.platform.common;

import com.melsanex.platform.sdk.common.TextStyle;

import text.TextBlock;

/** Lays out the texts of the chart's labels. */
public class TextBlockFactory
{
  public static TextBlock create(String text, TextStyle style) { return new TextBlock(text, style); }
}
