/*
 * Reads one argument of an args4j option as a date with DateUtil.serverFormat; text that does not
 * parse raises a CmdLineException that names the expected form.
 */
package eye.client.batch;

import eye.util.DateUtil;

import java.text.ParseException;
import java.util.Date;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.OptionDef;
import org.kohsuke.args4j.spi.OptionHandler;
import org.kohsuke.args4j.spi.Parameters;
import org.kohsuke.args4j.spi.Setter;

/** reads a date option in the server's yyyy-MM-dd form */
public class DateOptionHandler extends OptionHandler<Date> {

	public DateOptionHandler(CmdLineParser parser, OptionDef option, Setter<? super Date> setter) {
		super(parser, option, setter);
	}

	@Override
	public String getDefaultMetaVariable() {
		return "yyyy-MM-dd";
	}

	@Override
	public int parseArguments(Parameters params) throws CmdLineException {
		String text = params.getParameter(0);
		try {
			setter.addValue(DateUtil.serverFormat.parse(text));
		} catch (ParseException e) {
			throw new CmdLineException(owner, "Not a date (yyyy-MM-dd): " + text, e);
		}
		// Tells args4j that one argument after the option name was consumed, e.g. 2010-01-04 after
		// -start.
		return 1;
	}
}
