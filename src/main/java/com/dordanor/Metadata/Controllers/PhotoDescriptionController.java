package com.dordanor.Metadata.Controllers;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dordanor.Utilities.MetadataUtils;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.StyleGuide;

/**
 * Popup that edits the "Title" entry of the model: the album title, or a photo's description.
 * An empty text removes the entry.
 */
public class PhotoDescriptionController extends BaseController {

    private static final int MAX_LINES_PHOTO = 6;

    private String mTitle = "";
    private EditText mEditText;

    public PhotoDescriptionController() {}

    /**
     * Sets the popup heading, e.g. "Add a title". The text is shown as given.
     */
    public void setTitle(String title) {
        mTitle = title != null ? title : "";
    }

    @Override
    protected String getPopupTitle() {
        return mTitle;
    }

    @Override
    protected View createContentView(Context context) {
        mEditText = new EditText(context);
        mEditText.setTextColor(StyleGuide.COLOR.TEXT_BODY);
        mEditText.setHint(StringsLocalizer.Localize(mIsAlbum ? "Album title" : "Description"));
        if (mIsAlbum) {
            // An album title is one line; Done on the keyboard saves it.
            mEditText.setSingleLine(true);
            mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE && onSave()) {
                        dismiss();
                        return true;
                    }
                    return false;
                }
            });
        } else {
            mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            mEditText.setMaxLines(MAX_LINES_PHOTO);
        }

        String current = PhotoDetailsController.getDescription(mData);
        if (current != null) {
            mEditText.setText(current);
            mEditText.setSelection(current.length());
        }
        mEditText.requestFocus();
        return mEditText;
    }

    @Override
    protected boolean onSave() {
        if (mEditText == null) return true;
        String text = mEditText.getText().toString().trim();
        if (text.isEmpty()) {
            mData.remove(MetadataUtils.KEY_TITLE);
        } else {
            mData.put(MetadataUtils.KEY_TITLE, text);
        }
        return true;
    }
}
