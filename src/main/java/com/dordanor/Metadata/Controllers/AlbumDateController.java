package com.dordanor.Metadata.Controllers;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.dordanor.Utilities.MetadataUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Popup that edits the date of a photo or album: a year, optionally with month and day, and an
 * optional end date that makes it a range. The values live under Year/Month/Day and
 * ToYear/ToMonth/ToDay; a part that is not set is removed from the model.
 */
public class AlbumDateController extends BaseController {

    private static final int FIRST_YEAR = 1850;
    private static final String NOT_SET = "—";

    private DateRow mFrom;
    private DateRow mTo;

    public AlbumDateController() {}

    @Override
    protected String getPopupTitle() {
        return mIsAlbum ? "When was this album taken?" : "When was this photo taken?";
    }

    @Override
    protected View createContentView(Context context) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        mFrom = new DateRow(context);
        mFrom.setDate(MetadataUtils.getInt(mData, MetadataUtils.KEY_YEAR),
                MetadataUtils.getInt(mData, MetadataUtils.KEY_MONTH),
                MetadataUtils.getInt(mData, MetadataUtils.KEY_DAY));
        mTo = new DateRow(context);
        mTo.setDate(MetadataUtils.getInt(mData, MetadataUtils.KEY_TO_YEAR),
                MetadataUtils.getInt(mData, MetadataUtils.KEY_TO_MONTH),
                MetadataUtils.getInt(mData, MetadataUtils.KEY_TO_DAY));

        content.addView(createCaption(context, "From"));
        content.addView(mFrom.getView());
        content.addView(createCaption(context, "To (optional)"));
        content.addView(mTo.getView());
        return content;
    }

    private static Label createCaption(Context context, String text) {
        Label label = new Label(context);
        label.setStyle(StyleGuide.Style.S);
        label.setColor(StyleGuide.COLOR.TEXT_SECONDARY);
        label.setText(StringsLocalizer.Localize(text));
        return label;
    }

    @Override
    protected boolean onSave() {
        if (mFrom == null) return true;

        int[] from = mFrom.getDate();
        int[] to = mTo.getDate();

        // Without a start year there is no date at all; an end date alone is moved to the start.
        if (from[0] == 0) {
            from = to;
            to = new int[]{0, 0, 0};
        }
        // A range that runs backwards is turned around, and a range that ends where it starts is
        // a single date.
        if (to[0] != 0 && compare(to, from) < 0) {
            int[] tmp = from;
            from = to;
            to = tmp;
        }
        if (compare(to, from) == 0) {
            to = new int[]{0, 0, 0};
        }

        putDate(from, MetadataUtils.KEY_YEAR, MetadataUtils.KEY_MONTH, MetadataUtils.KEY_DAY);
        putDate(to, MetadataUtils.KEY_TO_YEAR, MetadataUtils.KEY_TO_MONTH, MetadataUtils.KEY_TO_DAY);
        return true;
    }

    private static int compare(int[] a, int[] b) {
        for (int i = 0; i < 3; i++) {
            if (a[i] != b[i]) return a[i] < b[i] ? -1 : 1;
        }
        return 0;
    }

    private void putDate(int[] date, String yearKey, String monthKey, String dayKey) {
        putOrRemove(yearKey, date[0]);
        putOrRemove(monthKey, date[1]);
        putOrRemove(dayKey, date[2]);
    }

    private void putOrRemove(String key, int value) {
        if (value > 0) {
            mData.put(key, value);
        } else {
            mData.remove(key);
        }
    }

    /**
     * Three wheels for year, month and day, each of which can be left unset. The month and day
     * wheels are unset whenever the wheel before them is.
     */
    private static final class DateRow {
        private final LinearLayout mRow;
        private final NumberPicker mYear;
        private final NumberPicker mMonth;
        private final NumberPicker mDay;
        private final int mLastYear;

        DateRow(Context context) {
            mLastYear = Calendar.getInstance().get(Calendar.YEAR);

            mRow = new LinearLayout(context);
            mRow.setOrientation(LinearLayout.HORIZONTAL);
            mRow.setGravity(Gravity.CENTER);

            // Index 0 of each wheel is "not set".
            String[] years = new String[mLastYear - FIRST_YEAR + 2];
            years[0] = NOT_SET;
            for (int i = 1; i < years.length; i++) {
                years[i] = String.valueOf(mLastYear - i + 1);
            }
            mYear = createPicker(context, years);

            String[] monthNames = new DateFormatSymbols().getShortMonths();
            String[] months = new String[13];
            months[0] = NOT_SET;
            System.arraycopy(monthNames, 0, months, 1, 12);
            mMonth = createPicker(context, months);

            String[] days = new String[32];
            days[0] = NOT_SET;
            for (int i = 1; i < days.length; i++) {
                days[i] = String.valueOf(i);
            }
            mDay = createPicker(context, days);

            NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    normalize();
                }
            };
            mYear.setOnValueChangedListener(listener);
            mMonth.setOnValueChangedListener(listener);
            mDay.setOnValueChangedListener(listener);

            mRow.addView(mDay);
            mRow.addView(mMonth);
            mRow.addView(mYear);
        }

        private static NumberPicker createPicker(Context context, String[] values) {
            NumberPicker picker = new NumberPicker(context);
            picker.setMinValue(0);
            picker.setMaxValue(values.length - 1);
            picker.setDisplayedValues(values);
            picker.setWrapSelectorWheel(false);
            picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            picker.setLayoutParams(params);
            return picker;
        }

        View getView() {
            return mRow;
        }

        void setDate(int year, int month, int day) {
            mYear.setValue(year >= FIRST_YEAR && year <= mLastYear ? mLastYear - year + 1 : 0);
            mMonth.setValue(month >= 1 && month <= 12 ? month : 0);
            mDay.setValue(day >= 1 && day <= 31 ? day : 0);
            normalize();
        }

        /**
         * @return {year, month, day}, each 0 when not set.
         */
        int[] getDate() {
            int year = mYear.getValue() == 0 ? 0 : mLastYear - mYear.getValue() + 1;
            return new int[]{year, mMonth.getValue(), mDay.getValue()};
        }

        private void normalize() {
            if (mYear.getValue() == 0) mMonth.setValue(0);
            if (mMonth.getValue() == 0) mDay.setValue(0);
            if (mDay.getValue() > 0) {
                int[] date = getDate();
                // Days past the end of the month (Feb 30th) are pulled back to its last day.
                int daysInMonth = new GregorianCalendar(date[0], date[1] - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
                if (date[2] > daysInMonth) mDay.setValue(daysInMonth);
            }
        }
    }
}
