/*
 * Builds a display label for a setting, followed by the current values of its keys read from a
 * SettingsBase.
 */
package com.melsanex.platform.ui.draw2.graph;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.sdk.common.SettingsBase;

import java.util.List;

public class SettingLabel {
  private Object value;
  private String label;
  private Enums.ValueType valueType;
  private List choices;
  private List keys;

  public SettingLabel(Object value, String label, List keys, Enums.ValueType valueType) {
    this.value = value;
    this.label = label;
    this.keys = keys;
    this.valueType = valueType;
  }

  public SettingLabel(Object value, String label, List choices, List keys) {
    this.value = value;
    this.label = label;
    this.keys = keys;
    this.choices = choices;
    this.valueType = Enums.ValueType.CHOICE;
  }

  /**
   * Example: label "MA" with keys period and source, where period is 20 and source is null, gives
   * "MA(20)"; if every value is null the result is "MA()".
   */
  public String buildLabel(SettingsBase settings) {
    String label = this.label;
    if(Util.isEmpty(keys)) return label;
    label += "(";
    boolean first = true;
    for(String key : (List<String>) keys) {
      Object val = settings.get(key);
      if(val == null) continue;
      // first keeps commas only between appended values, so skipped null values leave no empty
      // slots.
      label += (first ? "" : ",") + val;
      first = false;
    }
    label += ")";
    return label;
  }

  /** The key of the setting: its first key, or the label when it has none */
  public String getKey() {
    return Util.isEmpty(keys) ? label : (String) keys.get(0);
  }
}
