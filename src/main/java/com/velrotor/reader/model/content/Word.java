/*
 * Holds one recognized word read from JSON, with one WordBox per entry of its "boxes" array in
 * array order, plus the page width and height passed in by the caller. A missing "word" or "boxes"
 * key, or a non-object box entry, throws JSONException. getBoxes returns the stored list itself,
 * so changes made by callers show up here.
 */
package com.velrotor.reader.model.content;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Word {

    private static final String WORD = "word";
    private static final String BOXES = "boxes";

    private static final String TAG = Word.class.getSimpleName();

    private final String word;
    /**
     * Created at declaration so the constructor only has to fill it.
     */
    private final List<WordBox> boxes = new ArrayList<>();
    private final int pageWidth;
    private final int pageHeight;

    public Word(JSONObject jsonObject, int pageWidth, int pageHeight) throws JSONException {
        word = jsonObject.getString(WORD);
        // This local shadows the field, which is why the loop adds through this.boxes.
        JSONArray boxes = jsonObject.getJSONArray(BOXES);

        for (int i = 0; i < boxes.length(); i++) {
            JSONObject boxObject = boxes.getJSONObject(i);
            this.boxes.add(new WordBox(boxObject));
        }

        this.pageHeight = pageHeight;
        this.pageWidth = pageWidth;
    }

    @Override
    public String toString() {
        return "Word{" +
               "boxes=" + boxes +
               ", word='" + word + '\'' +
               ", pageWidth=" + pageWidth +
               ", pageHeight=" + pageHeight +
               '}';
    }

    public List<WordBox> getBoxes() {
        return boxes;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    public String getWord() {
        return word;
    }
}
