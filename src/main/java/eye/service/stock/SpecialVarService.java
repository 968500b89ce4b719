package eye.service.stock;

import eye.NameInfo;
import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.vodel.term.TermVodel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Variables whose names the server treats specially (such as
 * override_isBacktest). A term with such a name is marked special and shows
 * what the name does as its tooltip.
 */
public class SpecialVarService extends EyeService {
	public static final String OVERRIDE_PREFIX = "override_";

	private final Map<String, String> specials = new LinkedHashMap<>();

	public SpecialVarService() {
		setGlobalService(true);
	}

	public static SpecialVarService get() {
		return ServiceUtil.requireService(SpecialVarService.class);
	}

	public void checkForSpecial(TermVodel term, String name) {
		if (name != null && getToolTipFor(name) != null) {
			term.special = true;
		}
	}

	/** what the special name does, or null if the name is not special */
	public String getToolTipFor(String name) {
		if (name == null) {
			return null;
		}
		String base = NameInfo.stripPlot(name);
		String tip = specials.get(base);
		if (tip == null && base.startsWith(OVERRIDE_PREFIX)) {
			tip = "<HTML>Overrides the setting <b>" + base.substring(OVERRIDE_PREFIX.length())
					+ "</b> of this page with the value of this variable";
		}
		return tip;
	}

	@Override
	protected void init() {
		specials.put("override_isBacktest",
				"<HTML>When true, every update of this page runs a full backtest instead of a screen");
		specials.put("admin_buy",
				"<HTML>Admin only: <i>price at date</i> of a buy entered by hand for this watchlist");
		specials.put("trade_bought", "<HTML>The date the current position was bought");
	}
}
