/*
 * Detects repeated calls within a time window, using one static timestamp shared by every caller.
 */
package com.obretor.expressquery.util;

public class FrequencyUtil {

    public static long lastUpdateTime;

    /**
     * Every call records its own time, even one judged a repeat. With interval 1000, calls at T,
     * T+600 and T+1200 ms return false, true, true.
     */
    public static boolean isDoubleClick(long interval)
    {
        boolean result = false;
        long now = System.currentTimeMillis();
        if (now - lastUpdateTime < interval)
        {
            result = true;
        }
        lastUpdateTime = now;
        return result;
    }

}
