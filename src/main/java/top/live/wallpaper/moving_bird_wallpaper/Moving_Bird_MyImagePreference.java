package top.live.wallpaper.moving_bird_wallpaper;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A settings row that shows an image and a title. Moving_Bird_Settings sets both fields after the
 * preference XML is inflated; the row reads them when the list binds it.
 */
public class Moving_Bird_MyImagePreference extends Preference {

	public String title;
	public int mImage;

	public Moving_Bird_MyImagePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.moving_bird_image_preference);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		((ImageView) view.findViewById(R.id.image)).setImageResource(mImage);
		((TextView) view.findViewById(R.id.title)).setText(title);
	}

}
