/*
 * Holds the selected country for a phone field and shows a picker dialog for changing it. The
 * country list is parsed once from CALLING_CODES, sorted by localized name and cached statically;
 * every instance reads it through countries(). setCountryCodeLabel, findCountryCodeOfNumber and
 * getSelectedCode set or read mSelected, and updateLabel copies it onto the label. In the dialog,
 * filter() refills mShown, which the adapter and the row click listener both index by position; a
 * tap goes to select(), which stores the country, refreshes the label, logs the pick and closes
 * the dialog.
 */
package com.dordanor.Views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dordanor.Application;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Utilities.StringsLocalizer;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user pick the country calling code for a phone number field. The code is shown on a
 * label next to the field (see {@link #setCountryCodeLabel}); tapping the label opens this picker:
 * a searchable list of countries with their codes. Codes are given as "+" and digits, e.g. "+44".
 * <p>
 * Until the user picks one, the code is the one of the country the phone (SIM or locale) is in.
 */
public class CountryCodePickerController extends DordanorDialogFragment {

    /**
     * ISO country code (2 letters) followed by its calling code, for every country with one.
     * Countries sharing a plan (the +1 area, +7, +44, ...) each have their own entry.
     */
    private static final String CALLING_CODES =
            "AF93,AL355,DZ213,AS1684,AD376,AO244,AI1264,AG1268,AR54,AM374,AW297,AU61,AT43,AZ994,"
            + "BS1242,BH973,BD880,BB1246,BY375,BE32,BZ501,BJ229,BM1441,BT975,BO591,BA387,BW267,BR55,"
            + "IO246,VG1284,BN673,BG359,BF226,BI257,KH855,CM237,CA1,CV238,KY1345,CF236,TD235,CL56,"
            + "CN86,CX61,CC61,CO57,KM269,CG242,CD243,CK682,CR506,CI225,HR385,CU53,CW599,CY357,CZ420,"
            + "DK45,DJ253,DM1767,DO1809,EC593,EG20,SV503,GQ240,ER291,EE372,SZ268,ET251,FK500,FO298,"
            + "FJ679,FI358,AX358,FR33,GF594,PF689,GA241,GM220,GE995,DE49,GH233,GI350,GR30,GL299,"
            + "GD1473,GP590,GU1671,GT502,GG44,GN224,GW245,GY592,HT509,HN504,HK852,HU36,IS354,IN91,"
            + "ID62,IR98,IQ964,IE353,IM44,IL972,IT39,JM1876,JP81,JE44,JO962,KZ7,KE254,KI686,XK383,"
            + "KW965,KG996,LA856,LV371,LB961,LS266,LR231,LY218,LI423,LT370,LU352,MO853,MG261,MW265,"
            + "MY60,MV960,ML223,MT356,MH692,MQ596,MR222,MU230,YT262,MX52,FM691,MD373,MC377,MN976,"
            + "ME382,MS1664,MA212,EH212,MZ258,MM95,NA264,NR674,NP977,NL31,BQ599,NC687,NZ64,NI505,"
            + "NE227,NG234,NU683,NF672,KP850,MK389,MP1670,NO47,SJ47,OM968,PK92,PW680,PS970,PA507,"
            + "PG675,PY595,PE51,PH63,PL48,PT351,PR1787,QA974,RE262,RO40,RU7,RW250,BL590,SH290,"
            + "KN1869,LC1758,MF590,PM508,VC1784,WS685,SM378,ST239,SA966,SN221,RS381,SC248,SL232,"
            + "SG65,SX1721,SK421,SI386,SB677,SO252,ZA27,KR82,SS211,ES34,LK94,SD249,SR597,SE46,CH41,"
            + "SY963,TW886,TJ992,TZ255,TH66,TL670,TG228,TK690,TO676,TT1868,TN216,TR90,TM993,TC1649,"
            + "TV688,VI1340,UG256,UA380,AE971,GB44,US1,UY598,UZ998,VU678,VA39,VE58,VN84,WF681,YE967,"
            + "ZM260,ZW263";

    /**
     * Fallback ISO code used by userCountry when the user's own country is not found in the list.
     */
    private static final String DEFAULT_COUNTRY = "US";
    private static final float PADDING_DP = 16;
    private static final float FIELD_HEIGHT_DP = 44;
    private static final float ROW_PADDING_DP = 14;
    /**
     * Fraction of the screen height given to the dialog window in onStart.
     */
    private static final float HEIGHT_PART = 0.7f;

    /**
     * Cache filled on the first call to countries() and shared by all instances; names keep the
     * language that was current at that call.
     */
    private static List<Country> sCountries;

    /**
     * The picked country; null until a label is set, a number is parsed or the code is read, each
     * of which fills it.
     */
    private Country mSelected;
    private Label mCodeLabel;
    /**
     * The rows currently listed, in sorted order; list positions index into it.
     */
    private final List<Country> mShown = new ArrayList<>();
    private CountryAdapter mAdapter;

    /**
     * One parsed entry: ISO letters, calling code with a leading "+", and display name.
     */
    private static final class Country {
        final String mIso;
        final String mCode;
        final String mName;

        Country(String iso, String code, String name) {
            mIso = iso;
            mCode = code;
            mName = name;
        }
    }

    /** The countries, named in the app's language and sorted by name. */
    private static synchronized List<Country> countries() {
        // Synchronized, so concurrent first calls build the list only once.
        if (sCountries != null) return sCountries;

        Locale language = new Locale(StringsLocalizer.getLang());
        List<Country> list = new ArrayList<>();
        for (String entry : CALLING_CODES.split(",")) {
            // Each entry is two ISO letters followed by digits, so "GB44" gives iso "GB" and code
            // "+44".
            String iso = entry.substring(0, 2);
            String name = new Locale("", iso).getDisplayCountry(language);
            list.add(new Country(iso, "+" + entry.substring(2), name));
        }

        // Collator sorts names by the rules of the app's language rather than by raw char values.
        final Collator collator = Collator.getInstance(language);
        Collections.sort(list, new Comparator<Country>() {
            @Override
            public int compare(Country a, Country b) {
                return collator.compare(a.mName, b.mName);
            }
        });

        sCountries = list;
        return list;
    }

    private static Country countryForIso(String iso) {
        for (Country country : countries()) {
            // Null or unknown iso matches nothing and gives null, which userCountry handles.
            if (country.mIso.equalsIgnoreCase(iso)) return country;
        }
        return null;
    }

    /** The country the user is in (by SIM, then locale), or the default one. */
    private static Country userCountry(Context context) {
        Country country = countryForIso(StringsLocalizer.findUserCountry(context));
        // The default is in the list, so this only yields null if CALLING_CODES loses that entry.
        return country != null ? country : countryForIso(DEFAULT_COUNTRY);
    }

    /**
     * Shows the selected code on label (and there again after every pick). Without a pick yet,
     * the code of the user's own country is selected.
     */
    public void setCountryCodeLabel(Activity activity, Label label) {
        mCodeLabel = label;

        // A country already picked is kept when the label is attached again.
        if (mSelected == null) mSelected = userCountry(activity);

        updateLabel();
    }

    /**
     * If number starts with a calling code ("+" and the code, e.g. "+447700..."), that code
     * becomes the selected one and is returned ("+44"); the longest matching code wins. Returns
     * null for a number without one.
     */
    public String findCountryCodeOfNumber(String number) {
        if (number == null || !number.startsWith("+")) return null;

        Country best = null;
        for (Country country : countries()) {
            // Longest prefix wins: "+12425550100" matches "+1" (CA, US) and "+1242" (BS), so BS is
            // chosen. Equal lengths keep the first in name order because the test is strictly
            // greater.
            if (number.startsWith(country.mCode) && (best == null || country.mCode.length() > best.mCode.length()))
                best = country;
        }
        if (best == null) return null;

        // A code shared by several countries keeps the one already selected, if it is one of them.
        if (mSelected == null || !mSelected.mCode.equals(best.mCode)) {
            // For a shared code such as "+44" (GB, GG, IM, JE) the user's own country is preferred
            // when it has that code; otherwise the first match by name is used.
            Country own = userCountry(Application.get());
            mSelected = own != null && own.mCode.equals(best.mCode) ? own : best;
            updateLabel();
        }

        // The code is returned even when mSelected keeps a different country with the same code.
        return best.mCode;
    }

    /**
     * The selected calling code, e.g. "+1".
     */
    public String getSelectedCode() {
        // Lazily picks the user's country so callers always get a code without setting a label
        // first.
        if (mSelected == null) mSelected = userCountry(Application.get());
        return mSelected.mCode;
    }

    private void updateLabel() {
        if (mCodeLabel == null || mSelected == null) return;
        // A trailing space separates the code from the number typed next to it.
        mCodeLabel.setText(StyleGuide.formatString(mCodeLabel.getContext(), mSelected.mCode + " "));
    }

    private void select(Country country) {
        mSelected = country;
        updateLabel();
        // The dialog is dismissed last, after the label shows the new code;
        // dismissAllowingStateLoss does not throw if the activity has already saved its state.
        EventLogger.logEvent("COUNTRY_CODE_PICKED", "Country", country.mIso);
        dismissAllowingStateLoss();
    }

    // The picker dialog

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        int padding = UIUtils.dpToPxi(PADDING_DP, context);

        // The outer frame keeps a see-through margin round the card.
        FrameLayout root = new FrameLayout(context);
        // This padding is the see-through margin; the window background is cleared in onStart so
        // only the card shows.
        root.setPadding(padding, padding, padding, padding);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(padding, padding, padding, 0);
        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        cardBackground.setCornerRadius(UIUtils.dpToPx(StyleGuide.CORNER_RADIUS_BIG, context));
        card.setBackground(cardBackground);
        // Clipping to the outline keeps list rows and the selector inside the rounded corners.
        card.setClipToOutline(true);
        card.setElevation(UIUtils.dpToPx(StyleGuide.ELEVATION_DP.DIALOG, context));
        root.addView(card, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Label title = new Label(context);
        title.setStyle(StyleGuide.Style.H5);
        title.setColor(StyleGuide.COLOR.TITLE);
        title.setGravity(Gravity.CENTER);
        title.setText(StringsLocalizer.Localize("Select your country"));
        card.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        EditText search = new EditText(context);
        search.setSingleLine();
        search.setBackground(BorderDrawable.create(context, Color.WHITE, StyleGuide.COLOR.SEPARATOR, BorderDrawable.ROUNDED));
        search.setPadding(padding / 2, 0, padding / 2, 0);
        search.setHint(StringsLocalizer.Localize("Search"));
        search.setTextColor(StyleGuide.COLOR.TEXT_ACCENT);
        search.setHintTextColor(StyleGuide.COLOR.TEXT_SECONDARY);
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIUtils.dpToPxi(FIELD_HEIGHT_DP, context));
        searchParams.topMargin = padding / 2;
        searchParams.bottomMargin = padding / 2;
        card.addView(search, searchParams);

        ListView list = new ListView(context);
        list.setDivider(new ColorDrawable(StyleGuide.COLOR.SEPARATOR));
        list.setDividerHeight(Math.max(1, UIUtils.dpToPxi(1, context)));
        list.setSelector(StyleGuide.createTouchIndicator(true));
        mAdapter = new CountryAdapter();
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                select(mShown.get(position));
            }
        });
        // Height 0 with weight 1 lets the list take whatever height the title and search field
        // leave in the card.
        card.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Refilters on every keystroke; the list is small enough to scan fully each time.
                filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // mAdapter is already set here, so this initial fill notifies the list; an empty query
        // lists every country.
        filter("");
        int selectedIndex = mShown.indexOf(mSelected);
        // Index 0 is already at the top, and -1 means nothing is picked or it is not in the list,
        // so both are skipped.
        if (selectedIndex > 0) list.setSelection(selectedIndex);

        EventLogger.logEvent("COUNTRY_CODE_PICKER_SHOWN");
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The window exists only once the dialog is showing, so its size is set here rather than
        // in onCreateView.
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            // On a 2000 px tall screen this gives a 1400 px window, full width.
            int height = (int) (getResources().getDisplayMetrics().heightPixels * HEIGHT_PART);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Shows the countries whose name or code contains the query (ignoring case); all of them for
     * an empty one.
     */
    private void filter(String query) {
        // Both sides are lowercased with Locale.ROOT so matching does not depend on the device
        // locale.
        String q = query.trim().toLowerCase(Locale.ROOT);
        mShown.clear();
        for (Country country : countries()) {
            // The code is matched as a substring, so "44" and "+44" both find the "+44" countries.
            if (q.isEmpty() || country.mName.toLowerCase(Locale.ROOT).contains(q) || country.mCode.contains(q))
                mShown.add(country);
        }
        // The adapter is null only when filter runs before onCreateView has created it.
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    private final class CountryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mShown.size();
        }

        @Override
        public Object getItem(int position) {
            return mShown.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions change with each filter, so ids are only stable until the next query.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            LinearLayout row = (LinearLayout) convertView;
            Label name;
            Label code;

            // New rows are built with name as child 0 and code as child 1; the recycled branch
            // below relies on that order.
            if (row == null) {
                int padding = UIUtils.dpToPxi(ROW_PADDING_DP, context);
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(0, padding, 0, padding);

                name = new Label(context);
                name.setColor(StyleGuide.COLOR.TEXT_BODY);
                name.setGravity(StyleGuide.isRTLLanguage() ? Gravity.RIGHT : Gravity.LEFT);
                row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                code = new Label(context);
                code.setColor(StyleGuide.COLOR.TEXT_SECONDARY);
                row.addView(code, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                name = (Label) row.getChildAt(0);
                code = (Label) row.getChildAt(1);
            }

            // Every field, colour included, is set on each bind because a recycled row may still
            // show another country's highlight.
            Country country = mShown.get(position);
            name.setText(country.mName);
            code.setText(country.mCode);
            // The selected country stands out in the primary colour.
            name.setColor(country == mSelected ? StyleGuide.COLOR.PRIMARY : StyleGuide.COLOR.TEXT_BODY);
            return row;
        }
    }
}
