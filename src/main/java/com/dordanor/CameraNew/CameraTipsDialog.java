/*
 * Shows a dismissible dialog that pages through camera tips read from a bundled JSON asset, with a
 * row of dots marking the current page. onCreateView loads the asset with one localized
 * placeholder value and reads its "Title" format and "Tips" array. A ViewPager adapter then builds
 * one memo view per tip from a second template asset. A page-change listener writes the selected
 * index straight into DotsView and redraws it. If the asset is missing or malformed, the dialog
 * dismisses itself.
 */
package com.dordanor.CameraNew;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.DordanorDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraTipsDialog extends DordanorDialogFragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.camera_tips_layout, container, false);
        final Context context = inflater.getContext();

        // The map pairs a placeholder token in the asset text with the localized sentence for it;
        // the bold link text fills that sentence's %@ argument.
        HashMap<String, String> replacements = new HashMap<>();
        replacements.put("<BACKLIGHT_TIP>", StringsLocalizer.localize("Create a backlight source on your computer with %@", "<b>site.example/backlight</b>"));

        String tipsJsonString = AssetsUtils.loadJsonFromAssets(getActivity(), "camera_tips.json", replacements);
        // Both failure paths still return the inflated view, because onCreateView must hand back a
        // view. dismissAllowingStateLoss closes the dialog even if state has already been saved.
        if (tipsJsonString == null) {
            Log.w("CameraTipsDialog", "Unable to load tips json!");
            dismissAllowingStateLoss();
            return view;
        }

        final JSONArray tips;
        final String titleFormat;
        try {
            final JSONObject jsonObject = new JSONObject(tipsJsonString);

            tips = jsonObject.getJSONArray("Tips");
            titleFormat = jsonObject.getString("Title");
        } catch (JSONException e) {
            Log.w("CameraTipsDialog", "Unable to load tips json! Exception:" + e.getMessage());
            dismissAllowingStateLoss();
            return view;
        }

        final ViewPager pager = view.findViewById(R.id.pager);

        // The adapter captures tips, titleFormat and context, so each page is built from the
        // parsed JSON only when the pager asks for it.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return tips.length();
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                final JSONObject tip = tips.optJSONObject(position);

                String strJson = "";

                if (tip != null) {
                    // The page heading comes from the shared "Title" format with a 1-based page
                    // number, so position 0 is shown as page 1.
                    final String title = StringsLocalizer.localize(titleFormat, position + 1);
                    String tipStr = tip.optString("Tip", "");

                    // When a tip has its own title, the body becomes an h5 heading followed by the
                    // localized tip text. Otherwise the "Tip" string is used unlocalized, exactly
                    // as read.
                    if (!tip.isNull("Title")) {
                        tipStr = String.format("<h5>%s</h5><br><brs>%s", StringsLocalizer.localize(tip.optString("Title")), StringsLocalizer.localize(tipStr) );
                    }

                    // A non-null "Video" key selects video and anything else falls back to
                    // "Image". mediaSrc is read from whichever key won, so a tip that has both
                    // shows only the video.
                    final String mediaType = !tip.isNull("Video") ? "Video" : "Image";
                    final String mediaSrc = tip.optString(mediaType);
                    final String captions = tip.optString("Captions");

                    strJson = AssetsUtils.loadJsonFromAssets(context, "memos/tip_memo.json", title, tipStr, mediaType, mediaType, mediaSrc, captions);
                }

                // When the array slot is not an object, strJson stays empty and a memo is still
                // created, so the page count still matches tips.length(). Actions raised by the
                // memo are ignored.
                final NataliTaliMemo tipView = new NataliTaliMemo(context, strJson, new NataliTaliMemo.OnActionListener() {
                    @Override
                    public void onAction(String action) {

                    }
                });

                final int defaultMarginPx = (int) context.getResources().getDimension(R.dimen.default_margin);

                // Only the horizontal padding is replaced with default_margin; the memo's own top
                // and bottom padding are kept.
                tipView.setPadding(defaultMarginPx, tipView.getPaddingTop(), defaultMarginPx, tipView.getPaddingBottom());

                container.addView(tipView, 0);
                // The page key is the view itself. That is why isViewFromObject compares by
                // identity and destroyItem can cast the key back to a View.
                return tipView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }
        });

        final DotsView dotsView = view.findViewById(R.id.dots);

        // The dot count is set once from the tips array. mSelectedDot starts at 0, which matches
        // the pager's first page.
        dotsView.setDotsCount(tips.length());

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // mSelectedDot is private to DotsView but reachable here because DotsView is a
                // nested class. invalidate is needed because assigning the field alone does not
                // redraw.
                dotsView.mSelectedDot = position;
                dotsView.invalidate();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        ImageView closeButtonView = view.findViewById(R.id.close_button);
        closeButtonView.setImageDrawable(IconFactory.getIconDrawable("item/controllers/close", StyleGuide.COLOR.TITLE));

        closeButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        overrideAnimations(R.style.fadeSlideBottomAnimations);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // getDialog and getWindow can each return null, so both are checked before the status bar
        // color is set.
        final Dialog dialog = getDialog();
        if (dialog != null) {
            final Window window = dialog.getWindow();
            if (window != null) {
                window.setStatusBarColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
            }
        }
    }

    /**
     * Draws mDotsCount small circles in a centered row. The one at mSelectedDot is painted in the
     * primary color and the rest in the secondary text color.
     */
    public static class DotsView extends View {
        private int mDotsCount;
        private int mSelectedDot;

        private Paint mSelectedDotPaint;
        private Paint mDotPaint;

        public DotsView(Context context) {
            super(context);
            init();
        }

        public DotsView(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public DotsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        private void init() {
            mSelectedDotPaint = new Paint();
            mSelectedDotPaint.setColor(StyleGuide.COLOR.PRIMARY);

            mDotPaint = new Paint();
            mDotPaint.setColor(StyleGuide.COLOR.TEXT_SECONDARY);
        }

        /**
         * This does not invalidate, so a change made after the view has drawn shows only on its
         * next redraw.
         */
        public void setDotsCount(int count) {
            mDotsCount = count;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Dots sit 2*radius apart with radius 8dp, and each circle is drawn with radius/2.
            float radius = UIUtils.dpToPx(8, getContext());

            float width = getWidth();

            // Drawing at startX - radius puts the first center at (width - (n-1)*2r)/2, which
            // centers the row. Example: width 400px, r 16px and 3 dots give centers at 168, 200
            // and 232. Each center sits r above the view's vertical middle.
            float startX = (width  - ((mDotsCount - 1) * 2 * radius)) / 2.f + radius;

            float y = getHeight() / 2;

            Paint paint;
            for (int i = 0; i < mDotsCount; ++i) {
                if (i == mSelectedDot) {
                    paint = mSelectedDotPaint;
                } else {
                    paint = mDotPaint;
                }

                canvas.drawCircle(startX - radius, y - radius, radius / 2, paint);

                startX += 2 * radius;

            }
        }
    }
}
