package eye.prop;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.util.NamedMap;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.collection.ListUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * looks up props using entity names such as AAPL and phrases like "Stock Price", and
 * sometimes like "latestEps" or "dps" (for convenience, using the frequency as
 * a prior).
 */
public abstract class PropLookupService extends EyeService {

	protected static final String CUSTOM_PROP_DESCRIPTION = "custom prop";
	public static EditorPropService get() {
      return ServiceEnv.get().requireService(MorningstarPropService.class);
   }

	/**
	 * Anything longer than 7 characters counts; shorter text needs a leading capital or a digit
	 * then q or y at the end, so "dps" is false and "eps4q" is true.
	 */
	public static boolean isProbablyProp(String text) {
		if (text.length() > 7)
			return true;
		//A capital letter first, or ending in a digit followed by q or y
		return text.matches("[A-Z].*|.*[0-9][qy]");
	}

	/**
	 * Sorts in place; shortLabel breaks frequency ties so the order is repeatable.
	 */
	private static void sortByFrequency(ArrayList<Prop> suggest) {
		suggest.sort((o1, o2) -> {
         int check = ObjectUtil.compare(o1.frequency, o2.frequency);
         if (check == 0)
         	check = ObjectUtil.compare(o1.shortLabel, o2.shortLabel);
         return check;
      });
	}

	protected Set<String> entityNames;
	/**
	 * maps each lowercase word of a category label to the first prop of that category.
	 * Built lazily on first use.
	 */
	private Multimap<String, Prop> byWord;

	private PropMap thisEntity;
	protected final NamedMap<PropMap> entities = new NamedMap();

	public PropLookupService() {
		setGlobalService(true);
	}

	public void addSuggestions(ArrayList list, String text, OpType returnType) {
		addSuggestions(list, text, returnType, 20);
	}

	public void addSuggestions(ArrayList list, String text, OpType returnType, int limit) {
		// Callers must lowercase the text first.
		assert text.contentEquals(text.toLowerCase());
		// Text such as "epst" also gets "epst12m" suggestions, added first; "12m" does not end in
		// "t", so this recursion stops after one level.
		if (text.length() > 3 && text.endsWith("t"))
			addSuggestions(list, text + "12m", returnType,limit);
		// Rewriting the colon keeps "fred:" text out of the entity:prop split below.
		if (text.startsWith("fred:"))
			text = text.replace("fred:", "fred_");
		// The filter may rewrite the text, so only filter.text is used from here on.
		PropLookupFilter filter = new PropLookupFilter(text);
		text = filter.text;
		int index = text.indexOf(":");
		NamedMap<Prop> manager = getProps(returnType);
		// A leading colon (index 0) is not an entity prefix and falls through to the plain lookup.
		if (index > 0) {
			String symbol = text.substring(0, index);
			if (!EditorPropService.matchesTicker(symbol))
				return; //avoids error from expensive and critical ensureOwner
			String propKey = text.substring(index + 1);
			PropMap owner = ensureOwner(symbol);
			if (owner != null && isBx(owner)) {
				//it would be crazy to just add the B's 
				owner.allProps.fillPrefixKeys(propKey, list, limit, filter);
				return;
			}

			// At most 20 candidates come from this entity's map, and each is then required under
			// the symbol, e.g. "aapl:eps" looks up "AAPL:" plus the prop name.
			ArrayList<Prop> alt = new ArrayList();
			manager.fillPrefixKeys(propKey, alt, 20, filter);

			//needed for lookup user props by shortLabels
			NamedMap<Prop> ownerMap = owner.getMap(returnType);
			String prefix = symbol.toUpperCase() + ":";
			for (Prop altProp : alt) {
				if (altProp.global)
					continue;
				String name = prefix + altProp.getName();
				Prop p = ownerMap.require(name);
				if (filter.include(p))
					list.add(p);
			}
		} else {
			ArrayList<Prop> suggest = new ArrayList();
			// Suggestions already in the list, such as those from the "12m" pass, count against
			// the limit.
			int propLimit = limit - list.size();
			manager.fillPrefixKeys(text, suggest, propLimit, filter);
			list.addAll(suggest);
		}

		// Only a single match whose timeCode is "1Q" pulls in the other props of its category.
		if (list.size() == 1) {
			int length = list.size();
			for (int i = 0; i < length; i++) {
				Object item = list.get(i);

				if (item instanceof Prop) {
					Prop prop = (Prop) item;
					if ("1Q".equals(prop.timeCode))
						ListUtil.addUnion(list, prop.category.children);
				}
			}
		}
	}

	/**
	 * Creates a non-global entity on first request and caches it, so later calls return the same
	 * PropMap.
	 */
	public PropMap ensureOwner(String entityName) {
		assert StringUtil.notEmpty(entityName);
		PropMap entity = entities.get(entityName);
		if (entity == null) {
			entity = create(entityName, false);
			entities.put(entity);
		}
		return entity;
	}

	public Prop getByPhrase(String key) {
		/*
		 * Tries a word-by-word match first, then falls back to a fuzzy every letter
		 * lookup scheme that will find InvestmentsNetUnObsX
		 */
		return getByPhrase(key, false);
	}

	/**
	 * Waits for init. Unknown names are created on demand only for the X_, Z_, Qd_ and Fred_
	 * prefixes; anything else gives null.
	 */
	public Prop getProp(String name) {
		ready();
		PropMap entity = getEntity(name);
		if (entity == null)
			return null;
		Prop prop = (Prop) entity.allProps.get(name);
		if (prop == null) {
			//important to get from All, since could come from B's
			if (name.startsWith("X_") || name.startsWith("Z_")) {
				prop = thisEntity.create(name, name, CUSTOM_PROP_DESCRIPTION, null).becomeGlobal();
				// The label drops the prefix, e.g. "X_myRatio" is labelled "myRatio".
				prop.setLabel(name.substring(name.indexOf("_") + 1));
				prop.global = true;
			} else if (name.startsWith("Qd_")) {
				prop = new QdProp(name);
				prop.owner = thisEntity;
				prop.register();
			} else if (name.startsWith("Fred_")) {
				prop = new FredProp(name);
				prop.owner = thisEntity;
				prop.register();
			}
		}

		return prop;
	}

	public NamedMap<Prop> getProps(OpType type) {
		ready();
		return thisEntity.getMap(type);
	}

	public NamedMap<Prop> getProps(String name, OpType type) {
		ready();
		PropMap entity = getEntity(name);
		return entity.getMap(type);
	}

	public PropMap<Prop> getThisEntity() {
		ready();
		return thisEntity;
	}

	/*
	 * doesn't have to match the full phrase. Finds props whose category label
	 * contains all the words of the text; if several match, they are sorted by
	 * frequency (then short label) and the first is returned.
	 */
	public Prop guessByAnyPhrase(String text) {
		// Splits a name like "StockPrice" into lowercase words to match the keys of byWord.
		text = StringUtil.addSepToJavaNormalFormName(text, " ");
		text = text.toLowerCase();

		// Built once, so categories added later are not indexed; each category needs at least one
		// child.
		if (byWord == null) {
			byWord = ArrayListMultimap.create();
			for (Prop.PropCat cat : getThisEntity().cats) {
				String label = cat.getLabel().toLowerCase();
				for (String word : label.split(" "))
					byWord.put(word, cat.children.get(0));
			}
		}
		Collection<Prop> cands = null;
		// Each word narrows the candidates to props found under every word so far; an empty
		// intersection returns at once.
		for (String word : text.split(" ")) {
			Collection<Prop> props = byWord.get(word);
			if (cands == null)
				cands = props;
			else {
				cands = CollectionUtils.intersection(cands, props);
				if (cands.size() == 0)
					return null;
			}

		}
		if (cands.size() == 0)
			return null;
		if (cands.size() == 1)
			return cands.iterator().next();
		ArrayList<Prop> props = new ArrayList(cands);
		sortByFrequency(props);
		return props.get(0);
	}

	/**
	 * handles names, keys and smart approximations. Expects text like AAPL:EPS for
	 * cross-entity lookups; otherwise looks in thisEntity.
	 */
	public Prop guessProp(String propName) {
		// Only "Fred:" with that capitalisation is rewritten; other prefixes must look like a
		// ticker or the result is null.
		if (propName.contains(":")) {
			if (propName.startsWith("Fred:"))
				return guessProp(propName.replace("Fred:", "Fred_"));

			//only look up other entities whose prefix is a valid ticker
			String prefix = propName.substring(0, propName.indexOf(":"));

			if (!EditorPropService.matchesTicker(prefix))
				return null;

		}
		Prop prop = getProp(propName);
		if (prop != null)
			return prop;

		// Falls back to a close key match, and to phrase matching only for text that
		// isProbablyProp accepts.
		Prop p = (Prop) thisEntity.allProps.getGoodMatch(propName);
		if (p == null && isProbablyProp(propName)) {
			return getByPhrase(propName);
		}

		return p;
	}

	/**
	 * True for entities named B followed by a single digit
	 */
	public boolean isBx(PropMap entity) {
		// "B3" matches, "B12" does not.
		return entity.getName().matches("B[0-9]");
	}

	protected abstract PropMap create(String entityName, boolean global);

	/**
	 * returns the entity named before the colon, or thisEntity if there is no colon
	 */
	protected PropMap getEntity(String name) {
		// Rewritten names contain no colon, so they resolve on thisEntity rather than as an entity
		// prefix.
		if (name.startsWith("Fred:"))
			name = name.replace("Fred:", "Fred_");
		int split = name.indexOf(":");
		if (split == -1) {
			assert thisEntity != null; //should have been a ready
			return thisEntity;
		}
		String entityName = name.substring(0, split);

		return ensureOwner(entityName);
	}

	protected void setThis(PropMap thisEntity) {
		assert thisEntity.getName() == "This";
		// Registering under entities lets "This:" names resolve to the same map as unprefixed
		// ones.
		entities.put(thisEntity);
		this.thisEntity = thisEntity;
	}

	/**
	 * Candidates are props whose key starts with the first part. Each part must be found after the
	 * previous one, ignoring case: the first at the label start, a later one right after the
	 * previous match or, if alphabetic, at a capital letter; other parts may appear anywhere
	 * later.
	 */
	private Prop getByPhrase(String key, boolean everyLetter) {

		String[] parts;
		if (everyLetter)
			parts = key.split("");
		else
			parts = StringUtil.addSpacesToJavaNormalFormName(key).split("[ ]");
		String first = parts[0];

		Collection<Prop> props = getThisEntity().allProps.getPrefixMap(first).values();

		for (Prop p : props) {
			int index = -1;
			boolean matches = true;
			String label = p.getLabel();
			for (String part : parts) {
				int newIndex = StringUtils.indexOfIgnoreCase(label, part, index + 1);
				if (newIndex == -1) {
					matches = false;
				} else if (newIndex == index + 1) {
					// matching a continuous word.
					matches = true;
				} else if (index == -1 && newIndex != 0) {
					//going between words
					matches = false;
				} else if (StringUtils.isAlpha(part)) {
					matches = Character.isUpperCase(label.charAt(newIndex));
				} else {
					matches = true;
				}
				if (!matches)
					break;
				index = newIndex;
			}

			if (matches)
				return p;
		}
		// The every-letter pass runs once, only after the word pass finds nothing.
		if (!everyLetter)
			return getByPhrase(key, true);
		return null;
	}

}
