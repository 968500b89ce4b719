package eye.vodel.term;

/**
 * Shows, reads and suggests the values of value terms of a special kind (time units, code, ...).
 */
public interface ValueFormatter<T> {

	/** adds suggestions for the text typed so far; returns true if they replace the usual ones */
	boolean addSuggestions(TermSuggestor suggestor, String text);

	String getFormattedValue(Object value);

	/** what the values are called */
	String getLabel();

	/** whether the value (as typed or as held) is one of this formatter's */
	boolean handles(Object value);

	/** sets the value into the term, returning the term that now holds it */
	TermVodel setValue(ValueTermVodel vodel, Object value);
}
