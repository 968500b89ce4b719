// Stand-in for JIDE TreeMap's TreeMapSettings: the default field settings and each field's own settings.
package com.jidesoft.treemap;

import java.util.IdentityHashMap;
import java.util.Map;

public class TreeMapSettings {
	private final TreeMapFieldSettings defaults = new TreeMapFieldSettings(this, null);
	private final Map<TreeMapField, TreeMapFieldSettings> fieldSettings = new IdentityHashMap<>();
	private Runnable onChange = () -> {
	};
	private Runnable onStructureChange = () -> {
	};

	TreeMapSettings() {
		resetDefaults();
	}

	public TreeMapFieldSettings getDefaultFieldSettings() {
		return defaults;
	}

	public TreeMapFieldSettings getFieldSettings(TreeMapField field) {
		if (field == null) {
			return defaults;
		}
		return fieldSettings.computeIfAbsent(field, f -> new TreeMapFieldSettings(this, defaults));
	}

	/** Drops every field's own settings and restores the defaults. */
	public void resetToDefaults() {
		fieldSettings.clear();
		resetDefaults();
		changed(true);
	}

	public void setShowPopup(TreeMapField field, boolean showPopup) {
		getFieldSettings(field).setShowPopup(showPopup);
	}

	void listen(Runnable onChange, Runnable onStructureChange) {
		this.onChange = onChange;
		this.onStructureChange = onStructureChange;
	}

	void changed(boolean structure) {
		(structure ? onStructureChange : onChange).run();
	}

	/** No default colour map: a colouring field without one gets the model's createDefaultColorMap. */
	private void resetDefaults() {
		defaults.reset(null, AggregationFactory.SUM_AGGREGATION, OrderingFactory.LARGEST_FIRST);
	}
}
