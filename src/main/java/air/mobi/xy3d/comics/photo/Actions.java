/*
 * Loads the action ids once from a bundled JSON table and shares them through one lazily created
 * instance. The table's "data" field holds arrays of strings, which getActionList flattens in
 * order into mActions.
 */
package air.mobi.xy3d.comics.photo;

import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Actions {

    /**
     * Read directly by ActionAdapter, which maps cell positions to this list.
     */
    public List<String> mActions;

    private static Actions mInstance;

    private Actions() {
        mActions = getActionList();
    }

    public static Actions getInstance() {
        if (mInstance == null) {
            mInstance = new Actions();
        }
        return mInstance;
    }

    private ArrayList<String> getActionList() {
        ArrayList<String> actionList = new ArrayList<String>();

        String src = ResourceUtil.getAssertString("builder/table/Actions.json");
        // A JSONException ends parsing and returns the ids read so far, which may be none.
        try {
            JSONObject actions = new JSONObject(src);
            JSONArray actionsArray = actions.getJSONArray("data");

            JSONArray array;
            for (int i = 0; i < actionsArray.length(); i++) {
                array = actionsArray.getJSONArray(i);
                for (int j = 0; j < array.length(); j++) {
                    actionList.add(array.getString(j));
                }
            }

        } catch (JSONException e) {
        }

        return actionList;
    }
}
