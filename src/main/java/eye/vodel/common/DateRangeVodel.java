package eye.vodel.common;

import com.jidesoft.chart.util.Pair;

import eye.util.DateUtil;
import eye.util.ObjectUtil;
import eye.vodel.HasValueVodel;
import eye.vodel.event.ValueChangeEvent;

import java.util.Date;

/**
 * A date range held as two child boxes, low and high, with an optional hidden data range (dataLow,
 * dataHigh) that marks the span of available data.
 */
public class DateRangeVodel extends HasValueVodel<Pair<Date,Date>> {

	public final DateBoxVodel low, high;
	public DateBoxVodel dataLow, dataHigh;
	public String updateArgs;
	public boolean allowSingleDay = true;
	private String backLabel;
	private String forwardLabel;
	public boolean supportsSingleDay = true;
	
	public DateRangeVodel() {
		this (new DateBoxVodel("begin-date", DateUtil.getPureDate()), 
				new DateBoxVodel("end-date", DateUtil.getPureDate()));
	}
	
	/**
	 * Wraps to create a range out of two dates.
	 * Wrapped dates are from low->high
	 * @param begin
	 * @param end - end always > start
	 */
	public DateRangeVodel(DateBoxVodel begin, DateBoxVodel end) {
		setLocal(true);
		low = add(begin);
		high = add(end);
		// A user edit to either box is rolled back and replayed through setValue. Without the
		// rollback, setValue would see the box already holding the new date, detect no change, and
		// skip both the order repair and the range event. setValue writes the boxes with false,
		// which these handlers ignore, so they do not re-enter.
		low.addValueChangeHandler(e -> {
			if (e.userInput) {
				
				Date newValue = low.getValue();
				// set without firing event
				low.setRawValue((Date) e.oldValue);
				// now set through official call
				setValue(newValue, high.getValue(), true);
			}
		});
		high.addValueChangeHandler(e -> {
			if (e.userInput) {
				Date newValue = high.getValue();
				high.setRawValue((Date) e.oldValue);
				setValue(low.getValue(), newValue, true);
			}
		});
	}
	
	
	/**
	 * Wraps to create a range out of two dates.
	 * Wrapped dates are from low->high
	 * dataLow - low boundary of range of actual data
	 * dataHigh - hi boundary of range of actual data
	 *@param begin - starting range of the range selection
	 *@param end - ending range of the range selection
	 *@param dataLow - low boundary of the data, must not be null
	 *@param dataHigh - high boundary of the data, must not be null
	 */
	public DateRangeVodel(DateBoxVodel begin, DateBoxVodel end, DateBoxVodel dataLow, DateBoxVodel dataHigh) {
		this(begin, end);
		assert dataLow != null;
		
		// add dataLow/High as hidden children
		this.dataLow = add(dataLow);
		dataLow.setNeverRendered(true);
		this.dataHigh = add(dataHigh);
		assert dataHigh != null;
		dataHigh.setNeverRendered(true);
		
		// Each end gets its own handler. Either one refits the display range when the data range
		// changes other than by user input.
		dataLow.addValueChangeHandler(new DataUpdator());
		dataHigh.addValueChangeHandler(new DataUpdator());
		
	}

	/**
	 * Creates a new range of today's date with the given name
	 */
	public DateRangeVodel(String name) {
		this(new DateBoxVodel(name+"-begin-date", DateUtil.getPureDate()), 
				new DateBoxVodel(name+"-end-date", DateUtil.getPureDate()));
		setName(name);
	}

	
	/**
	 * Creates a new range with date boxes named after the given name
	 */
	public DateRangeVodel(String name, Date start, Date end) {
		this(new DateBoxVodel(name+"-begin", start), 
				new DateBoxVodel(name+"-end", end));
	}
	
	
	/**
	 * Fires a value change with the current range
	 */
	public void fireValueChange() {
		Pair p = new Pair<>(low.getValue(), high.getValue());
		setValue(p, true);
	}
	
	public String getBackLabel() {
		return backLabel;
	}
	
	public Date getBeginDate() {
		return low.getValue();
	}

	public Date getEndDate() {
		return high.getValue();
	}

	public String getForwardLabel() {
		return forwardLabel;
	}
	
	/**
	 * The step is the current span, but never less than one day, times i. A negative i moves
	 * backwards. Example: a 6-hour range with i = -2 gives minus two days; a 3-day range with i =
	 * 1 gives three days.
	 */
	public long getInterval (int i) {
		Date lowDate = low.getValue();
		Date highDate = high.getValue();
		long mils = highDate.getTime() - lowDate.getTime();
		// we generally only move ahead in whole days, even if range is smaller once we press 
		// previous/next the first time
		mils = Math.max(mils, DateUtil.ONE_DAY);
		mils *= i;
		return mils;
	}
	
	public int getRangeInDays() {
		// Integer division drops partial days, so a 36-hour range gives 1.
		return (int) ((high.getValue().getTime() - low.getValue().getTime()) / DateUtil.ONE_DAY);
	}

	/**
	 * Is the end of the displayed range at the end of the data?
	 */
	public boolean isAtDataEnd() {
		// This needs the data range; dataHigh is only set by the four-argument constructor.
		return dataHigh.getValue().equals(high.getValue());
	}
	/**
	 * Is the range being shown the entire range available?
	 * @return true if we cant move in any direction
	 */
	public boolean isFullRange() {
		boolean highMatches = ObjectUtil.equals(dataHigh.getValue(), high.getValue());
		boolean lowMatches = ObjectUtil.equals(dataLow.getValue(), low.getValue());
		return highMatches && lowMatches;
	}

	public boolean isSameDay() {
		return DateUtil.isSameDay(low.getValue(), high.getValue());
	}

	/**
	 * Add i intervals to the current low/high
	 * 
	 * @param i - intervals to add
	 * @return true if we could move interval (clipped at some values)
	 */
	public boolean moveInterval(int i) {
		long mils = getInterval(i);
		return moveMillis(mils);
	}

	public boolean moveMillis(long millis) {
		return moveMillis(millis, true);
	}

	/**
	 * Move both high and low the same distance, by millis
	 * @param millis
	 * @param fireEvent - send notice of value change
	 * @return true if we could move days interval (clipped at some values)
	 */
	public boolean moveMillis(long millis, boolean fireEvent) {
		
		Date lowDate = low.getValue();
		Date highDate = high.getValue();
		
		Date newLowDate = new Date(lowDate.getTime() + millis);
		Date newHighDate = new Date(highDate.getTime() + millis);
		
		// do not exceed global max
		if (high.max != null && newHighDate.after(high.max)) {
			return false;
		}
	
		// Both ends shift by the same amount, so the range length is kept.
		setValue(newLowDate, newHighDate, fireEvent);
		return true;
	}

	public boolean moveMonth(int index) {

		// Forward moves may not put the end after today. Backward moves are not limited here.
		if (index > 0 && DateUtil.addMonths(high.getValue(), index).after(DateUtil.getPureDate()) ){
			return false;
		}
		
		setValue(DateUtil.addMonths(low.getValue(), index), DateUtil.addMonths(high.getValue(), index));
		return true;
	}
	
	@Override
	public void populate(String toParse) {
	}

	/**
	 * Replace our DATA range with another range's values
	 * @param source
	 */
	public void replaceDataRange(DateRangeVodel source) {
		dataLow.setValue(source.low.getValue(), false);
		dataHigh.setValue(source.high.getValue(), false);
	}

	/**
	 * Reset the display range to the data range
	 */
	public void resetDisplayDates() {
		// Does nothing unless both data ends are present.
		if (hasDataRange()) {
			low.setValue(dataLow.getValue(), false);
			high.setValue(dataHigh.getValue(), false);
		}
	}
	
	
	/**
	 * Specifies how to label it
	 * @param backLabel
	 */
	public void setBackLabel(String backLabel) {
		this.backLabel = backLabel;
		
	}
	
	/**
	 * Change the minimimum date on both ends of the range
	 * 
	 * @param date
	 */
	public void setMinDate(Date date) {
		low.min = date;
		high.min = date;
	}


	/**
	 * Specifies how to label it
	 * @param forwardLabel
	 */
	public void setForwardLabel(String forwardLabel) {
		this.forwardLabel = forwardLabel;
		
	}

	
	@Override
	public void setReadOnly(boolean value) {
		super.setReadOnly(value);
		low.setReadOnly(value);
		high.setReadOnly(value);
	}

	/**
	 * Limits both ends of the range to the dates between min and max
	 */
	public void setValidRange(Date min, Date max) {
		setMinDate(min);
		low.max = max;
		high.max = max;
	}
	
	/**
	 * Notify of a change.
	 */
	public void setValue (Date newLow, Date newHigh) {
		setValue (newLow, newHigh, true);
	}
	
	/** 
	 * Sets the range; null dates leave that end unchanged
	 * @param newLow
	 * @param newHigh
	 * @param fireEvents - send notice of value change
	 * @return true if the range changed
	 */
	public boolean setValue (Date newLow, Date newHigh, final boolean fireEvents) {
		// A null end means unchanged. If nothing differs, this returns false without marking dirty
		// or firing.
		if (((newLow != null && !newLow.equals(low.getValue())) ||
				(newHigh != null && !newHigh.equals(high.getValue())))) {
			if (newLow != null) {
				// For an inverted pair, the end that did not change is moved to keep the old span.
				// Example: current range 1st to 10th, new low 15th, high unchanged; high becomes
				// the 15th plus that span. If high changed, low is placed one span before it
				// instead.
				if (newHigh != null && newLow.after(newHigh)) {
					// keep the current range length
					long elapsed = DateUtil.getRangeDiff(low.getValue(), high.getValue());
					if (newHigh.equals(high.getValue())) {
						// the end has stayed constant, move the end after the beginning
						newHigh = new Date(newLow.getTime() + elapsed);
					} else {
						newLow = new Date(newHigh.getTime() - elapsed);
					}
				}
				// The boxes are set quietly so that at most one range event is fired, below.
				low.setValue (newLow, false);
			}
			if (newHigh != null) {
				high.setValue (newHigh, false);
			}
			
			// The range is marked dirty even when no event is fired.
			setDirty(true);
			
			if (fireEvents ) {
				fireValueChange();
			}
			return true;
		}
		
		return false;
	}
	
	public String toFormattedDataRange() {
		if (dataLow != null && dataHigh != null) {
			return DateUtil.format(dataLow.getValue(), dataHigh.getValue());
		}
		// if no data set, use the display which is reasonable
		return DateUtil.format(low.getValue(), high.getValue());
	}

	public String toHtml() {
		if (DateUtil.isSameDay(low.getValue(), high.getValue())) {
			return DateUtil.format(low.getValue());
		}
		return DateUtil.format(low.getValue(), high.getValue());
	}

	/**
	 * Return the range in server format, a single date if both ends are on the same day
	 * @return
	 */
	public String toRangeString() {
		// A range within one day is sent as a single server-format date.
		if (DateUtil.isSameDay(low.getValue(), high.getValue())) {
			return DateUtil.serverFormat.format(low.getValue());
		}
		return DateUtil.formatServer(low.getValue(), high.getValue());
	}

	@Override
	public String toString() {
		return "Range " + low + " to " + high;
	}
	
	/**
	 * Grow the DataVodel range if necessary
	 * @param allowDataUpdate - if false, the display range is clipped to the data range instead
	 * @return true if we expanded the range
	 */
	public boolean updateDataRange(boolean allowDataUpdate) {
		boolean updated = false;
		if (allowDataUpdate) {
			// The data range only ever widens to take in the display range. It never shrinks here.
			if (low.getValue().before(dataLow.getValue())) {
				dataLow.setValue(low.getValue(), true);
				updated = true;
			}
			if (high.getValue().after(dataHigh.getValue())) {
				dataHigh.setValue(high.getValue(), true);
				updated = true;
			}
		} else {
			// the min dates might have been trumped by another widgets updates, 
			// ensure we are inside the data range
			ensureInDataRange(low);
			ensureInDataRange(high);
		}
		return updated;
	}
	
	/**
	 * The data range changed so we change our display range to fit it
	 */
	public void updateDisplayRange() {
		// The whole display range slides forward to start at dataLow, keeping its length. If the
		// upper bound blocks the slide, only low is pulled up.
		if (dataLow.getValue().after(low.getValue())) {
			// move the range over
			long diff = dataLow.getValue().getTime() - low.getValue().getTime();
			if (!moveMillis(diff, false)) {
				// move us up to the bounds if we could not move
				low.setValue(dataLow.getValue(), false);
			}
		} 
		
		// High is clipped to dataHigh. If that leaves low after high, low falls back to dataLow.
		if (dataHigh.getValue().before(high.getValue())) {
			high.setValue(dataHigh.getValue(), false);
			if (low.after(high)) {
				low.setValue(dataLow.getValue(), false);
			}
		}
	}
	
	/**
	 * Set the display range to the data range
	 */
	public void useDataRange() {
		// Fires a value change if either end differs.
		setValue(dataLow.getValue(), dataHigh.getValue());
	}
	
	/**
	 * Whether both ends of the data range are present
	 */
	protected boolean hasDataRange() {
		return dataLow != null && dataLow.getValue() != null &&
				dataHigh != null && dataHigh.getValue() != null;
	}
	
	private void ensureInDataRange(DateBoxVodel box) {
		// Clamps the box into the data range, checking the lower bound first and then the upper
		// bound.
		if (box.getValue().before(dataLow.getValue())) {
			box.setValue(dataLow.getValue(), false);
		}
		if (box.getValue().after(dataHigh.getValue())) {
			box.setValue(dataHigh.getValue(), false);
		}
	}
	
	/**
	 * Updates the display range when the data range changes other than by user input
	 */
	private class DataUpdator implements ValueChangeEvent.ValueChangeHandler {

		@Override
		public void onVodelChange(ValueChangeEvent e) {
			// Only changes that are not user input move the display range.
			if (!e.userInput) {
				updateDisplayRange();
			}
		}
		
	}

}
