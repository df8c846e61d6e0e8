/*
 * One labelled text input row driven by a TagExtraInfor. setData fills in the title, the hint and
 * an optional length limit. getInputText returns the trimmed text, and validate checks it against
 * the Rule pattern, showing Alter as a toast when it fails. setData must run before validate,
 * because validate reads extraInfo.
 */
package cn.seltetia.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.seltetia.R;
import cn.seltetia.model.tagPicTaskDetaileInfo;
import cn.seltetia.ui.ChoicePicActivity;
import com.brasarel.util.ToastUtils;

import java.util.regex.Pattern;

/**
 * 录入item
 */
public class ViewChoiceInforItem extends LinearLayout{
	
	private EditText inputView;
	private TextView titleView;
	private tagPicTaskDetaileInfo.TagExtraInfor extraInfo;
	private ChoicePicActivity activity;

	public ViewChoiceInforItem(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.layout_choice_infor_item, this);
		titleView = (TextView)findViewById(R.id.inputTitle);
		inputView = (EditText)findViewById(R.id.inputView);
	}
	
	public final String getInputText(){
		return inputView.getEditableText().toString().trim();
	}
	
	/**
	 * Empty input always fails. An empty Rule accepts any non-empty input; otherwise the whole
	 * trimmed text must match Rule, since matches() is used rather than find(). For example, with
	 * Rule \d+ the input " 42 " passes once trimmed, while "42a" fails and shows the Alter toast.
	 */
	public final boolean validate(){
		boolean flag = false;
		String input = inputView.getEditableText().toString().trim();
		if(TextUtils.isEmpty(input)) ToastUtils.getInstance().show(extraInfo.Alter, 0);
		else if(TextUtils.isEmpty(extraInfo.Rule)) flag = true;
		else if(Pattern.compile(extraInfo.Rule).matcher(input).matches()) flag = true;
		else  ToastUtils.getInstance().show(extraInfo.Alter, 0);
		return flag;
	}
	
	public void setData(ChoicePicActivity activity,tagPicTaskDetaileInfo.TagExtraInfor extraInfo){
		this.activity = activity;
		this.extraInfo = extraInfo;
		titleView.setText(extraInfo.Name);
		inputView.setHint(extraInfo.Tips);
		// When CharLimit is zero or negative, no length filter is set and input length is not
		// limited.
		if(extraInfo.CharLimit > 0) inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(extraInfo.CharLimit)});
	}
}
