/*
 * A checked exception whose message is meant to be shown to the user, with an optional underlying
 * cause.
 */
package com.melsanex.common;

/** A failure of the platform that its message explains to the user. */
public class MWException extends Exception
{
  public MWException(String message) { super(message); }
  public MWException(String message, Throwable cause) { super(message, cause); }
}
