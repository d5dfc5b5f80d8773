/*
 * Consecutive failed sign-ins of a user, when the first failure happened and until when the
 * account stays locked, carried to and from JSON. toJSON always writes all three values, and
 * fromJSONString reads each with a zero default. That default equals the initial field values, so
 * a record missing a key reads the same as a freshly created one.
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * Failed sign-in attempts of a user and how long the account stays locked, as kept with the user.
 */
public class UserLockoutInfo
{
    private static final String ATTEMPTS = "consecutiveLogonFailureAttempts";
    private static final String FIRST_FAILURE = "firstLogonFailureTime";
    private static final String LOCKED_UNTIL = "lockedUntilTime";

    /**
     * Zero in all three fields is the "no failures, not locked" state that both a new object and
     * an empty JSON object produce.
     */
    private int consecutiveLogonFailureAttempts = 0;
    private long firstLogonFailureTime = 0L;
    private long lockedUntilTime = 0L;

    public UserLockoutInfo()
    {
    }

    public static UserLockoutInfo fromJSONString(String json)
    {
        JSONObject jo = new JSONObject(json);
        UserLockoutInfo info = new UserLockoutInfo();
        info.setConsecutiveLogonFailureAttempts(jo.optInt(ATTEMPTS, 0));
        info.setFirstLogonFailureTime(jo.optLong(FIRST_FAILURE, 0L));
        info.setLockedUntilTime(jo.optLong(LOCKED_UNTIL, 0L));
        return info;
    }

    public JSONObject toJSON()
    {
        JSONObject jo = new JSONObject();
        // Zeros are written too, so a record read back has exactly these three values and no key
        // is left to its default.
        jo.put(ATTEMPTS, consecutiveLogonFailureAttempts);
        jo.put(FIRST_FAILURE, firstLogonFailureTime);
        jo.put(LOCKED_UNTIL, lockedUntilTime);
        return jo;
    }

    public int getConsecutiveLogonFailureAttempts()
    {
        return consecutiveLogonFailureAttempts;
    }

    public void setConsecutiveLogonFailureAttempts(int consecutiveLogonFailureAttempts)
    {
        this.consecutiveLogonFailureAttempts = consecutiveLogonFailureAttempts;
    }

    public long getFirstLogonFailureTime()
    {
        return firstLogonFailureTime;
    }

    public void setFirstLogonFailureTime(long firstLogonFailureTime)
    {
        this.firstLogonFailureTime = firstLogonFailureTime;
    }

    public long getLockedUntilTime()
    {
        return lockedUntilTime;
    }

    public void setLockedUntilTime(long lockedUntilTime)
    {
        this.lockedUntilTime = lockedUntilTime;
    }
}
