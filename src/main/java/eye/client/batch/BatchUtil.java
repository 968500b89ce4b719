package eye.client.batch;

import eye.client.yaml.HasAccountDataService;
import eye.transfer.EyeRecord;
import eye.util.FileUtil;
import eye.util.logging.Log;
import eye.vodel.service.RenderingService;

import java.io.File;
import java.util.Date;
import java.util.function.Predicate;

/**
 * Runs the backtest of the current page for a batch job, or loads it from the
 * job's cache.
 */
public class BatchUtil {

	/**
	 * Loads the backtest (from the cache file when it exists, otherwise from
	 * the server over [start, end], then caches it), shows it on the page, and
	 * then calls onLoaded on the rendering thread.
	 */
	public static void populateBacktest(Extractor extractor, Date start, Date end, ClientJob job, File cache,
			Predicate<EyeRecord> onLoaded) {
		HasAccountDataService data = HasAccountDataService.get();
		EyeRecord record;
		if (cache.exists()) {
			Log.config("Using cached backtest " + cache, "capture");
			record = EyeRecord.load(cache);
		} else {
			EyeRecord request = data.createBacktestUpdateRecord();
			request.set("startDate", start);
			request.set("endDate", end);
			record = data.requestBacktest(request);
			FileUtil.save(cache, record.toYaml());
		}
		data.populateFields(record);
		RenderingService.get().runOnRenderingThread(() -> {
			try {
				onLoaded.test(record);
			} catch (Throwable e) {
				job.handleException(extractor, e);
			}
		}, false);
	}
}
