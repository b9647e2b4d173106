/*
 * A Gson-mapped model of guide.json in the guide directory. load reads the file as UTF-8, fills
 * missing parts with defaults and reports every failure as IOException.
 */
package com.cyralix.welcome.guide;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GuideConfig {

    public static final String FILE_NAME = "guide.json";

    /**
     * These initializers survive missing keys because Gson builds the object through its
     * no-argument constructor.
     */
    public int version = 1;

    public boolean showOnFirstRun = true;

    public Map<String, String> title;

    public List<GuideGroup> groups = new ArrayList<GuideGroup>();

    public static GuideConfig load() throws IOException {
        File json = new File(GuideResources.getGuideDir(), FILE_NAME);
        if (!json.isFile()) {
            throw new IOException("Guide config not found: " + json.getAbsolutePath());
        }

        Reader reader = new InputStreamReader(new FileInputStream(json), Charset.forName("UTF-8"));
        try {
            GuideConfig cfg = new Gson().fromJson(reader, GuideConfig.class);
            // Gson returns null for an empty file.
            if (cfg == null) {
                throw new IOException("Guide config is empty: " + json.getAbsolutePath());
            }
            // An explicit "groups": null overrides the default, so it is reset to an empty list.
            if (cfg.groups == null) {
                cfg.groups = new ArrayList<GuideGroup>();
            }
            return cfg;
        } catch (JsonSyntaxException e) {
            throw new IOException("Guide config is not valid json: " + json.getAbsolutePath(), e);
        } finally {
            // The reader is closed on success and on every failure path.
            reader.close();
        }
    }
}
