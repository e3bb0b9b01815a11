/*
 * Wraps a tag's text and style in a TextBlock, making a new block on each call.
 */
package com.melsanex.platform.common;

import com.melsanex.platform.sdk.common.TextStyle;

import text.TextBlock;

/** Lays out the tags: the short names drawn beside an indicator's label. */
public class TagFactory
{
  public static TextBlock createTag(String tag, TextStyle style) { return new TextBlock(tag, style); }
}
