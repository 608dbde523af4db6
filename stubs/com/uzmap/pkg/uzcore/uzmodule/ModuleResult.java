// Stand-in for the APICloud engine's SDK: what a sync call returns to JS.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class ModuleResult {

    private final JSONObject json;

    public ModuleResult(JSONObject json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
