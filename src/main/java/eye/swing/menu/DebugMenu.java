/*
 * Builds the developer Debug menu for a page view, with items that reload or restyle the page,
 * resize the frame, flip global static flags, launch smoke tests, report memory and server state,
 * and connect to the brokerage. The constructor reads Env.getPage() once to decide which
 * page-specific items to add. Each handler runs later on the event thread, against whatever page
 * is current at that moment. saveToServer and loadFromServer point the global
 * ClientConnectionService URL at another server for one call, then restore it and the page's
 * record id in finally blocks.
 */
package eye.swing.menu;

import eye.client.batch.capture.CaptureClientJob;
import eye.client.connection.ClientConnectionService;
import eye.client.service.wizard.DataSmokeTestService;
import eye.client.service.wizard.SmokeTestBase;
import eye.client.service.wizard.UISmokeTestService;
import eye.page.folio.PortfolioPage;
import eye.page.stock.EditorDataService;
import eye.page.stock.EditorPage;
import eye.page.stock.FormulaPage;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.page.stock.StockPickPage;
import eye.page.stock.StrackPage;
import eye.page.stock.ToolTreeVodel;
import eye.service.AuthService;
import eye.service.ConnectionService;
import eye.service.ConnectionService.Flavor;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.service.integration.IBService;
import eye.service.integration.SimBrokerageService;
import eye.simclient.ImportOrdersForTsv;
import eye.swing.ColorService;
import eye.swing.LazyAction;
import eye.swing.PageView;
import eye.swing.PageWorker;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.common.graph.TimeChartView;
import eye.swing.stock.SearchDialog;
import eye.transfer.EyeRecord;
import eye.transfer.HttpConnectionService;
import eye.util.ExceptionUtil;
import eye.util.MemoryUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.util.swing.ClipboardUtil;
import eye.util.swing.ImageUtil;
import eye.vodel.page.Env;
import eye.vodel.term.TermVodel;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;
import java.util.logging.Level;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Menu of developer tools, shown for debugging accounts
 *
 */
public class DebugMenu extends EyeMenu {
		/**
		 * Menu contents are fixed when the menu is constructed, so page-specific items reflect the
		 * page shown then, not a page the user navigates to later.
		 */
		public DebugMenu(final PageView pageView) {
			// Title comes from getDebugMenuName, e.g. flavor prod and user name "dev@host" give
			// "prod-dev Debug".
			super(getDebugMenuName());

			this.setMnemonic('d');

			new EyeMenuItem("reload", this) {
				public void actionPerformed(ActionEvent event) {
					pageView.reload(false);
				}
			}.setMnemonic('r');

			new EyeMenuItem("Clear Services and Reload", this) {
				public void actionPerformed(ActionEvent e) {
					// The true flag is the only difference from the plain "reload" item above.
					pageView.reload(true);
				}
			}.setMnemonic('c');
			
			// These submenus' handlers cast the current page to EditorPage when clicked, so they
			// are offered only on these two page types.
			if (Env.getPage() instanceof PickFilterPage || Env.getPage() instanceof FormulaPage) {
				saveToOtherServer();
				loadFromOtherServer();
			}
			
			
			EyeMenuItem restyle = new EyeMenuItem("Restyle", this) {
				@Override
				public void actionPerformed(ActionEvent event) {

					try {
						// Styles are reinitialised before the ColorService is replaced, and the
						// page is reloaded last so the rebuilt page picks up both.
						Styles.init();
						ServiceUtil.replaceService(new ColorService(), true);
						pageView.reload(false);
					} catch (Exception e) {
						// actionPerformed cannot declare checked exceptions, so any failure is
						// rethrown wrapped.
						throw ExceptionUtil.wrap(e);
					}
				}

			};
			add(restyle);
			
			addMinorSeparator();
			
			
			EyeMenu menu = new EyeMenu("Resize");
			add(menu);			
			new EyeMenuItem("Resize for video", menu) {
				@Override
				public void actionPerformed(ActionEvent event){
					S.frame.setSize(new Dimension(1280,720));	
				}
			};
			
			new EyeMenuItem("Resize for default", menu) {
				@Override
				public void actionPerformed(ActionEvent event){
					S.frame.setSize(new Dimension(Sizes.PAGE_WIDTH, Sizes.PAGE_HEIGHT));	
				}
			};
			new EyeMenuItem("Resize for Blog", menu) {
				@Override
				public void actionPerformed(ActionEvent event){
					S.frame.setSize(new Dimension(1920,1080));	
				}
			};
			new EyeMenuItem("Report Size", menu) {
				@Override
				public void actionPerformed(ActionEvent event){
					// Produces text such as "width:1280Height:720", with no separator between the
					// two parts.
					ServiceEnv.report("width:" +S.frame.getWidth() + "Height:" + S.frame.getHeight());	
				}
			};

			if (Env.getPage() instanceof PortfolioPage) {
				new EyeMenuItem("import eye trades", this) {
					@Override
					public void actionPerformed(ActionEvent event) {
						ImportOrdersForTsv.importTrades();
					}
				};
				
				
				new EyeMenuItem("export trades", this) {
					@Override
					public void actionPerformed(ActionEvent event) {
						// Rechecks the page type because the current page may have changed since
						// this menu was built.
						if (!(Env.getPage() instanceof PortfolioPage)){
							ServiceEnv.report("Must do export from portfolio page");
							return;
						}
						ImportOrdersForTsv.exportTrades();
					}
				};
			
			}
			
			String label = Env.getPage().getLabel();
			// The assert only runs with assertions enabled; a null label would otherwise fail on
			// contains.
			assert label  != null;
			if (label.contains("Operator 101")){
				new EyeMenuItem("Regenerate example", this) {
					@Override
					public void actionPerformed(ActionEvent e) {
						regenExample();
					}
				};
			}

			EyeMenuItem prettyHtml = new EyeMenuItem ("Toggle HTML prettyPrint", this) {
				@Override
				public void actionPerformed(ActionEvent event) {
					try {
						// Flips a global static flag, so it affects every later HTML rendering,
						// not just this page.
						TermVodel.USE_HTML_PRETTY_PRINT = !TermVodel.USE_HTML_PRETTY_PRINT;
					}
					catch (Throwable e){
						Env.getRenderingService().report(e);
					}

				}
			};
			add(prettyHtml);
			
			toggleSuper = new EyeMenuItem("Set super-admin to true", this) {
				@Override
				public void actionPerformed(ActionEvent event) {
					// The label always names the next state, so it reads the opposite of the
					// current mode; the initial text assumes the mode starts false.
					AuthService.get().superAdminMode = !AuthService.get().superAdminMode;
					NavService.get().updateWithNotify("Super Admin mode is now " +  AuthService.get().superAdminMode);
					toggleSuper.setText("Set super-admin to "+ !AuthService.get().superAdminMode);
				}
			};

			new EyeMenuItem("Allow all formulas as import", this) {
				@Override
				public void actionPerformed(ActionEvent event) {
					// One-way switch: the flag is only ever set to true here, and the reload(true)
					// rebuilds the tool tree with it.
					ToolTreeVodel.INCLUDE_INTERNAL_FORMULAS = true;
					Env.getPage().reload(true);
				}
			};

			new EyeMenuItem("Capture Backtest", this) {
				@Override
				public void actionPerformed(ActionEvent event) {
					ImageUtil.clear();
					// The capture logger is raised to CONFIG before the job starts so the job's
					// own logging is emitted.
					Log.setLevel("capture", Level.CONFIG);
					new eye.client.batch.capture.CaptureClientJob().debug();
				}
			};

			new EyeMenuItem("Test Messages", null, this) {
				@Override
				public void actionPerformed(ActionEvent event) {
					TestMessages.test();
				}
			};
			

			new EyeMenuItem("Current code being tested", "F2", this) {
				@Override
				public void actionPerformed(ActionEvent event) {
					currentCode();
				}
			};
			
			new EyeMenuItem("report on server status", this) {
				@Override
				public void actionPerformed(ActionEvent event) {
					// The HTTP request runs in doInBackground so the status call stays off the
					// event thread; the result is reported from there.
					new PageWorker(){
						String results;						
						@Override
						protected void doInBackground() {
							results = ClientConnectionService.get().getHtml("AdminControl/checkStatus");							
							ServiceEnv.report(results);							
						}						
					};
				}
			};
			
			
			EyeMenuItem reportMemory = new EyeMenuItem("report memory", this) {
				@Override
				public void actionPerformed(ActionEvent event) {

					// Spins until the weak reference is cleared, which shows at least one
					// collection actually ran before memory is measured; it loops for as long as
					// the object stays reachable.
					Object obj = new Object();
					WeakReference ref = new WeakReference<Object>(obj);
					obj = null;
					while (ref.get() != null) {
						System.gc();
					}

					// now get the report
					String accum = MemoryUtil.memoryReport("<br>");
					Log.info(MemoryUtil.memoryReport("\n "));
					// The report is handed to a LazyAction with 1000 rather than shown
					// immediately.
					new LazyAction(1000) {
						public void run() {
							ServiceEnv.report("<HTML>" + accum.toString());
						}
					};
				}
			};			
			

			
			addSeparator();
			
			new EyeMenuItem("Launch UI Test", this) {
				@Override
				public void actionPerformed(ActionEvent event) {
					SmokeTestBase.launch(UISmokeTestService.class);
				}
			};
			
			new EyeMenuItem("Reload UI Test Data", this) {
				@Override
				public void actionPerformed(ActionEvent event) {
					// Removing the registered global service forces launch to build a fresh one,
					// which reloads the test data.
					ServiceUtil.removeGlobalService(UISmokeTestService.class);
					Log.info("Removed original smoke test");
					SmokeTestBase.launch(UISmokeTestService.class);
				}
			};			
			new EyeMenuItem("Launch Data Test", this) {
				@Override
				public void actionPerformed(ActionEvent event) {
					SmokeTestBase.launch(DataSmokeTestService.class);
				}
			};
			

			EyeMenuItem ibConnect = new EyeMenuItem("Connect to IB", this) {
				@Override
				public void actionPerformed(ActionEvent event) {
					try {
						// Puts a fixed string on the system clipboard; connect is then called only
						// when IBService reports ready, otherwise only a log line is written.
						String contents = "<ib-password>";
						Transferable transferable = new StringSelection(contents);
						Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, null);
						IBService ib = IBService.get();
						Log.config("start ib", "brokerage");
						if (ib.isReady()) {
							Log.config("IB connect again", "brokerage");
							ib.connect();
						} else {
							Log.config("IB is not started", "brokerage");
						}
					}
					catch (Throwable e){
						Env.getRenderingService().report(e);
					}

				}
			};
			add(ibConnect);

			addMinorSeparator();			
			
			new EyeMenuItem("Add Memory Monitor", this) {
				@Override
				public void actionPerformed(ActionEvent event) {
					// Monitor is started with an interval argument of 60000.
					MemoryUtil.addMemoryMonitor(60000L);
				}
			};
			
			// reportMemory was created earlier but is added here, so it appears after the memory
			// monitor item.
			add(reportMemory);		
			addMinorSeparator();	
			
			new EyeMenuItem("<HTML>Toggle Market <br>(null->true->false->null)", this) {
				@Override
				public void actionPerformed(ActionEvent event){
					// Three-state cycle, e.g. null becomes true, true becomes false, false becomes
					// null; null is tested first so the Boolean unboxing in the next branch cannot
					// fail.
					if (SimBrokerageService.OVERRIDE_MARKET_IS_OPEN == null) {
						SimBrokerageService.OVERRIDE_MARKET_IS_OPEN = true;
						ServiceEnv.report("Market Override set to open");
					} else if (SimBrokerageService.OVERRIDE_MARKET_IS_OPEN){
						SimBrokerageService.OVERRIDE_MARKET_IS_OPEN = false;
						ServiceEnv.report("Market Override set to closed");
					} else {
						SimBrokerageService.OVERRIDE_MARKET_IS_OPEN = null;
						ServiceEnv.report("Market Override removed");
					}
				}
			};

			if (Env.getPage() instanceof PickFilterPage  || Env.getPage() instanceof StockPickPage) {
				new EyeMenuItem("Toggle Results Inset Menu", this) {
					@Override
					public void actionPerformed(ActionEvent event){
						TimeChartView.SUPRESS_LOWER_PANEL = !TimeChartView.SUPRESS_LOWER_PANEL;
						ServiceEnv.report("Supress lower panel is now :" + TimeChartView.SUPRESS_LOWER_PANEL);
					}
				};
			}	
			
			if (Env.getPage() instanceof PickFilterPage || Env.getPage() instanceof StrackPage) {
				addMinorSeparator();
				new EyeMenuItem("Copy Id to clipboard", this) {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The type is checked again at click time and the matching id is copied: a
						// ticker for StrackPage, the record id for PickFilterPage.
						if (Env.getPage() instanceof StrackPage) {
							StrackPage page = (StrackPage) Env.getPage();
							ClipboardUtil.copyToClipboard(page.getTicker());
							ServiceEnv.report("Copied " + page.getTicker() + " to clipboard");
						} else if (Env.getPage() instanceof PickFilterPage) {
							PickFilterPage page = (PickFilterPage) Env.getPage();
							// Appending "" turns the record id into a string for the clipboard.
							ClipboardUtil.copyToClipboard(page.getRecordId()+"");
							ServiceEnv.report("Copied " + page.getRecordId() + " to clipboard");							
						}
					}
				};
			}
		}
	
	private static void currentCode() {
		new SearchDialog().display();
	}

	private static String getDebugMenuName() {
		Flavor flavor = Env.getConnectionService().getFlavor();
		// Keeps the part of the user name before "@", e.g. "dev@host" becomes "dev".
		String user = StringUtil.getPrefix(ConnectionService.get().getUserName(),"@"); 
		return flavor.name()+ "-" + user + " Debug";
	}
	
	static int mod = 2;

	/**
	 * Held in a field so the anonymous handler can rewrite its own label.
	 */
	EyeMenuItem toggleSuper;
	IBService ib;
	
	/**
	 * Production and testing each offer a new copy and an update; localhost offers only a new
	 * copy.
	 */
	protected void saveToOtherServer() {
		EyeMenu menu= new EyeMenu("Save to other");
		String prodUrl = "https://server.example/tow/prod/"; 
		String testUrl = "https://server.example/tow/testing/";
		String localUrl = "http://localhost:9080/";
		new EyeMenuItem("Save New Copy to Production", null, menu) {
			@Override
			public void actionPerformed(ActionEvent event){
				saveToServer(prodUrl,Flavor.prod, true);
			}			
		};
		
		new EyeMenuItem("Update to  Production", null, menu) {
			@Override
			public void actionPerformed(ActionEvent event){
				saveToServer(prodUrl,Flavor.prod, false);
			}			
		};		
		
		new EyeMenuItem("Save New Copy to Testing", null, menu) {
			@Override
			public void actionPerformed(ActionEvent event){
				saveToServer(testUrl,Flavor.testing, true);
			}			
		};		
		
		new EyeMenuItem("Update to Testing", null, menu) {
			@Override
			public void actionPerformed(ActionEvent event){
				saveToServer(testUrl,Flavor.testing, false);
			}			
		};

		new EyeMenuItem("Save New Copy to Local Host", null, menu) {
			@Override
			public void actionPerformed(ActionEvent event){
				saveToServer(localUrl,Flavor.localhost, true);
			}			
		};		
		
		
		add(menu);
	}
	
	/**
	 * Requires a saved, clean EditorPage, else throws UserException before touching the URL. With
	 * wipeId the id is removed from the update record so the target creates a new record;
	 * otherwise an id remembered in page meta under "meta-page-id-<flavor>" (e.g.
	 * "meta-page-id-prod") is reused. After a save with no remembered id, the returned id is
	 * stored under that key so later updates target the same remote record.
	 */
	protected void saveToServer(String path, Flavor flavor, boolean wipeId){
		EditorPage page = (EditorPage) Env.getPage();
		String playUrl = ClientConnectionService.PLAY_URL;
		if (page.isNewRecord()) {
			throw new UserException("Must save your strategy locally first", true) ;
		}
		if (page.isDirty()){
			throw new UserException("Must have a clean strategy before saving non-locally", true );
		} 
		Long recordId = page.getRecordId();
		
		try {
			// Set before the remote save and not reset here.
			HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = true;
			
			EyeRecord update = EditorDataService.get().createUpdateRecord();
			
			String key = "meta-page-id-"+ flavor.name();
			String metaId = (String) page.getMeta(key); 
			
			if (wipeId){
				// The local id is taken from the update record (0 if absent) so finally can
				// restore it after the save.
				recordId = update.get("id",0L);
				update.remove("id");
			} 
			else if (metaId != null) {				
				update.setId(Long.parseLong(metaId));
				Log.info("Using id " + metaId + " for saving to "+ flavor);
			} 

			// Global switch: every request until the finally block goes to the other server.
			ClientConnectionService.resetUrl(path);
			EyeRecord response = EditorDataService.get().doSave(update);
			String newMeta = response.getId() + "";
			// When an id was remembered, the server is expected to echo the same id back.
			assert metaId == null || newMeta.equals(metaId);
			if (metaId == null) page.setMeta(key, newMeta);
			
			ServiceEnv.report("Saved " + page.getLabel());
		}
		finally {
			// finally restores the local URL and record id even if the save throws, so later local
			// saves do not go to the remote server.
			page.setRecordId(recordId);
			ClientConnectionService.resetUrl(playUrl);
			if (recordId > 0) page.setRecordId(recordId);
		}
	
	}
	
	
	private void loadFromOtherServer() {
		EyeMenu menu= new EyeMenu("load from other");
		String prodUrl = "https://server.example/tow/prod/"; 
		String testUrl = "https://server.example/tow/testing/"; 
		
		new EyeMenuItem("load from Production", null, menu) {
			@Override
			public void actionPerformed(ActionEvent event){
				loadFromServer(prodUrl, Flavor.prod);
			}			
		};
		
		new EyeMenuItem("load from Testing", null, menu) {
			@Override
			public void actionPerformed(ActionEvent event){
				loadFromServer(testUrl, Flavor.testing);
			}			
		};
		
		add(menu);
	}
	
	/**
	 * Same preconditions as saveToServer; reloads the page while the URL points at the other
	 * server, then restores the local URL and, if positive, the local record id.
	 */
	private void loadFromServer(String path, Flavor flavor) {
		EditorPage page = (EditorPage) Env.getPage();
		String playUrl = ClientConnectionService.PLAY_URL;
		
		if (page.isNewRecord()) {
			throw new UserException("Must save your strategy locally first", true) ;
		}
		if (page.isDirty()){
			throw new UserException("Must have a clean strategy before saving non-locally", true );
		} 
		Long recordId = page.getRecordId();
		
		try {
			HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = true;

			ClientConnectionService.resetUrl(path);
			page.reload();			
			ServiceEnv.report("loaded " + page.getLabel());
		}
		finally {
			ClientConnectionService.resetUrl(playUrl);
			if (recordId > 0) page.setRecordId(recordId);
		}		
	}
	
	
	
	/**
	 * Rewrites the example table in the page description with the pretty-printed "filter" term,
	 * creating a white table when the description has none.
	 */
	private void regenExample(){
		
		PickFilterPage page = (PickFilterPage) Env.getPage();
		
		// clear out old example
		String description = page.summary.description.getValue();
		Document d = Jsoup.parse(description);
		Elements tables = d.getElementsByTag("table");
		// The description is expected to contain at most one table; only the first is rewritten.
		assert tables.size()<2; 
		Element table = null;
		if (tables.size() > 0){
			table= tables.first();
		}
		else {
			table = d.body().appendElement("table").attr("bgcolor", "white");
		}
		
		
		// Pretty printing is forced on only around toPrettyString and is left false afterwards,
		// whatever its earlier value.
		TermVodel.USE_HTML_PRETTY_PRINT = true;
		
		
		table.addClass("example");
		table.attr("style", "background:#fafafa;padding:3px;border:1px solid #cccccc");
		String updated = "<tr><td>" + Env.require("filter").toPrettyString() + "</tr></td>";
		// html() replaces the table's entire contents, which clears the old example.
		table.html(updated);
		String updatedDesc = d.body().html();
		// Only the body's inner HTML is stored, so Jsoup's added html and head wrapper is not
		// written back.
		page.summary.description.setValue(updatedDesc, true);

		TermVodel.USE_HTML_PRETTY_PRINT = false;
	}

}
