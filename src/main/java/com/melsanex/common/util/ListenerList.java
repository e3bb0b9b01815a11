/*
 * Keeps a set of listeners in a copy-on-write list, so fire and getListeners can run while other
 * threads add or remove listeners. Each fire reaches every listener, even when some of them throw.
 */
package com.melsanex.common.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** A thread-safe list of listeners; each listener is held once. */
public class ListenerList<T>
{
  private final List<T> listeners = new CopyOnWriteArrayList<>();

  /**
   * Null is ignored and a listener already held is not added again, so adding one twice still
   * means one call per fire.
   */
  public void add(T listener) { if (listener!=null && !listeners.contains(listener)) listeners.add(listener); }
  public void remove(T listener) { listeners.remove(listener); }
  public void clear() { listeners.clear(); }
  public boolean isEmpty() { return listeners.isEmpty(); }
  /** A snapshot that stays valid while listeners are added or removed */
  public List<T> getListeners() { return List.copyOf(listeners); }

  /** Calls each listener; one that throws does not stop the others */
  public void fire(Consumer<T> call)
  {
    // The loop walks the list as it was when the loop began; listeners added or removed by a
    // listener take effect on the next fire.
    for (T l : listeners)
    {
      try { call.accept(l); }
      catch (RuntimeException e) { com.melsanex.common.Util.log.log(java.util.logging.Level.WARNING, "listener failed", e); }
    }
  }
}
