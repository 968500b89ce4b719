package eye.client.batch;

import eye.EyeConstants;
import eye.client.connection.ClientConnectionService;
import eye.page.stock.EyeRef;
import eye.page.stock.HasAccountPage;
import eye.page.stock.HoldingPage;
import eye.page.stock.LoginPage;
import eye.page.stock.NavService;
import eye.service.AuthService;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.vodel.page.ClientLogging;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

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

	private static final String USAGE = "usage: ClientJob <job class> <server url> <user> <password> [-filter keyword | -filterLevel level] [-start yyyy-MM-dd] [-end yyyy-MM-dd]";

	public Collector collector;
	public String account;

	private String[] batchArgs = new String[0];
	private int errors;

	public ClientJob() {
	}

	/**
	 * The batch program: {@code ClientJob <job class> <server url> <user> <password> [batch options]}, e.g. the
	 * job class eye.client.batch.capture.CaptureClientJob with the options -filter Value -start 2010-01-04.
	 * It logs in as the client does, waits for the home page, then runs the job (which exits when done).
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println(USAGE);
			System.exit(2);
		}
		ClientJob job = (ClientJob) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		ClientConnectionService.resetUrl(args[1]);
		String batchArgs = String.join(" ", Arrays.asList(args).subList(4, args.length));
		try {
			// the options are read before logging in, as the arguments are
			job.collector = job.createCollector();
			job.setBatchArgs(batchArgs);
			job.parseInto(job.createExtractor());
		} catch (UserException e) {
			System.err.println(e.getMessage());
			System.err.println(USAGE);
			System.exit(2);
		}
		ClientLogging.setupForClient();
		LoginPage login = new LoginPage();
		login.onRender = () -> new Thread(() -> HoldingPage.configureAccount(args[2], args[3]), "login").start();
		login.run();
		new Thread(() -> {
			while (!(Env.getPage() instanceof HoldingPage && Env.getPage().isRendered())) {
				PageVodel page = Env.getPage();
				if (page instanceof LoginPage && ((LoginPage) page).loginException != null) {
					// the server refused the account: the login page says why, and no batch runs
					System.err.println(((LoginPage) page).loginException.getMessage());
					System.exit(1);
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					return;
				}
			}
			Log.info("Starting batch " + job.getClass().getSimpleName() + " " + batchArgs);
			job.run(batchArgs);
		}, "batch").start();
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
		PageVodel current = Env.getPage();
		// the extractor asks the server, so not on the event thread (it shows its results on it)
		Runnable extract = () -> new Thread(() -> extractor.extract(ref, this), "extract").start();
		if (current != null && current.isRendered() && ref.getRecordId().equals(current.getRecordId())) {
			extract.run();
			return;
		}
		// the extractor works on the current page: open the record, and extract once it is shown
		HasAccountPage page = NavService.get().createPage(ref.recordType);
		page.setRecordId(ref.getRecordId());
		page.onRender = extract;
		NavService.get().goForward(page);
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
		if (!CALLED_FROM_UI) {
			// after the extractor's last step (it finishes its files once the job is done)
			int status = errors == 0 ? 0 : 1;
			SwingUtilities.invokeLater(() -> System.exit(status));
		}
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
			throw new UserException(e.getMessage(), e);
		}
	}
}
