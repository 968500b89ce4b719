/*
 * Drives a time chart from the view's vodel range and its table model. Zoom and pan requests are
 * clamped to the data's first and last dates, keeping their width where possible, and written into
 * the range; if the range reports no change, the chart is redrawn directly from the table model's
 * loaded dates. doSetRange narrows the table model to a programmatic range, hides the chart when
 * it holds no rows, and otherwise rescales the axes. Popups and right-clicks go to the owning
 * TimeChartView, which holds the mark-point buttons and the auxiliary axes.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.event.ChartSelectionEvent;
import com.jidesoft.chart.event.ZoomDirection;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.range.NumericRange;
import com.jidesoft.range.TimeRange;

import eye.client.yaml.TimeTableModel;
import eye.service.ServiceEnv;
import eye.swing.S;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.util.DateUtil;
import eye.util.logging.Log;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.Date;

import net.miginfocom.layout.CC;

final class TimeChartForVodel extends TimeChart {

	private final TimeChartView timeChartView;

	public TimeChartForVodel(final TimeChartView timeChartView) {
		this.timeChartView = timeChartView;
		setShadowVisible(false);
		setAnimateOnShow(false);
		setRecordingShapes(false);
	}

	@Override
	public void adjustFromZoomOrPan(Date from, Date to, ChartSelectionEvent event) {
		S.setEditor(null);
		// Width of the requested window; the shifts below move the window but keep this width
		// where the data allows, e.g. with data on days 0–100 a request for days 90–110 becomes
		// days 80–100.
		long diff = DateUtil.getRangeDiff(from, to);
		TimeTableModel table = timeChartView.vodel.getSource();

		Date dataLast = new Date(table.getLastDataDate());
		Date dataFirst = new Date(table.getFirstDataDate());
		if (from.before(dataFirst)) {
			from = dataFirst;
			to = new Date(from.getTime() + diff);
		}
		if (to.after(dataLast)) {
			to = dataLast;
			from = new Date(to.getTime() - diff);

			// keep from within the data
			if (from.before(dataFirst)) {
				from = dataFirst;
			}
		}
		// End of the rows currently loaded, which can lie before the last data date.
		Date currentTo = new Date(table.getLastDate());
		if (to.after(currentTo)) {
			Date nextDate = table.getNextDate();
			if (nextDate == null) {
				// nothing beyond the current end
				to = currentTo;
			} else if (to.before(nextDate)) {
				// extend the range
				to = nextDate;
				// Slides the window to end at the next date while keeping its width at diff.
				from = new Date(to.getTime() - diff);
			}
		}

		// setValue returns whether the stored range actually changed; the later steps depend on
		// it.
		boolean changed = timeChartView.vodel.range.setValue(
				from, to, true);

		if (!changed && event != null
				&& event.getDirection() == ZoomDirection.OUT) {
			// then pad the times by four days:
			Date newFrom = new Date(from.getTime() - 345600000L);
			Date newTo = new Date(to.getTime() + 345600000L);

			if (!newFrom.before(dataFirst)) {
				// we can at least expand from left:
				from = newFrom;
			} else if (!newTo.after(dataLast)) {
				to = newTo;
			} else {
				from = dataFirst;
				to = dataLast;
			}
			changed = timeChartView.vodel.range.setValue(from,
					to, true);// extreme case
		}

		// With no range change, the axes are still reset from the table model's loaded dates.
		if (!changed) {
			updateChartFromRange();
		}
	}

	
	
	@Override
	public void createPopupContent() {
		if (selection == null) {
			Log.warning("Why is selection null?");
			return;
		}
		int index = selection.getIndex();
		TimeChartModel model = (TimeChartModel) timeChartView.chart.nearest;
		// Stores the selected point so the mark-point button and added buttons act on it.
		timeChartView.curIndex = index;
		timeChartView.markPoint.setModel(model, index);
		EyePanel tipPanel = timeChartView.createTooltip(index, model);
		EyePanel buttons = new MigPanel();
		buttons.setBackground(null);
		buttons.add(timeChartView.markPoint);
		// The clear button is offered only for a point that is already marked.
		if (timeChartView.markPoint.isMarked()) {
			buttons.add(timeChartView.clearMarkPoint);
		}
		tipPanel.add(buttons, new CC().dockSouth().alignX("right"));
		timeChartView.addButtons(buttons, model);
	}

	@Override
	public void doSetRange(Date start, Date end, boolean programmic) {
		// set from programmic change (non-gui activated)
		if (!programmic) {
			assert false : "As I moved adjust form zoom, this should now never be hit";
			// the model is changed first thing in adjustFromZoomOrPan.
			return;
		}
		TimeTableModel model = timeChartView.vodel.getSource();

		// do this even if range hasn't changed, so getRow...() methods will
		// work
		model.setRange(start, end, true);

		timeChartView.vodel.updateRangeForPrimaryCols();
		// An empty range hides the chart and skips the axis update.
		if (model.getRowCount() == 0) {
			ServiceEnv.report("There are no points in this time range");
			timeChartView.chart.setVisible(false);
			return;
		}

		// Notifies table listeners before the axes are rescaled from the new rows.
		timeChartView.vodel.getSource().fireTableDataChanged();
		updateChartFromRange();

		timeChartView.chart.setVisible(true);
	}

	@Override
	protected void addPan() {
		super.addPan();
		
		// Panning is bounded by the full data range and limited to the horizontal axis.
		panner.setXLimits(new TimeRange(timeChartView.vodel.range.dataLow.getValue(),
				timeChartView.vodel.range.dataHigh.getValue()));
		panner.setVerticalPan(false);
	}

	@Override
	protected void doRightContext(MouseEvent e) {
		timeChartView.doRightContext(e);
	}

	@Override
	protected void showSelection() {
		// The tip colour is set before super.showSelection so the tip appears in the nearest
		// series' line colour.
		ChartStyle style = getStyle(nearest);
		Color base = style.getLineColor();
		tip.setColor(base);
		
		super.showSelection();

	}

	private void updateChartFromRange() {
		TimeTableModel model = timeChartView.vodel.getSource();

		Date from = new Date(model.getFirstDate());
		Date to = new Date(model.getLastDate());
		// The x axis follows the loaded rows, not the range that was requested.
		xAxis.setRange(from.getTime(), to.getTime());
		if (timeChartView.yAxis.isVisible()) {
			timeChartView.yAxis.setRange(new NumericRange(timeChartView.vodel.getMinY(),
					timeChartView.vodel.getMaxY()), false);
		}
		// Auxiliary axes are rescaled only when they hold series and are visible.
		for (MyAxis axis : timeChartView.chart.auxAxises) {
			if (axis.size() > 0) {
				if (axis.isVisible()) {
					axis.adjustRange(timeChartView.vodel.getSource());
				}
			}
		}
		timeChartView.chart.update();
	}
}
