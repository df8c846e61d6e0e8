/*
 * Renders one row of a picture-task list from a tagPicTaskListData item. The constructor inflates
 * its own layout into itself and caches the child views and two colors. setData fills the row and
 * switches between a completed state and a pending state; the pending state shows the gold reward
 * and attaches a click listener that carries the task id and item. setIcon can replace the icon
 * afterwards with a stretched bitmap.
 */
package cn.seltetia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.seltetia.R;
import cn.seltetia.model.tagPicTaskListData;

import com.brasarel.download.TaskScheduler;

public class ViewPicTaskItem extends RelativeLayout {
	Context context;

	private RelativeLayout container;
	private LinearLayout goldLayout;
	private TextView title;
	private TextView goldText;
	private TextView subtitle;
	private ImageView icon;
	private TextView doneText;
	private int pendingColor;
	private int completedColor;

	public ViewPicTaskItem(Context context) {
		this(context, null);
	}

	public ViewPicTaskItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_pic_task_item, this);
		container = (RelativeLayout) findViewById(R.id.container);
		title = (TextView) findViewById(R.id.title);
		goldLayout = (LinearLayout) findViewById(R.id.goldLayout);
		goldText = (TextView) findViewById(R.id.goldText);
		subtitle = (TextView) findViewById(R.id.subtitle);
		doneText = (TextView) findViewById(R.id.doneText);
		// Both colors are resolved once here so setData can recolor the title on every bind
		// without resource lookups.
		completedColor = getResources().getColor(R.color.SlateGray);
		pendingColor = getResources().getColor(R.color.FireBrick);
		icon = (ImageView) findViewById(R.id.icon);
	}

	public void setData(String taskId, tagPicTaskListData.tagPicTaskListPicItem item,
			String sTaskTypeName, String appIcon) {
		TaskScheduler.getInstance();
		// The icon comes from the scheduler's bitmap lookup keyed by the appIcon string. When that
		// lookup returns null the previous image stays, which matters when a row is rebound.
		Bitmap appIcon2 = TaskScheduler.getBitmap(appIcon);
		if (appIcon2 != null)
			icon.setImageBitmap(appIcon2);
		subtitle.setText(sTaskTypeName);
		title.setText(item.Title);
		// Status 1 is the completed state: the reward is hidden but keeps its space (INVISIBLE),
		// the done label shows, and the background and clicks are removed. Every other status is
		// treated as pending.
		if (item.Status == 1) {
			goldLayout.setVisibility(View.INVISIBLE);
			doneText.setVisibility(View.VISIBLE);
			title.setTextColor(completedColor);
			container.setBackgroundResource(0);
			container.setClickable(false);
		} else {
			goldLayout.setVisibility(View.VISIBLE);
			doneText.setVisibility(View.GONE);
			title.setTextColor(pendingColor);
			goldText.setText(item.Gold);
			// There is no explicit setClickable(true) in this branch, because setOnClickListener
			// makes the container clickable again and so undoes an earlier completed bind.
			container.setOnClickListener(new PicTaskClickListener(this, taskId,
					item));
		}
	}

	public void setIcon(Bitmap bitmap) {
		icon.setScaleType(ImageView.ScaleType.FIT_XY);
		icon.setImageBitmap(bitmap);
	}
}
