/*
 * A plain stand-in for the AdWhirl SDK's banner layout, which is an ad service and is not
 * rebuilt. It shows a solid placeholder where the banner would be, fetches nothing and shows no
 * ad. It only keeps the maximum size that the activity gives it.
 */
package com.adwhirl;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdWhirlLayout extends View {

	/** Implemented by the activity that hosts the layout */
	public interface AdWhirlInterface {
		public void adWhirlGeneric();
	}

	/** The largest size the banner may take, in pixels */
	private int m_MaxWidth = Integer.MAX_VALUE;
	private int m_MaxHeight = Integer.MAX_VALUE;

	public AdWhirlLayout(Activity context, String keyAdWhirl) {
		super(context);
		// A dark grey bar marks the place of the banner
		setBackgroundColor(Color.DKGRAY);
	}

	public void setMaxWidth(int width) {
		m_MaxWidth = width;
	}

	public void setMaxHeight(int height) {
		m_MaxHeight = height;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes all the room offered, up to the maximum size
		setMeasuredDimension(Math.min(m_MaxWidth, MeasureSpec.getSize(widthMeasureSpec)),
				Math.min(m_MaxHeight, MeasureSpec.getSize(heightMeasureSpec)));
	}
}
