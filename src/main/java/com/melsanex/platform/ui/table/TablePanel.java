/*
 * Answers table-model queries over a TableSource: rows are fetched from the source on every call,
 * while the column names are cached and replaced only by refresh.
 */
package com.melsanex.platform.ui.table;

import java.util.List;

/** A data table over a source: it reads the rows from the source each time and keeps the column names of the last refresh. */
public class TablePanel
{
  private TableSource source;
  private List<String> columns = List.of();

  public TableSource getSource() { return source; }
  public void setSource(TableSource source) { this.source = source; }

  /** Reads the column names from the source again, on a full refresh or when none were read yet */
  public void refresh(boolean full)
  {
    if (source == null) return;
    // List.copyOf takes a snapshot of the names, so changes to the source's list do not show until
    // the next refresh; it throws on a null list or a null name.
    if (full || columns.isEmpty()) columns = List.copyOf(source.getColumnNames());
  }

  /**
   * With no source the table is empty; the rows are fetched again on each call, so getRowCount and
   * getValueAt can see different rows if the source changes between them.
   */
  private List<List<Object>> rows() { return source == null ? List.of() : source.getRows(); }

  public int getRowCount() { return rows().size(); }
  public int getColumnCount() { return columns.size(); }
  /**
   * Indexes the cached names, so it throws until refresh has read them.
   */
  public String getColumnName(int column) { return columns.get(column); }
  public Object getValueAt(int row, int column) { return rows().get(row).get(column); }
}
