/*
 * Describes tabular data as column names plus rows whose cells follow that same column order.
 */
package com.melsanex.platform.ui.table;

import java.util.List;

/** What a data table shows: its column names and its rows, each a list of cells in column order. */
public interface TableSource
{
  List<String> getColumnNames();
  List<List<Object>> getRows();
}
