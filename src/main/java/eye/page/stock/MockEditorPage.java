/*
 * An editor page for tests that runs with mock auth, connection, navigation and rendering
 * services, synchronous service calls and no scaffold or breadcrumbs. Its strategy holds one
 * RootTermVodel, and getStrategyYaml turns the edited strategy into YAML through a StrategyDatum.
 */
package eye.page.stock;

import eye.client.service.stock.MockEqClientAuthService;
import eye.client.yaml.StrategyDatum;
import eye.prop.EditorPropService;
import eye.prop.MorningstarPropService;
import eye.service.EyeService;
import eye.service.MockConnectionService;
import eye.service.ServiceUtil;
import eye.swing.Sizes;
import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;
import eye.util.logging.LogConfig;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.service.MockRenderingService;
import eye.vodel.term.PageSummaryVodel;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;

public class MockEditorPage extends EditorPage {
	static {
		// make sure before any services (which will setup their own logs too)
		LogConfig.standardSetup("./test-result/log");
		// Sizes are set up for server use, so this page can run without a display.
		Sizes.setupForServer();
	}

	public StrategyDatum datum;
	public RootTermVodel mockRoot;

	/**
	 * Closes any open services and turns off async service calls, so each test starts fresh and
	 * runs step by step.
	 */
	public MockEditorPage() {
		ServiceUtil.ensureClosed();
		ServiceUtil.setUseClientEnv(true);
		EyeService.USE_ASYNC = false;
		mode = PageVodel.Mode.mock;
		setName("Mock Editor Page");
	}

	/**
	 * The control tree's initData does nothing, so no tool data is loaded.
	 */
	@Override
	public ToolTreeVodel ensureControlTree() {
		return new ToolTreeVodel() {
			@Override
			public void initData() {
			}
		};
	}

	@Override
	public EyeType getRecordType() {
		return EyeType.tradingModel;
	}

	public StrategyVodel getStrategy() {
		return strategy;
	}

	/**
	 * Needs createStrategy to have run, since datum is created there. The saved record must hold a
	 * "strategy" entry of type EyeData, or require fails.
	 */
	public String getStrategyYaml() {
		EyeRecord r = new EyeRecord();
		datum.save(strategy, r);
		return ((EyeData) r.require("strategy")).toYaml();
	}

	/**
	 * Mock services are registered before super.conf so the parent finds them already in place.
	 * MockNavService is added only when no NavService exists yet, and prop lazy init is turned off
	 * so properties are ready at once.
	 */
	@Override
	protected void conf(Env env, PageVodel.Mode mode) {
		env.ensureService(MockEqClientAuthService.class);
		env.ensureService(MockConnectionService.class);
		if (env.getService(NavService.class) == null) {
			env.ensureService(MockNavService.class);
		}
		env.ensureService(MockRenderingService.class);
		EditorPropService propService = env
				.ensureService(MorningstarPropService.class);
		propService.useLazyInit = false;
		super.conf(env, mode);
	}

	@Override
	protected void createScaffold() {
	}

	@Override
	protected void createStrategy() {
		strategy = new StrategyVodel();
		add(strategy);
		datum = new StrategyDatum();
		mockRoot = new RootTermVodel();
		strategy.add(mockRoot);
	}

	@Override
	protected PageSummaryVodel createSummary() {
		return new PageSummaryVodel("Mock Page");
	}

	@Override
	protected void fixBreadcrumbs() {
	}
}
