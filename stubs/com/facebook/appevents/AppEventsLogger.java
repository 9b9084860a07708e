// Analytics stand-in for Facebook's app events: it keeps each event (name, value and parameters)
// and each purchase it is given; nothing is sent anywhere.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {

    public static boolean activated;
    public static final List<String> eventNames = Collections.synchronizedList(new ArrayList<String>());
    public static final List<Double> eventValues = Collections.synchronizedList(new ArrayList<Double>());
    public static final List<Bundle> eventParams = Collections.synchronizedList(new ArrayList<Bundle>());
    public static final List<String> purchases = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Only sets the flag, while the real call starts logging the app's activations and sessions.
     */
    public static void activateApp(Application application) {
        activated = true;
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String name, double value, Bundle params) {
        eventNames.add(name);
        eventValues.add(value);
        eventParams.add(params);
    }

    public void logPurchase(BigDecimal amount, Currency currency) {
        purchases.add(amount.toPlainString() + " " + currency.getCurrencyCode());
    }
}
