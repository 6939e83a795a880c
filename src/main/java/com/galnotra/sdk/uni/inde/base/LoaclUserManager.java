/*
 * Lazily loads one LoaclUser from what IdentifyHelp.readObject returns and caches it in a static
 * field; a null context or no stored object yields a new empty LoaclUser.
 */
package com.galnotra.sdk.uni.inde.base;

import android.content.Context;

public class LoaclUserManager
{

    private static LoaclUser loaclUser;

    public static LoaclUser getLoaclUserInstance(Context mContext)
    {
        if (mContext != null)
        {
            if (loaclUser == null)
            {
                Object obj = IdentifyHelp.readObject(mContext);
                if (obj != null)
                {
                    loaclUser = (LoaclUser) obj;
                }
            }
        }
        // Once an empty user is cached here, later calls never read the stored object again, even
        // with a valid context.
        if (loaclUser == null)
        {
            loaclUser = new LoaclUser();

        }

        return loaclUser;
    }

}
