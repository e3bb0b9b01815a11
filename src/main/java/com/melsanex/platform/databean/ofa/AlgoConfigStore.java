/*
 * Loads and saves the algorithm settings as one JSON file, "ofa.json", in the trading calendar's
 * config directory. The static loadConfig and saveConfig each create a short-lived instance and
 * call readConfig or writeConfig on it. Reading fills the ExecutionAlgo, ProfitAlgo and
 * ManagementAlgo registries from three arrays and hands the "cfg" object to a new OfaConfig. If
 * the config-directory file is empty, a copy under the workspace's "ofa" folder is read instead
 * and, once parsed, written to the config directory.
 */
package com.melsanex.platform.databean.ofa;

import com.melsanex.common.Util;
import com.melsanex.common.util.JsonSupport;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.service.TradingCalendar;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Manages persisting the data as JSON to disk */
public class AlgoConfigStore implements JsonSupport {
  /** Prevent instantiation except within this class */
  private AlgoConfigStore() {}

  public static void loadConfig() {
    AlgoConfigStore store = new AlgoConfigStore();
    store.readConfig();
  }

  public static void saveConfig() {
    AlgoConfigStore store = new AlgoConfigStore();
    store.writeConfig();
  }

  /**
   * Creates the directory if it is absent so the file can be resolved for both reads and writes;
   * the result of mkdirs is not checked.
   */
  private static File getConfigDir() {
    final File dir = TradingCalendar.getInstance().getConfigDir(false);
    dir.mkdirs();
    return dir;
  }

  private void readConfig() {
    String json = "";
    boolean migrate = false;
    try {
      File file = new File(getConfigDir(), "ofa.json");
      json = Util.readFile(file);
      if (Util.isEmpty(json)) {
        // Fall back to the workspace location and save to the config directory if found there
        file = new File(new File(Workspace.getWorkspaceDir(), "ofa"), "ofa.json");
        json = Util.readFile(file);
        migrate = !Util.isEmpty(json);
      }
    } catch (Exception e) {
      // Read errors are only printed; json is then still empty and the method returns at the next
      // check.
      e.printStackTrace();
    }
    // With nothing to load, the registries and config keep their current contents.
    if (Util.isEmpty(json)) return;

    try {
      JSONObject jo = new JSONObject(json);

      List eas = Util.newList(new ExecutionAlgo[0]);
      JSONArray arr = jo.optJSONArray("executionAlgos");
      // A missing key leaves its registry untouched, while a present but empty array empties it
      // through setAll.
      if (arr != null) {
        for (int i = 0; i < arr.length(); i++)
          eas.add(new ExecutionAlgo(arr.getJSONObject(i)));
        ExecutionAlgo.getRegistry().setAll(eas);
      }

      List pas = Util.newList(new ProfitAlgo[0]);
      arr = jo.optJSONArray("profitAlgos");
      if (arr != null) {
        for (int i = 0; i < arr.length(); i++)
          pas.add(new ProfitAlgo(arr.getJSONObject(i)));
        ProfitAlgo.getRegistry().setAll(pas);
      }

      List mas = Util.newList(new ManagementAlgo[0]);
      arr = jo.optJSONArray("managementAlgos");
      if (arr != null) {
        for (int i = 0; i < arr.length(); i++)
          mas.add(new ManagementAlgo(arr.getJSONObject(i)));
        ManagementAlgo.getRegistry().setAll(mas);
      }

      final OfaConfig cfg = new OfaConfig();
      cfg.fromJSON(jo.optJSONObject("cfg"));

      // The workspace copy is written to the config directory only after the whole file has
      // parsed.
      if (migrate) writeConfig();
    } catch (Exception e) {
      // Registries filled before the failing entry keep their new contents.
      Util.log.warning(json);
      e.printStackTrace();
    }
  }

  private void writeConfig() {
    final OfaConfig cfg = new OfaConfig();

    String json = jsonObject(new String[] {jsonField("cfg", cfg), jsonField("executionAlgos", ExecutionAlgo.getRegistry()),
        jsonField("profitAlgos", ProfitAlgo.getRegistry()), jsonField("managementAlgos", ManagementAlgo.getRegistry())});
    File file = new File(getConfigDir(), "ofa.json");
    Util.writeFile(file, json);
  }

}
