// Stand-in for the ad service's banner fragment. No ad network is reached: it shows a placeholder
// banner (a solid box saying it is an ad, with the unit id) and, after the set delay, a close button.
package com.ads.banner.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class BannerFragment extends Fragment {
    public interface Listener {
        void onClosed();
        void onLoaded();
    }

    private Button closeButton;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable showClose = () -> { if (closeButton != null) closeButton.setVisibility(View.VISIBLE); };
    private Listener listener;
    private boolean withClose;
    private int closeDelay;
    private boolean loaded;

    protected abstract void onBannerCreated();

    protected abstract String getAdUnitId();

    protected abstract String getKeywords();

    public void setCloseButton(boolean show, int delayMillis) {
        withClose = show;
        closeDelay = delayMillis;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        float dp = getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(inflater.getContext());
        box.setBackgroundColor(0xFF1565C0);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setMinimumHeight((int) (50 * dp));
        box.setPadding((int) (8 * dp), (int) (4 * dp), (int) (8 * dp), (int) (4 * dp));
        TextView text = new TextView(inflater.getContext());
        text.setTextColor(Color.WHITE);
        text.setText("Ad (placeholder banner)\n" + getAdUnitId());
        box.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        closeButton = new Button(inflater.getContext());
        closeButton.setText("Close");
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(v -> close());
        box.addView(closeButton);
        return box;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onBannerCreated();
        if (withClose) handler.postDelayed(showClose, closeDelay);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!loaded) {
            loaded = true;
            if (listener != null) listener.onLoaded();
        }
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacks(showClose);
        closeButton = null;
        super.onDestroyView();
    }

    /** The close button: the listener removes the banner; without one the banner removes itself. */
    private void close() {
        if (listener != null) listener.onClosed();
        else if (getFragmentManager() != null) getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
