/*
 * Builds one labelled text-input row from a TagExtraInfor. setData fills the label and hint and
 * can cap the length. validateInput later checks the trimmed text against the item's regular
 * expression and shows the item's Alter message when the check fails. setData must run before
 * validateInput, which reads the stored extraInfo.
 */
package com.fc.seltetia.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fc.seltetia.R;
import com.fc.seltetia.model.tagHighTaskDetaileInfo;
import com.brasarel.util.Toaster;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewChoiceInforItem extends LinearLayout {
    private TextView labelView;
    private EditText editText;
    private tagHighTaskDetaileInfo.TagExtraInfor extraInfo;

    public ViewChoiceInforItem(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_infolist_item, this);

        initViews();
    }

    private void initViews() {
        labelView = (TextView) this.findViewById(R.id.label);
        editText = (EditText) this.findViewById(R.id.edit);
    }

    public void setData(tagHighTaskDetaileInfo.TagExtraInfor info) {
        extraInfo = info;
        labelView.setText(info.Name);
        editText.setHint(info.Tips);
        // A CharLimit of zero or less adds no length filter and leaves any existing filters in
        // place.
        if (info.CharLimit > 0) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(info.CharLimit)});
        }
    }

    public String getInputText() {
        return editText.getEditableText().toString().trim();
    }

    public boolean validateInput() {
        String valueStr = editText.getEditableText().toString().trim();
        if (TextUtils.isEmpty(valueStr)) {
            Toaster.getInstance().show(extraInfo.Alter, Toast.LENGTH_SHORT);
            return false;
        }
        // A null or empty Rule means any non-empty text passes.
        if (TextUtils.isEmpty(extraInfo.Rule)) {
            return true;
        }
        // matches() needs the whole trimmed text to fit Rule. With Rule "\\d{6}", "123456" passes
        // and "1234567" fails. The pattern is compiled again on each call.
        Pattern pattern = Pattern.compile(extraInfo.Rule);
        Matcher matcher = pattern.matcher(valueStr);
        if (!matcher.matches()) {
            Toaster.getInstance().show(extraInfo.Alter, Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }
}
