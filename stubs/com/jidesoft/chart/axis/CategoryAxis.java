// Stand-in for JIDE Charts' axis.CategoryAxis: an axis over a CategoryRange with one labelled tick per category.
package com.jidesoft.chart.axis;

import com.jidesoft.range.Category;
import com.jidesoft.range.CategoryRange;
import com.jidesoft.range.Range;

import java.util.ArrayList;
import java.util.List;

public class CategoryAxis<T> extends Axis {

	public CategoryAxis(CategoryRange<T> range) {
		super(range, new CategoryTicks<T>());
	}

	public CategoryAxis(CategoryRange<T> range, String label) {
		this(range);
		setLabel(label);
	}

	/** Categories have fixed positions: the range is only rebuilt from its categories. */
	@Override
	public Range<?> createRange(double min, double max) {
		return getRange() instanceof CategoryRange ? new CategoryRange<>((CategoryRange<?>) getRange()) : null;
	}

	private static final class CategoryTicks<T> implements TickCalculator<T> {
		@Override
		public Tick[] calculateTicks(Range<T> range) {
			List<Tick> ticks = new ArrayList<>();
			if (range instanceof CategoryRange) {
				for (Category<T> c : (CategoryRange<T>) range) {
					ticks.add(new Tick(c.position(), c.getName()));
				}
			}
			return ticks.toArray(new Tick[0]);
		}
	}
}
