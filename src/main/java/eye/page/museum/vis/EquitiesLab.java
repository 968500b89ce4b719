/*
 * Starts the client. main stores the arguments, takes the first one as the play URL, and turns on
 * the TradeKing login from an argument or a system property. It then sets up client logging and a
 * default uncaught exception handler, and runs a HoldingPage. launchNewCopy starts a second JVM
 * with fixed VM options, this class as main, the same arguments and the same classpath, so it
 * depends on ARGS set by main. The handler sorts each uncaught throwable into dropped, logged, or
 * reported to the user or to the admin.
 */
package eye.page.museum.vis;

import eye.client.connection.ClientConnectionService;
import eye.page.stock.HoldingPage;
import eye.page.stock.LoginPage;
import eye.service.AuthService;
import eye.service.ServiceEnv;
import eye.util.ExceptionUtil;
import eye.util.Interupt;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.vodel.page.ClientLogging;
import eye.vodel.page.Env;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Entry point to the Equities Lab -the main client.
 * 
 * @see ClientConnectionService
 */
public class EquitiesLab extends HoldingPage {

	/**
	 * Set by main. If launchNewCopy is called before that, the null array fails when it is added
	 * to the command.
	 */
	public static String[] ARGS;

	public static void launchNewCopy() {
		String vm = "-noverify  -Xshare:off  -Xms30m -Xmx512m -ea   -Dawt.useSystemAAFontSettings=on   -Dswing.aatext=true -XX:-OmitStackTraceInFastThrow  -Dswing.defaultlaf=de.javasoft.plaf.synthetica.SyntheticaBlueLightLookAndFeel";
		// Builds the path to the running JVM's own java binary, so the copy runs on the same
		// runtime.
		String jvm = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String classpath = System.getProperty("java.class.path");
		// Set up the process entries
		List<String> command = new ArrayList<String>();
		command.add(jvm);
		command.addAll(Arrays.asList(vm.split(" ")));
		command.add(EquitiesLab.class.getName());
		command.addAll(Arrays.asList(ARGS));
		ProcessBuilder processBuilder = new ProcessBuilder(command);

		// Set up the environment
		final Map<String, String> environment = processBuilder.environment();
		// The classpath reaches the child through the CLASSPATH environment variable, since the
		// command has no -cp option.
		environment.put("CLASSPATH", classpath);

		// start the process
		try {
			// The child is started and not waited for. A failure to start is only logged.
			processBuilder.start();
		} catch (IOException e) {
			Log.severe(e);
		}

	}

	public static void main(String[] args) {
		ARGS = args;
		// Any first argument becomes the play URL. For example, args ["tradeking"] set the URL to
		// "tradeking" and also turn on TradeKing.
		if (args.length > 0) {
			ClientConnectionService.PLAY_URL = args[0];
		}
		if (args.length > 0) {
			for (String arg : args) {
				if ("tradeking".equals(arg)) {
					LoginPage.USE_TRADE_KING = true;
					break;
				}
			}
		}
		ClientLogging.setupForClient();
		// The property defaults to "optional". Only the exact value "default" turns TradeKing on,
		// and no value turns it off.
		Object tradeKingLogin = System.getProperty("tradeking.login", "optional");
		if (tradeKingLogin.equals("default")) {
			LoginPage.USE_TRADE_KING = true;
		}
		RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
		List<String> arguments = runtimeMxBean.getInputArguments();
		Log.info("Starting client with vm args:" + arguments + "\n" + Locale.getDefault().getDisplayName() + ", "
				+ TimeZone.getDefault().getDisplayName());
		// Installed before the page runs, so uncaught errors from the run reach the handler.
		Thread.setDefaultUncaughtExceptionHandler(new EyeUncaughtExceptionHandler());
		
		HoldingPage page = new HoldingPage();
		page.run();

	}

	private final static class EyeUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
		@Override
		public void uncaughtException(Thread t, Throwable ex) {
			try {
				// An Interupt thrown directly is treated as control flow and is only logged at
				// config level.
				if (ex instanceof Interupt) {
					Log.config(ex, "control.flow");
					return;
				}
				Throwable cause = ex.getCause();
				// An Interupt wrapped one level deep goes to the admin report instead.
				if (cause instanceof Interupt) {
					ServiceEnv.adminReport(cause);
					return;
				}
				Log.info("Entered uncaught exception handler", "control.flow");
				// we are near an endpoint, so retrieve the original cause
				// may find original exception if was a senseless rethrow
				Throwable rootCause = ExceptionUtil.getRootCause(ex);
				// A root cause that is an UnsupportedOperationException mentioning TRANSLUCENT is
				// dropped without any log.
				if (rootCause instanceof UnsupportedOperationException && StringUtil
						.safeContains(rootCause.getMessage(), "TRANSLUCENT")) {
					return;
				} else if (ex.getMessage() != null && ex.getMessage().contains(
						"component must be showing on the screen to determine its location")) {
					// When config logging is on, the full exception is logged. Otherwise only its
					// message is logged at info.
					if (Log.isConfig("control.flow")) {
						Log.config(ex, "control.flow");
						return;
					}
					Log.info(ex.getMessage(), "control.flow");
					return;
				} else if (!Env.get().getService(AuthService.class).isReady()) {
					Log.warning(ex);

				} else if (ex instanceof UserException) {
					ServiceEnv.report(ex);
				} else {
					ServiceEnv.adminReport(ex);
				}
			} catch (Throwable e) {
				// If sorting the error throws, the original exception is reported to the user.
				ServiceEnv.report(ex);
			}
		}
	}
}
