// Analytics stand-in for AppsFlyer: it keeps its settings and each event (name and values) it is
// given; nothing is sent anywhere.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public String devKey;
    public AppsFlyerConversionListener conversionListener;
    public String currencyCode;
    public boolean tracking;
    public final List<String> eventNames = Collections.synchronizedList(new ArrayList<String>());
    public final List<Map<String, Object>> eventValues = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        this.devKey = devKey;
        this.conversionListener = conversionListener;
    }

    public void sendDeepLinkData(Activity activity) {
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void startTracking(Application application) {
        tracking = true;
    }

    /**
     * Only keeps the name and values in memory; AppsFlyer's library sends each event to its
     * servers.
     */
    public void trackEvent(Context context, String name, Map<String, Object> values) {
        eventNames.add(name);
        eventValues.add(values);
    }
}
