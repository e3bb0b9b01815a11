package com.melsanex.platform.sdk.common;

/** Gathers a ticker's ticks into the bars a study computes from. */
public interface AggregateFilter
{
}
