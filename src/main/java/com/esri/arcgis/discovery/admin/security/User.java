/*
 * A user account and the JSON text it is kept as. fromJSONString rebuilds a User from what toJSON
 * wrote: the name is read directly, every other string goes through optional so a missing or
 * JSON-null key becomes null, and disabled falls back to false. The withSecrets flag decides
 * whether the password and secret answer are taken from the text, so the same stored text yields
 * either a full user or one safe to hand out. Values pass through as they are held; nothing here
 * encrypts or hashes them.
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A user account. Its JSON form is what the built-in identity store keeps in a user's file.
 */
public class User
{
    /**
     * Keys shared by toJSON and fromJSONString; changing one means text written before the change
     * is no longer read under that key.
     */
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String FULLNAME = "fullname";
    private static final String EMAIL = "email";
    private static final String DESCRIPTION = "description";
    private static final String SECRET_QUESTION = "secretQuestion";
    private static final String SECRET_ANSWER = "secretAnswer";
    private static final String DISABLED = "disabled";

    /**
     * The name is set only by the constructor and has no setter, so it stays fixed for the
     * object's life; the other fields start null and disabled starts false.
     */
    private String username = null;
    private String password = null;
    private String fullname = null;
    private String email = null;
    private String description = null;
    private String secretQuestion = null;
    private String secretAnswer = null;
    private boolean disabled = false;

    public User(String username)
    {
        this.username = username;
    }

    /**
     * Reads a user from its JSON form.
     * @param json the JSON text written by toJSON()
     * @param withSecrets true to read the password and the secret answer too; false leaves them null,
     *        as for a user handed out to callers
     */
    public static User fromJSONString(String json, boolean withSecrets)
    {
        JSONObject jo = new JSONObject(json);
        // Unlike the other strings, the name does not go through optional, so a missing name is
        // not quietly turned into null.
        User user = new User(jo.getString(USERNAME));
        user.setFullname(optional(jo, FULLNAME));
        user.setEmail(optional(jo, EMAIL));
        user.setDescription(optional(jo, DESCRIPTION));
        user.setSecretQuestion(optional(jo, SECRET_QUESTION));
        // An absent key reads as false, which matches the field's own default, so a user written
        // without the flag counts as enabled.
        user.setDisabled(jo.optBoolean(DISABLED, false));
        // When false, the password and secret answer keep their null defaults, while the secret
        // question is read in both cases.
        if (withSecrets)
        {
            user.setPassword(optional(jo, PASSWORD));
            user.setSecretAnswer(optional(jo, SECRET_ANSWER));
        }
        return user;
    }

    /**
     * Writes every field that is set, secrets included, as they are held (callers encrypt first).
     */
    public JSONObject toJSON()
    {
        JSONObject jo = new JSONObject();
        // The name and the disabled flag are written with put, so both always appear; the optional
        // strings go through putOpt.
        jo.put(USERNAME, username);
        jo.putOpt(PASSWORD, password);
        jo.putOpt(FULLNAME, fullname);
        jo.putOpt(EMAIL, email);
        jo.putOpt(DESCRIPTION, description);
        jo.putOpt(SECRET_QUESTION, secretQuestion);
        jo.putOpt(SECRET_ANSWER, secretAnswer);
        jo.put(DISABLED, disabled);
        return jo;
    }

    private static String optional(JSONObject jo, String key)
    {
        // Both a missing key and an explicit JSON null map to null, so getString is only reached
        // when a value is present.
        if (!jo.has(key) || jo.isNull(key))
        {
            return null;
        }
        return jo.getString(key);
    }

    public String getUsername()
    {
        return username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getFullname()
    {
        return fullname;
    }

    public void setFullname(String fullname)
    {
        this.fullname = fullname;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getSecretQuestion()
    {
        return secretQuestion;
    }

    public void setSecretQuestion(String secretQuestion)
    {
        this.secretQuestion = secretQuestion;
    }

    public String getSecretAnswer()
    {
        return secretAnswer;
    }

    public void setSecretAnswer(String secretAnswer)
    {
        this.secretAnswer = secretAnswer;
    }

    public boolean isDisabled()
    {
        return disabled;
    }

    public void setDisabled(boolean disabled)
    {
        this.disabled = disabled;
    }
}
