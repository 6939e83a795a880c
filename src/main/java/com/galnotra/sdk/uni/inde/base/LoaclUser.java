package com.galnotra.sdk.uni.inde.base;

import java.io.Serializable;

/**
 * Locally stored real-name state of the player, kept through IdentifyHelp.saveObject and used for
 * the minors' play time and spending limits.
 */
public class LoaclUser implements Serializable
{

    /**
     * Fixed so that stored objects still read after compatible changes. Fields are matched by
     * name, so renaming one, idenfity included, loses its stored value.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Whether the real-name check has passed.
     */
    private boolean idenfity;

    /**
     * The 18-character mainland ID number.
     */
    private String idCard;

    private String name;

    /**
     * Server time in milliseconds, as a string, when the identity was confirmed.
     */
    private String serverTime;

    /**
     * Whether the player is an adult (18 or older).
     */
    private boolean bigMan;

    /**
     * This month's spending, in PayRequest price units.
     */
    private int money;

    /**
     * Time of the last login, in milliseconds since the epoch.
     */
    private long lastLoginTime;

    public boolean isIdentified()
    {
        return idenfity;
    }

    public void setIdentified(boolean identified)
    {
        this.idenfity = identified;
    }

    public void setIdCard(String idCard)
    {
        this.idCard = idCard;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setServerTime(String serverTime)
    {
        this.serverTime = serverTime;
    }

    public boolean isBigMan()
    {
        return bigMan;
    }

    public void setBigMan(boolean bigMan)
    {
        this.bigMan = bigMan;
    }

    public int getMoney()
    {
        return money;
    }

    public void setMoney(int money)
    {
        this.money = money;
    }

    public long getLastLoginTime()
    {
        return lastLoginTime;
    }

    public void setLastLoginTime(long lastLoginTime)
    {
        this.lastLoginTime = lastLoginTime;
    }

    /**
     * Returns the birth date as "yyyyMMdd", taken from characters 7-14 of the ID number; null when
     * no ID is set and "" when the ID is too short to hold a date.
     */
    public String getBirthDate()
    {
        if (idCard == null)
        {
            return null;
        }
        // For example, a 12-character ID gives "", while an 18-character one gives characters
        // 7-14.
        if (idCard.length() < 14)
        {
            return "";
        }
        return idCard.substring(6, 14);
    }

}
