/*
 * Loads a key-to-text table from a .strings asset picked by the device language, then serves
 * localized text from it. Init must run first: it sets mLang, opens
 * texts/<lang>.lproj/Localizable.strings (or the Base file), and parses each "key" = "value"; line
 * into mStrings. Localize and localize read that shared table, rewrite store names and {APP},
 * change %@ to %s, and convert digits for Arabic. findUserCountry stands apart and derives a
 * country code from the SIM or the locale.
 */
package com.dordanor.Utilities;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dordanor.Application;
import com.dordanor.base.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;

public class StringsLocalizer {

    /**
     * Language code set by Init, such as "he", "zh-Hant" or "Base"; null until Init runs.
     */
    static String mLang;
    /**
     * Localize dereferences this table directly, so it must not be called before Init.
     */
    static Dictionary<String,String> mStrings;

    /**
     * From Android N the configuration holds a locale list, and its first, preferred entry is
     * used.
     */
    private static Locale getCurrentLocale(Context c){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return c.getResources().getConfiguration().getLocales().get(0);
        else
            return c.getResources().getConfiguration().locale;
    }


    /**
     * Tries the SIM country, then the locale's country, then "US", so the result is never empty
     * and is always uppercased; telephony exceptions fall through to the same fallbacks.
     */
    public static String findUserCountry(Context c)
    {
        String countryCode = null;
        try
        {
            TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null)
                countryCode = tm.getSimCountryIso();
            if (countryCode == null || countryCode.length() == 0)
                countryCode = getCurrentLocale(c).getCountry(); //default locale
        }
        catch (Exception e) { }
        if (countryCode == null || countryCode.length() == 0)
            countryCode = "US";

        return countryCode.toUpperCase();
    }

    public static void Init(Application context)
    {
        try {
            mStrings = new Hashtable<String, String>();
            mLang = Locale.getDefault().getLanguage();

            if(context.getResources().getBoolean(R.bool.isLocalized))
                mLang = mLang.toLowerCase();
            else
                mLang = "Base";
            // Java reports Hebrew under the legacy code "iw", while the asset folder uses "he".
            if(mLang.equalsIgnoreCase("iw"))
                mLang = "he";
            // Example: script "Hant" gives "zh-Hant"; with no script, country CN gives "zh-Hans"
            // and any other country gives "zh-Hant".
            if(mLang.equalsIgnoreCase("zh")) {
                mLang = mLang + "-" + Locale.getDefault().getScript();
                if (Locale.getDefault().getScript() != null && Locale.getDefault().getScript().equalsIgnoreCase("")) {
                    boolean supportedZhScript = Locale.getDefault().getCountry() != null ? Locale.getDefault().getCountry().equalsIgnoreCase("CN") : false;
                    mLang = supportedZhScript ? "zh-Hans" : "zh-Hant";
                }
            }

            Log.d("kestrel","loading strings for lang " + mLang);

            String path = "texts/"+ mLang + ".lproj/Localizable.strings";
            InputStream inputStream;

            // A missing language folder makes open throw, and the Base table loads instead; if
            // that fails too, the outer catch logs it and the table stays empty.
            try
            {
                inputStream = context.getAssets().open(path);
            }
            catch (Exception e)
            {
                inputStream = context.getAssets().open("texts/Base.lproj/Localizable.strings");
            }


            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            String line = reader.readLine();
            while (line!=null) {
                // Only lines with exactly `" = "` are parsed, and index must be above zero so a
                // key exists.
                int index = line.indexOf("\" = \"");
                if(index>0) {
                    String key = line.substring(0,index).trim();
                    if(key.startsWith("\"")) {
                        key = key.substring(1);
                    }
                    // Example: for `"Hi" = "Hola"; // note`, index is 3, key becomes Hi, value
                    // starts as `Hola"; // note`, quoteEnd is 4, index2 is 7, and trimming the
                    // comment, ";" and quote leaves Hola.
                    String value = line.substring(index+5).trim();
                    int quoteEnd = value.indexOf("\"");
                    // Backslash-escaped quotes are skipped so a "//" inside the text is not cut as
                    // a comment; with no closing quote the search starts at 0.
                    while (quoteEnd > 0 && value.charAt(quoteEnd - 1) == '\\')
                        quoteEnd = value.indexOf("\"", quoteEnd + 1);
                    int index2 = value.indexOf("//", Math.max(quoteEnd, 0));
                    if(index2>0) {
                        value = value.substring(0,index2).trim();
                    }
                    if(value.endsWith(";")) {
                        value = value.substring(0,value.length()-1).trim();
                    }
                    if(value.endsWith("\"")) {
                        value = value.substring(0,value.length()-1).trim();
                    }

                    // Unescaping comes after the trimming, so escaped quotes stay in the stored
                    // text; a repeated key overwrites the earlier one.
                    key = key.replace("\\\"","\"");
                    value = value.replace("\\\"","\"");
                    mStrings.put(key,value);
                }

                line = reader.readLine();
            }

        }
        catch (Exception e)
        {
            Log.d("kestrel",e.toString());
        }
    }

    /**
     * Formats each digit in English and in the default locale and swaps them, so a locale with its
     * own numerals shows those; the next two lines restore ASCII digits in <hN> and </hN> tags so
     * headings still work.
     */
    public static String toLocalDigitis(String s) {
        try {
            for(int i=0;i<10;i++) {
                String iStr = String.format(Locale.ENGLISH,"%d",i);
                String substitue = String.format("%d",i);

                s = s.replaceAll(iStr,substitue);
                s = s.replaceAll("<h" + substitue,"<h" + iStr);
                s = s.replaceAll("</h" + substitue,"</h" + iStr);
            }
        }
        catch (Exception ignored) {}

        return s;
    }

    /**
     * Null key gives null; an unknown key is returned itself, with only the %@ to %s change
     * applied.
     */
    public static String Localize(String key)
    {
        if(key == null)
        {
            return null;
        }

        String s = mStrings.get(key);

        if (s != null) {
            s = s.replace("iTunes","Google Play");
            s = s.replace("AppStore","Google Play");
            s = s.replace("App Store","Google Play");
            s = s.replace("{APP}",Application.getLocalizedName());
            if(getLang().startsWith("ar"))
                s = toLocalDigitis(s);
        }

        if (s != null) {
            return s.replace("%@", "%s");
        }
        else {
            return key.replace("%@", "%s");
        }
    }

    /**
     * Without arguments no formatting happens, so a lone % is kept; with arguments any format
     * error, including a null from a null key, is logged and returns "".
     */
    public static String localize(String key, Object...args)
    {
        try
        {
            if(args.length==0) {
                return Localize(key);
            }
            else {
                return String.format(Localize(key),args);
            }
        }
        catch (Exception e) {
            Log.e("kestrel",String.format("bad string %s",key));
            return "";
        }
    }

    public static String getLang() {
        return mLang;
    }

}
