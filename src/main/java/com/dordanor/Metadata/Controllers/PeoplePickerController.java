package com.dordanor.Metadata.Controllers;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dordanor.Utilities.MetadataUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.Label;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Popup that edits the people tagged in a photo or album. The names are kept under "Friends" as a
 * list of dictionaries with a "name" entry; an empty list removes the entry.
 */
public class PeoplePickerController extends BaseController {

    private final List<String> mPeople = new ArrayList<>();
    private LinearLayout mPeopleList;
    private AutoCompleteTextView mNameField;

    public PeoplePickerController() {}

    @Override
    protected String getPopupTitle() {
        return mIsAlbum ? "Who is in this album?" : "Who is in this photo?";
    }

    @Override
    protected View createContentView(Context context) {
        mPeople.clear();
        List<String> current = MetadataUtils.getPeople(mData);
        if (current != null) mPeople.addAll(current);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        mPeopleList = new LinearLayout(context);
        mPeopleList.setOrientation(LinearLayout.VERTICAL);
        content.addView(mPeopleList);

        LinearLayout addRow = new LinearLayout(context);
        addRow.setOrientation(LinearLayout.HORIZONTAL);
        addRow.setGravity(Gravity.CENTER_VERTICAL);

        mNameField = new AutoCompleteTextView(context);
        mNameField.setSingleLine(true);
        mNameField.setTextColor(StyleGuide.COLOR.TEXT_BODY);
        mNameField.setHint(StringsLocalizer.Localize("Add a name"));
        mNameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        mNameField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mNameField.setThreshold(1);
        mNameField.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line,
                new ArrayList<>(getSuggestions())));
        mNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    addPendingName();
                    return true;
                }
                return false;
            }
        });
        addRow.addView(mNameField, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        Label add = new Label(context);
        add.setStyle(StyleGuide.Style.B);
        add.setColor(StyleGuide.COLOR.PRIMARY);
        add.setText(StringsLocalizer.Localize("Add"));
        int padding = UIUtils.dpToPxi(StyleGuide.SIZE_DP.CONTROLS_MARGIN, context);
        add.setPadding(padding, padding, 0, padding);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPendingName();
            }
        });
        addRow.addView(add);
        content.addView(addRow);

        refreshPeopleList();
        mNameField.requestFocus();
        return content;
    }

    /**
     * Names offered while typing: the suggestions of the details screen this popup was opened
     * from, if it has any.
     */
    private Set<String> getSuggestions() {
        Set<String> suggestions = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        if (getActivity() != null) {
            Fragment details = getActivity().getSupportFragmentManager().findFragmentByTag(PhotoDetailsController.DETAILS_FRAGMENT_TAG);
            if (details instanceof PhotoDetailsController) {
                Set<String> known = ((PhotoDetailsController) details).getPeopleSuggestions();
                if (known != null) suggestions.addAll(known);
            }
        }
        return suggestions;
    }

    private void addPendingName() {
        String name = mNameField.getText().toString().trim();
        if (name.isEmpty()) return;
        for (String person : mPeople) {
            if (person.equalsIgnoreCase(name)) {
                mNameField.setText("");
                return;
            }
        }
        mPeople.add(name);
        mNameField.setText("");
        refreshPeopleList();
    }

    private void refreshPeopleList() {
        mPeopleList.removeAllViews();
        final Context context = mPeopleList.getContext();
        int padding = UIUtils.dpToPxi(StyleGuide.SIZE_DP.SPACE_SUPER_SMALL * 2, context);
        for (final String person : mPeople) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, padding, 0, padding);

            Label name = new Label(context);
            name.setStyle(StyleGuide.Style.REGULAR);
            name.setColor(StyleGuide.COLOR.TEXT_BODY);
            name.setText(person);
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            Label remove = new Label(context);
            remove.setStyle(StyleGuide.Style.S);
            remove.setColor(StyleGuide.COLOR.TEXT_SECONDARY);
            remove.setText(StringsLocalizer.Localize("Remove"));
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPeople.remove(person);
                    refreshPeopleList();
                }
            });
            row.addView(remove);
            mPeopleList.addView(row);
        }
    }

    @Override
    protected boolean onSave() {
        if (mNameField == null) return true;
        // A name typed but not added yet is kept too.
        addPendingName();
        if (mPeople.isEmpty()) {
            mData.remove(MetadataUtils.KEY_FRIENDS);
            return true;
        }
        NSArray friends = new NSArray(mPeople.size());
        for (int i = 0; i < mPeople.size(); i++) {
            NSDictionary friend = new NSDictionary();
            friend.put(MetadataUtils.KEY_PLACE_NAME, mPeople.get(i));
            friends.setValue(i, friend);
        }
        mData.put(MetadataUtils.KEY_FRIENDS, friends);
        return true;
    }
}
