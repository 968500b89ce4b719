package eye.data.stock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The data files shipped with the client (resources beside this class):
 * property catalogues, operator descriptions, symbol history, terms of use and
 * report templates.
 */
public class StockData {
	public static final String PROPS = "props.tsv";
	public static final String MORNINGSTAR_PROPS = "mprops.tsv";
	public static final String OPERATORS = "operators.html";
	public static final String SYMBOL_MAPPING = "symbol-mapping.tsv";
	public static final String TERMS = "terms.html";

	/** the property catalogue: Name, Label, Description, Unit (tab separated) */
	public static String getProps() {
		return getResource(PROPS);
	}

	/**
	 * The fundamentals catalogue: Label, Name, Replaced, Description, Unit,
	 * Keywords, Classifications, Time Code, Institutional?, Frequency% (tab
	 * separated)
	 */
	public static String getMProps() {
		return getResource(MORNINGSTAR_PROPS);
	}

	/** one element of class "op" per operator, its id the operator's name */
	public static String getOperatorDescriptions() {
		return getResource(OPERATORS);
	}

	/** former symbols of tickers: TickerId, Symbol, StartDate, EndDate (tab separated) */
	public static String getSymbolMapping() {
		return getResource(SYMBOL_MAPPING);
	}

	/** the terms as one line: a dialog's message reads only a first line as HTML */
	public static String getTerms() {
		// \R matches any line break, including \r\n, so each becomes one space.
		return getResource(TERMS).replaceAll("\\R", " ");
	}

	public static String getResource(String name) {
		// Names are resolved beside this class, in its package.
		try (InputStream in = StockData.class.getResourceAsStream(name)) {
			if (in == null) {
				// A missing file fails at once instead of returning null.
				throw new IllegalStateException("Missing data file " + name);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			// Files are read as UTF-8 whatever the platform's default.
			return out.toString(StandardCharsets.UTF_8);
		} catch (IOException e) {
			// IOException is wrapped so callers need not declare it.
			throw new IllegalStateException("Could not read data file " + name, e);
		}
	}
}
