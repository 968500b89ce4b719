/*
 * Replaces how Pie scores and labels its segments, so that each row counts by the size of its
 * "start-value" rather than as one stock. addScores computes, for each segment, a score average
 * weighted by those values and stores their sum as the segment's weight. formatSize then shows
 * that weight as cash, plus its share of the sum of all positive weights.
 */
package eye.swing.treemap;

import eye.util.NumberUtil;
import eye.vodel.common.DoubleListVodel;

import java.util.ArrayList;

/**
 * A pie whose segments are sized by the dollars invested ("start-value") rather than by the number of stocks;
 * a segment's score is the average return weighted the same way.
 */
class WeightedPie extends Pie {

	WeightedPie(PieChartSlave pieChartSlave, String name) {
		super(pieChartSlave, name);
	}

	WeightedPie(PieChartSlave pieChartSlave, String name, ArrayList<DoubleListVodel.LabeledDouble> doubles) {
		super(pieChartSlave, name, doubles);
	}

	@Override
	protected void addScores() {
		int scoreCol = table.findColumn("score");
		int valueCol = table.findColumn("start-value");
		for (PieSegment segment : segments) {
			double weighted = 0;
			double total = 0;
			for (int row : segment.rows) {
				double score = ((Number) table.getValueAt(row, scoreCol)).doubleValue();
				Object valueObj = table.getValueAt(row, valueCol);
				// A non-number value weighs zero; a negative value weighs by its size.
				double value = valueObj instanceof Number ? Math.abs(((Number) valueObj).doubleValue()) : 0;
				// Example: scores 10 and 20 with values 1000 and 3000 give (10000 + 60000) / 4000
				// = 17.5.
				if (!Double.isNaN(score) && !Double.isNaN(value)) {
					weighted += score * value;
					total += value;
				}
			}
			// When no row carries weight, the segment keeps the score and weight that Pie gave it.
			if (total > 0) {
				segment.setScore(weighted / total);
				segment.weight = total;
			}
		}
	}

	@Override
	protected String formatSize(PieSegment segment, boolean header) {
		double total = 0;
		for (PieSegment s : segments) {
			if (s.weight > 0) {
				total += s.weight;
			}
		}
		String amount = NumberUtil.formatCash(segment.weight > 0 ? segment.weight : 0);
		if (total <= 0) {
			return amount;
		}
		// Example: weights 300 and 100 show the second as its cash amount with 100 * 100 / 400 =
		// 25 passed to formatAsPercent.
		return amount + " (" + NumberUtil.formatAsPercent(100 * Math.max(segment.weight, 0) / total) + ")";
	}
}
