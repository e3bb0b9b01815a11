package com.melsanex.platform.databean;

/** Follows an instrument; the instrument holds its listeners. */
public interface InstrumentListener
{
}
