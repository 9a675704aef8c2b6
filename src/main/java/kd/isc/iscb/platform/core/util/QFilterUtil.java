/*
 * Collects QFilter conditions in order through a fluent Builder and returns them as the QFilter
 * array that query helpers take.
 */
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 逐个条件组成过滤条件
 */
public class QFilterUtil {
	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private final List<QFilter> filters = new ArrayList<>();

		public Builder put(String field, String cp, Object value) {
			filters.add(new QFilter(field, cp, value));
			return this;
		}

		public QFilter[] build() {
			// An empty builder gives an empty array, never null.
			return filters.toArray(new QFilter[0]);
		}
	}
}
