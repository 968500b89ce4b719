package eye.vodel.common;

import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.vodel.term.UserParseException;

import java.util.ArrayList;

/**
 * Allows entry of a list of values seperated by space or on separate lines
 * A label may be given as label:value
 */
public class DoubleListVodel extends TextAreaVodel {

	/**
	 * Ordering uses the value alone, so entries with different labels but equal values compare as
	 * equal.
	 */
	public static class LabeledDouble implements Comparable<LabeledDouble> {
		public double value;
		private String label;
		
		public LabeledDouble() {
		}
		
		public LabeledDouble(double value) {
			
			this.value = value;
		}
		
		public LabeledDouble(String label, double value) {
			this(value);
			this.label = label;
		}
		
		@Override
		public int compareTo(LabeledDouble o) {
			return Double.compare(value, o.value);
		}

		public String getLabel() {
			if (label == null) {
				// could localize here
				return ObjectUtil.format(value);
			} 
			
			return label;
		}
		
		
		@Override
		public String toString() {
			if (label == null) {
				return value+"";
			} 
			return label + ":" + value;
		}
		
		
	}
	/**
	 * Validate and return the doubles.
	 * @param doubleValue
	 * @return null if the value is empty
	 */
	public static  ArrayList<LabeledDouble> calcDouble(String doubleValue) {
		if (StringUtil.isEmpty(doubleValue)) {
			return null;
		}
		
		// sanitize input
		doubleValue = doubleValue.replace(",", "");
		
		String[] accum = doubleValue.split("[\n]+");
		ArrayList<LabeledDouble> doubles = new ArrayList<>();

		for (String item : accum) {
			if (StringUtil.hasContent(item)) {					
				try {
					
					// A line with a colon holds one labeled value. Everything after the first
					// colon must parse as a single number.
					if (item.contains(":")) {
						LabeledDouble target = new LabeledDouble();
						int index = item.indexOf(":");
						target.label = item.substring(0,index);
						item = item.substring(index+1);
						target.value = Double.parseDouble(item);
						doubles.add(target);
					} else {
						// A line without a colon may hold several numbers separated by spaces.
						// Tabs do not separate them.
						for (String num : item.trim().split(" +")) {
							LabeledDouble target = new LabeledDouble();
							target.value = Double.parseDouble(num);
							doubles.add(target);
						}
					} 
					
				} catch (NumberFormatException e) {
					// One bad token fails the whole list. The message quotes the line.
					throw new UserParseException(
							"We could not parse " + item);
				}
			}
		}
		return doubles;
	}

	

	public DoubleListVodel() {
		isHtml = false;
		setCharacterWidth(6);
		setVisibleLines(10);
		
	}
	
	public DoubleListVodel(String name) {
		super(name);
		isHtml = false;
		setCharacterWidth(6);
		setVisibleLines(10);
	}
	/**
	 * The current doubles in the field (multiple lines, spaces, commas)
	 * or null if the field is empty
	 * @return
	 */
	public ArrayList<LabeledDouble> getDouble() {
		return calcDouble(getValue());
	}
	
	
	@Override
	public String validate(String value) {
		// ensures no blank (if not optional)
		String validate = super.validate(value);
		if (validate != null) {
			return validate;
		}
		if (validate == null) {
			// calculate will throw an exception
			DoubleListVodel.calcDouble(value);
		}
		return null;		
	}

}
