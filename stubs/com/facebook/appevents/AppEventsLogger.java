/* Stand-in for Facebook's app events logger: purchases go to the device log. */
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.i("AppEvents", "purchase " + purchaseAmount + " " + currency.getCurrencyCode());
    }
}
