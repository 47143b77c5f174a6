/*
 * Builds one node of a JSON view tree by storing view properties as keys on itself, since it is a
 * JSONObject. Each setter writes a single key, and the constructor starts an empty "children"
 * array that addChild appends to. A JSONException from any put is logged and swallowed, so a
 * failing setter leaves that key unset instead of throwing to the caller.
 */
package com.lanviza.viewtree;

import android.util.Log;
import android.view.View;

import com.lanviza.LogTag;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class ViewNode extends JSONObject {

    /**
     * Maps the three View visibility constants to their names for setVisibility. Any other value
     * looks up to null.
     */
    HashMap visibilityNames = new HashMap<Integer, String>() {{
        put(View.VISIBLE, "VISIBLE");
        put(View.GONE, "GONE");
        put(View.INVISIBLE, "INVISIBLE");
    }};

    /**
     * Seeding an empty "children" array here lets addChild call getJSONArray without a missing-key
     * case.
     */
    public ViewNode() {
        try {
            put("children", new JSONArray());
        } catch (JSONException e) {
            Log.d(LogTag.TAG, "ViewNode error", e);
        }
    }

    public void setId(int id) {
        try {
            this.put("id", id);
        } catch (JSONException e) {
            Log.d(LogTag.TAG, "ViewNode error", e);
        }
    }

    /**
     * The float widens to a double. org.json rejects NaN or infinite numbers with JSONException,
     * which is logged here and leaves "alpha" unset.
     */
    public void setAlpha(float alpha) {
        try {
            this.put("alpha", alpha);
        } catch (JSONException e) {
            Log.d(LogTag.TAG, "ViewNode error", e);
        }
    }

    public void setX(int x) {
        try {
            this.put("x", x);
        } catch (JSONException e) {
            Log.d(LogTag.TAG, "ViewNode error", e);
        }
    }

    public void setName(String name) {
        try {
            this.put("name", name);
        } catch (JSONException e) {
            Log.d(LogTag.TAG, "ViewNode error", e);
        }
    }

    /**
     * The fetched array is changed in place, so putting it back under "children" stores the same
     * instance the node already holds.
     */
    public void addChild(JSONObject child) {
        try {
            JSONArray children = this.getJSONArray("children");
            children.put(child);
            this.put("children", children);
        } catch (JSONException e) {
            Log.d(LogTag.TAG, "ViewNode error", e);
        }
    }

    public void setFocusable(boolean focusable) {
        try {
            this.put("focusable", focusable);
        } catch (JSONException e) {
            Log.d(LogTag.TAG, "ViewNode error", e);
        }
    }

    public void setY(int y) {
        try {
            this.put("y", y);
        } catch (JSONException e) {
            Log.d(LogTag.TAG, "ViewNode error", e);
        }
    }

    /**
     * With org.json, a null text removes the "text" key instead of storing a null value.
     */
    public void setText(String text) {
        try {
            this.put("text", text);
        } catch (JSONException e) {
            Log.d(LogTag.TAG, "ViewNode error", e);
        }
    }

    public void setEnabled(boolean enabled) {
        try {
            this.put("enabled", enabled);
        } catch (JSONException e) {
            Log.d(LogTag.TAG, "ViewNode error", e);
        }
    }

    public void setWidth(int width) {
        try {
            this.put("width", width);
        } catch (JSONException e) {
            Log.d(LogTag.TAG, "ViewNode error", e);
        }
    }

    public void setContentDescription(String contentDescription) {
        try {
            this.put("contentDescription", contentDescription);
        } catch (JSONException e) {
            Log.d(LogTag.TAG, "ViewNode error", e);
        }
    }

    public void setHeight(int height) {
        try {
            this.put("height", height);
        } catch (JSONException e) {
            Log.d(LogTag.TAG, "ViewNode error", e);
        }
    }

    /**
     * Stores the name, not the number: View.GONE becomes "GONE". An unknown value looks up to
     * null, and org.json put with a null value removes the key, so the node then has no
     * "visibility" at all.
     */
    public void setVisibility(int visibility) {
        try {
            this.put("visibility", visibilityNames.get(visibility));
        } catch (JSONException e) {
            Log.d(LogTag.TAG, "ViewNode error", e);
        }
    }
}
