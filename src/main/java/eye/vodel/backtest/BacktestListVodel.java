package eye.vodel.backtest;

import eye.vodel.common.TableVodel;

/**
 * The user's backtests run in the background: status and label of each, from the backtest service.
 */
public class BacktestListVodel extends TableVodel {

	public BacktestListVodel() {
		setLocal(true);
		setName("backtests");
		saved = false;
	}
}
