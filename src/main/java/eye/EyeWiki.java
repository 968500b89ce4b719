package eye;

/** Addresses of the help wiki pages, on the maker's web site (the system property eye.wiki points elsewhere). */
public class EyeWiki {
	public static final String WIKI_LINK = System.getProperty("eye.wiki", "https://www.support.example/");

	/** The address of the wiki page with the given path, e.g. "reference/explorer" */
	public static String getPage(String slug) {
		return WIKI_LINK + slug;
	}

	/** The page with the default sort orders of the treemap (tables "sorting-table" and "regex-table") */
	public static String getSorting() {
		return getPage("reference/sorting");
	}
}
