/*
 * Shows a bottom-sheet purchase prompt for one or more SKUs and, on purchase, passes the chosen
 * SKU key to the benefits provider's doBuy and dismisses itself. The constructor picks the
 * starting SKU. onCreateView then shows either a single-SKU summary with a title and footer, or,
 * when there are several SKUs and multi mode was requested, calls switchToMultiSKUView to build
 * one selectable row per SKU. mSelectedSku is the shared state: the Continue button and row taps
 * read it, and updateSelected repaints every row and the footer from it. getPriceStr builds the
 * markup strings that StyleGuide.formatString renders.
 */
package com.dordanor.Account;

import android.app.Dialog;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dordanor.Application;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.Label;
import com.dordanor.Views.DordanorButton;
import com.dordanor.Views.StyleGuide;
import com.dordanor.base.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PurchaseDialog extends BottomSheetDialogFragment {

    private final BenefitsScreen.BenefitsProvider mBenefitsProvider;
    /**
     * Row holders keyed by SKU key, filled by switchToMultiSKUView and walked by updateSelected; a
     * second SKU with the same key replaces the first holder, so only the later row is repainted.
     */
    private final HashMap<String, SkuViewHolder> mSkuViews = new HashMap<>();
    /**
     * mContainer and mFooterText are assigned only in onCreateView, so switchToMultiSKUView and
     * updateSelected must not run before it.
     */
    private LinearLayout mContainer;
    private final ArrayList<BenefitsScreen.SkuInfo> mSkuInfos;
    /**
     * The SKU that Continue buys and that updateSelected highlights; set by the constructor and
     * changed by row taps.
     */
    private BenefitsScreen.SkuInfo mSelectedSku;
    /**
     * Requests the row list at creation; it has no effect when there is only one SKU.
     */
    private final boolean mShowMulti;
    private TextView mFooterText;

    public PurchaseDialog(BenefitsScreen.BenefitsProvider benefitsProvider, ArrayList<BenefitsScreen.SkuInfo> skuInfos, int skuId) {
        this(benefitsProvider, skuInfos, skuId, false);
    }

    public PurchaseDialog(BenefitsScreen.BenefitsProvider benefitsProvider, ArrayList<BenefitsScreen.SkuInfo> skuInfos, int skuId, boolean showMulti) {
        mBenefitsProvider = benefitsProvider;
        mSkuInfos = skuInfos;
        if(skuInfos.size() == 1) {
            mSelectedSku = skuInfos.get(0);
        } else {
            // An out-of-range skuId, such as 5 or -1 with three SKUs, falls back to the first SKU;
            // an empty list makes get(0) throw IndexOutOfBoundsException.
            mSelectedSku = (skuId >= 0 && skuId < skuInfos.size()) ? skuInfos.get(skuId) : skuInfos.get(0);
        }
        mShowMulti = showMulti;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.purchase_dialog, container, false);

        DordanorButton continueBtn = ret.findViewById(R.id.continueBtn);
        continueBtn.setText(StringsLocalizer.localize("Continue"));
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Buys whatever is selected at tap time, which in multi mode may differ from the
                // SKU the constructor picked.
                mBenefitsProvider.doBuy(mSelectedSku.mKey);
                // dismissAllowingStateLoss closes the sheet even if the fragment state has already
                // been saved.
                dismissAllowingStateLoss();
            }
        });

        Label moreOptionsBtn = ret.findViewById(R.id.more_options);
        moreOptionsBtn.setText(StringsLocalizer.localize("More billing options"));
        moreOptionsBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, IconFactory.getIconDrawable("action/arrow_down_small", StyleGuide.COLOR.TEXT_SECONDARY), null);
        moreOptionsBtn.setCompoundDrawablePadding(Application.getDimension(R.dimen.padding_small));
        moreOptionsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventLogger.logEvent("SUBSCRIBE_BENEFITS2_MORE_OPTIONS");
                // The rows are rebuilt before the null check; the check only guards reaching the
                // sheet's parent to pin the sheet to bottom center.
                switchToMultiSKUView();
                if (getView() == null) {
                    return;
                }
                ViewGroup.LayoutParams p = ((View) getView().getParent()).getLayoutParams();
                if (p instanceof CoordinatorLayout.LayoutParams) {
                    ((CoordinatorLayout.LayoutParams) p).gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                }
            }
        });
        // With a single SKU there are no other options, so the link is hidden.
        moreOptionsBtn.setVisibility(mSkuInfos.size() == 1 ? View.GONE : View.VISIBLE);

        mContainer = ret.findViewById(R.id.container);
        mFooterText = ret.findViewById(R.id.footer_text);

        // The row list needs at least two SKUs; otherwise the title shows the selected SKU's price
        // with highlighting and the two-line trial wording.
        if(mSkuInfos.size() > 1 && mShowMulti) {
            switchToMultiSKUView();
        } else {
            TextView title = ret.findViewById(R.id.title);
            title.setText(StyleGuide.formatString(getContext(), getPriceStr(mSelectedSku, true, true), "H5", 0));
            // Any key containing ONETIME, in any letter case, gets the no-renewal footer.
            boolean isOnetime = mSelectedSku.mKey.toUpperCase(Locale.US).contains("ONETIME");
            mFooterText.setText(isOnetime ? StringsLocalizer.localize("One-time payment, no auto renewal.") : StringsLocalizer.localize("Plan auto-renews until canceled"));
        }

        return ret;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Dialog d = getDialog();
        if (d != null) {
            Window w = d.getWindow();
            if (w != null) {
                // The window exists only once the dialog is created, hence the null checks before
                // setting the popup animation.
                w.setWindowAnimations(R.style.PopupDialogAnimation);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void switchToMultiSKUView() {
        // Animates the swap from summary to rows; removeAllViews means a repeated call rebuilds
        // the list instead of appending to it.
        TransitionManager.beginDelayedTransition(mContainer);
        mContainer.removeAllViews();
        mContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        mContainer.setDividerPadding(Application.getDimension(R.dimen.default_margin));

        // Monthly and yearly prices feed the yearly discount; if several SKUs share a period the
        // last one wins, and SKUs without a period are skipped.
        double onePeriodPrice = 0;
        double otherPeriodPrice = 0;
        for(BenefitsScreen.SkuInfo info : mSkuInfos) {
            Log.w("PriceCalc", "Price calc for " + info);
            if (info.mPeriod == null) {
                continue;
            }
            if (info.mPeriod.contains("P1M")) {
                onePeriodPrice = info.mPrice;
            }
            else if (info.mPeriod.contains("P1Y")) {
                otherPeriodPrice = info.mPrice;
            }
        }

        for (final BenefitsScreen.SkuInfo info : mSkuInfos) {
            LinearLayout rawView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.single_benefit, mContainer, false);

            if (StyleGuide.isRTLLanguage()) {
                // Moving each child from last to first onto the end reverses the order, e.g. A,B,C
                // becomes C,B,A, and nested LinearLayouts are right-aligned.
                for (int i = rawView.getChildCount() - 1; i >= 0; --i) {
                    View view = rawView.getChildAt(i);
                    if (view instanceof LinearLayout) {
                        ((LinearLayout) view).setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    }

                    rawView.removeViewAt(i);
                    rawView.addView(view);
                }
            }

            ImageView selected = rawView.findViewById(R.id.selected);
            // Every row starts unselected; the updateSelected call at the end sets the real state.
            selected.setImageDrawable(IconFactory.getIconDrawable("item/controllers/radio_off", StyleGuide.COLOR.TEXT_SECONDARY));

            Label title = rawView.findViewById(R.id.title);
            title.setText(info.mTitle);

            TextView priceLabel = rawView.findViewById(R.id.price);
                priceLabel.setText(StyleGuide.formatString(getContext(), getPriceStr(info, false, false)));

            if (info.mPeriod != null && info.mPeriod.contains("P1Y")) {
                Label discount = rawView.findViewById(R.id.discount);

                // Requiring both prices limits the discount to cases where both were found and
                // keeps the monthly divisor nonzero.
                if (onePeriodPrice != 0 && otherPeriodPrice != 0) {
                    // Yearly saving compared to twelve monthly payments
                    double discountPercent = 100 - ((otherPeriodPrice * 100) / (12 * onePeriodPrice));
                    // E.g. monthly 10 and yearly 60 gives 100 - 6000/120 = 50, shown as 50% off;
                    // the cast truncates, so 49.9 becomes 49.
                    int dis = (int) (discountPercent);
                    // Savings of 10% or less, or 90% or more, leave the label hidden.
                    if (dis > 10 && dis < 90) {
                        discount.setText(StringsLocalizer.localize("{NUMBER}% off").replace("{NUMBER}", String.valueOf(dis)));
                        discount.setVisibility(View.VISIBLE);
                    }
                }
            }

            mContainer.addView(rawView);

            mSkuViews.put(info.mKey, new SkuViewHolder(rawView, info));

            rawView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("PurchaseDialog", "SkuView clicked: " + info);
                    // The first tap on a row selects it; a tap on the row that is already selected
                    // buys it immediately.
                    if (mSelectedSku == null || !mSelectedSku.mKey.equals(info.mKey)) {
                        mSelectedSku = info;
                        updateSelected();
                    } else {
                        mBenefitsProvider.doBuy(info.mKey);
                        dismissAllowingStateLoss();
                    }
                }
            });
        }

        // Paints the initial selection and sets the footer for it.
        updateSelected();
    }

    /**
     * changeColorIfSelected wraps the price in r tags, and breakLineIfInt picks the two-line trial
     * wording. Keys containing onetime in any case take the single-payment sentence and ignore
     * both the period and the trial.
     */
    private String getPriceStr(BenefitsScreen.SkuInfo info, boolean changeColorIfSelected, boolean breakLineIfInt) {
        if (info.mKey.toLowerCase().contains("onetime")) {
            final StringBuilder b = new StringBuilder();
            b.append("<h4>");
            if(changeColorIfSelected)
                b.append("<r>");
            b.append(info.mPriceStr);
            if(changeColorIfSelected) {
                b.append("</r>");
            }
            b.append("</h4>");

            String body = StringsLocalizer.localize("A single payment of {PRICE} and that’s it.").replace("{PRICE}", b.toString());
            // The validity sentence goes through fixOnetimeLength, so its 5 is replaced by the
            // one-time length.
            body += " " + fixOnetimeLength("Valid for 5 years");
            return body;
        } else {
            StringBuilder b = new StringBuilder();

            b.append("<h4>");
            if(changeColorIfSelected) {
                b.append("<r>");
            }

            String price = info.mPriceStr;
            if (info.mPeriod != null) {
                String perStr = "";
                // Periods are matched by substring against ISO 8601 durations, checked in this
                // order; a period matching none of them adds no suffix.
                if (info.mPeriod.contains("P1W")) {
                    perStr = StringsLocalizer.localize("/week");
                }
                else if (info.mPeriod.contains("P1M")) {
                    perStr = StringsLocalizer.localize("/month");
                }
                else if (info.mPeriod.contains("P3M")) {
                    perStr = StringsLocalizer.localize("/3 months");
                }
                else if (info.mPeriod.contains("P6M")) {
                    perStr = StringsLocalizer.localize("/6 months");
                }
                else if (info.mPeriod.contains("P1Y")) {
                    perStr = StringsLocalizer.localize("/year");
                }

                // Japanese puts the period before the price
                boolean rtl = false;
                // Any exception while reading the language is swallowed, which keeps the suffix
                // after the price.
                try {
                    rtl = StringsLocalizer.getLang() != null && StringsLocalizer.getLang().startsWith("ja");
                } catch (Exception ignored) {
                }
                // E.g. price $5 with /month gives $5/month, or /month$5 when the language code
                // starts with ja.
                price = rtl ? perStr + price : price + perStr;
            }
            b.append(price);
            if(changeColorIfSelected) {
                b.append("</r>");
            }
            b.append("</h4>");


            // E.g. 7 trial days with h4-wrapped $5/month gives Try 7 days free then, followed by
            // the same h4-wrapped price, so the price markup stays inside the sentence.
            if(info.mFreeTrialDays > 0) {
                String localized = breakLineIfInt ? "Try {DAYS} days free<br>Then {PRICE}" : "Try {DAYS} days free then {PRICE}";
                b = new StringBuilder(StringsLocalizer.localize(localized).replace("{DAYS}", String.valueOf(info.mFreeTrialDays)).replace("{PRICE}", b.toString()));
            }

            return b.toString();
        }
    }

    /**
     * Every 5 in the localized text is replaced, not only the number; e.g. Valid for 5 years with
     * a length of 3 becomes Valid for 3 years before the digits are localized.
     */
    public static String fixOnetimeLength(String body) {
        return StringsLocalizer.toLocalDigitis(StringsLocalizer.localize(body).replaceAll("5", String.valueOf(BenefitsScreen.getOnetimeLength())));
    }

    private void updateSelected() {
        // Walks the holders rather than mSkuInfos, so only rows built by switchToMultiSKUView are
        // repainted.
        for (Map.Entry<String, SkuViewHolder> entry : mSkuViews.entrySet()) {
            boolean selected = mSelectedSku != null && entry.getKey().equals(mSelectedSku.mKey);

            SkuViewHolder holder = entry.getValue();

            int color = selected ? StyleGuide.COLOR.PRIMARY : StyleGuide.COLOR.SEPARATOR;
            String icon = selected ? "item/controllers/radio_on" : "item/controllers/radio_off";
            IconFactory.IconDrawable drawable = IconFactory.getIconDrawable(icon, color);
            holder.mSelected.setImageDrawable(drawable);
            holder.mTitle.setColor(selected ? StyleGuide.COLOR.TITLE : StyleGuide.COLOR.TEXT_SECONDARY);
            // Only the selected row gets the highlighted price markup; unselected rows pass the
            // secondary color to formatString.
            holder.mPrice.setText(StyleGuide.formatString(getContext(), getPriceStr(holder.mInfo, selected, false), selected ? 0 : StyleGuide.COLOR.TEXT_SECONDARY));
            holder.mPrice.setTextColor(selected ? StyleGuide.COLOR.TEXT_BODY: StyleGuide.COLOR.TEXT_SECONDARY);

            holder.mPrice.invalidate();
            holder.mTitle.invalidate();
            holder.mRawView.invalidate();
        }


        // The footer follows the selected SKU using the same ONETIME test as onCreateView, and
        // mSelectedSku must be non-null here.
        boolean isOnetime = mSelectedSku.mKey.toUpperCase(Locale.US).contains("ONETIME");
        String footer = isOnetime ? "One-time payment, no auto renewal." : "Plan auto-renews until canceled";
        mFooterText.setText(StringsLocalizer.localize(footer));
    }

    /**
     * Caches a row's child views so updateSelected doesn't look them up on each repaint; the row
     * must contain the selected, title and price ids.
     */
    private static class SkuViewHolder {
        private final BenefitsScreen.SkuInfo mInfo;
        private final View mRawView;
        private final ImageView mSelected;
        private final Label mTitle;
        private final TextView mPrice;

        public SkuViewHolder(View rawView, BenefitsScreen.SkuInfo info) {
            mInfo = info;
            mRawView = rawView;
            mSelected = rawView.findViewById(R.id.selected);
            mTitle = rawView.findViewById(R.id.title);
            mPrice = rawView.findViewById(R.id.price);
        }
    }
}
