/*
 * Builds the File menu for an account-backed page view, choosing its items from the concrete view
 * class and the current page. Save, Save as, Open and New are added only for some view types, and
 * stock pick views get none of them; Reload, Display Id and Exit are added for every view. Other
 * items are added only for homework, pick filter, trading model, formula, watchlist or course
 * pages. Delete is added later, in doRenderWithData, and only when the page is not being browsed.
 * Many actions read the live page from Env.getPage() when clicked, not when the menu is built.
 */
package eye.swing.stock;

import eye.page.stock.FormulaPage;
import eye.page.stock.HasAccountPage;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.page.stock.TradingModelPage;
import eye.page.stock.WatchlistPage;
import eye.service.AuthService;
import eye.service.ConnectionService;
import eye.service.ServiceEnv;
import eye.swing.LazyAction;
import eye.swing.PageWorker;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.fx.FxWebView;
import eye.swing.menu.EyeMenuItem;
import eye.swing.pick.PickFilterView;
import eye.swing.pick.WatchlistView;
import eye.swing.school.HomeworkFilterView;
import eye.swing.strack.StockPickView;
import eye.swing.strack.TradingModelView;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.transfer.HtmlRepresenter;
import eye.util.UserException;
import eye.util.collection.MapUtil;
import eye.util.swing.BrowserUtil;
import eye.util.swing.ClipboardUtil;
import eye.vodel.common.TextAreaVodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.school.CoursePage;
import eye.vodel.school.HomeworkFilterPage;
import eye.vodel.service.RenderingService;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

@SuppressWarnings("serial")
public class EyeFileMenu extends HasAccountMenu {

	protected final String target, imageUrl;
	PageVodel testRestore;

	public EyeFileMenu(HasAccountView pageView, EyeType dataType) {
		super("File");
		// The icon name is the type's enum name with ".png" appended, and target holds the type's
		// display label.
		imageUrl = dataType.name() + ".png";
		target = dataType.label();
		if (pageView instanceof HomeworkFilterView || pageView instanceof AccountView) {
			createSave();
		} else if (pageView instanceof StockPickView) {
			// no save, open or new items for stock picks
		} else {
			createSave();
			if (pageView instanceof TradingModelView
					|| pageView instanceof PickFilterView
					|| pageView instanceof FormulaView
					|| pageView instanceof WatchlistView) {
				createSaveAs();
			}
			createLoad();
			createNew();
		}
		createReload();
		// Offered only on homework pages that are not being browsed.
		if (pageView instanceof HomeworkFilterView && Env.getPage().browsing==false) {
			add(new EyeMenuItem("Add Step by Step Instructions", this) {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					HomeworkFilterPage page = (HomeworkFilterPage) Env.getPage();
					TextAreaVodel description = page.summary.description;
					if (description.getValue().contains("walkthrough.doc"))
						throw new UserException("You already have a google doc walkthrough link in your homework, you can only have one. " +
								"Edit your Overview to remove the current one first", false);
					// YES opens the template copy in a browser and then goes on to ask for the
					// URL. NO skips the browser and still asks. Only CANCEL stops; closing the
					// dialog returns CLOSED_OPTION, which also goes on.
					int answer = JOptionPane.showConfirmDialog(null,
							"Do you want to create a new document from our template?");

					if (answer == JOptionPane.YES_OPTION) {
						BrowserUtil.launch("https://docs.google.com/document/d/TEMPLATE_DOCUMENT_ID/copy");
					} else if (answer == JOptionPane.CANCEL_OPTION) {
						return;
					}
					String shared = JOptionPane.showInputDialog(null,
							"Paste Google Doc Shared URL");
					// showInputDialog returns null when the user cancels it.
					if (shared==null) throw new UserException("Must provide a valid google doc link", false);
					
					int edit = shared.indexOf("edit?");
					if (edit==-1) throw new UserException(shared + " is not a valid google doc link", false);
					String url = shared.substring(0, shared.indexOf("?"));
					url = url.replace("docs.google.com", "walkthrough.docs.google.com");
					url = "<a href=\""+url+"\">Step by Step Instructions </a>";
					description.setValue(description.getValue()+url, true);
				}

			});
		}
		this.addSeparator();

		if (pageView instanceof PickFilterView
				|| pageView instanceof TradingModelView) {
			createRestore();
		}

		if (Env.getPage() instanceof WatchlistPage
				|| Env.getPage() instanceof TradingModelPage
				|| Env.getPage() instanceof PickFilterPage
				|| Env.getPage() instanceof FormulaPage
				|| Env.getPage() instanceof CoursePage) {
			// The link text is the record type's URL-safe label, a dash, the record id and
			// "-link"; for a label L and id 42 that is "L-42-link". It is reported and also copied
			// to the clipboard.
			add(new EyeMenuItem("Generate Internal Link", this) {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					String idText = Env.getPage().getRecordId() + "";
					EyeType type = Env.getPage().getRecordType();
					String link = type.getUrlSafeLabel()+"-"+idText+"-link";
					ServiceEnv.report(link);
					ClipboardUtil.copyToClipboard(link);
				}
				
			});
		}
		
		add(new EyeMenuItem("Display Id", this) {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				String idText = Env.getPage().getRecordId() + "";
				ServiceEnv.report(Env.getPage().getLabel() + " id:" + idText);
				ClipboardUtil.copyToClipboard(idText);
			}
			
		});

		if (pageView instanceof FormulaView) {
			add(new EyeMenuItem("Show Formula Uses", this) {

				@Override
				public void actionPerformed(ActionEvent e) {
					PageVodel formulaPageVodel = Env.getPage();
					AuthService.get();
					// Non-admin users may list uses only for formulas they are not browsing.
					if (formulaPageVodel.browsing == true && !AuthService.isAdminUser()) {
						ServiceEnv.report("Sorry, you can only see the uses of a formula you own");
						return;
					}
					
					// doInBackground does the server lookup, and done then shows the result; the
					// two share the uses field.
					new PageWorker() {
						EyeTable uses;
						@Override
						protected void doInBackground()  {
							if(Env.getPage().isNewRecord()){
								ServiceEnv.report("If you haven't saved your formula, there will be no uses of it!");
								return;}
							else{
								// Asks the server for the uses of this record id and requires a
								// "macro-uses" table in the reply.
								uses = (EyeTable) ConnectionService.get().get("AdminContentControl/findFormulaUses",
										MapUtil.create("id", Env.getPage().getRecordId() + "")).
										require("macro-uses");
							}
						}
						@Override
						protected void done() {
							// nothing was looked up for an unsaved formula
							if (uses == null) {
								return;
							}
							// An empty table gets a message; otherwise the table is shown as HTML
							// in a balloon sized at 80% of the frame's width and 70% of its
							// height.
							if (uses.size() == 0) {
								ServiceEnv.report("This formula is not used anywhere");
							} else {
								FxWebView view = new FxWebView();

								HtmlRepresenter rep = new HtmlRepresenter();
								rep.append(uses);
								view.setHtml(rep.toHtml());
								view.showInBalloon(Sizes.getFrameWidth(.8), Sizes.getFrameHeight(.7));
							}
						}
					};
				}
			});
		}

		addExit();
	}

	@Override
	public void doRenderWithData() {
		boolean imported = isImported();
		setMnemonic('f');

		// Browsed pages get no Delete item.
		if (!imported) {
			createDelete();
		}
	}

	protected void addExit() {
		EyeMenuItem item = new EyeMenuItem("Exit") {

			public void actionPerformed(ActionEvent e) {
				// Ends the JVM at once, without the canLeavePage check that New goes through.
				System.exit(0);
			}
		};
		this.add(item);
	}

	protected void createDelete() {
		getPageView().createDeleteMenuItem(this);
	}

	protected void createLoad() {
		// Items built with this menu passed in, as here, are not added to it by hand in this
		// class.
		new EyeMenuItem("Open ", "control O", this) {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Shows the home frame now, and again through a LazyAction built with 300.
					doOpen();
					new LazyAction(300) {
						@Override
						public void run() {
							doOpen();
						}
					};
				}
		};
	}

	protected void createNew() {
		new EyeMenuItem("New ", null, this) {
			public void actionPerformed(ActionEvent e) {
				// The load runs only through canLeavePage's callback. The cast picks the Long
				// overload of load, so it is called with no record id.
				RenderingService.get().canLeavePage(() -> Env.getPage().load((Long) null));
			}
		};
	}

	protected void createSave() {
		new EyeMenuItem("Save ", "control S", this) {

			public void actionPerformed(ActionEvent e) {
				getPageView().savePage();

			}
		};
	}

	protected void createSaveAs() {
		new EyeMenuItem("Save as ", "control alt S", this) {
			// The cast needs an EditorView; the constructor calls this only for trading model,
			// pick filter, formula and watchlist views.
			public void actionPerformed(ActionEvent e) {
				((EditorView) getPageView()).savePageAs();
			}
		};
	}

	protected boolean isImported() {
		boolean imported = false;
		// Pages that are not HasAccountPage always count as not imported.
		if (Env.getPage() instanceof HasAccountPage) {
			// imported is true if file came from the content control browser
			imported = ((HasAccountPage) Env.getPage()).browsing;
		}
		return imported;
	}

	private void createReload() {
		new EyeMenuItem("Reload ", "F5", this) {
			public void actionPerformed(ActionEvent e) {
				// Sets NavService's needsUpdate flag before the view reloads.
				NavService.get().needsUpdate = true;
				getPageView().reload(false);
			}
		};
	}

	private void createRestore() {
		new EyeMenuItem("Restore autosave", this) {

			@Override
			public void actionPerformed(ActionEvent e) {
				new AutosaveDialog().display();
			}
		};
	}

	private void doOpen() {
		// Open shows the page view's home frame in the docker rather than opening a dialog here.
		S.docker.showFrame(getPageView().home);
	}

}
