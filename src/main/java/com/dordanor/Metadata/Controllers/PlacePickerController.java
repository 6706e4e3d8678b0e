package com.dordanor.Metadata.Controllers;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dd.plist.NSObject;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Cloud.Grease;
import com.dordanor.Utilities.MetadataUtils;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Popup that searches for a place by name and lets the user pick one of the results.
 *
 * A result is a JSON object in the shape of a places search result: "name", "place_id",
 * "types" (array of strings such as "locality", "school", "university"), plus "address", "lat"
 * and "lng" when known. The search uses Android's Geocoder where the device has one that answers,
 * and otherwise the app server's "api/places" endpoint.
 *
 * With a selection listener the pick is handed to the listener, which dismisses the popup when it
 * accepts it. Without one the pick is stored in the model under "Place" and the popup closes.
 */
public class PlacePickerController extends BaseController {

    private static final String LOG_TAG = "PlacePickerController";
    private static final long SEARCH_DELAY_MS = 400;
    private static final int MAX_RESULTS = 10;
    private static final long GEOCODER_TIMEOUT_MS = 5000;
    private static final Pattern UNIVERSITY = Pattern.compile("\\b(university|college|universit|hochschule|universidad)", Pattern.CASE_INSENSITIVE);
    private static final Pattern SCHOOL = Pattern.compile("\\b(school|academy|gymnasium|lyc[eé]e|escuela)", Pattern.CASE_INSENSITIVE);

    /**
     * Receives the place the user picked.
     */
    public interface PlaceSelectionListener {
        void onPlaceSelection(JSONObject place);
    }

    private PlaceSelectionListener mPlaceSelectionListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private LinearLayout mResultsList;
    private Label mStatusLabel;
    private int mSearchGeneration;
    private String mPendingQuery;

    private final Runnable mSearchRunnable = new Runnable() {
        @Override
        public void run() {
            search(mPendingQuery);
        }
    };

    public PlacePickerController() {}

    public void setPlaceSelectionListener(PlaceSelectionListener listener) {
        mPlaceSelectionListener = listener;
    }

    @Override
    protected String getPopupTitle() {
        return "Add a place";
    }

    @Override
    protected boolean hasSaveButton() {
        return false;
    }

    @Override
    protected View createContentView(Context context) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        EditText searchField = new EditText(context);
        searchField.setSingleLine(true);
        searchField.setTextColor(StyleGuide.COLOR.TEXT_BODY);
        searchField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        searchField.setHint(StringsLocalizer.Localize("Search for a place"));
        String current = MetadataUtils.getLocation(mData);
        if (current != null) {
            searchField.setText(current);
            searchField.setSelection(current.length());
        }
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Searching waits for a short pause in typing, so each keystroke does not start a
                // lookup of its own.
                mPendingQuery = s.toString().trim();
                mHandler.removeCallbacks(mSearchRunnable);
                mHandler.postDelayed(mSearchRunnable, SEARCH_DELAY_MS);
            }
        });
        content.addView(searchField);

        mStatusLabel = new Label(context);
        mStatusLabel.setStyle(StyleGuide.Style.S);
        mStatusLabel.setColor(StyleGuide.COLOR.TEXT_SECONDARY);
        content.addView(mStatusLabel);

        ScrollView scroll = new ScrollView(context);
        mResultsList = new LinearLayout(context);
        mResultsList.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(mResultsList);
        // The list is kept short enough to leave room for the keyboard.
        content.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                UIUtils.dpToPxi(240, context)));

        mPendingQuery = current;
        if (current != null && !current.isEmpty()) {
            search(current);
        } else {
            mStatusLabel.setText(StringsLocalizer.Localize("Type the name of a place"));
        }
        searchField.requestFocus();
        return content;
    }

    @Override
    public void onDestroyView() {
        mHandler.removeCallbacks(mSearchRunnable);
        // Results that arrive after the view is gone are dropped.
        mSearchGeneration++;
        super.onDestroyView();
    }

    private void search(final String query) {
        final int generation = ++mSearchGeneration;
        if (query == null || query.isEmpty()) {
            mResultsList.removeAllViews();
            mStatusLabel.setText(StringsLocalizer.Localize("Type the name of a place"));
            return;
        }
        mStatusLabel.setText(StringsLocalizer.Localize("Searching..."));
        final Context context = getActivity().getApplicationContext();

        new Promise<List<JSONObject>>() {
            @Override
            protected List<JSONObject> execute() throws Throwable {
                return findPlaces(context, query);
            }
        }.onSuccess(new Promise.SuccessCallback<List<JSONObject>>() {
            @Override
            public void onSuccess(List<JSONObject> places) {
                if (generation == mSearchGeneration) showResults(places);
            }
        }).onError(new Promise.ErrorCallback<List<JSONObject>>() {
            @Override
            public void onError(Throwable error) {
                Log.w(LOG_TAG, "Place search failed: " + error);
                if (generation == mSearchGeneration) {
                    mResultsList.removeAllViews();
                    mStatusLabel.setText(StringsLocalizer.Localize("Couldn't search for places. Please try again."));
                }
            }
        }).runAsync();
    }

    private void showResults(List<JSONObject> places) {
        mResultsList.removeAllViews();
        mStatusLabel.setText(places.isEmpty() ? StringsLocalizer.Localize("No places found") : "");

        final Context context = mResultsList.getContext();
        final int padding = UIUtils.dpToPxi(StyleGuide.SIZE_DP.CONTROLS_MARGIN, context) / 2;
        for (final JSONObject place : places) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(0, padding, 0, padding);
            row.setBackground(StyleGuide.createTouchIndicator(false));

            Label name = new Label(context);
            name.setStyle(StyleGuide.Style.B);
            name.setColor(StyleGuide.COLOR.TEXT_BODY);
            name.setText(place.optString("name"));
            row.addView(name);

            String address = place.optString("address");
            if (!address.isEmpty() && !address.equals(place.optString("name"))) {
                Label addressLabel = new Label(context);
                addressLabel.setStyle(StyleGuide.Style.S);
                addressLabel.setColor(StyleGuide.COLOR.TEXT_SECONDARY);
                addressLabel.setText(address);
                row.addView(addressLabel);
            }

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPlacePicked(place);
                }
            });
            mResultsList.addView(row);
        }
    }

    private void onPlacePicked(JSONObject place) {
        EventLogger.logEvent("PLACE_PICKER_SELECT", "Types", place.optJSONArray("types") != null ? place.optJSONArray("types").toString() : "");
        UIUtils.hideKeyboard(mResultsList);
        if (mPlaceSelectionListener != null) {
            // The listener decides whether the place is accepted, and closes the popup if so.
            mPlaceSelectionListener.onPlaceSelection(place);
            return;
        }
        try {
            mData.put(MetadataUtils.KEY_PLACE, NSObject.fromJavaObject(toJava(place)));
        } catch (JSONException e) {
            Log.w(LOG_TAG, "Can't store place: " + e.getMessage());
        }
        dismiss();
    }

    /**
     * Runs the search off the main thread: the device's geocoder first, then the app server when
     * the geocoder is missing, fails or finds nothing.
     */
    private static List<JSONObject> findPlaces(Context context, String query) throws Exception {
        if (Geocoder.isPresent()) {
            try {
                List<Address> addresses = geocode(context, query);
                if (!addresses.isEmpty()) {
                    List<JSONObject> places = new ArrayList<>();
                    for (Address address : addresses) {
                        places.add(placeFromAddress(address));
                    }
                    return places;
                }
            } catch (Exception e) {
                Log.w(LOG_TAG, "Geocoder failed, asking the server: " + e.getMessage());
            }
        }

        JSONObject response = Grease.executeCommand("api/places", "search", "query", query);
        List<JSONObject> places = new ArrayList<>();
        JSONArray results = response != null ? response.optJSONArray("results") : null;
        if (results != null) {
            for (int i = 0; i < results.length() && places.size() < MAX_RESULTS; i++) {
                JSONObject place = results.optJSONObject(i);
                if (place != null && place.has("name")) places.add(place);
            }
        }
        return places;
    }

    /**
     * Looks the name up with the device's geocoder. Its answer is awaited only for a while: a
     * geocoder without a working backend may never answer.
     */
    private static List<Address> geocode(Context context, String query) throws Exception {
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            List<Address> addresses = geocoder.getFromLocationName(query, MAX_RESULTS);
            return addresses != null ? addresses : new ArrayList<Address>();
        }

        final CountDownLatch done = new CountDownLatch(1);
        final List<Address> result = new ArrayList<>();
        final String[] error = {null};
        geocoder.getFromLocationName(query, MAX_RESULTS, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                result.addAll(addresses);
                done.countDown();
            }

            @Override
            public void onError(String errorMessage) {
                error[0] = errorMessage != null ? errorMessage : "unknown error";
                done.countDown();
            }
        });
        if (!done.await(GEOCODER_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            throw new IOException("no answer from the geocoder");
        }
        if (error[0] != null) throw new IOException(error[0]);
        return result;
    }

    /**
     * Turns a geocoder address into a search result. The geocoder gives no place kinds, so they
     * are read off the address: the name matching its locality, region or country, or a name
     * that reads like a school or university.
     */
    private static JSONObject placeFromAddress(Address address) throws JSONException {
        String name = address.getFeatureName();
        String line = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
        if (name == null || name.isEmpty()) name = line != null ? line : address.getLocality();
        if (name == null) name = "";

        JSONArray types = new JSONArray();
        if (name.equalsIgnoreCase(address.getLocality())) {
            types.put("locality");
            types.put("political");
        } else if (name.equalsIgnoreCase(address.getSubLocality())) {
            types.put("sublocality");
            types.put("political");
        } else if (name.equalsIgnoreCase(address.getAdminArea())) {
            types.put("administrative_area_level_1");
            types.put("political");
        } else if (name.equalsIgnoreCase(address.getCountryName())) {
            types.put("country");
            types.put("political");
        } else if (name.equalsIgnoreCase(address.getThoroughfare())) {
            types.put("route");
        } else {
            if (UNIVERSITY.matcher(name).find()) types.put("university");
            if (SCHOOL.matcher(name).find()) types.put("school");
            types.put("point_of_interest");
            types.put("establishment");
        }

        JSONObject place = new JSONObject();
        place.put("name", name);
        place.put("place_id", address.hasLatitude() && address.hasLongitude()
                ? String.format(Locale.US, "geo:%.6f,%.6f", address.getLatitude(), address.getLongitude())
                : "geo:" + name);
        place.put("types", types);
        if (line != null) place.put("address", line);
        if (address.hasLatitude() && address.hasLongitude()) {
            place.put("lat", address.getLatitude());
            place.put("lng", address.getLongitude());
        }
        return place;
    }

    /** Turns JSON values into the maps, lists and boxed values that plist objects are made from. */
    private static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object converted = toJava(object.get(key));
                if (converted != null) map.put(key, converted);
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                Object converted = toJava(array.get(i));
                if (converted != null) list.add(converted);
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
