/* Stand-in for the maker's base library: a part that follows the lifecycle of the activity it is registered with. */
package com.appkit.core.activity;

public interface LifecycleComponent {
	default void onStart() {
	}

	default void onStop() {
	}

	default void onDestroy() {
	}
}
