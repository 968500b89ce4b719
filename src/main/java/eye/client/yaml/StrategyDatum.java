/*
 * Converts strategy term trees to and from EyeData maps that are read and written as YAML. Each
 * entry maps a term name to data whose args list holds an operator name followed by children. Each
 * child is either nested data with args or value (plus optional name, tooltip and disabled), a
 * bare list, or a scalar. Loading builds terms depth first but defers every string value into the
 * values map, resolving them in updateVarRefs once the whole tree exists, then refreshes the cuz
 * tree and clears the strategy's dirty flag. Saving walks root terms the other way, collapsing
 * single-entry maps to their lone value.
 */
package eye.client.yaml;

import eye.page.stock.DataEditorPage;
import eye.page.stock.EditorPage;
import eye.page.stock.NavService;
import eye.prop.Prop;
import eye.service.ServiceEnv;
import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.util.DataEntryException;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.vodel.Vodel;
import eye.vodel.page.Env;
import eye.vodel.term.CodedValueFormatter;
import eye.vodel.term.OpService;
import eye.vodel.term.Operator;
import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.UserParseException;
import eye.vodel.term.ValueTermVodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StrategyDatum extends WidgetDatum<StrategyVodel, EyeData> {

	/**
	 * Key written when a saved term has no name; merge treats a value under this key as a plain
	 * default term.
	 */
	private static final String UNNAMED = "unnamed-term";

	// string values collected while loading, resolved in a second pass
	public Map<ValueTermVodel, String> values = new HashMap<ValueTermVodel, String>();

	/** if not null, then we use the yaml to fill in into this name */
	public String mergeName;
	
	/** if true, even if inputs are missing, we allow things to work */
	public boolean allowNulls;
	
	
	
	/**
	 * Imports one root under a new name: load sees mergeName, loads the entry into a new var root
	 * and gives its first child that name. Page and strategy are marked dirty after load because
	 * finishLoad clears the strategy's dirty flag.
	 */
	public static StrategyDatum mergeInRootTerm(final StrategyVodel vodel, EyeData data,
			String name) {
		StrategyDatum datum = new StrategyDatum();
		datum.mergeName = name;
		// An existing name aborts the import before anything is loaded.
		if (Env.get(name)!= null) {
			throw new DataEntryException("<HTML><h3>You already have imported <b>"+name+"</b></h3> Rename your version of"+name+" and any sub-terms before you re-import");
		}
		datum.load(vodel, data);
		Env.getPage().setDirty(true);
		vodel.setDirty(true);
		return datum;
	}

	/** you could get one term or many of them.  If you get one of them
	 * and that name is "" or unnamed-term, then we are good.
	 */
	public static TermVodel mergeYaml(String text) {
		
		try {
			EyeData data = EyeRecord.load(text);
			// Accepts either a bare term map or one wrapped under a strategy key, as saveTerm
			// writes it.
			if (data.get("strategy")!=null) {
				data = (EyeData) data.get("strategy");
			}
			EditorPage current = (EditorPage)Env.getPage();
			StrategyDatum datum = new StrategyDatum();
			final StrategyVodel strategy = current.strategy;
			return datum.merge(strategy, data);
		} catch (Throwable e) {
			Log.warning(e);
			String message = "Could not parse "+text;
			message = StringUtil.cutOff(message, 200);
			if( e instanceof UserException) {
				message +="\n---------Caused By--------------\n"+e.getMessage();
			}
			throw new UserParseException( message,e);
		}
	}
		
	public static void saveRootTerm(final StrategyVodel strategy, EyeData data, RootTermVodel term) {		
		new StrategyDatum().saveTerm(data, ListUtil.create(term));
	}
	
	public static void saveRootTerms(EyeData data, List<TermVodel> terms) {
		new StrategyDatum().saveTerm(data, terms);
	}	
	
	public static void saveVarAsRoot(final StrategyVodel strategy, EyeRecord record, final TermVodel var) {
		// The var is wrapped as a step child of a temporary root so that saveTerm, which skips
		// roots without children, writes it like any root.
		RootTermVodel fakeRoot = new RootTermVodel();
		fakeRoot.getChildren().addStepChild(var);
		StrategyDatum.saveRootTerm(strategy, record, fakeRoot);
	}

	/**
	 * This is designed to be able to create a server term or a few terms.
	 * prettier than JSON
	 */
	public static String toYaml(TermVodel term) {
		StrategyDatum datum = new StrategyDatum();
		// With allowNulls set, unfilled values are written as ? instead of throwing; the result is
		// a one-entry map from the term's name, or unnamed-term, to its collapsed content.
		datum.allowNulls = true;
		EyeData data = datum.doToYaml(term);
		return data.toYaml();
	}

	@Override
	public void load(StrategyVodel vodel, EyeData result) {
		
		reset();
		// A null result returns before finishLoad, so the cuz tree and dirty flag are left as they
		// were.
		if (result==null) {
			return;
		}
		for (Map.Entry entry : result.getEntries()) {
			// name of the term
			String name = (String) entry.getKey();
			if (!(entry.getValue() instanceof EyeData)) {
				throw new IllegalStateException(entry.getKey() + " should have an EyeData  not " + entry.getValue());
			}
			// the term
			EyeData data = (EyeData) entry.getValue();
			Vodel raw = Env.get(name);
			if (raw!=null && !(raw instanceof TermVodel)) {
				throw new IllegalStateException(name+" should be a term vodel rather than "+
						raw+" of type "+raw.getType());
			}
			TermVodel root = (TermVodel) raw;
			List args =  (List) data.require("args");
			// Missing var names get a new var root on the strategy; other names must already exist
			// as terms unless a merge is running.
			if (root==null && name.startsWith("var")) {
				// if we need to add a var then put it on the strategy
				root = new RootTermVodel(Ops.VAR_ROOT);
				vodel.add(root);
			} else if (mergeName!=null) {
				assert Ops.FILTER_ROOT.equals(args.get(0));
				args.set(0,Ops.VAR_ROOT.getName());
				root = new RootTermVodel(Ops.VAR_ROOT);
				vodel.add(root);
			}
			assert root != null: " No term of name "+name; // at this point we should be good
			assert args != null;
			loadCompound(root , args );
			// mergeName is cleared after the first entry, so only that entry's top term takes the
			// imported name.
			if (mergeName!= null) {
				root.getChild(0).setName(mergeName);
				mergeName = null;
			}
			
		}
		
		finishLoad(vodel);
	}

	/** 
	 * This is used when the Widget Setters or way trying to set the child of a compound term.
	 * We need to be able to set a default filter or just a term here without having it get 
	 * merged into the guts of an existing term
	 * 
	 */
	public TermVodel merge(StrategyVodel vodel, EyeData result) {
		// Clears deferred string values left from an earlier load before this merge collects its
		// own.
		reset();
		TermVodel firstVar = null;
		TermVodel answer = null;
		for (Map.Entry entry : result.getEntries()) {
			// name of the term
			String name = (String) entry.getKey();
			// Non-map values are single default terms; a named one is skipped with a report when
			// that term already has content, and a second such result raises UserParseException.
			if (!(entry.getValue() instanceof EyeData)) {
				// we are in the value
				// this has to be a default term
				if (name==null || name.equals(UNNAMED)) {
					// good
				} else {
					TermVodel maybeChild = (TermVodel) Env.get(name);
					if (maybeChild!=null && !maybeChild.isEmpty()) {
						Env.getRenderingService().report(name + " was not replaced, as it already has a value");
						continue;
					}
				}
				if (answer!=null) {
					throw new UserParseException("Got two results from parsing "+result.toPrettyString());
				}
				answer = loadSingleton(entry.getValue());
				continue;
			}
				// the term
				EyeData data = (EyeData) entry.getValue();
				
				
				TermVodel root = (TermVodel) Env.get(name);
				
				// Each entry is handled by what already exists under its name: a missing var gets
				// a new var root, an empty filter root gets its first child replaced, a filled var
				// root is left alone, another filled term is loaded as an unnamed copy, and
				// anything else becomes the result.
				if (root==null && name.startsWith("var")) {
					// if we need to add a var then put it on the strategy
					root = new RootTermVodel(Ops.VAR_ROOT);
					vodel.add(root);
					List args =  (List) data.require("args");
					loadCompound(root , args );
					if(firstVar==null) {
						// keep the first var as the default result
						firstVar = root.getChild(0);
					}
				} else if (root!=null && root.isRootTerm() && root.op == Ops.FILTER_ROOT && root.isEmpty()) {
					List args =  (List) data.require("args");
					// The filter is the second element of the root's args, after the root operator
					// name, and its own args are loaded as a detached term.
					EyeData filter = (EyeData) args.get(1);
					List filterArgs =  (List) filter.require("args");
					TermVodel filterTerm = loadCompound(filterArgs);
					root.getChild(0).replaceWith(filterTerm, true);
				} else if(root!=null && !root.isEmpty()){
					if (root.isVarRoot()) {
						// we are already there
						Env.getRenderingService().report(name + " was not replaced, as it already exists");
					} else {
						answer = loadSingleton(data);
						if (answer!=null) {
							answer.setName(null);
							// The copy is made local unless its operator sets mustBeLocal to
							// false; a null mustBeLocal also counts as local.
							if (answer.op.mustBeLocal!=Boolean.FALSE) {
								answer.setLocal(true);
							}
						}
						
					}
				} else {
					if (answer!=null) {
						throw new UserParseException("Got two results from parsing "+result.toYaml());
					}
					answer = loadSingleton(data);
				}

		}
		

		
		finishLoad(vodel);
		// An explicit result wins over the first new var, e.g. a map with one var entry and one
		// scalar returns the scalar term; with neither, null is returned.
		if (answer!=null) {
			return answer; 
		}
		if (firstVar!=null) {
			return firstVar;
		}
		
		return null;
		
	}

	@Override
	public void save(StrategyVodel vodel, EyeData result) {
		List roots = vodel.getRootTerms();
		saveTerm(result, roots);
	}
	

	private void checkForMeta(TermVodel childTerm, EyeData eval) {
		String tooltip = (String) eval.get("tooltip");
		if (tooltip != null) {
			childTerm.setToolTip(tooltip);
		}

		// Only disables; a missing or false flag leaves the term's enabled state untouched.
		boolean disabled = eval.getBoolean("disabled");
		if (disabled) {
			childTerm.setEnabled(false);
		}
	}

	/**
	 * A map with exactly one value is replaced by that value, e.g. an unnamed compound saved as
	 * {args: [op, ...]} collapses to the list, which loadSingleton reads back through its List
	 * branch.
	 */
	private Object collapse(EyeData data) {
		Collection values = data.getValues();
		if (values.size() == 1) {
			return values.iterator().next();
		} else {
			return data;
		}
	}

	private EyeData doToYaml(TermVodel term) {
		EyeData result = new EyeData();
		EyeData data = new EyeData();
		this.save(term, data);
		Object content = collapse(data);
		String name = term.getName();
		if (name==null) {
			name = UNNAMED;
		}
		result.set(name, content);

		return result;
	}

	private void finishLoad(StrategyVodel vodel) {
		updateVarRefs();
		// Var references are resolved first, so the cuz tree is rebuilt from fully populated terms
		// before the strategy is marked clean.
		updateCusTree(vodel);
		vodel.setDirty(false);

	}

	private TermVodel loadCompound( List args) {
		TermVodel v = new TermVodel();
		return loadCompound(v, args);
	}

	private TermVodel loadCompound(TermVodel v, List args) {
		String opText = (String) args.get(0);
		Operator op = OpService.get().allOperators.get(opText);
		// Unknown operator names ending in _Macro are registered through NavService as import ops;
		// any other unknown name stops the load with a UserException.
		if (op == null) {
			if (opText.endsWith("_Macro")) {
				op = NavService.get().ensureImportOp(opText);
			} else {
				throw new UserException("Uh oh, the operator " + opText + " seems to have decided to hide.",false);
			}
		}
		// Index 0 is the operator name, so children start at 1; they are built recursively and
		// attached before becomeOp sets the operator.
		for (int i = 1; i < args.size(); i++) {
			Object next = args.get(i);
			TermVodel child = loadSingleton(next);
			v.add(child);
		}
		v.becomeOp(op);
		assert v.op != null;
		return v;

	}

	private TermVodel loadSingleton(Object child) {
		TermVodel childTerm = null;
		if (child instanceof EyeData) {
			EyeData eval = (EyeData) child;
			List evalArgs = (List) eval.get("args");
			// Data with args is a compound term; otherwise value is required and a missing one
			// fails through require.
			if (evalArgs != null) {
				childTerm = loadCompound(evalArgs);
			} else {
				final Object value = eval.require("value");
				childTerm = loadValue(value);
			}
			String name = (String) eval.get("name");
			setName(childTerm, name);
			checkForMeta(childTerm, eval);
			

		} else if (child instanceof List) {
			childTerm = loadCompound((List) child);
		
			
		} else if (child instanceof String || child instanceof Number || child instanceof Date || child instanceof Boolean) {
			childTerm = loadValue(child);
		} else {
			throw new IllegalStateException("Could not process " + child
					+ " of type " + child.getClass());
		}
		// A term that ended up with a name is marked non-local.
		if (childTerm.getName()!= null) {
			childTerm.setLocal(false);
		}
		return childTerm;
		
	}

	
	private ValueTermVodel loadValue( Object value) {
		ValueTermVodel vodel = new ValueTermVodel();
		if (value instanceof String) {

			// strings are resolved later in updateVarRefs
			values.put(vodel, (String) value);
		} else {
			vodel.setValue(value,false);
		}
		assert vodel.op != null;

		return vodel;
	}

	private void reset() {
		values.clear();
	}

	/**
	 * Tooltip and disabled are written beside the body so checkForMeta restores them on load;
	 * their presence also keeps collapse from shortening the map.
	 */
	private void save(TermVodel vodel, EyeData datum) {
		if (vodel.hasCustomTooltip()) {
			datum.set("tooltip", vodel.getToolTip());
		}
		if (vodel.isTermDisabled()) {
			datum.set("disabled", true);
		}

		List children = new ArrayList();

		if (vodel instanceof ValueTermVodel) {
			saveBody((ValueTermVodel) vodel, datum);
		} else {
			saveBody(vodel, datum, children);
		}
	}

	private void saveBody(TermVodel vodel, EyeData datum, List children) {
		// Only registered terms and var roots keep their names in the output; other names are
		// dropped.
		if (vodel.isRegistered() || vodel.isVarRoot()) {
			assert vodel.getName() != null;
			datum.setName(vodel.getName());
		}
		children.add(vodel.op.getName());
		if (vodel.hasChildren()) {
			for (TermVodel child : vodel.iter()) {
				EyeData childData = new EyeData();
				save(child, childData);
				Object collapsed = collapse(childData);
				children.add(collapsed);
			}
		}
		
		datum.set("args", children);
	}



	private void saveBody(ValueTermVodel vodel, EyeData datum) {
		if (vodel.isRegistered()) {
			assert vodel.getName() != null;
			datum.setName(vodel.getName());
		}
		datum.set("value", saveServerFormat(vodel));
	}

	/**
	 * Maps each value to what the loader can read back: term references and props become their
	 * names, coded values their server value, others pass through, and null becomes ? only when
	 * allowNulls is set.
	 */
	private Object saveServerFormat(ValueTermVodel vodel) {
		Object value = vodel.getValue();
		if (value instanceof TermVodel) {
			TermVodel ref = (TermVodel) value;
			return ref.getName();
		} else if (value == null) {
			if (allowNulls) {
				return "?";
			}
			throw new UserException("<HTML> You cannot evaluate a term with <b color='red'>?</b> in it.   You need to specify the value of "+vodel.getHandle(),true);
		} else if (value instanceof Prop) {
			Prop prop = (Prop)value;
			return prop.getName();
		} else if(value instanceof CodedValueFormatter.CodedValue) {
			return ((CodedValueFormatter.CodedValue)value).getServerValue();
		} else {
		return value;	
		}
		
	}

	private void saveTerm(EyeData data, List<TermVodel> roots) {
		EyeData strategy =  (EyeData) data.get("strategy");
		// Existing strategy content is reused, so saving several batches into one data object adds
		// to the same map.
		if (strategy==null) {
			strategy = new EyeData();
			data.set("strategy", strategy);
		}
		for (TermVodel child : roots) {
			// Roots without children are skipped and never written.
			if (child.getChildCount() > 0) {
				EyeData datum = new EyeData();
				save(child, datum);
				Object content = collapse(datum);
				strategy.set(child.getName(), content);
			}
		}
	}

	private void setName(TermVodel childTerm, String name) {
		if (name != null) {
			try {
				childTerm.setName(name);
			} catch (DataEntryException e) {
				// A taken name is retried with _copy appended, recursively, e.g. trend, then
				// trend_copy, then trend_copy_copy until one is free; other entry errors are
				// rethrown.
				if (e.getMessage().contains("is already used")) {
					// the name is taken, so retry with a suffixed copy name
					setName(childTerm, name+"_copy");
				} else {
					throw e;
				}
			}

		}
	}

	/** reloads the cuz tree of a data editor page from the strategy */
	private void updateCusTree(StrategyVodel vodel) {
		EditorPage page = (EditorPage) Env.getPage();
		// Only a DataEditorPage has a cuz tree to reload; other editor pages are left alone.
		if (page instanceof DataEditorPage) {
			((DataEditorPage)page).cuz.loadFromRoot(vodel);
		}
	}

	/** resolves the collected string values once all terms have been loaded */
	private void updateVarRefs() {

		for (Map.Entry<ValueTermVodel, String> ref : values.entrySet()) {
			try {
				ValueTermVodel valueTerm = ref.getKey();
				// With several pending values, one whose term was never attached to a parent is
				// reported as undefined; a single value, such as a lone merged scalar, may stand
				// without a parent.
				if (values.size()!=1 && valueTerm.getParent()==null) {
					throw new UserException(ref.getValue()+" should be defined and is not",true);
				}
				String value = ref.getValue();
				// The string is interpreted against the now complete tree, then the operator
				// switches to the VALUE cousin for the resulting type.
				valueTerm.populateValue(value,false);
				valueTerm.op = Ops.VALUE.getCousin(valueTerm.getCurrentType());
			} catch (Exception e) {
				// Errors are reported per value and the loop continues, so one bad reference does
				// not stop the rest from resolving.
				ServiceEnv.report(e);
			}
		}

	}

}
