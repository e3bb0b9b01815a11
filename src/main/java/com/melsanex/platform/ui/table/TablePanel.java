package com.melsanex.platform.ui.table;

import java.util.List;

/** A data table over a source: it keeps the rows it read on the last refresh. */
public class TablePanel
{
  private TableSource source;
  private List<String> columns = List.of();
  private List<List<Object>> rows = List.of();

  public TableSource getSource() { return source; }
  public void setSource(TableSource source) { this.source = source; }

  /** Reads the rows from the source again; a full refresh reads the column names too */
  public void refresh(boolean full)
  {
    if (source == null) return;
    if (full || columns.isEmpty()) columns = List.copyOf(source.getColumnNames());
    rows = source.getRows();
  }

  public int getRowCount() { return rows.size(); }
  public int getColumnCount() { return columns.size(); }
  public String getColumnName(int column) { return columns.get(column); }
  public Object getValueAt(int row, int column) { return rows.get(row).get(column); }
}
