package com.dordanor.Views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;

import org.json.JSONObject;

/**
 * One card of a deck (see {@link CardsPagerView}): a coloured card asking one question, with a
 * text field for the answer and a button to send it.
 * <p>
 * Built from a JSON description: "Text" (the question, markup allowed), "Placeholder",
 * "EditorText" (the current answer), "BackgroundColor" ("#rrggbb" or a StyleGuide colour name),
 * "TextIcon" and "BottomIcon" (pictures, looked up as app icons under "cards/"), "Tag" (reported
 * with every action) and "PreventEditing" ("YES" makes the field a button: tapping it reports the
 * action, so the caller can pick the answer some other way).
 */
public class Card extends LinearLayout {

    /**
     * Receives a card's action: its tag, and the text of its field at that moment.
     */
    public interface OnCardActionListener {
        void onAction(String tag, String value);
    }

    private static final String ICONS_FOLDER = "cards/";
    private static final float PADDING_DP = 16;
    private static final float FIELD_HEIGHT_DP = 50;
    private static final float TEXT_ICON_SIZE_DP = 40;
    private static final float BOTTOM_ICON_HEIGHT_DP = 48;

    private final String mTag;
    private final EditText mEditor;
    private final OnCardActionListener mListener;

    Card(Context context, JSONObject json, OnCardActionListener listener) {
        super(context);
        mListener = listener;
        // A card without a Tag reports its actions with an empty tag.
        mTag = json.optString("Tag", "");

        setOrientation(VERTICAL);
        int padding = UIUtils.dpToPxi(PADDING_DP, context);
        setPadding(padding, padding, padding, padding);

        GradientDrawable background = new GradientDrawable();
        background.setColor(parseColor(json.optString("BackgroundColor", "PRIMARY")));
        background.setCornerRadius(UIUtils.dpToPx(StyleGuide.CORNER_RADIUS_BIG, context));
        setBackground(background);
        // The default outline comes from the rounded GradientDrawable, so the children are clipped
        // to its corners.
        setClipToOutline(true);

        // The question, with its picture on the reading-start side.
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        String textIcon = json.optString("TextIcon", "");
        if (textIcon.length() > 0) {
            int iconSize = UIUtils.dpToPxi(TEXT_ICON_SIZE_DP, context);
            ImageView iconView = new ImageView(context);
            iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iconView.setImageDrawable(IconFactory.getIconDrawable(ICONS_FOLDER + textIcon));
            LayoutParams iconParams = new LayoutParams(iconSize, iconSize);
            iconParams.setMarginEnd(padding / 2);
            header.addView(iconView, iconParams);
        }

        Label textLabel = new Label(context);
        textLabel.setColor(Color.WHITE);
        // Left or right is chosen from the app's language, not from the view's layout direction.
        textLabel.setGravity((StyleGuide.isRTLLanguage() ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        textLabel.setText(StyleGuide.formatString(context, StringsLocalizer.Localize(json.optString("Text", "")), Color.WHITE));
        // A width of 0 with weight 1 gives the label whatever the row has left after the icon.
        header.addView(textLabel, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // The answer field and its send button.
        LinearLayout fieldRow = new LinearLayout(context);
        fieldRow.setOrientation(HORIZONTAL);
        LayoutParams rowParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIUtils.dpToPxi(FIELD_HEIGHT_DP, context));
        rowParams.topMargin = padding;
        addView(fieldRow, rowParams);

        mEditor = new EditText(context);
        // ROUNDED draws all four lines and rounds every corner.
        mEditor.setBackground(BorderDrawable.create(context, Color.WHITE, StyleGuide.COLOR.SEPARATOR, BorderDrawable.ROUNDED));
        mEditor.setSingleLine();
        mEditor.setPadding(padding / 2, 0, padding / 2, 0);
        mEditor.setGravity((StyleGuide.isRTLLanguage() ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        mEditor.setTextColor(StyleGuide.COLOR.TEXT_ACCENT);
        mEditor.setHintTextColor(StyleGuide.COLOR.TEXT_SECONDARY);
        mEditor.setHint(StringsLocalizer.Localize(json.optString("Placeholder", "")));
        mEditor.setText(json.optString("EditorText", ""));
        mEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        fieldRow.addView(mEditor, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        // Only "YES", in any case, locks the field. Any other value or a missing key leaves it
        // editable.
        boolean preventEditing = "YES".equalsIgnoreCase(json.optString("PreventEditing", ""));
        if (preventEditing) {
            // The field only shows the answer; a tap on it asks the caller for one.
            mEditor.setFocusable(false);
            mEditor.setCursorVisible(false);
            mEditor.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    reportAction();
                }
            });
        } else {
            mEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Other editor actions return false and are left to the default handling.
                    if (actionId != EditorInfo.IME_ACTION_DONE) return false;
                    reportAction();
                    return true;
                }
            });
        }

        DrawableView sendButton = DrawableView.createIconButton(context, false, "navigation/top_bar/continue", Color.WHITE);
        sendButton.setContentDescription(StringsLocalizer.Localize("Continue"));
        // The arrow is mirrored so it points towards the reading end.
        if (StyleGuide.isRTLLanguage()) sendButton.setScaleX(-1);
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reportAction();
            }
        });
        // The send button is square: its width equals the 50 dp row height.
        fieldRow.addView(sendButton, new LayoutParams(UIUtils.dpToPxi(FIELD_HEIGHT_DP, context), ViewGroup.LayoutParams.MATCH_PARENT));

        String bottomIcon = json.optString("BottomIcon", "");
        if (bottomIcon.length() > 0) {
            ImageView bottomView = new ImageView(context);
            // FIT_END keeps the picture at the bottom end of its 48 dp strip.
            bottomView.setScaleType(ImageView.ScaleType.FIT_END);
            bottomView.setImageDrawable(IconFactory.getIconDrawable(ICONS_FOLDER + bottomIcon));
            LayoutParams bottomParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIUtils.dpToPxi(BOTTOM_ICON_HEIGHT_DP, context));
            bottomParams.topMargin = padding / 2;
            addView(bottomView, bottomParams);
        }
    }

    private static int parseColor(String color) {
        // A "#" value that Color.parseColor rejects falls back to the primary colour. A colour
        // name unknown to StyleGuide does the same.
        if (color.startsWith("#")) {
            try {
                return Color.parseColor(color);
            } catch (IllegalArgumentException e) {
                return StyleGuide.COLOR.PRIMARY;
            }
        }
        return StyleGuide.stringToColor(color, StyleGuide.COLOR.PRIMARY);
    }

    private void reportAction() {
        // The keyboard is hidden before the action is reported. Without a listener, only that
        // happens.
        UIUtils.hideKeyboard(mEditor);
        if (mListener != null) mListener.onAction(mTag, getEditorText());
    }

    /** The tag the card reports its actions with. */
    String getCardTag() {
        return mTag;
    }

    String getEditorText() {
        return mEditor.getText().toString();
    }

    void setEditorText(String text) {
        // A null text clears the field.
        mEditor.setText(text != null ? text : "");
    }

    /** Takes the focus (and so the keyboard) away from the field. */
    void clearEditorFocus() {
        mEditor.clearFocus();
    }
}
