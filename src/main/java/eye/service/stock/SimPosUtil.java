package eye.service.stock;

import eye.service.stock.report.FinanceUtil;
import eye.transfer.EyeTable;
import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

import java.util.Date;

/**
 * Helpers for tables of simulated positions (rows with Start_Date, End_Date,
 * Start_Type and End_Type).
 */
public class SimPosUtil {
	public static final String START_DATE = "Start_Date";
	public static final String END_DATE = "End_Date";
	public static final String START_TYPE = "Start_Type";
	public static final String END_TYPE = "End_Type";
	public static final String ANNUALIZED = "average-yearly-returns";

	/**
	 * Fills the annualized return of each position from its total return
	 * ("Return", else "score", in percent) over its holding period.
	 */
	public static void fillAnnualizedReturn(TickerTable table) {
		int target = table.findColumn(ANNUALIZED);
		int returnCol = table.containsColumn("Return") ? table.findColumn("Return") : table.findColumn("score");
		int startCol = table.findColumn(START_DATE);
		int endCol = table.findColumn(END_DATE);
		for (int row = 0; row < table.getRowCount(); row++) {
			Object[] values = table.getRow(row);
			double total = NumberUtil.toDouble(values[returnCol]);
			Date start = DateUtil.toDate(values[startCol]);
			Date end = values[endCol] == null ? new Date() : DateUtil.toDate(values[endCol]);
			double annual = Double.NaN;
			if (!Double.isNaN(total) && start != null && end.after(start)) {
				annual = NumberUtil.toPercentFromGeo(
						FinanceUtil.adjustToAnnual(start, end, NumberUtil.toGeoFromPercent(total)));
			}
			values[target] = annual;
		}
	}

	/**
	 * The state of a position from the types of its opening and closing
	 * trades ("buy", "sell", "short", "cover", optionally "pending ..."); an
	 * empty end type means the position is still open.
	 */
	public static PosType getType(String startType, String endType, double shares) {
		boolean isShort = shares < 0 || StringUtils.containsIgnoreCase(startType, "short");
		if (StringUtil.isEmpty(endType)) {
			if (StringUtils.containsIgnoreCase(startType, "pending")) {
				return isShort ? PosType.PENDING_SHORT : PosType.PENDING_BUY;
			}
			return isShort ? PosType.SHORTING : PosType.BOUGHT;
		}
		if (StringUtils.containsIgnoreCase(endType, "pending")) {
			return isShort ? PosType.PENDING_COVER : PosType.PENDING_SELL;
		}
		return isShort ? PosType.COVERED : PosType.SOLD;
	}

	public static boolean isPosition(EyeTable table) {
		return table.containsColumn(START_DATE) && table.containsColumn(END_DATE)
				&& table.containsColumn(START_TYPE) && table.containsColumn(END_TYPE);
	}
}
