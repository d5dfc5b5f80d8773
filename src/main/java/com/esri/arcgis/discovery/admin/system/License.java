package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The licence of a machine, as read by LicenseManager from its key-codes file: the edition and level
 * with their expiration dates and versions, the licensed extensions and the data features.
 * The licence is valid only while it has an edition that has not expired (checkLicense).
 */
public class License
{
    /** Name of the basic edition (compared without regard to case). */
    public static final String EDITION_BASIC = "basic";

    public static final String EDITION = "edition";
    public static final String LEVEL = "level";
    public static final String EXTENSIONS = "extensions";
    public static final String FEATURES = "features";
    public static final String NAME = "name";
    public static final String EXPIRATION = "expiration";
    public static final String VERSION = "version";
    public static final String INFO = "info";
    public static final String FIELD3 = "field3";
    public static final String FIELD5 = "field5";

    private Feature edition = null;
    private Feature level = null;
    private final List<Feature> extensions = new ArrayList<Feature>();
    private final List<Feature> dataFeatures = new ArrayList<Feature>();

    public License()
    {
    }

    public void setEdition(String name, Date expiration, String version)
    {
        edition = new Feature(name, expiration, version);
    }

    public void setLevel(String name, Date expiration, String version)
    {
        level = new Feature(name, expiration, version);
    }

    public void setExtension(String name, Date expiration, String version, String info)
    {
        Feature extension = new Feature(name, expiration, version);
        extension.info = info;
        extensions.add(extension);
    }

    public void setDataFeature(String name, Date expiration, String version, String field3, String field5)
    {
        Feature feature = new Feature(name, expiration, version);
        feature.field3 = field3;
        feature.field5 = field5;
        dataFeatures.add(feature);
    }

    /** The name of the edition, or null if none is licensed. */
    public String getEdition()
    {
        return edition == null ? null : edition.name;
    }

    /** The name of the level, or null if none is licensed. */
    public String getLevel()
    {
        return level == null ? null : level.name;
    }

    public boolean isEditionBasic()
    {
        return edition != null && EDITION_BASIC.equalsIgnoreCase(edition.name);
    }

    /** Whether there is no edition or the edition's expiration date has passed. */
    public boolean isEditionExpired()
    {
        return edition == null || edition.isExpired();
    }

    /**
     * Throws unless the licence has an edition that has not expired.
     */
    public void checkLicense() throws AdminException
    {
        if (edition == null)
        {
            throw new AdminException(AgsadminLogCode.SERVER_NOT_LICENSED.message());
        }
        if (edition.isExpired())
        {
            throw new AdminException(AgsadminLogCode.UNLICENSED_MACHINE.message());
        }
    }

    public static License fromJSON(JSONObject json)
    {
        License license = new License();
        JSONObject editionJson = json.optJSONObject(EDITION);
        if (editionJson != null)
        {
            license.edition = Feature.fromJSON(editionJson);
        }
        JSONObject levelJson = json.optJSONObject(LEVEL);
        if (levelJson != null)
        {
            license.level = Feature.fromJSON(levelJson);
        }
        JSONArray extensionsJson = json.optJSONArray(EXTENSIONS);
        for (int i = 0; extensionsJson != null && i < extensionsJson.length(); i++)
        {
            license.extensions.add(Feature.fromJSON(extensionsJson.getJSONObject(i)));
        }
        JSONArray featuresJson = json.optJSONArray(FEATURES);
        for (int i = 0; featuresJson != null && i < featuresJson.length(); i++)
        {
            license.dataFeatures.add(Feature.fromJSON(featuresJson.getJSONObject(i)));
        }
        return license;
    }

    /** One licensed feature: its name, expiration date (null: never) and version. */
    private static final class Feature
    {
        final String name;
        final Date expiration;
        final String version;
        String info;
        String field3;
        String field5;

        Feature(String name, Date expiration, String version)
        {
            this.name = name;
            this.expiration = expiration;
            this.version = version;
        }

        boolean isExpired()
        {
            return expiration != null && expiration.getTime() < System.currentTimeMillis();
        }

        static Feature fromJSON(JSONObject json)
        {
            Date expiration = json.has(EXPIRATION) ? new Date(json.getLong(EXPIRATION)) : null;
            Feature feature = new Feature(json.optString(NAME, null), expiration, json.optString(VERSION, null));
            feature.info = json.optString(INFO, null);
            feature.field3 = json.optString(FIELD3, null);
            feature.field5 = json.optString(FIELD5, null);
            return feature;
        }
    }
}
