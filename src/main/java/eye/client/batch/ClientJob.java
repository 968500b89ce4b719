package eye.client.batch;

import eye.EyeConstants;
import eye.page.stock.EyeRef;
import eye.service.AuthService;
import eye.util.ExceptionUtil;
import eye.util.logging.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

/**
 * A batch run: the collector gathers records, then one extractor per record
 * loads it and writes its output under {@link #getPathForExtraction}. The
 * batch arguments (args4j options such as -start, -end, -filter) go to the
 * collector and to each extractor.
 */
public abstract class ClientJob {

	public static boolean CALLED_FROM_UI;

	public Collector collector;
	public String account;

	private String[] batchArgs = new String[0];
	private int errors;

	public ClientJob() {
	}

	public abstract Collector createCollector();

	public abstract Extractor createExtractor();

	/** the next record goes to a new extractor; when none is left the job is done */
	public void extractNext() {
		EyeRef ref = collector.next();
		if (ref == null) {
			done();
			return;
		}
		Extractor extractor = createExtractor();
		parseInto(extractor);
		Log.config("Extracting " + ref, "capture");
		extractor.extract(ref, this);
	}

	public String getPathForExtraction(EyeRef ref) {
		String owner = ref.recordAccount != null ? ref.recordAccount : account;
		return EyeConstants.getEqDir() + File.separator + "batch" + File.separator + owner + File.separator
				+ ref.getRecordId();
	}

	/** logs the failure and goes on with the next record */
	public void handleException(Extractor extractor, Throwable e) {
		errors++;
		Log.severe("Extraction failed for " + extractor.path, e);
		extractNext();
	}

	/** true when the record was extracted before (its summary exists) */
	public boolean isCached(EyeRef ref) {
		return new File(getPathForExtraction(ref), "summary.yyml").exists();
	}

	/** runs the whole batch */
	public void run(String args) {
		setup();
		setBatchArgs(args);
		collector.gatherCandidates(this);
		extractNext();
	}

	public void setBatchArgs(String args) {
		batchArgs = args == null || args.trim().isEmpty() ? new String[0] : args.trim().split("\\s+");
		parseInto(collector);
	}

	protected void done() {
		Log.info("Batch finished with " + errors + " errors");
	}

	protected void setup() {
		collector = createCollector();
		account = AuthService.get().getUserName();
		errors = 0;
	}

	/** hands the bean the arguments of the options it declares */
	private void parseInto(Object bean) {
		Set<String> names = new HashSet<>();
		for (Class<?> c = bean.getClass(); c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				Option option = f.getAnnotation(Option.class);
				if (option != null) {
					names.add(option.name());
				}
			}
		}
		List<String> mine = new ArrayList<>();
		for (int i = 0; i < batchArgs.length; i++) {
			if (names.contains(batchArgs[i])) {
				mine.add(batchArgs[i]);
				if (i + 1 < batchArgs.length) {
					mine.add(batchArgs[++i]);
				}
			}
		}
		try {
			new CmdLineParser(bean).parseArgument(mine);
		} catch (CmdLineException e) {
			throw ExceptionUtil.wrap(e);
		}
	}
}
