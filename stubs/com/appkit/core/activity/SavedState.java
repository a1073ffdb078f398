/* Stand-in for the maker's base library: values an activity keeps across a configuration change. */
package com.appkit.core.activity;

import java.util.HashMap;
import java.util.Map;

public class SavedState {
	private final Map<String, Entry> values = new HashMap<>();

	public void put(String key, Object value) {
		values.put(key, new Entry(value));
	}

	/** Null when nothing was put under the key. */
	public Entry get(String key) {
		return values.get(key);
	}

	public static class Entry {
		private final Object value;

		Entry(Object value) {
			this.value = value;
		}

		public Object getValue() {
			return value;
		}
	}
}
