package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of checking on one machine that a data item can be reached: the item's path, the
 * path it points to, whether it is valid and why not. A result is invalid until the check marks it
 * valid.
 */
public class DataItemValidationResult
{
    public static final String DATA_ITEM = "dataItem";
    public static final String PATH = "path";
    public static final String VALID = "valid";
    public static final String MESSAGE = "message";
    public static final String RESULTS = "results";

    private final String dataItem;
    private final String path;
    private boolean valid = false;
    private String message = null;

    /**
     * @param dataItem the path of the data item
     * @param path the path the data item points to (its folder or database)
     */
    public DataItemValidationResult(String dataItem, String path)
    {
        this.dataItem = dataItem;
        this.path = path;
    }

    /** The path of the data item. */
    public String getDataItem()
    {
        return dataItem;
    }

    public void setValid(boolean valid)
    {
        this.valid = valid;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    /** The results of a list that are not valid. */
    public static List<DataItemValidationResult> getAllInvalid(List<DataItemValidationResult> results)
    {
        List<DataItemValidationResult> invalid = new ArrayList<DataItemValidationResult>();
        if (results != null)
        {
            for (DataItemValidationResult result : results)
            {
                if (result != null && !result.valid)
                {
                    invalid.add(result);
                }
            }
        }
        return invalid;
    }

    public JSONObject toJSON()
    {
        JSONObject json = new JSONObject();
        json.putOpt(DATA_ITEM, dataItem);
        json.putOpt(PATH, path);
        json.put(VALID, valid);
        json.putOpt(MESSAGE, message);
        return json;
    }

    /** Reads a list of results from its JSON form. */
    public static List<DataItemValidationResult> convertFromJSON(JSONObject json)
    {
        List<DataItemValidationResult> results = new ArrayList<DataItemValidationResult>();
        JSONArray array = json == null ? null : json.optJSONArray(RESULTS);
        for (int i = 0; array != null && i < array.length(); i++)
        {
            results.add(convertFromJSON1(array.getJSONObject(i)));
        }
        return results;
    }

    /** Reads one result from its JSON form. */
    public static DataItemValidationResult convertFromJSON1(JSONObject json)
    {
        DataItemValidationResult result = new DataItemValidationResult(json.optString(DATA_ITEM, null),
            json.optString(PATH, null));
        result.valid = json.optBoolean(VALID, false);
        result.message = json.optString(MESSAGE, null);
        return result;
    }
}
