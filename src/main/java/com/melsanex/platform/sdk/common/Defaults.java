package com.melsanex.platform.sdk.common;

/** Default values a chart hands to the figures it creates; a chart without them answers null. */
public interface Defaults
{
}
