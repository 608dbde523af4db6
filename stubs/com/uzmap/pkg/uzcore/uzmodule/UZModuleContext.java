// Stand-in for the APICloud engine's SDK: one JS call, its JSON arguments and its callback.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.function.Consumer;

public class UZModuleContext extends JSONObject {

    private final UZModule module;
    private final Consumer<JSONObject> callback;

    public UZModuleContext(UZModule module, String arguments, Consumer<JSONObject> callback) throws JSONException {
        super(arguments);
        this.module = module;
        this.callback = callback;
    }

    public String makeRealPath(String path) {
        return module.makeRealPath(path);
    }

    /** Hands the JSON to the JS callback; with deleteCallback false the callback stays for the next. */
    public void success(JSONObject json, boolean deleteCallback) {
        callback.accept(json);
    }
}
