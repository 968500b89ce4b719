/*
 * Builds the start panel shown as a welcome screen: a centred title over a grid of hyperlink-style
 * buttons that open pages through NavService, the explorer frame or an import dialog. The
 * constructor first adds the title to a vertical panel, then points `content` at a MigLayout panel
 * so every later button lands in that grid. The shared constraint `c` is used up by each
 * `addButton` call and then replaced, so a `newline`, `growY` or `spanX` set just before a call
 * affects only that button. Which buttons appear depends on whether the signed-in user is a
 * student, a professor or neither. The portfolio button starts hidden, and `configureBrokerage`
 * shows it or leaves it hidden from the brokerage connection state; it also re-registers itself to
 * run again when the connection changes.
 */
package eye.swing.stock;

import com.jidesoft.swing.PartialLineBorder;

import eye.client.service.stock.EqClientAuthService;
import eye.page.folio.PortfolioPage;
import eye.page.stock.AccountPage;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.page.stock.ResearchPage;
import eye.service.integration.BrokerageService;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.TickerService;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.Styles.Fonts;
import eye.swing.SwingRenderingService;
import eye.swing.common.TickerField;
import eye.swing.pick.HoldingView;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeType;
import eye.util.swing.ImageUtil;
import eye.vodel.school.CoursePage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.VerticalLayout;

public class WelcomeView extends EyePanel {
	/**
	 * Grid constraint for the next button only; `addButton` replaces it after each use, so set any
	 * options right before the call they are meant for.
	 */
	CC c = new CC();
	private EyePanel content;

	public BrokerageButton brokerageButton;
	JLabel label;
	public EyeButton portfolio;

	public WelcomeView () {
		setLayout(new BorderLayout());
		content = new EyePanel(new VerticalLayout());

		// Wrapping the vertical panel and putting it at NORTH keeps it at its preferred height
		// instead of stretching to fill the view.
		add(new EyePanel(content), BorderLayout.NORTH);

		setUI(ColorService.editorUI.copy());
		// Must run while `content` is still the vertical panel, so the title sits above the button
		// grid rather than inside it.
		createLabel();
		c = new CC();
		c.growX();
		
		EyePanel wantTo = new EyePanel(new MigLayout());
		content.add(wantTo);
		// From here on `content` is the MigLayout grid, and every helper below adds into it.
		content = wantTo;
		c = new CC();
		// Students get homework and the explorer, professors get course creation and course work
		// without the explorer, and every other user gets trade import and the explorer.
		if (EqClientAuthService.get ().isStudent ()) {


			EyeButton workOnHomework = new EyeButton("Work On Homework") {
				@Override
				public void actionPerformed (ActionEvent e) {
					doAssignment();

				}
			};

			addButton(workOnHomework, "course.png");
			addExplorer();


		} else if (EqClientAuthService.get ().isProfessor) {
			EyeButton createSection = new EyeButton("Create Course") {

				@Override
				public void actionPerformed (ActionEvent arg0) {
					NavService.get().goForward(new CoursePage());
				}
			};

			addButton(createSection, "plus210.png");


			EyeButton workOnHomework = new EyeButton("Work on Course") {
				@Override
				public void actionPerformed (ActionEvent e) {
					doAssignment();

				}
			};

			workOnHomework.setToolTipText("This will take you to your most recently modified course");

			addButton(workOnHomework, "course.png");
		}

		else {
			EyeButton importStocks = new EyeButton("Import Trades") {
				@Override
				public void actionPerformed (ActionEvent e) {
					new ImportStockDialog().display();
				}
			};

			addButton(importStocks, "import-stocks.png");

			addExplorer();

		}

		
		
		// Added for every role but hidden; only `configureBrokerage` can make it visible.
		addPortfolioAnalysis();



		// These go onto the screener button's constraint, starting a new row that also grows
		// vertically.
		c.newline();
		c.growY();
		

		EyeButton createScreener = new EyeButton("Create Stock Screener") {
			@Override
			public void actionPerformed (ActionEvent e) {
				PickFilterPage page = new PickFilterPage();
				NavService.get().goForward(page);

			}
		};

		addButton(createScreener, "pickFilter.png");
		
		// Adds the chart row with its own fresh constraint, so `c` is still clean for the account
		// button.
		research();
		c.newline();
		EyeButton account = new EyeButton("Account Settings") {
			@Override
			public void actionPerformed (ActionEvent e) {
				NavService.get().goForward(new AccountPage());

			}
		};

		addButton(account, "account");
		// Must come after `addPortfolioAnalysis`, because `configureBrokerage` reads `portfolio`
		// and would fail on a null field.
		createBrokerageButton();


	}

	public void createBrokerageButton () {
		brokerageButton = new BrokerageButton();
		// Lets the brokerage button span the grid row; the null icon makes `addButton` skip
		// setting an icon.
		c.spanX();
		addButton(brokerageButton, null);


		configureBrokerage();

	}
	public void createLabel() {
		Border border = new PartialLineBorder(java.awt.Color.gray, 1, 2);
		label = new JLabel("Welcome to Equities Lab");
		label.setBorder(border);
		label.setForeground(ColorService.decorative);
		label.setHorizontalTextPosition(JLabel.CENTER);
		label.setHorizontalAlignment(JLabel.CENTER);
		
		label.setFont(Fonts.subSectionLabel);
		content.add(label);


	}


	/**
	 * Re-syncs the brokerage button and portfolio visibility when the view is shown again.
	 */
	public void doRestore () {
		configureBrokerage();
	}

	protected void research () {
		// Picking a ticker reports a loading message, then builds an editable ResearchPage for
		// that ticker inside a LazyAction and navigates forward to it.
		TickerField tickerBox = new TickerField(null, false) {

			@Override
			public void addTicker (final TickerService.Ticker ticker) {
				SwingRenderingService.get().report("Loading " + ticker.getCompany() + "...");
				new LazyAction(true) {
					@Override
					public void run () {
						ResearchPage p = new ResearchPage();
						p.readOnlyTicker = false;
						p.setTicker(ticker.getId());

						NavService.get().goForward(p);

					}
				};
			}

		};
		
		tickerBox.setColumns(8);
		
		
		

		
		EyeButton learn = new EyeButton("Chart Stock:") {
			@Override
			public void actionPerformed (ActionEvent e) {
				// The button does not navigate itself; it only moves focus to the ticker box,
				// where a pick triggers `addTicker`.
				tickerBox.requestFocus();
				
				
			}
		};
		
		
		// `addButton` styles the button and adds it to the grid, but `group.add(learn)` below
		// moves it into the group, since a Swing component has only one parent.
		addButton(learn, "stockPick.png");
		
			
		 tickerBox.setFont(Fonts.subSectionLabel);
		 tickerBox.getLabel().setFont(Fonts.subSectionLabel);
		 tickerBox.getTextField().setFont(Fonts.subSectionLabel);
		 
		 EyePanel group = new MigPanel ();
		 group.add(learn);
		 group.add(tickerBox);
		 
		 
		 content.add(group, new CC());

	}



	

	

	private void addButton(EyeButton button, String icon) {
		if(icon!=null)
			button.setIcon(ImageUtil.getScaledIcon(icon,30, 30));
		button.setHorizontalAlignment(SwingConstants.LEFT);
		button.setFont(Fonts.subSectionLabel);
		button.setForeground(ColorService.hyperlink);
		button.setButtonStyle(EyeButton.HYPERLINK_STYLE);
		
		button.setBorder(Styles.createEmptyBorder(10, 30, 10, 0));
		
		content.add(button, c);
		// Fresh constraint so options set for this button do not leak into the next one.
		c = new CC(); //restart it

	}

	private void addExplorer () {
			EyeButton openExplorer = new EyeButton("Open Explorer") {
				@Override
				public void actionPerformed (ActionEvent e) {
					S.docker.showFrame("Explorer");
				}
			};

			addButton(openExplorer,  "explorer.png");
		}

	private void addPortfolioAnalysis () {
		 portfolio = new EyeButton("Portfolio Analysis") {
			 @Override
			 public void actionPerformed (ActionEvent e) {
				 // Opens the portfolio page under the brokerage service's portfolio name.
				 String label = BrokerageService.get().getPortName();
				 NavService.get().goForward(new PortfolioPage(label));

			 }
		 };
		 addButton(portfolio, "analysis-icon");
		 portfolio.setVisible(false);

	 }

	

	/**
	 * Refreshes the brokerage button, and for a simulated brokerage shows the portfolio button
	 * only while it is connected; other services leave its visibility unchanged.
	 */
	private void configureBrokerage() {
		BrokerageService service = BrokerageService.get();
		brokerageButton.configure();

		if (service instanceof SimBrokerageService) {

			portfolio.setVisible(service.isConnected());
		}
		
		if (service != null) {
			// Replaces any earlier callback; the reconfigure runs later through LazyAction and
			// only while the root view is a HoldingView.
			service.onConnectChanged = ()->

			new LazyAction() {

				@Override
				public void run () {
					if (S.root instanceof HoldingView)
						configureBrokerage();

				}
			};
		}
	}

	
	/**
	 * Looks up the user's course load nodes; with none it shows an HTML message pointing to
	 * Account Settings, otherwise it navigates to the first node in the returned list.
	 */
	private void doAssignment() {
		List<LoadTreeVodel.LoadNode> nodes = NavService.get().getMyLoadNodes(EyeType.course);
		if (nodes.size() == 0) {
			report("<HTML>You must join a course before you can work on homework. <br>Go to your <b color=blue>Account Settings</b> to join your course");
			return;
		}

		
		NavService.get().goForward(nodes.get(0));

	}


}
