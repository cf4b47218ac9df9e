/*
 * Keeps one process-wide instance that holds the conditions model, built lazily from a JSON asset,
 * the ids of the chosen conditions and an int mode. The model is parsed on the first getModel call
 * and then kept; callers get copies of the chosen list and change it only through add and clear.
 */
package com.zalnolin.acog.indicateddeliveries.conditions;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.xml.plist.util.Stringer;

import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the conditions model, the conditions chosen and the calculator's mode while the app runs.
 */
public class IDConditionsManager {

    private static final String ASSETS_FOLDER = "files/id/";
    private static final String CONDITIONS_FILE = "id_conditions.json";

    private static IDConditionsManager instance = null;

    private IDConditionsModel model;
    private final List<String> checkedConditions = new ArrayList<>();
    /**
     * Stays 0 until setSavedMode stores another value.
     */
    private int savedMode = 0;

    public static IDConditionsManager getInstance() {
        if (instance == null) {
            instance = new IDConditionsManager();
        }
        return instance;
    }

    public IDConditionsModel getModel() {
        // When parsing throws, model stays null and this returns null; the next call tries again.
        // An unreadable file gives an empty string, which the JSONObject parse rejects, so that
        // case ends the same way.
        if (model == null) {
            try {
                model = new IDConditionsModel(readStringfromAssets(CONDITIONS_FILE));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return model;
    }

    /** Reads a file of the indicated-deliveries assets folder; empty when it cannot be read. */
    public String readStringfromAssets(String fileName) {
        try {
            return Stringer.convert(FMSApplication.getInstance().getAssets().open(ASSETS_FOLDER + fileName), "\n")
                    .getBuilder().toString();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public List<String> getCheckedConditions() {
        return new ArrayList<>(checkedConditions);
    }

    public void addCheckedConditions(String id) {
        // Keeps ids unique; the list stays in the order ids were first added.
        if (!checkedConditions.contains(id)) {
            checkedConditions.add(id);
        }
    }

    public void clearAllCheckedConditions() {
        checkedConditions.clear();
    }

    public int getSavedMode() {
        return savedMode;
    }

    public void setSavedMode(int savedMode) {
        this.savedMode = savedMode;
    }
}
