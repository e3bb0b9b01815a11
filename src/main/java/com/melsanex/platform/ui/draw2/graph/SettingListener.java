package com.melsanex.platform.ui.draw2.graph;

/** Told of a changed study setting: its key, the old value and the new value. */
public interface SettingListener extends TripleConsumer<String, Object, Object>
{
}
