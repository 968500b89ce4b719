/*
 * Builds the searchable tree of items the user drags into an editor: property nodes grouped under
 * one node per category, operator nodes, and formula nodes copied from the home screen. The
 * constructor sets the tooltip and search hint, then calls initData. initData adds properties at
 * once, while the operator and formula loads are deferred through NavService.addPending. Operator,
 * property and variable nodes extend ToolNode, and the operator and property nodes take their
 * display style from getPropStyle. updateFormulas drops the top-level macro nodes, queues a fresh
 * formula copy and fires a data refresh.
 */
package eye.page.stock;

import eye.prop.OpType;
import eye.prop.Prop;
import eye.prop.PropLookupService;
import eye.swing.LazyAction;
import eye.transfer.EyeType;
import eye.util.NamedMap;
import eye.util.ObjectUtil;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.term.MinionOp;
import eye.vodel.term.OpService;
import eye.vodel.term.Operator;
import eye.vodel.term.TermVodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ToolTreeVodel extends ControlTreeVodel {

	public ToolTreeVodel() {
		setToolTip("<h2>Drag items into your editor.</h2>"
				+ "<b>Properties </b><br/>"
				+ "Properties pertain to a security. Many are items that you would find on or balance sheet or ticker summary. For example <pre>"
				+ "  Close, EPS_1Q, or Sales_1Q. " + "</pre>"
				+ "<b>Operators</b><br/>Operators allow you to create powerful expressions from your properties. For example <pre>"
				+ "  Close > Open\n" + "  classify as Dairy Products " + "</pre>");
		this.searchHint = "Search for operators/properties";

		initData();
	}

	/**
	 * The Operator check wins first: an institutional operator gets institutionalOp and a plain
	 * one gets op. For any other prop, the institutional flag alone picks institutionalProperty
	 * over property.
	 */
	private static Style getPropStyle(Prop target) {
		if (target instanceof Operator) {
			if (target.isInstitutional) {
				return Style.institutionalOp;
			}
			return Style.op;
		} else if (target.isInstitutional){
			return Style.institutionalProperty;
		}
		return Style.property;
	}

	public void addOps() {
		// The whole operator load, including the sort and the node adds, runs as one pending task
		// rather than during construction.
		NavService.get().addPending(() -> {
		new LazyAction(1000) {
			@Override
			public void run() {
				NavService.get().associateOpsWithExamples();
			}

			@Override
			public String toString() {
				return "associateOpsWithExamples";
			};
		};

		List<Operator> ops = OpService.get().getOpList();

		// The first key is commonness with the arguments swapped (b before a). On a tie, labels
		// are split by whether their first character is a letter, and only labels that agree on
		// that are compared directly. subSequence(0, 1) needs every label to be non-empty.
		Collections.sort(ops, (a, b) -> {
		   int check = ObjectUtil.compare(b.frequency.isCommon(), a.frequency.isCommon());
		   if (check==0){
			   boolean isAlphaA = StringUtils.isAlpha(a.getLabel().subSequence(0, 1));
			   boolean isAlphaB = StringUtils.isAlpha(b.getLabel().subSequence(0, 1));
			   if (isAlphaA == isAlphaB) {
				   return ObjectUtil.compare( a.getLabel(), b.getLabel());
			   } else {
				   return ObjectUtil.compare(isAlphaA, isAlphaB);
			   }
		   } else {
			   return check;
		   }
		});

		// Hidden operators and MinionOp instances get no node; every other operator is attached
		// directly under root.
		for (Operator op : ops) {
			if (op.isHidden()) {
				continue;
			}

			if (op instanceof MinionOp) {
				continue;
			}
			addOp(op, root);

		}
		});
	}

	public void addProps() {
		// Keyed by category name, so every prop sharing a category name lands under the single
		// node that the first such prop created.
		HashMap<String, ControlNode> catMap = new HashMap<>();
		NamedMap<Prop> map = PropLookupService.get().getProps(OpType.wildcardOp);
		assert map.getSize() > 0;

		List<Prop> sorted = new ArrayList<>();
		for (Prop target : map) {
			if (target.isHidden()) {
				continue;
			}

			sorted.add(target);
		}


		for (Prop target : map) {
			if (target.isHidden()) {
				continue;
			}
			Prop.PropCat cat = target.category;

			ControlNode propNode = new PropNode(target);
			if (cat != null) {
				ControlNode parent = catMap.get(cat.getName());
				if (parent == null) {
					// The search hook captures the target of the prop that created this category
					// node, so only that prop's keywords feed the category's search text.
					parent = new ControlNode(Style.propertyRoot, cat.getLabel(), cat.getLabel(), cat.getDescription()) {
						@Override
						protected void addToSearchText(StringBuilder primary) {
							if (target.keywords!=null) {
								primary.append(" ").append(target.keywords);
							}
						}
					};
					parent.setType(EyeType.Prop);
					catMap.put(cat.getName(), parent);
					addNode(parent);
				}
				parent.add(propNode);
			} else {
				// A prop with no category sits at the top level beside the category nodes.
				addNode(propNode);
			}
		}
	}

	public void initData() {
		addProps();
		addOps();
		addFormulas();
	}

	public void updateFormulas() {
		// root.remove(i) shifts the next child down into index i, so the decrement makes the loop
		// examine that shifted child too.
		for (int i = 0; i < root.getChildCount(); i++) {
			ControlNode child = root.getChildAt(i);
			if (EyeType.macro.equals(child.getType())) {
				root.remove(i);
				i--; // in case there are two back to back.
			}
		}

		addFormulas();
		refresh(VodelRefreshEvent.DATA);
	}

	protected void addOp(Operator op, ControlNode opNodeParent) {
		OpNode opChild = new OpNode(op);
		opNodeParent.add(opChild);
	}

	/**
	 * Read by the formula filter in addFormulas. While it is false, non-leaf formulas whose
	 * description contains "Used Internally" are not copied.
	 */
	public static boolean INCLUDE_INTERNAL_FORMULAS ;
	
	private void addFormulas() {
		NavService.get().addPending(() -> {
			// Leaves always pass the filter. A non-leaf is rejected only when its description has
			// the internal marker and INCLUDE_INTERNAL_FORMULAS is off.
			NavService.get().ensureHome().copy(this, EyeType.macro, (input)->{
				if (input.isLeaf()) {
					return true;
				}
				if (input.getDescription().contains("Used Internally")) {
					if (!INCLUDE_INTERNAL_FORMULAS) {
					   return false;
					}
				}
				return true;
			});
		});
	
	}

	/**
	 * Base for every node this tree creates; isFirstLevel is fixed at false for all of them.
	 */
	public abstract class ToolNode extends ControlNode {
		public ToolNode(Style style) {
			super(style);
		}

		@Override
		public boolean isFirstLevel() {
			return false;
		}
	}

	public class OpNode extends ToolNode {
		public Operator op;

		public OpNode(Operator op) {
			super(getPropStyle(op));

			this.op = op;
			// A hyphenated operator name is shown in full with each underscore and hyphen turned
			// into a space, so "moving-avg_x" displays as "moving avg x". Names without a hyphen
			// show the operator label instead.
			if (op.getName().contains("-")) { // keep the full name instead of the label
				setName(op.getName());
				if (getName().length() > 1) {
					setName(getName().replaceAll("[_-]", " "));
				}
			} else {
				setName(op.getLabel());
			}
			// Without a description, the signature becomes the description. With one, the
			// signature is shown in bold as the label. A synonym is then prefixed to whichever
			// text was chosen.
			String desc = op.getDescription();
			if (desc == null) {
				desc = op.getSignature();
			} else {
				setLabel("<b>" + op.getSignature() + "</b>");

			}
			if (op.syn != null) {
				desc = "synonym for: " + op.syn + "<br/>" + desc;
			}
			setDescription(desc);
			createSearchText();
		}

		@Override
		public EyeType getType() {
			return EyeType.Op;
		}

		@Override
		protected void addToSearchText(StringBuilder primary) {
			// The synonym is appended first, then the keywords prefixed by a comma.
			if (op.syn != null) {
				primary.append(op.syn);
			}
			if (op.keywords != null) {
				primary.append("," + op.keywords);
			}
		}
	}

	public class PropNode extends ToolNode {
		public Prop prop;

		public PropNode(Prop target) {
			super(getPropStyle(target));
			this.prop = target;
			setLabel(target.getName());
			setDescription(target.getDescription());

			// The short tree name is used when the node's parent is root or the prop lacks a time
			// label or category. Otherwise the time label names the node inside its category.
			if (getParent() == ToolTreeVodel.this.root || prop.getTimeLabel() == null || prop.category == null) {
				assert prop.getTreeName()!=null : prop +" has no short label";
				setName(prop.getTreeName());
			} else {
				setName(prop.getTimeLabel());
			}

		
			  createSearchText();
		}

		@Override
		public void createSearchText() {
			StringBuilder accum=  new StringBuilder();
			accum.append(prop.getName());
			if (prop.getLabel() != null) {
				accum.append(" ").append(prop.getLabel());
			}
			if (prop.keywords != null) {
				accum.append(" ").append(prop.keywords);
			}
			setPrimarySearch(accum.toString());
			setSecondarySearch(prop.getDescription());
		}

		@Override
		public EyeType getType() {
			return EyeType.Prop;
		}
		
		public boolean isInsitutional() {
			return style == Style.institutionalOp ||
					style == Style.institutionalProperty;
		}
	}

	/**
	 * Name and description are read from the TermVodel on every call, so they follow later changes
	 * to it. The macro type puts top-level VarNodes among the children updateFormulas removes.
	 */
	public class VarNode extends ToolNode {
		public TermVodel vodel;

		VarNode(TermVodel target) {
			super(Style.var);
			assert target.getName() != null;
			vodel = target;
			setLabel(target.getName());
			setDescription(null);
			setPrimarySearch(target.getName());
		}

		@Override
		public String getDescription() {
			return vodel.toPrettyString();
		}

		@Override
		public String getName() {
			return vodel.getName();
		}

		@Override
		public EyeType getType() {
			return EyeType.macro;
		}
	}
}
