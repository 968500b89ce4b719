/*
 * Abstract Swing page for a record that belongs to an account, holding a summary, an owner-account
 * box, a wizard and a security note. createVodel builds these, with configureAccount creating the
 * account box, and then adds a breadcrumb back to the holding page. onLoadRecord sets browsing
 * when the record's owner is not the logged-in account and the user is not in super admin mode,
 * and getTitle reflects that state. conf installs a mock auth service when no UI is used. doRun
 * turns run failures into either a login page or an emergency report plus navigation home.
 */
package eye.page.stock;

import eye.EyeInfo;
import eye.EyeOptions;
import eye.client.service.stock.EqClientAuthService;
import eye.client.service.stock.MockEqClientAuthService;
import eye.page.SwingPage;
import eye.service.AuthService;
import eye.service.ServiceUtil;
import eye.swing.SwingRenderingService;
import eye.transfer.FetchService;
import eye.util.ExceptionUtil;
import eye.util.LoginEx;
import eye.util.logging.Log;
import eye.vodel.common.StringVodel;
import eye.vodel.common.TextBoxVodel;
import eye.vodel.common.screen.PageLinkVodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.service.RenderingService;
import eye.vodel.term.PageSummaryVodel;

/**
 * 
 * Page with summary, possible breadcrumb contents in the history if it is
 * itself a breakdown of another record.
 * 
 * 
 */
public abstract class HasAccountPage<GSummary extends PageSummaryVodel>
		extends SwingPage {

	/**
	 * Null until configureAccount runs from createVodel, so getOwnerAccount, setRecordAccount and
	 * onNewRecord need createVodel to have run first.
	 */
	private StringVodel recordAccount;

	public GSummary summary;

	public EqWizard wizard;

	public SecNoteVodel secNote;

	/**
	 * Because the label starts as "New", the summary fallback in getLabel applies only if the
	 * label is later set to null.
	 */
	public HasAccountPage() {
		setLabel("New");
	}

	/**
	 * marks the home page to be updated when it is next reloaded
	 */
	public void accountNeedsReload() {
		// Does nothing when NavService is not ready yet.
		if (ServiceUtil.isReady(NavService.class)) {
			NavService.get().getHome().updateOnReload = true;
		}
	}

	@Override
	public void doRestore() {
		super.doRestore();
		// make sure nav is up to date when coming back to this page
		NavService.get().maybeUpdate();
	}

	public void doUpdateChildPage(HasAccountPage page) {

	}

	/**
	 * falls back to the summary label box when no label has been set
	 * 
	 */
	@Override
	public String getLabel() {
		// Returns the stored label unless it is null and a summary label box exists; in that case
		// the box's value is used.
		String myLabel = super.getLabel();
		if (myLabel == null && summary != null && summary.labelBox != null) {
			myLabel = summary.labelBox.getValue();
		} else {
			myLabel = super.getLabel();
		}
		return myLabel;
	}

	public String getOwnerAccount() {
		return recordAccount.getValue();
	}

	@Override
	public String getTitle() {
		// Browsing takes precedence over super admin mode when choosing the title prefix.
		if (browsing) {
			return "<HTML><B>Browse</b> " + super.getTitle() + "</HTML>";
		} else if (AuthService.get().superAdminMode) {
			return "<HTML><B>Super Admin </b> " + super.getTitle() + "</HTML>";
		} else {
			return super.getTitle();
		}
	}

	public boolean isHomeFor(PageVodel vodel) {
		return false;
	}

	@Override
	public void onLoadRecord() {
		assert EqClientAuthService.get().isReady();
		assert EqClientAuthService.get().myAccount != null : EqClientAuthService
				.get().hashCode()
				+ " Auth service instance must load my acount";
		EqClientAuthService authService = EqClientAuthService.get();
		assert recordAccount.getValue() != null;
		assert authService.myAccount != null;
		// Super admins never browse; any other user browses whenever the record's account differs
		// from their own account's recordName.
		browsing = !recordAccount.getValue().equals(
				authService.myAccount.recordName)
				&& !authService.superAdminMode;
		super.onLoadRecord();

	}

	@Override
	public final HasAccountPage reload(boolean clearServices) {
		// The wizard is carried over to the reloaded page instance.
		HasAccountPage reload = (HasAccountPage) super.reload(clearServices);
		reload.wizard = wizard;
		return reload;
	}

	public void setRecordAccount(String account) {
		recordAccount.setValue(account, false);
	}

	public boolean shouldSave() {
		return true;
	}

	@Override
	protected void conf(Env env, Mode mode) {
		super.conf(env, mode);
		// Pages run without a UI get the mock auth service in place of the real one.
		if (!mode.useUi) {
			env.ensureService(MockEqClientAuthService.class);
		} else {
			env.ensureService(EqClientAuthService.class);
		}
		env.ensureService(FetchService.class);
		env.ensureService(NavService.class);
	}

	protected void configureAccount() {
		recordAccount = add(new TextBoxVodel("recordAccount"));
	}

	protected abstract GSummary createSummary();

	@Override
	protected void createVodel() {
		summary = createSummary();
		if (summary != null) {
			add(summary);
		}
		configureAccount();
		secNote = add(new SecNoteVodel());
		// Runs after configureAccount and the summary are created.
		fixBreadcrumbs();
	}

	/**
	 * wraps any exceptions into a generic error report instead of failing
	 * 
	 */
	@Override
	protected void doRun() {
		try {
			assert !isRendered();
			assert isLive();
			super.doRun();
		} catch (LoginEx ex) {
			Env.get().logOut(true);
			LoginPage login = new LoginPage();
			login.loginException = ex;
			login.run();
		} catch (Throwable ex) {
			// In testing, any other failure is rethrown wrapped instead of being handled.
			if (EyeInfo.TESTING) {
				throw ExceptionUtil.wrap(ex);
			}
			Log.severe(ex);
			// On local host, when LOG_OUT_ON_ERROR is off, the full exception is reported and the
			// user is sent home. The flag is raised around killPage and goHome and cleared
			// afterwards. Otherwise the user sees a generic message, is logged out and gets a
			// login page.
			if (!EyeOptions.LOG_OUT_ON_ERROR
					&& Env.getConnectionService().isLocalHost()) { // local host
				SwingRenderingService.get().emergencyReport(ex);
				// send back to the home page
				EyeOptions.LOG_OUT_ON_ERROR = true;
				Env.get().killPage();
				NavService.get().goHome();
				EyeOptions.LOG_OUT_ON_ERROR = false;
			} else {
				RenderingService.get().emergencyReport(
						"Sorry, we ran into an odd situation, so please login again");
				Env.get().logOut(true);
				LoginPage login = new LoginPage();
				login.run();
			}
		}
	}

	protected void fixBreadcrumbs() {
		// Adds a crumb only when none exist, and never on the holding page itself; the link is
		// labelled with the account's record label when one is available.
		if (crumbs.getChildCount() == 0) {
			if (!(this instanceof HoldingPage)) {
				HoldingPage p = new HoldingPage();
				if (EqClientAuthService.get() != null &&
						EqClientAuthService.get().myAccount != null  &&
						EqClientAuthService.get().myAccount.recordLabel != null) {
					p.setLabel(EqClientAuthService.get().myAccount.recordLabel);
				}
				crumbs.add(new PageLinkVodel(p));
			}
		}
	}

	@Override
	protected void onNewRecord() {
		if (summary != null) {
			// A new record copies the page label into the summary and takes the current user as
			// its owning account.
			summary.labelBox.setValue(getLabel(), false);
		}
		recordAccount.setValue(AuthService.get().getUserName(), false);
	}

}
