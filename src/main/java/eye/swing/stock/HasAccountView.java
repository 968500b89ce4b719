package eye.swing.stock;

import eye.client.yaml.HasAccountDataService;
import eye.page.stock.FilterPage;
import eye.page.stock.HasAccountPage;
import eye.page.stock.NavService;
import eye.page.stock.NavTreeVodel;
import eye.service.ConnectionService;
import eye.service.ServiceEnv;
import eye.service.stock.report.EyePublisher;
import eye.service.stock.report.TableReportService;
import eye.swing.Docker;
import eye.swing.EyeDock;
import eye.swing.PageView;
import eye.swing.PageWorker;
import eye.swing.S;
import eye.swing.ServerWorker;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.widget.EyePanel;
import eye.swing.menu.EyeMenu;
import eye.swing.menu.EyeMenuItem;
import eye.util.FileUtil;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.util.swing.BrowserUtil;
import eye.vodel.FieldVodel;
import eye.vodel.Vodel;
import eye.vodel.school.HomeworkFilterPage;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import org.jdesktop.swingx.VerticalLayout;

/**
 * The view of a page of the user's account: it has the Explorer (the user's saved work) on the side, and can
 * save, delete and export its record.
 */
public abstract class HasAccountView<P extends HasAccountPage> extends PageView<P> {

	/** the dock of the page's overview, put on top by doRenderBeforeData */
	public EyeDock overviewDock;

	@Override
	protected void doNullifyFields() {
		super.doNullifyFields();
		overviewDock = null;
	}

	@Override
	protected void doRenderWithData() {
		overviewDock.setContentPane(createOverview());
	}

	/** asks the server for the page's record again (its results, its lists), unless it should not start */
	protected void updateFromServer(boolean force) {
		if (!shouldStart(force)) {
			return;
		}
		setPreparingUpdate(true);
		doWaitingForServer(new ServerWorker() {
			@Override
			protected void doInBackground() {
				HasAccountDataService.get().update(realWorker);
			}
		});
	}

	/** adds "Delete" to the menu */
	public void createDeleteMenuItem(EyeMenu menu) {
		new EyeMenuItem("Delete ", menu) {
			@Override
			public void actionPerformed(ActionEvent e) {
				deletePage();
			}
		};
	}

	/** deletes the page's record, after asking */
	protected void deletePage() {
		if (vodel.isNewRecord()) {
			ServiceEnv.report("This " + vodel.getRecordType().label() + " has not been saved, so there is nothing to delete");
			return;
		}
		int answer = JOptionPane.showConfirmDialog(S.frame,
				"<HTML>Delete <b>" + vodel.getTitle() + "</b>? This cannot be undone.", "Delete",
				JOptionPane.YES_NO_OPTION);
		if (answer == JOptionPane.YES_OPTION) {
			// not a PageWorker: going back kills this page, which cancels (interrupts) its workers
			new Thread(() -> {
				try {
					HasAccountDataService.get().delete();
				} catch (Throwable t) {
					ServiceEnv.report(t);
				}
			}, "delete").start();
		}
	}

	/** the page's summary and its fields, one under the other */
	protected EyePanel createOverview() {
		EyePanel overview = new EyePanel(new VerticalLayout(Sizes.scale(6)));
		overview.setBorder(Styles.createEmptyBorder(10, 10, 10, 10));
		SwingRenderingService service = SwingRenderingService.get();
		for (int i = 0; i < vodel.getChildCount(); i++) {
			Vodel child = vodel.getChild(i);
			boolean wanted = child == vodel.summary || child instanceof FieldVodel;
			if (wanted && child.isVisible() && service.views.find(child) != null) {
				overview.add(ensureWidget(child));
			}
		}
		return overview;
	}

	/** writes a report of the page from a template the user picks */
	public PageExporter createExporter() {
		return new PageExporter();
	}

	/** saves the page's record in the background */
	public void savePage() {
		if (!S.setEditor(null)) {
			return;
		}
		// a homework not the user's own is left to the homework's save rules (HasAccountDataService.save)
		if (vodel.browsing && !(vodel instanceof HomeworkFilterPage)) {
			ServiceEnv.report("Wait! This isn't your " + vodel.getRecordType().label()
					+ ", you can't just save it. Use Save As to create your own copy.");
			return;
		}
		String problem = vodel.validate();
		if (problem != null) {
			ServiceEnv.report(problem);
			return;
		}
		new PageWorker() {
			@Override
			protected void doInBackground() {
				HasAccountDataService.get().save();
			}

			@Override
			protected void done() {
				setTitle(null);
				// a new or renamed record shows in the Explorer and the bread crumbs
				NavService.get().maybeUpdate();
				vodel.crumbs.refresh(eye.vodel.event.VodelRefreshEvent.DATA);
			}
		};
	}

	/** the page's docker, with the Explorer on its side */
	@Override
	protected Docker createDocker() {
		Docker docker = super.createDocker();
		NavTreeVodel nav = NavService.get().ensureHome();
		// brings the Explorer up to date after a save, delete or Reload (F5) that asked for it
		NavService.get().maybeUpdate();
		JComponent explorer = SwingRenderingService.get().ensureWidget(nav);
		home = docker.west("Explorer", "lib/images/explorer.png", explorer, Sizes.MESSAGE_WIDTH);
		home.includedInExport = false;
		return docker;
	}

	/**
	 * A report of the page: the user picks a template, the page's title and overview fill it, and the result is
	 * saved in the report folder and opened.
	 */
	public class PageExporter extends EyePublisher {

		/** the template used last, else the plain one the server serves */
		@Override
		protected String getDefaultUrl() {
			String last = getSystemKey(reportType == ReportType.Backtest ? BACKTEST_LAST_KEY : SCREENER_LAST_KEY);
			return last != null ? last
					: ConnectionService.get().getAddress() + "report/" + reportType.name().toLowerCase();
		}

		public void init() {
			// a screener that has been backtested gets a backtest report, with the backtest's statistics
			FilterPage backtested = vodel instanceof FilterPage && ((FilterPage) vodel).backtest != null
					&& ((FilterPage) vodel).backtest.hasData() ? (FilterPage) vodel : null;
			reportType = backtested != null ? ReportType.Backtest : ReportType.Screener;
			init("report:" + vodel.getSimpleLabel());
			String url = JOptionPane.showInputDialog(S.frame, "Address of the report template", getDefaultUrl());
			if (StringUtil.isEmpty(url)) {
				return;
			}
			templateUrl = url.trim();
			emitSection("page", null);
			emitGlobal("title", vodel.getSimpleLabel());
			emitGlobal("description", vodel.getHtmlOverview() == null ? "" : vodel.getHtmlOverview());
			emitGlobal("date", new Date());
			if (backtested != null) {
				emitGlobal("backtest", TableReportService.get().createBacktestHighlightTimeReport(
						backtested.backtest.chart.getSource(), backtested.backtest.map.getSource(), vodel.getSimpleLabel()));
			}
			new PageWorker() {
				File file;

				@Override
				protected void doInBackground() {
					String html = generateReport();
					file = new File(getDefaultDir(), "report.html");
					FileUtil.saveFile(file.getPath(), html);
				}

				@Override
				protected void done() {
					Log.info("Report written to " + file);
					ServiceEnv.report("<HTML>The report was written to <b>" + file + "</b>");
					BrowserUtil.launch(file.toURI().toString());
				}
			};
		}
	}

}
