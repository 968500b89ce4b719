/*
 * Provides the time-series base chart: configureChart builds a TimeAxis whose tick calculator
 * switches between day and month-year labels and snaps monthly ticks to the first of the month.
 * Zoom and pan events feed an AdjustTimer that waits for the gestures to pause, then reads the
 * axis range and passes it to adjustFromZoomOrPan, which calls the subclass's doSetRange with
 * programmatic false. setRange reaches the same doSetRange with a caller-chosen flag.
 * addAdjustTimer needs the zoomer and panner to exist already.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.DefaultTimeTickCalculator;
import com.jidesoft.chart.axis.Tick;
import com.jidesoft.chart.axis.TimeAxis;
import com.jidesoft.chart.event.ChartSelectionEvent;
import com.jidesoft.chart.event.MouseWheelZoomer;
import com.jidesoft.chart.event.PanEvent;
import com.jidesoft.chart.event.PanListener;
import com.jidesoft.chart.event.ZoomListener;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.range.Range;
import com.jidesoft.range.TimeRange;

import eye.swing.S;
import eye.swing.Styles;
import eye.transfer.EyeTableModel;
import eye.util.DateUtil;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.Timer;

public abstract class TimeChart extends XYChart {

	// invoked when range adjust completed:
	protected abstract void doSetRange(Date from, Date to, boolean programmatic);

	// whether from zoom or pan.
	// called only when a change is done (not on each change event)
	public void adjustFromZoomOrPan(Date from, Date to, ChartSelectionEvent event) {
		doSetRange(from, to, false);
	}

	public AdjustTimer adjustRange;
	public TimeAxis xAxis;

	/**
	 * Creates the AdjustTimer only once, so later calls register the existing instance again
	 * rather than making a second timer.
	 */
	public void addAdjustTimer() {

		if (adjustRange == null) {
			adjustRange = new AdjustTimer();
		}
		zoomer.addZoomListener(adjustRange);
		panner.addPanListener(adjustRange);
		zoomer.setVerticalZoom(false);

	}

	/**
	 * Only models that are TimeChartModel instances are killed; any other model is left as is.
	 */
	public void kill() {
		for (ChartModel m : getModels()) {
			if (m instanceof TimeChartModel) {
				TimeChartModel d = (TimeChartModel) m;
				d.kill();
			}
		}
	}

	@Override
	public void limitZoom() {
	}

	public TimeChart() {

		super();
	}

	public final void setRange(Date start, Date end, boolean programmic) {
		doSetRange(start, end, programmic);
	}

	protected void configureChart(Axis yAxis, EyeTableModel source,
			Long start, Long end) {
		onlyHorizontalZoom = true;
		// Must come before super.configureChart, which is handed the xAxis field this call
		// creates.
		createXAxis(start, end);
		
		super.configureChart(xAxis, yAxis, source);
		addKeys();
	}

	@Override
	protected MouseWheelZoomer createZoomer() {
		return new MouseWheelZoomer(this, true, false);
	}

	private void createXAxis(Long start, Long end) {
		TimeRange xRange = new TimeRange(start, end);
		xAxis = new TimeAxis(xRange);
		xAxis.setTickFont(Styles.Fonts.systemFont);
		xAxis.setTicksVisible(true);
		onlyHorizontalZoom = true;

		xAxis.setTickCalculator(new DefaultTimeTickCalculator() {

			DateFormat yearAndMonth = new SimpleDateFormat("MMM yyyy");

			DateFormat dayFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

			@Override
			public Tick[] calculateTicks(Range<Date> r) {
				Tick[] ticks = super.calculateTicks(r);
				// With two or fewer ticks there is nothing to compare, so the default ticks and
				// format are kept.
				if (ticks.length > 2) {
					Date firstTick = new Date((long) ticks[0].getPosition());
					Date nextTick = new Date((long) ticks[1].getPosition());
					// If the first two ticks fall in the same month, ticks are days apart and get
					// the medium date format; otherwise they are treated as monthly or coarser.
					if (firstTick.getMonth() == nextTick.getMonth()
							&& firstTick.getYear() == nextTick.getYear()) {
						if (getDateFormat() != dayFormat) {
							setDateFormat(dayFormat);
							// regenerate with the right format.
							// (problem is, can't know time range until computed
							// ticks)
							ticks = super.calculateTicks(r);
						}
					} else {
						if (getDateFormat() != yearAndMonth) {
							setDateFormat(yearAndMonth);
							ticks = super.calculateTicks(r);
						}

						Date tickDate = new Date();
						long begin = (long) r.minimum();
						long end = (long) r.maximum();

						ArrayList<Tick> accum = new ArrayList<Tick>();
						for (int i = 0; i < ticks.length; i++) {
							Tick t = ticks[i];

							// it's a date:
							tickDate.setTime((long) ticks[i].getPosition());
							// Monthly ticks are snapped to the first of their month: a tick on Mar
							// 15 moves to Mar 1, or to the range start if that is later.
							if (tickDate.getDate() > 1) {
								tickDate.setDate(1);
								DateUtil.makePure(tickDate);
								if (i == 0) {
									// If the snapped first tick now lies before the visible range,
									// it is dropped rather than clamped.
									if (tickDate.getTime() < begin) {
										continue; // skip first one that's out
										// of range
									}
								} else if (i == (ticks.length - 1)) {
									// Under 32 days between the first two ticks means monthly
									// spacing. If the range ends in a later month than the snapped
									// last tick, an extra tick is added first, at the first of the
									// end month.
									if (DateUtil.getDays(firstTick, nextTick) < 32) {
										// end almost always complete partial if
										// month/year: last tick could extend
										// range
										Date endDate = new Date(end);
										if (endDate.getMonth() != tickDate
												.getMonth()) {
											// if we aren't on the same month,
											// add a new one:
											endDate.setDate(1);
											accum.add(new Tick(endDate.getTime(),
													yearAndMonth.format(endDate)));
										}
									}
								}
								long adjusted = Math.max(begin, tickDate
										.getTime());
								t.setPosition(adjusted);
							}
							accum.add(t);
						}
						ticks = accum.toArray(new Tick[] {});
					}
				}
				return ticks;
			}
		});
	}

	/**
	 * adjust ticker for axis change go here after moving axes
	 * 
	 */
	public class AdjustTimer implements ActionListener, ZoomListener,
			PanListener {

		/**
		 * One 500 ms timer is reused; the pan and zoom handlers reset its delay before each
		 * restart.
		 */
		Timer timer = new Timer(500, this); // finish adjusting around .5 sec
		// after last change.
		private ChartSelectionEvent zoomEvent;

		AdjustTimer() {
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Stops the repeating Swing timer so the range is applied once per pause in the
			// gestures.
			timer.stop();
			TimeAxis xAxis = (TimeAxis) getXAxis();
			Object lowObj = xAxis.getRange().lower();
			Object highObj = xAxis.getRange().upper();
			Date lower = DateUtil.toDate(lowObj);
			Date upper = DateUtil.toDate(highObj);

			// zoomEvent is the last zoom event, or null if a pan came after it.
			adjustFromZoomOrPan(lower, upper, zoomEvent);
			setCursor(Cursor.DEFAULT_CURSOR);
		}

		@Override
		public void panChanged(PanEvent event) {
			// Pans settle after 50 ms and zooms after 100 ms; each new event restarts the
			// countdown, so the range is applied only after events stop for that long.
			timer.setInitialDelay(50);
			timer.setDelay(50);
			setCursor(Cursor.MOVE_CURSOR);
			zoomEvent = null; // (no way to cancel)
			poke();
		}

		public void poke() {
			timer.restart();
		}

		@Override
		public void zoomChanged(ChartSelectionEvent event) {
			timer.setInitialDelay(100);
			timer.setDelay(100);
			setCursor(Cursor.N_RESIZE_CURSOR);
			zoomEvent = event;
			poke();
		}

		private void setCursor(int c) {
			TimeChart.this.setCursor(Cursor.getPredefinedCursor(c));
			// The cursor is also set on S.root, so it shows outside the chart while adjusting.
			S.root.setCursor(Cursor.getPredefinedCursor(c));
		}
	}

}
