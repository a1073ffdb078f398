/*
 * Stand-in for the maker's base activity library, which cannot be had: the base activity of the app's screens.
 * It sets the theme, the layout and the action bar, keeps a SavedState across configuration changes, tells the
 * registered components and an RxJava observable of its lifecycle, and swaps support fragments in frames.
 */
package com.appkit.core.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

public abstract class BaseActivity extends FragmentActivity {
	/** Lifecycle states sent by getLifecycleState(). */
	public static final int STATE_CREATED = 2, STATE_STARTED = 3, STATE_RESUMED = 4;

	private final BehaviorSubject<Integer> lifecycleState = BehaviorSubject.create();
	private final List<LifecycleComponent> components = new ArrayList<>();
	private SavedState savedState;
	private boolean menuKeyTaken;

	/** Theme resource applied before the layout; 0 keeps the manifest's theme. */
	protected int getThemeId() {
		return 0;
	}

	protected abstract int getLayoutId();

	protected abstract void onCreateContent();

	/** Id of an android.widget.Toolbar in the layout made the action bar; 0 for none. */
	protected int getActionBarId() {
		return 0;
	}

	/** Fills the state kept across a configuration change. */
	protected void saveState(SavedState state) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (getThemeId() != 0)
			setTheme(getThemeId());
		super.onCreate(savedInstanceState);
		Object kept = getLastCustomNonConfigurationInstance();
		savedState = kept instanceof SavedState ? (SavedState) kept : new SavedState();
		setContentView(getLayoutId());
		if (getActionBarId() != 0)
			setActionBar((Toolbar) findViewById(getActionBarId()));
		lifecycleState.onNext(STATE_CREATED);
		onCreateContent();
	}

	/**
	 * The action bar would take the menu key to open the options menu before onKeyDown sees it: the screen's own
	 * onKeyDown gets it first, and a key it takes is not handed on.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && getActionBar() != null) {
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				menuKeyTaken = onKeyDown(event.getKeyCode(), event);
			if (menuKeyTaken)
				return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		SavedState state = new SavedState();
		saveState(state);
		return state;
	}

	@Override
	protected void onStart() {
		super.onStart();
		lifecycleState.onNext(STATE_STARTED);
		for (LifecycleComponent c : components)
			c.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		lifecycleState.onNext(STATE_RESUMED);
	}

	@Override
	protected void onPause() {
		lifecycleState.onNext(STATE_STARTED);
		super.onPause();
	}

	@Override
	protected void onStop() {
		lifecycleState.onNext(STATE_CREATED);
		for (LifecycleComponent c : components)
			c.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		for (LifecycleComponent c : components)
			c.onDestroy();
		lifecycleState.onComplete();
		super.onDestroy();
	}

	public SavedState getSavedState() {
		return savedState;
	}

	public void registerComponent(LifecycleComponent component) {
		components.add(component);
	}

	public BaseActivity getActivity() {
		return this;
	}

	/** 2 created or stopped, 3 started or paused, 4 resumed, completed when destroyed; a new subscriber gets the current state first. */
	public Observable<Integer> getLifecycleState() {
		return lifecycleState;
	}

	public void addFragment(Fragment fragment, int frameId, boolean addToBackStack) {
		commit(getSupportFragmentManager().beginTransaction().add(frameId, fragment));
	}

	public void insertFragment(Fragment fragment, int frameId, boolean addToBackStack, boolean animate) {
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		if (animate)
			t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		commit(t.replace(frameId, fragment));
	}

	public void removeFragment(Fragment fragment, int frameId, boolean addToBackStack) {
		if (fragment != null)
			commit(getSupportFragmentManager().beginTransaction().remove(fragment));
	}

	public void detachFragment(Fragment fragment, int frameId, boolean addToBackStack, boolean animate) {
		removeFragment(fragment, frameId, addToBackStack);
	}

	/**
	 * Keeps no back stack, whatever addToBackStack says: the screens take the Back key themselves, and a fragment
	 * kept there would never end, so a removed or replaced fragment ends (its onDestroy runs).
	 */
	private void commit(FragmentTransaction transaction) {
		transaction.commitAllowingStateLoss();
	}
}
