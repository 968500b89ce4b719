/*
 * Builds the client's "Window" menu. Each item is an anonymous EyeMenuItem subclass that attaches
 * itself to this menu or a submenu through its constructor, and its actionPerformed calls shared
 * static services such as S.docker, Sizes, Env and NavService. Layout and font-scale changes are
 * passed as callbacks to Env.getPage().canLeavePage rather than run directly. Which items exist
 * depends on the page view passed in, the root view and admin status, so the menu's contents are
 * fixed when it is constructed. Locale items switch the JVM default locale and then reset the
 * number and date utilities.
 */
package eye.swing.menu;

import com.sun.javafx.runtime.VersionInfo;

import eye.EyeConstants;
import eye.EyeInfo;
import eye.page.museum.vis.EquitiesLab;
import eye.page.stock.DataEditorPage;
import eye.page.stock.NavService;
import eye.service.AuthService;
import eye.service.ServiceEnv;
import eye.swing.ColorService;
import eye.swing.EyeDock;
import eye.swing.PageView;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.SwingRenderingService;
import eye.swing.pick.HoldingView;
import eye.swing.pick.PickFilterView;
import eye.swing.stock.EditorView;
import eye.transfer.DiskCacheService;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.NumberUtil;
import eye.util.logging.Log;
import eye.util.swing.BrowserUtil;
import eye.vodel.page.ClientLogging;
import eye.vodel.page.Env;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.JOptionPane;

public class EyeWindowMenu extends EyeMenu {

	public EyeWindowMenu(final PageView pageView) {
		super("Window");
		setMnemonic('w');
		
		// Resets the dock layout and persists it with save, then clears custom colours and sets
		// the user scale to 0f, the same value "Font reset" uses.
		new EyeMenuItem("Reset view", this) {
			@Override
			public void actionPerformed(final ActionEvent e) {
				Env.getPage().canLeavePage(() -> {
									S.docker.resetToDefault();
									S.docker.save();
									ColorService.get().clearColors();
									Sizes.setUserScale(0f);
								});
			}
		};
		new EyeMenuItem("Refresh Explorer", null, this) {
			@Override
			public void actionPerformed(final ActionEvent event) {
				NavService.get().updateWithNotify("Refreshed Explorer");
			}
		};
		new EyeMenuItem("About", this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The message holds the version block from getVersionInfo and the log directory,
				// plus the program arguments only when EquitiesLab.ARGS has been set.
				String st = getVersionInfo() + "\nLog:"
						+ Log.loggingDir.getAbsolutePath() + "\n";
				if (EquitiesLab.ARGS != null) {
					st += "\nprogram args:" + Arrays.toString(EquitiesLab.ARGS);
				}
				JOptionPane.showMessageDialog(S.root, st, "About",
						JOptionPane.INFORMATION_MESSAGE);
			}
		};

		// Only editor views get the "Go to" submenu, and it is placed between About and Help.
		if (pageView instanceof EditorView) {
			addNav((EditorView) pageView, this);
		}

		// show help
		new EyeMenuItem("Help", "F1", this) {
			@Override
			public void actionPerformed(final ActionEvent event) {
				// A plain F1 or click with no modifiers shows help for the showing auto-hide
				// frame, or for the active frame if none is showing. A null event or any modifier
				// key falls through to general help.
				if ((event != null) && (event.getModifiers() == 0)) {
					final String str = S.docker.mgr.getAutohideShowingFrame();
					if (str != null) {
						S.docker.showHelp((EyeDock) S.docker.mgr.getFrame(str));
					} else {
						S.docker.showHelp(S.docker.getActiveFrame());
					}
				} else {
					S.docker.showHelp();
				}
			}
		};

		new EyeMenuItem("Clear Cache", this) {
			@Override
			public void actionPerformed(final ActionEvent event) {
				// actionPerformed cannot declare checked exceptions, so failures are wrapped and
				// rethrown unchecked.
				try {
					DiskCacheService.get().clear();
				} catch (final Exception e) {
					throw ExceptionUtil.wrap(e);
				}
			}
		};

		new EyeMenuItem("Show Logs", this) {
			@Override
			public void actionPerformed(final ActionEvent event) {
				try {
					String dirPath = EyeConstants.getEqDir() + "/logs/";
					BrowserUtil.openDir(dirPath);
				} catch (final Exception e) {
					throw ExceptionUtil.wrap(e);
				}
			}
		};
		new EyeMenuItem("Clear Logs", this) {
			@Override
			public void actionPerformed(final ActionEvent event) {
				try {
					ClientLogging.clearClientLogs();
				} catch (final Exception e) {
					throw ExceptionUtil.wrap(e);
				}
			}
		};
		addSeparator();

		AuthService.get();
		// The font items are added only for holding or pick-filter root views, or for admin users.
		if (S.root instanceof HoldingView || S.root instanceof PickFilterView || AuthService.isAdminUser()) {

			new EyeMenuItem("Font +", this) {
				@Override
				public void actionPerformed(final ActionEvent e) {
					Env.getPage().canLeavePage(() -> {
						// For example, if Sizes.scale(1f) returns 1.25, the new user scale is 1.5.
						// There is no upper bound.
						float scale = Sizes.scale(1f) + .25f;
						Sizes.setUserScale(scale);
					});
				}
			};

			new EyeMenuItem("Font -", this) {
				@Override
				public void actionPerformed(final ActionEvent e) {
					Env.getPage().canLeavePage(new Runnable() {
						// This field is computed when the Runnable is created, at click time, not
						// when canLeavePage runs it. run clamps it to at least 0.25, so a current
						// scale of 0.4 gives 0.15, which becomes 0.25.
						float scale = Sizes.scale(1f) - .25f;

						public void run() {
							scale = Math.max(scale, .25f);
							Sizes.setUserScale(scale);
						}
					});
				}
			};

			new EyeMenuItem("Font reset", this) {
				@Override
				public void actionPerformed(final ActionEvent e) {
					Env.getPage().canLeavePage(() -> Sizes.setUserScale(0f));
				}
			};
		}
		final EyeMenu menu = new EyeMenu("Number/Date Format");
		add(menu);
		new EyeMenuItem("USA/UK/Canada(English)", menu) {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// setDefault changes the locale for the whole JVM. NumberUtil and DateUtil are
				// reset only afterwards, so anything they rebuild uses the new locale.
				Locale.setDefault(Locale.US);
				ServiceEnv.report("<HTML> Date and Number Format is '1,000.00'\"");
				NumberUtil.reset();
				DateUtil.reset();
			}
		};

		new EyeMenuItem("Germany/France/Spain/Canada(French)", menu) {
			@Override
			public void actionPerformed(final ActionEvent e) {
				Locale.setDefault(Locale.GERMANY);
				ServiceEnv.report("<HTML> Date and Number Format is '1.000,00'");
				NumberUtil.reset();
				DateUtil.reset();
			}
		};
	}
	
	/**
	 * The JavaFX lookup catches Throwable so that a runtime without JavaFX classes still gets a
	 * version string, ending in a warning and returning early instead.
	 */
	public static String getVersionInfo() {

		String data = "Equities Lab, version " + EyeConstants.VERSION + "\n"
				+ "updated " + EyeInfo.getTimeClock() + "\n" + "Java: "
				+ System.getProperty("java.version") + "\n" + "Vender:"
				+ System.getProperty("java.vendor") + "\n";
		final String javaFx;
		try {
			javaFx = "Java FX: " + VersionInfo.getRuntimeVersion();
		} catch (final Throwable throwable) {
			return data + "WARNING! no javaFX! " + throwable.getMessage();
		}
		data += javaFx;
		return data;
	}

	/**
	 * The label offers the opposite of the current state. While auto-adjust is suppressed, it
	 * offers letting results grow taller.
	 */
	void updateToogleResizeText(final EyeMenuItem toggle) {
		if (SwingRenderingService.get().isSupressAutoAdjust()) {
			toggle.setText("Allow Results to grow taller");
		} else {
			toggle.setText("Use Fixed Height Tabs");
		}
	}

	/**
	 * Adds the "Go to" submenu to the given menu, followed by a separator. Tab cycling calls
	 * focusOnNext with true for next and false for previous.
	 */
	private void addNav(final EditorView pageView, final EyeMenu window) {
		
		final EyeMenu navigate = new EyeMenu("Go to");
		window.add(navigate);
		window.addSeparator();
		
		new EyeMenuItem("Next Tab", "alt RIGHT", navigate) {
			@Override
			public void actionPerformed(final ActionEvent event) {
				S.docker.focusOnNext(true);
			}
		};
		new EyeMenuItem("Previous Tab", "alt LEFT", navigate) {
			@Override
			public void actionPerformed(final ActionEvent event) {
				S.docker.focusOnNext(false);
			}
		};
		
		new EyeMenuItem("Tab by Name", "alt T ", navigate) {
			@Override
			public void actionPerformed(final ActionEvent event) {
				new TabSearch();
			}
		};
		
		// Bottom and Top tab shortcuts exist only when the view's vodel is a DataEditorPage.
		if (pageView.vodel instanceof DataEditorPage) {

			new EyeMenuItem("Bottom Tab", "alt DOWN", navigate) {
				@Override
				public void actionPerformed(final ActionEvent event) {
					S.docker.showFrame("Tools");
				}
			};

			new EyeMenuItem("Top Tab", "alt UP", navigate) {
				@Override
				public void actionPerformed(final ActionEvent event) {
					// Tries the Editor, Buy, Overview and Welcome frames in that order and shows
					// the first that exists. If none exists, nothing happens.
					EyeDock d = (EyeDock) S.docker.mgr.getFrame("Editor");
					d = d == null ? (EyeDock) S.docker.mgr.getFrame("Buy") : d;
					d = d == null ? (EyeDock) S.docker.mgr.getFrame("Overview") : d;
					d = d == null ? (EyeDock) S.docker.mgr.getFrame("Welcome") : d;
					if (d != null) {
						S.docker.showFrame(d);
					}
				}
			};
		}
	}

}
