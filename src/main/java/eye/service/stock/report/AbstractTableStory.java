package eye.service.stock.report;

import eye.transfer.EyeTable;

/**
 * A story told about a table: its report is itself a table.
 */
public abstract class AbstractTableStory {

	/** the report being written */
	protected EyeTable result = new EyeTable("report");

	protected abstract void emitReport();
}
