package com.obretor.expressquery.util;

public class FrequencyUtil {

    public static long lastUpdateTime;

    public static boolean isDoubleClick(long interval)
    {
        boolean result = false;
        boolean doubleClicked = true;
        long now = System.currentTimeMillis();
        if (now - lastUpdateTime < interval)
        {
            result = doubleClicked;
        }
        lastUpdateTime = now;
        return result;
    }

}
