package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A role of an identity store. Its JSON form is what the built-in identity store keeps in a role's file.
 */
public class Role
{
    private static final String ROLENAME = "rolename";
    private static final String DESCRIPTION = "description";

    private String rolename = null;
    private String description = null;

    public Role(String rolename)
    {
        this.rolename = rolename;
    }

    /**
     * Reads a role from its JSON form; fails when the text is no role.
     */
    public static Role fromJSONString(String json)
    {
        JSONObject jo = new JSONObject(json);
        Role role = new Role(jo.getString(ROLENAME));
        if (jo.has(DESCRIPTION) && !jo.isNull(DESCRIPTION))
        {
            role.setDescription(jo.getString(DESCRIPTION));
        }
        return role;
    }

    public JSONObject toJSON()
    {
        JSONObject jo = new JSONObject();
        jo.put(ROLENAME, rolename);
        jo.putOpt(DESCRIPTION, description);
        return jo;
    }

    public String getRolename()
    {
        return rolename;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }
}
