/*
 * Tests AlgoConfigStore.loadConfig: with no config-folder file it takes the workspace ofa/ofa.json
 * and writes it to config/ofa.json. On a later load the config-folder file wins for the keys it
 * has, and lists it lacks keep what was loaded before. The workdir property points at a JUnit temp
 * directory during the test and is cleared after it.
 */
package com.melsanex.platform.databean.ofa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AlgoConfigStoreTest {
    @TempDir Path dir;

    /**
     * Clears the workdir property so later tests do not resolve paths into this test's deleted
     * temp directory.
     */
    @AfterEach void restore() { System.clearProperty("melsanex.workdir"); }

    JSONObject saved() throws IOException { return new JSONObject(Files.readString(dir.resolve("config/ofa.json"))); }

    @Test
    void migratesFromTheWorkspaceThenKeepsWhatTheConfigFileLacks() throws IOException {
        System.setProperty("melsanex.workdir", dir.toString());
        Files.createDirectories(dir.resolve("ofa"));
        Files.writeString(dir.resolve("ofa/ofa.json"), "{\"cfg\":{\"depth\":5},\"executionAlgos\":[{\"name\":\"x\"}],\"managementAlgos\":[]}");
        // This load alone writes config/ofa.json, since saved() reads it next without a call to
        // saveConfig.
        AlgoConfigStore.loadConfig();
        JSONObject json = saved();
        assertEquals(5, json.getJSONObject("cfg").getInt("depth"));
        assertEquals("x", json.getJSONArray("executionAlgos").getJSONObject(0).getString("name"));

        // the config folder's file now comes first; lists it lacks keep what was loaded before
        Files.writeString(dir.resolve("config/ofa.json"), "{\"cfg\":{\"depth\":7},\"profitAlgos\":[{\"name\":\"p\"}]}");
        AlgoConfigStore.loadConfig();
        // Writes the merged result: depth 7 and profitAlgos from the new file, with executionAlgos
        // and the empty managementAlgos kept from the first load.
        AlgoConfigStore.saveConfig();
        json = saved();
        assertEquals(7, json.getJSONObject("cfg").getInt("depth"));
        assertEquals("p", json.getJSONArray("profitAlgos").getJSONObject(0).getString("name"));
        assertEquals("x", json.getJSONArray("executionAlgos").getJSONObject(0).getString("name"));
        assertEquals(0, json.getJSONArray("managementAlgos").length());
    }
}
