// Stand-in for the Google Play Store's in-app billing service (the other end of IInAppBillingService; there is no
// Play Store here). It answers "unpaid": the user owns nothing, and getBuyIntent opens the store's purchase screen
// (package com.android.vending), which nothing here completes. It lists any product asked for, with its price and periods read from the SKU name, e.g.
// "cloud_yearly_40usd_3days_090820" -> 40 USD a year (P1Y) with a 3-day trial (P3D). Only a test's own call to
// setPurchasedForTest(sku) makes it report a purchase; no app code calls it.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In-process billing service that answers like the Play Store does for a user who paid nothing.
 */
public class InAppBillingStandIn extends IInAppBillingService.Stub {
    private static final String TAG = "InAppBillingStandIn";

    static final int RESULT_OK = 0;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_DEVELOPER_ERROR = 5;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Price of a product whose name carries no amount (such as "android_onetime_2years"). */
    static final BigDecimal DEFAULT_PRICE = new BigDecimal(60);
    static final String DEFAULT_CURRENCY = "USD";

    /** Amount and currency in a name: "40usd", "9p99eur", "9.99usd". */
    private static final Pattern PRICE = Pattern.compile("(?:^|_)(\\d+(?:[.p]\\d{1,2})?)([a-z]{3})(?=_|$)");
    /** A free trial in a subscription name: "3days", "7days", "1w", "1y_free". */
    private static final Pattern TRIAL = Pattern.compile("(?:^|_)(\\d+)(d|day|days|w|week|weeks|m|month|months|y|year|years)(?=_|$)");

    /** Test purchases: SKU -> purchase JSON. */
    private static final Map<String, String> sTestPurchases = new LinkedHashMap<>();

    /** Where the store's purchase screen is started from. */
    private final Context mContext;

    public InAppBillingStandIn(Context context) {
        mContext = context;
    }

    /**
     * For tests only: makes the service report {@code sku} as bought by the user, as if a purchase
     * had gone through. No app code calls this.
     */
    public static void setPurchasedForTest(String sku) {
        synchronized (sTestPurchases) {
            JSONObject purchase = new JSONObject();
            try {
                purchase.put("orderId", "GPA.TEST-" + (sTestPurchases.size() + 1));
                purchase.put("productId", sku);
                purchase.put("purchaseTime", System.currentTimeMillis());
                purchase.put("purchaseState", 0);
                purchase.put("purchaseToken", "test-token-" + sku);
                purchase.put("autoRenewing", !isOnetime(sku));
                // The Play store puts the payload given to getBuyIntent here; this stub always
                // stores an empty one.
                purchase.put("developerPayload", "");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            sTestPurchases.put(sku, purchase.toString());
        }
    }

    /** For tests only: forgets every test purchase, back to "unpaid". */
    public static void clearPurchasesForTest() {
        synchronized (sTestPurchases) {
            sTestPurchases.clear();
        }
    }

    private static boolean isOnetime(String sku) {
        return sku.toLowerCase(Locale.US).contains("onetime");
    }

    private static String typeOf(String sku) {
        return isOnetime(sku) ? "inapp" : "subs";
    }

    private static boolean isValidCall(int apiVersion, String type) {
        return apiVersion >= 3 && ("subs".equals(type) || "inapp".equals(type));
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        if (!isValidCall(apiVersion, type)) return response(RESULT_BILLING_UNAVAILABLE);
        ArrayList<String> skus = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
        if (skus == null) return response(RESULT_DEVELOPER_ERROR);

        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus) {
            // Like the store, a product is listed only under its own type
            if (sku == null || !typeOf(sku).equals(type)) continue;
            try {
                details.add(productDetails(sku).toString());
            } catch (JSONException e) {
                Log.w(TAG, "No details for " + sku + ": " + e.getMessage());
            }
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    /** The store's JSON for {@code sku}, with price and periods worked out from the name. */
    static JSONObject productDetails(String sku) throws JSONException {
        String name = sku.toLowerCase(Locale.US);
        BigDecimal price = DEFAULT_PRICE;
        Currency currency = Currency.getInstance(DEFAULT_CURRENCY);
        Matcher priceMatcher = PRICE.matcher(name);
        while (priceMatcher.find()) {
            try {
                currency = Currency.getInstance(priceMatcher.group(2).toUpperCase(Locale.US));
                price = new BigDecimal(priceMatcher.group(1).replace('p', '.'));
                break;
            } catch (IllegalArgumentException notACurrency) {
                // "3day" style tokens are not prices
            }
        }
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(currency);

        JSONObject json = new JSONObject();
        json.put("productId", sku);
        json.put("type", typeOf(sku));
        json.put("price", format.format(price));
        json.put("price_amount_micros", price.movePointRight(6).longValue());
        json.put("price_currency_code", currency.getCurrencyCode());

        if (isOnetime(sku)) {
            json.put("title", "One-time purchase");
            json.put("description", "One-time purchase");
            return json;
        }
        String period = name.contains("weekly") ? "P1W" : name.contains("monthly") ? "P1M" : "P1Y";
        String periodName = period.equals("P1W") ? "Weekly" : period.equals("P1M") ? "Monthly" : "Yearly";
        json.put("title", periodName + " subscription");
        json.put("description", periodName + " subscription");
        json.put("subscriptionPeriod", period);
        if (!name.contains("notrial")) {
            Matcher trial = TRIAL.matcher(name);
            if (trial.find()) {
                json.put("freeTrialPeriod", "P" + trial.group(1) + Character.toUpperCase(trial.group(2).charAt(0)));
            }
        }
        return json;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!isValidCall(apiVersion, type)) return response(RESULT_BILLING_UNAVAILABLE);
        synchronized (sTestPurchases) {
            if (sTestPurchases.containsKey(sku)) return response(RESULT_ITEM_ALREADY_OWNED);
        }
        // The store's purchase screen; its result comes back to the app's activity
        Intent purchase = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("type", type);
        Bundle result = response(RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchase,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The Play store pages long lists with INAPP_CONTINUATION_TOKEN; this stub returns every
        // purchase at once and ignores the token it is given.
        if (!isValidCall(apiVersion, type)) return response(RESULT_BILLING_UNAVAILABLE);
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        synchronized (sTestPurchases) {
            for (Map.Entry<String, String> purchase : sTestPurchases.entrySet()) {
                if (!typeOf(purchase.getKey()).equals(type)) continue;
                items.add(purchase.getKey());
                data.add(withPackage(purchase.getValue(), packageName));
                // The Play store returns a signature of each purchase's JSON; this stub returns an
                // empty string.
                signatures.add("");
            }
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    private static String withPackage(String purchaseJson, String packageName) {
        try {
            return new JSONObject(purchaseJson).put("packageName", packageName).toString();
        } catch (JSONException e) {
            return purchaseJson;
        }
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (apiVersion < 3) return RESULT_BILLING_UNAVAILABLE;
        synchronized (sTestPurchases) {
            for (String sku : sTestPurchases.keySet()) {
                // Only one-time products are consumable
                if (isOnetime(sku) && ("test-token-" + sku).equals(purchaseToken)) {
                    sTestPurchases.remove(sku);
                    return RESULT_OK;
                }
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
