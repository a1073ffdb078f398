/*
 * A LinearLayoutManager created with XML attributes, whose smooth scroll moves at 5 milliseconds
 * per inch, twice the rate of CustomLayoutManager.
 */
package video.tools.easysubtitles.helper;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

public class SpeedyLinearLayoutManager extends LinearLayoutManager {
	public SpeedyLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
		LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
			@Override
			public PointF computeScrollVectorForPosition(int targetPosition) {
				// The direction toward the target comes from this layout manager's own vector,
				// which follows its orientation and layout direction.
				return SpeedyLinearLayoutManager.this
						.computeScrollVectorForPosition(targetPosition);
			}

			@Override
			protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
				// Milliseconds per pixel: at 480 dpi, 5 / 480 is about 0.0104, so 4800 pixels take
				// about 50 ms.
				return 5f / displayMetrics.densityDpi;
			}
		};
		smoothScroller.setTargetPosition(position);
		startSmoothScroll(smoothScroller);
	}
}
