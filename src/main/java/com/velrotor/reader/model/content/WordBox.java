/*
 * Reads the position and size of one word box from a JSON object with integer x, y, width and
 * height keys, and keeps them unchanged.
 */
package com.velrotor.reader.model.content;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One box of a word on a page, in the coordinates of the page size its word carries.
 */
public class WordBox {

    private static final String X = "x";
    private static final String Y = "y";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";

    private final int x;
    private final int y;
    private final int width;
    private final int height;

    /**
     * A missing or non-numeric key throws JSONException, so a box is created only when all four
     * values are read.
     */
    public WordBox(JSONObject jsonObject) throws JSONException {
        x = jsonObject.getInt(X);
        y = jsonObject.getInt(Y);
        width = jsonObject.getInt(WIDTH);
        height = jsonObject.getInt(HEIGHT);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "WordBox{x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + '}';
    }
}
