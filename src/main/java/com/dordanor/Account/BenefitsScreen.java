/*
 * Builds the upgrade screen as memo JSON and rebuilds it whenever store prices arrive, fail or
 * time out. The constructor first renders the product buttons disabled and schedules a timeout.
 * loadPrices then queries the billing service through a Promise started with runAsync, fills
 * mSkuInfos and calls refresh, which regenerates the JSON and attaches the header view again. Memo
 * taps come back through onMemoAction, which opens a PurchaseDialog for priced products or hands
 * other tags to the provider. Static helpers build the plan screen JSON and read the one-time plan
 * length from the last one-time product id seen, which a static field keeps across instances.
 */
package com.dordanor.Account;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.android.vending.billing.IInAppBillingService;
import com.dordanor.Application;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.Views.VisibilityAwareImageView;
import com.dordanor.base.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The "upgrade" screen: what an account gives, and the products on sale with their store prices.
 * Prices come from Google Play billing ({@link #loadPrices}); until they arrive the products can't
 * be picked. Picking one opens the {@link PurchaseDialog}, which hands the purchase to the
 * {@link BenefitsProvider}.
 */
public class BenefitsScreen extends FrameLayout {
    private static final String LOG_TAG = "BenefitsScreen";

    /**
     * What an account gives, one line each (the flavour's list, see
     * {@link Application.AssetsProvider#BENEFITS_BULLETS}).
     */
    public static final String[] BENEFITS_BULLETS = Application.AssetsProvider.BENEFITS_BULLETS;

    /**
     * The one-time plan lasts this many years unless its product id says otherwise.
     */
    private static final int DEFAULT_ONETIME_YEARS = 5;
    /**
     * Ten seconds after construction, the timeout runnable marks prices as failed if none have
     * arrived by then.
     */
    private static final long PRICES_TIMEOUT_MS = 10000;
    /**
     * Version of the in-app billing API passed to getSkuDetails.
     */
    private static final int BILLING_API_VERSION = 3;
    private static final String BENEFITS_IMAGES = "Images/benefits_1.jpg";
    /**
     * Matches each number-and-unit pair of an ISO 8601 period, such as "1Y" and "2M" in "P1Y2M";
     * periodToDays adds them up.
     */
    private static final Pattern PERIOD_PART = Pattern.compile("(\\d+)([DWMY])");
    /**
     * Finds a year count in a lower-cased product id: "onetime_2years" gives 2, "10_years" gives
     * 10 and "3year" gives 3.
     */
    private static final Pattern ONETIME_YEARS = Pattern.compile("(\\d+)_?years?");

    /** The one-time product last offered, for {@link #getOnetimeLength()}. */
    private static String sOnetimeSku;

    /**
     * The screen that shows the benefits: it gets the purchases and the actions of the screen.
     */
    public interface BenefitsProvider {
        /**
         * Used in this screen only to tag logged events with where the screen was opened from.
         */
        String getOrigin();
        void doBuy(String sku);
        /**
         * Receives every memo tag other than BUY_n and MORE_OPTIONS, such as TERMS.
         */
        void doAction(String tag);
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * A product on sale, as the store describes it.
     */
    public static class SkuInfo {
        /** Product id. */
        public String mKey;
        /** Billing period of a subscription, ISO 8601 ("P1M", "P1Y"); null for a one-time product. */
        public String mPeriod;
        /** Price in the store's currency. */
        public double mPrice;
        /** Price formatted by the store, with its currency. */
        public String mPriceStr;
        /**
         * The store title with the trailing parenthesised part removed, or a localized default
         * derived from the product id.
         */
        public String mTitle;
        /** Days of free trial, 0 for none. */
        public int mFreeTrialDays;

        @Override
        public String toString() {
            return String.format(Locale.US, "%s %s %s (%s) trial %d", mKey, mTitle, mPriceStr, mPeriod, mFreeTrialDays);
        }
    }

    private final FragmentActivity mActivity;
    private final BenefitsProvider mProvider;
    /**
     * A private copy of the ids in offer order; index i here is the i in the tag BUY_i.
     */
    private final ArrayList<String> mSkus;
    /**
     * Clamped in the constructor to 0..mSkus.size(), so the button loop never indexes past the
     * list.
     */
    private final int mProductsCount;
    /**
     * Filled from store answers and keyed by product id; while it is empty, buildMemoJson shows
     * the loading or failure text.
     */
    private final HashMap<String, SkuInfo> mSkuInfos = new HashMap<>();
    private final NataliTaliMemo mMemo;
    private final View mHeaderView;
    /**
     * Set when the store answered with nothing, when it failed with no earlier prices, or when the
     * timeout fired first; it chooses which status text is shown.
     */
    private boolean mPricesFailed;

    /**
     * @param skus the products on sale, in order
     * @param productsCount how many of them (from the start) get a button of their own; all are
     *                      listed under "More billing options"
     */
    public BenefitsScreen(FragmentActivity activity, BenefitsProvider provider, ArrayList<String> skus, int productsCount) {
        super(activity);
        mActivity = activity;
        mProvider = provider;
        mSkus = new ArrayList<>(skus);
        // For example, 3 ids with productsCount 5 give 3 buttons, and a negative count gives none.
        mProductsCount = Math.max(0, Math.min(productsCount, mSkus.size()));

        for (String sku : mSkus) {
            // With several one-time ids the last one wins; the static field outlives this screen
            // and feeds getOnetimeLength.
            if (isOnetime(sku)) {
                sOnetimeSku = sku;
            }
        }

        // Built once and reused: refresh calls addHeader after every content rebuild, and
        // addHeader first detaches the view from any old parent.
        mHeaderView = createHeaderView();
        mMemo = new NataliTaliMemo(activity, buildMemoJson(), new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String tag) {
                onMemoAction(tag);
            }
        });
        addView(mMemo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addHeader();

        // Without an answer from the store the user is told instead of waiting forever
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Fires only if neither success nor error has come back yet; a later successful
                // answer still replaces the failure text, because onSuccess recomputes
                // mPricesFailed.
                if (mSkuInfos.isEmpty() && !mPricesFailed) {
                    mPricesFailed = true;
                    refresh();
                }
            }
        }, PRICES_TIMEOUT_MS);
    }

    /**
     * Asks the store for the prices of the products on sale and shows them.
     */
    public void loadPrices(final IInAppBillingService service) {
        // Without a billing service the screen shows the loading text until the timeout switches
        // it to the failure text.
        if (service == null) {
            return;
        }
        final String packageName = mActivity.getPackageName();
        final ArrayList<String> subscriptions = new ArrayList<>();
        final ArrayList<String> onetimes = new ArrayList<>();
        // Subscriptions and one-time products are queried separately, with the item types "subs"
        // and "inapp".
        for (String sku : mSkus) {
            (isOnetime(sku) ? onetimes : subscriptions).add(sku);
        }

        new Promise<ArrayList<SkuInfo>>() {
            @Override
            protected ArrayList<SkuInfo> execute() throws Throwable {
                ArrayList<SkuInfo> infos = new ArrayList<>();
                // Both queries add to the same list; a query that answers with a non-zero code
                // adds nothing instead of failing the promise.
                querySkuDetails(service, packageName, "subs", subscriptions, infos);
                querySkuDetails(service, packageName, "inapp", onetimes, infos);
                return infos;
            }
        }.onSuccess(new Promise.SuccessCallback<ArrayList<SkuInfo>>() {
            @Override
            public void onSuccess(ArrayList<SkuInfo> infos) {
                for (SkuInfo info : infos) {
                    // Entries are merged rather than replaced, so prices from an earlier load stay
                    // in the map.
                    mSkuInfos.put(info.mKey, info);
                }
                // An empty answer marks the load as failed even when older prices exist, but
                // havePrices then still shows those older prices and no status line.
                mPricesFailed = infos.isEmpty();
                EventLogger.logEvent(infos.isEmpty() ? "SUBSCRIBE_BENEFITS_NO_PRICES" : "SUBSCRIBE_BENEFITS_PRICES_LOADED", "Count", infos.size());
                refresh();
            }
        }).onError(new Promise.ErrorCallback<ArrayList<SkuInfo>>() {
            @Override
            public void onError(Throwable error) {
                EventLogger.logEvent("SUBSCRIBE_BENEFITS_PRICES_FAILED", "Msg", String.valueOf(error.getMessage()));
                // An error counts as a failure only when no earlier load left any prices.
                mPricesFailed = mSkuInfos.isEmpty();
                refresh();
            }
        }).runAsync();
    }

    public void scrollToTop() {
        mMemo.scrollToTop();
    }

    /**
     * The memo JSON of the account screen that shows the user's plan and what it includes, with the
     * way to change or cancel it.
     */
    public static String fillUnsubscribeMode() {
        EventLogger.logEvent("SUBSCRIBE_SHOW_PLAN");

        // The first matching check wins: one-time, then yearly, then monthly, and otherwise the
        // generic account label.
        String plan;
        if (CloudUploader.isOnetimePlan()) {
            plan = "One-Time plan";
        } else if (CloudUploader.isYearlyPlan()) {
            plan = "Yearly subscription";
        } else if (CloudUploader.isMonthlyPlan()) {
            plan = "Monthly subscription";
        } else {
            plan = "Dordanor account";
        }

        StringBuilder json = new StringBuilder("{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }, ");
        json.append(String.format("{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"h3\" }, { \"Type\" : \"SmallSpace\" }, ",
                NataliTaliMemo.safeString(StringsLocalizer.localize("Your plan"))));
        // The plan name is localized and wrapped in bold, then put in place of %@ in the localized
        // sentence, and the result goes through safeString before it is placed in the JSON quotes.
        json.append(String.format("{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Color\" : \"TITLE\" }, { \"Type\" : \"MidSpace\" }, ",
                NataliTaliMemo.safeString(StringsLocalizer.localize("You have the %@", "<b>" + StringsLocalizer.localize(plan) + "</b>"))));
        json.append(String.format("{ \"Type\" : \"Seperator\", \"Text\" : \"%s\" }, ",
                NataliTaliMemo.safeString(StringsLocalizer.localize("this includes"))));
        appendBullets(json);
        json.append("{ \"Type\" : \"BigSpace\" }, ");

        // Subscribers get the switch and cancel links; owners of the one-time plan see only the
        // terms link.
        if (!CloudUploader.isOnetimePlan()) {
            json.append(String.format("{ \"Type\" : \"ActionButton\", \"Text\" : \"%s\", \"Tag\" : \"DO_SWITCH_ONETIME\" }, { \"Type\" : \"MidSpace\" }, ",
                    NataliTaliMemo.safeString(StringsLocalizer.localize("Change to One-Time"))));
            json.append(String.format("{ \"Type\" : \"Text\", \"Text\" : \"<u>%s</u>\", \"Color\" : \"TEXT_SECONDARY\", \"Tag\" : \"DO_UNSUBSCRIBE\" }, { \"Type\" : \"MidSpace\" }, ",
                    NataliTaliMemo.safeString(StringsLocalizer.localize("Manage or cancel your subscription"))));
        }
        // This format string closes both the array and the object, so it must stay the last
        // element appended.
        json.append(String.format("{ \"Type\" : \"Text\", \"Text\" : \"<u>%s</u>\", \"Color\" : \"TEXT_SECONDARY\", \"Tag\" : \"TERMS\" }, { \"Type\" : \"BigSpace\" } ] }",
                NataliTaliMemo.safeString(StringsLocalizer.localize("Terms"))));
        return json.toString();
    }

    /**
     * How many years the one-time plan lasts, read from its product id ("..._2years"); 5 when the
     * id doesn't say.
     */
    public static int getOnetimeLength() {
        // The last one-time id seen by any BenefitsScreen is used first; otherwise the application
        // is asked, and an exception there is logged and the method falls through to the default.
        String sku = sOnetimeSku;
        if (sku == null) {
            try {
                sku = Application.get().onetimeProductSKU("UNKNOWN", false);
            } catch (Exception e) {
                Log.w(LOG_TAG, "No one-time product: " + e);
            }
        }
        if (sku != null) {
            // Lower-cased so that "2Years" and "2years" both match.
            Matcher matcher = ONETIME_YEARS.matcher(sku.toLowerCase(Locale.US));
            if (matcher.find()) {
                return Integer.parseInt(matcher.group(1));
            }
        }
        return DEFAULT_ONETIME_YEARS;
    }

    private void refresh() {
        // refreshContent receives a whole new JSON, so the header custom view has to be added
        // again right after it.
        mMemo.refreshContent(buildMemoJson());
        addHeader();
    }

    private void addHeader() {
        ViewGroup parent = (ViewGroup) mHeaderView.getParent();
        if (parent != null) {
            parent.removeView(mHeaderView);
        }
        // The header is inserted into the memo as a custom view 220 dp tall.
        mMemo.addCustomView(mHeaderView, false, false, UIUtils.dpToPxi(220, getContext()), false);
    }

    private View createHeaderView() {
        FrameLayout header = new FrameLayout(getContext());
        header.setBackgroundColor(StyleGuide.COLOR.PRIMARY);

        // Uses the animated images when the asset is bundled, and otherwise a 96 dp app logo
        // centred on the primary colour.
        if (assetExists(BENEFITS_IMAGES)) {
            VisibilityAwareImageView images = new VisibilityAwareImageView(getContext());
            images.setScaleType(ImageView.ScaleType.CENTER_CROP);
            header.addView(images, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Application.get().getAssetsProvider().setBenefitsImagesAnimation(images, BENEFITS_IMAGES);
        } else {
            ImageView logo = new ImageView(getContext());
            logo.setImageResource(R.drawable.app_logo);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int size = UIUtils.dpToPxi(96, getContext());
            header.addView(logo, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        }
        return header;
    }

    private boolean assetExists(String path) {
        try {
            // Opening and closing the stream is the test; any exception, including a missing file,
            // gives false.
            InputStream is = getContext().getAssets().open(path);
            is.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private String buildMemoJson() {
        StringBuilder json = new StringBuilder("{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }, ");
        json.append(String.format("{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"h3\" }, { \"Type\" : \"SmallSpace\" }, ",
                NataliTaliMemo.safeString(StringsLocalizer.localize("Join Dordanor"))));
        json.append(String.format("{ \"Type\" : \"Text\", \"Text\" : \"%s\" }, { \"Type\" : \"MidSpace\" }, ",
                NataliTaliMemo.safeString(StringsLocalizer.localize("Keep your memories safe and enjoy everything the app can do:"))));
        appendBullets(json);
        json.append("{ \"Type\" : \"BigSpace\" }, ");

        // Buttons are always listed, and each one is disabled until its own product has a price;
        // until then it is labelled with the default title from its id.
        boolean havePrices = !mSkuInfos.isEmpty();
        for (int i = 0; i < mProductsCount; i++) {
            SkuInfo info = mSkuInfos.get(mSkus.get(i));
            // The tag carries the index into mSkus, for example BUY_1 for the second product, and
            // onMemoAction parses it back.
            json.append(String.format("{ \"Type\" : \"ActionButton\", \"FullWidth\" : \"YES\", \"Text\" : \"%s\", \"Tag\" : \"BUY_%d\", \"Disabled\" : \"%s\" }, { \"Type\" : \"SmallSpace\" }, ",
                    NataliTaliMemo.safeString(productLabel(mSkus.get(i), info)), i, info == null ? "YES" : "NO"));
        }

        // Without prices a status line takes the place of the more-options link; with prices the
        // link appears only when more than one product is on sale.
        if (!havePrices) {
            String status = mPricesFailed ? "Prices are not available right now. Please check your connection and try again later." : "Loading prices...";
            json.append(String.format("{ \"Type\" : \"Text\", \"Text\" : \"%s\", \"Color\" : \"TEXT_SECONDARY\" }, { \"Type\" : \"SmallSpace\" }, ",
                    NataliTaliMemo.safeString(StringsLocalizer.localize(status))));
        } else if (mSkus.size() > 1) {
            json.append(String.format("{ \"Type\" : \"Text\", \"Text\" : \"<u>%s</u>\", \"Color\" : \"TITLE\", \"Tag\" : \"MORE_OPTIONS\" }, { \"Type\" : \"SmallSpace\" }, ",
                    NataliTaliMemo.safeString(StringsLocalizer.localize("More billing options"))));
        }

        // The closing brackets in this format string end the JSON, so nothing may be appended
        // after it.
        json.append(String.format("{ \"Type\" : \"MidSpace\" }, { \"Type\" : \"Text\", \"Text\" : \"%s <u>%s</u>\", \"Color\" : \"TEXT_SECONDARY\", \"Tag\" : \"TERMS\" }, { \"Type\" : \"BigSpace\" } ] }",
                NataliTaliMemo.safeString(StringsLocalizer.localize("Subscriptions auto-renew until canceled.")),
                NataliTaliMemo.safeString(StringsLocalizer.localize("Terms"))));
        return json.toString();
    }

    private static void appendBullets(StringBuilder json) {
        // Shared by the upgrade screen and the plan screen; each bullet is localized and passed
        // through safeString before it goes into the JSON.
        for (String bullet : Application.get().getAssetsProvider().getBenefitsBullets()) {
            json.append(String.format("{ \"Type\" : \"Text\", \"Align\" : \"LEFT\", \"IconColor\" : \"PRIMARY\", \"Icon\" : \"elements/bullet\", \"Text\" : \"%s\", \"Color\" : \"TEXT_BODY\" }, { \"Type\" : \"SmallSpace\" }, ",
                    NataliTaliMemo.safeString(StringsLocalizer.localize(bullet))));
        }
    }

    private void onMemoAction(String tag) {
        if (tag == null) {
            return;
        }
        if (tag.startsWith("BUY_")) {
            // For example, "BUY_2" parses to index 2; if that product has a price, the dialog
            // opens preselected at its place among the priced products, and an unpriced product is
            // ignored.
            SkuInfo info = mSkuInfos.get(mSkus.get(Integer.parseInt(tag.substring(4))));
            if (info != null) {
                EventLogger.logEvent("SUBSCRIBE_BENEFITS_SELECT", "Origin", mProvider.getOrigin(), "SKU", info.mKey);
                ArrayList<SkuInfo> offered = offeredSkuInfos();
                new PurchaseDialog(mProvider, offered, offered.indexOf(info)).show(mActivity.getSupportFragmentManager(), "PURCHASE");
            }
        } else if (tag.equalsIgnoreCase("MORE_OPTIONS")) {
            EventLogger.logEvent("SUBSCRIBE_BENEFITS_MORE_OPTIONS", "Origin", mProvider.getOrigin());
            ArrayList<SkuInfo> offered = offeredSkuInfos();
            if (!offered.isEmpty()) {
                new PurchaseDialog(mProvider, offered, 0, true).show(mActivity.getSupportFragmentManager(), "PURCHASE");
            }
        } else {
            mProvider.doAction(tag);
        }
    }

    /**
     * The products the store knows, in the order they are offered.
     */
    private ArrayList<SkuInfo> offeredSkuInfos() {
        ArrayList<SkuInfo> infos = new ArrayList<>();
        for (String sku : mSkus) {
            SkuInfo info = mSkuInfos.get(sku);
            if (info != null) {
                infos.add(info);
            }
        }
        return infos;
    }

    private static void querySkuDetails(IInAppBillingService service, String packageName, String type, ArrayList<String> skus, ArrayList<SkuInfo> out) throws Exception {
        // An empty id list skips the service call.
        if (skus.isEmpty()) {
            return;
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = service.getSkuDetails(BILLING_API_VERSION, packageName, type, query);
        // A null bundle is treated as response code -1; any non-zero code is logged and gives no
        // products of this type.
        int response = details != null ? details.getInt("RESPONSE_CODE") : -1;
        if (response != 0) {
            Log.w(LOG_TAG, "getSkuDetails(" + type + ") answered " + response);
            return;
        }
        ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
        if (list == null) {
            return;
        }
        for (String entry : list) {
            // Each entry is a JSON string; a malformed one throws, which fails the whole promise.
            out.add(parseSkuInfo(new JSONObject(entry)));
        }
    }

    private static SkuInfo parseSkuInfo(JSONObject json) throws Exception {
        SkuInfo info = new SkuInfo();
        info.mKey = json.getString("productId");
        info.mPriceStr = json.optString("price", "");
        // price_amount_micros holds millionths of the currency unit, so 4990000 becomes 4.99.
        info.mPrice = json.optLong("price_amount_micros", 0) / 1000000.0;
        String period = json.optString("subscriptionPeriod", "");
        // An absent or empty subscriptionPeriod marks a one-time product, which gets a null
        // period.
        info.mPeriod = period.length() > 0 ? period : null;
        // The store adds the app's name to the title: "Yearly plan (Dordanor)"
        String title = json.optString("title", "").replaceAll("\\s*\\([^)]*\\)\\s*$", "");
        // A title made up only of the parenthesised part falls back to the default title.
        info.mTitle = title.length() > 0 ? title : StringsLocalizer.localize(defaultTitle(info.mKey));
        // An absent trial gives an empty string, which has no matches and so counts as 0 days.
        info.mFreeTrialDays = periodToDays(json.optString("freeTrialPeriod", ""));
        return info;
    }

    private static String productLabel(String sku, SkuInfo info) {
        if (info == null) {
            return StringsLocalizer.localize(defaultTitle(sku));
        }
        // For example, "$4.99" with period "P1M" gives "$4.99/month"; a one-time product gets no
        // suffix.
        String price = info.mPriceStr + periodSuffix(info.mPeriod);
        // A trial replaces the title: 7 trial days give the localized "Try 7 days free then
        // $4.99/month".
        if (info.mFreeTrialDays > 0) {
            return StringsLocalizer.localize("Try {DAYS} days free then {PRICE}")
                    .replace("{DAYS}", String.valueOf(info.mFreeTrialDays))
                    .replace("{PRICE}", price);
        }
        return info.mTitle + ": " + price;
    }

    private static String periodSuffix(String period) {
        if (period == null) {
            return "";
        }
        // Only these five periods have a suffix, so "P2M" or "P1D" show the bare price.
        switch (period) {
            case "P1W": return StringsLocalizer.localize("/week");
            case "P1M": return StringsLocalizer.localize("/month");
            case "P3M": return StringsLocalizer.localize("/3 months");
            case "P6M": return StringsLocalizer.localize("/6 months");
            case "P1Y": return StringsLocalizer.localize("/year");
            default: return "";
        }
    }

    private static String defaultTitle(String sku) {
        String lower = sku.toLowerCase(Locale.US);
        // The one-time check comes first, so an id containing both "onetime" and "yearly" is
        // titled One-Time.
        if (isOnetime(sku)) {
            return "One-Time";
        } else if (lower.contains("yearly")) {
            return "Yearly";
        } else if (lower.contains("monthly")) {
            return "Monthly";
        }
        return "Dordanor account";
    }

    /**
     * Days in an ISO 8601 period such as "P3D", "P1W" or "P1M" (months count 30 days).
     */
    private static int periodToDays(String period) {
        int days = 0;
        Matcher matcher = PERIOD_PART.matcher(period);
        // For example, "P1W3D" adds 7 for 1W and 3 for 3D, giving 10 days; "P1M" counts 30 and
        // "P1Y" 365, and a unit letter outside DWMY is never matched.
        while (matcher.find()) {
            int n = Integer.parseInt(matcher.group(1));
            switch (matcher.group(2)) {
                case "D": days += n; break;
                case "W": days += n * 7; break;
                case "M": days += n * 30; break;
                case "Y": days += n * 365; break;
            }
        }
        return days;
    }

    private static boolean isOnetime(String sku) {
        String upper = sku.toUpperCase(Locale.US);
        // The check ignores case, so "premium_OneTime" and "one_time_5years" both count, while
        // "one-time" with a hyphen does not.
        return upper.contains("ONETIME") || upper.contains("ONE_TIME");
    }
}
