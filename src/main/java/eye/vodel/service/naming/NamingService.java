package eye.vodel.service.naming;

import eye.service.ServiceUtil;
import eye.util.StringUtil;
import eye.util.TypedMap;
import eye.vodel.Vodel;
import eye.vodel.page.Env;
import eye.vodel.service.PageService;

import java.util.Set;

/**
 * Gives unique names to the vodels of a page (each page has its own). Vodels with a namer for their type (or a super type) are named
 * by it; the others get a numbered name after their type.
 */
public class NamingService extends PageService {

	/** words of the formula language that no vodel may be called */
	private static final Set<String> RESERVED = StringUtil.toSet("true false null nan and or not if then else");

	public TypedMap<VodelNamer> namers = new TypedMap<VodelNamer>();

	public NamingService() {
		namers.put(new TermNamer());
	}

	public static NamingService get() {
		return ServiceUtil.getService(NamingService.class);
	}

	public void createName(Vodel vodel) {
		VodelNamer namer = getNamer(vodel);
		if (namer != null) {
			namer.createName(vodel);
		} else {
			Env.setAnonName(vodel, StringUtil.lowerCaseFirstLetter(vodel.getType()));
		}
	}

	/** whether the name is reserved, so no vodel may have it */
	public boolean isForbidden(String name) {
		return name != null && RESERVED.contains(name.toLowerCase());
	}

	@Override
	protected void init() {
	}

	private VodelNamer getNamer(Vodel vodel) {
		for (Class c = vodel.getClass(); c != null && Vodel.class.isAssignableFrom(c); c = c.getSuperclass()) {
			String type = c.getSimpleName();
			if (type.endsWith("Vodel")) {
				type = type.substring(0, type.length() - "Vodel".length());
			}
			VodelNamer namer = namers.get(type);
			if (namer != null) {
				return namer;
			}
		}
		return null;
	}
}
