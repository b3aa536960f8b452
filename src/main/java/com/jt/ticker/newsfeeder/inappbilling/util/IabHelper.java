/*
 * Turns an in-app billing response code into a "code:text" label by indexing a fixed table of
 * descriptions; it keeps no state.
 */
package com.jt.ticker.newsfeeder.inappbilling.util;

/**
 * In-app billing helper. Only the text of the billing response codes is used (by IabResult).
 */
public class IabHelper {

    /** Describes a billing response code, 0 being OK, as "code:text". */
    public static String getResponseDesc(int code) {
        String[] descriptions = ("0:OK/1:User Canceled/2:Service Unavailable/3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        // Codes outside 0 to 8, such as 9 or -1, give "9:Unknown" or "-1:Unknown" instead of an
        // index error.
        if (code < 0 || code >= descriptions.length) return code + ":Unknown";
        return descriptions[code];
    }
}
