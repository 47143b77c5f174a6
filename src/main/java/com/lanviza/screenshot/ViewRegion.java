/*
 * Pairs a kind label and a view with a screen rectangle and turns them into JSON, scaled to match
 * a resized screenshot.
 */
package com.lanviza.screenshot;

import android.graphics.Rect;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where on the screen a view of some kind lies, e.g. a text view of a screenshot.
 */
public class ViewRegion {
    private final String kind;
    private final View view;
    private final Rect rect;

    public ViewRegion(String kind, View view, Rect rect) {
        this.kind = kind;
        this.view = view;
        this.rect = rect;
    }

    public Rect getRect() {
        return rect;
    }

    /**
     * The rectangle multiplied by scale, as the scaled screenshot shows it.
     */
    public JSONObject toJson(float scale) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("kind", kind);
        json.put("id", view.getId());
        // Each value is scaled, then truncated. For example, left 101, top 200, 300 wide and 61
        // high at scale 0.5 gives x 50, y 100, width 150, height 30.
        json.put("x", (int) (rect.left * scale));
        json.put("y", (int) (rect.top * scale));
        json.put("width", (int) (rect.width() * scale));
        json.put("height", (int) (rect.height() * scale));
        return json;
    }
}
