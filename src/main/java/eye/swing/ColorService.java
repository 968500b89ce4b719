/*
 * Holds the application's color palette as static fields and offers helpers that turn colors into
 * HTML text, pick readable text colors and cache gradient paints for terms. Most palette fields
 * stay null until init() runs; init also fills the nested Page and Label palettes and creates the
 * paint cache that getTermPaint needs. Plot colors are resolved by getColorFor in a fixed priority
 * order: colors the user set and persisted under the "CUSTOM_COLORS" system key, a color embedded
 * in a "plot-color-" column name, a color in a term's tooltip, the table's own column colors, and
 * finally graphGen. Custom colors load lazily from the system key on first use and are written
 * back in full on every change.
 */
package eye.swing;

import com.jidesoft.utils.ColorUtils;

import eye.page.stock.EyeRef;
import eye.prop.Prop;
import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.service.stock.PosType;
import eye.transfer.EyeTable;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.vodel.Vodel;
import eye.vodel.page.Env;
import eye.vodel.term.CodedValueFormatter;
import eye.vodel.term.TermInfo;
import eye.vodel.term.TermVodel;

import java.awt.Color;
import java.awt.GradientPaint;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.color.ColorUtil;

/** design color constants and functions which operate on colors.
 * Specific colors for every control/row/variable type. 
 */	
public class ColorService extends EyeService {
	public static Color realTimePrice;
	public static GradientPanelUI alertUI, sexyControlUI, editorUI, propUI, explorerUI;

	/**
	 * Each of these is assigned in init() and is null until it runs.
	 */
	public static Color editorEvenTop, editorOddTop,
	editorVar, specialEditorVar, editorNum,
	editorPropRef, institutionalPropRef,
	editorVarRef, editorParen,
	 decorative,
	resultsPopup, mapTabTop, 
	redText, greenText, mapBarTop, mapBarBottom,mapBadScoreText, mapGoodScoreText;
	
	public static ColorGen editableTerms, disabledTerms, readOnlyTerms;
	
	/**
	 * Created at class load rather than in init, so getColorFor can fall back on it even before
	 * init runs.
	 */
	public static ColorGen graphGen = new ColorGen(Color.blue, Color.green, Color.pink, Color.orange, Color.cyan);	
	
	public static Color transparent, offwhite;
	/**
	 * Also created at class load; getValueColor returns it for a null value.
	 */
	public static Color offblack = new Color(40, 40, 40, 255);
	public static Color op, institutionalOp;
	/**
	 * Holds the same hex text that init parses into institutionalOp, so the color is available
	 * both as text and as a Color.
	 */
	public static String institutionalOpText;
	public static Color varHighlight;
	public static GradientPanelUI mapTabUI;
	public static ColorGen tableRows;
	
	public static Color input;

	public static Color tableHeader;

	public static Color treeCat1;

	public static Color treeCat3;
	/** for links */
	public static Color hyperlink;
	
	/** default background for some of our apple controls */
	public static Color controlBody;	

	public static Color tabBottom;
	
	public static Color action;
	public static Color alertBackground;

	public static Color alertBorder;

	public static Color lightGray;

	/** color used for "Filtered by" values in maps */
	public static String filteredOnColor;
	/** color used for "Scored by" values in maps */
	public static String scoredOnColor;
	public static Color treePropCat;
	
	/**
	 * Cache of term gradients keyed by Color, which compares by RGB value. The map is created in
	 * init, so getTermPaint before init throws NullPointerException.
	 */
	private static HashMap<Color, GradientPaint> termPaints;
	public static GradientPanelUI mapToolbarUI;
	public static String mapToolbarLabel;
	public static Color treeCat2;
	
	public static Color selected;
	public static Color almostWhite;
	public static ColorGen graphIndicators;
	public static Color greenBackground, redBackground;
	public static Color label;
	public static Color importFormulaRef;
	public static ColorGen highlighedTableRows;

	/** alert background but with transparency */
	public static Color filterPopupBackground;

	public static ColorGen barChartsDark, barChartsLight;



	public static Color waiting;
	
	public static Color chartBorder;

	public ColorService() {
		setGlobalService(true);
	}

	/** 
	 * Return ColorService. Shorthand for getting from the registry. 
	 */
	public static ColorService get() {
		return (ColorService) ServiceUtil.requireService(ColorService.class);
	}


	/** Return a color for text that should be displayed over background "c".
	 * 
	 * @param c
	 * @return
	 */
	public static Color getFontColorFor(Color c) {
		// Weighted luma with the common 0.30/0.59/0.11 weights, giving a range of 0 to 255. Pure
		// blue (0,0,255) gives 28, below 126, so the text is white; a gray of (128,128,128) gives
		// 128, so the text is black.
		int gray = (int) (0.30 * c.getRed() + 0.59 * c.getGreen() + 0.11 * c.getBlue());

		if (gray < 126)
			return Color.white;
		return Color.black;
	}
	public static Color getBackgroundFor(Color dark) {
		return ColorUtils.getDerivedColor(dark, .95f);

	}

	/** get rgb code (3 bytes, in hex format) for a color */
	public static String getHTML(Color color) {
		// getRGB packs alpha into the top byte, so an opaque red yields "ffff0000"; dropping the
		// first two characters leaves "ff0000", which is returned as "#ff0000".
		String rgb = Integer.toHexString(color.getRGB());
		rgb = rgb.substring(2, rgb.length());
		return "#" + rgb;
	}

	public static GradientPaint getTermPaint(Color c) {
		// A paint is built only on the first request for a color; later calls return the cached
		// instance.
		GradientPaint paint = termPaints.get(c);
		if (paint == null) {
			// Runs vertically from c at the top to white at half the term height; cyclic=true
			// makes the gradient repeat over the rest of the term rather than stay flat.
			paint = new GradientPaint(0, 0, c, 0, Sizes.TERM_HEIGHT / 2,
					Color.white, true);
			termPaints.put(c, paint);
		}
		return paint;
	}

	/** get color to hilite value - changes depending on whether this is
	 * constant, variable, date.
	 */
	public static Color getValueColor(Object obj) {
		// Checks run in order and the first match wins; numbers, dates, booleans, strings and
		// coded values all share editorNum, and any other type throws IllegalStateException.
		if (obj == null)
			return offblack;

		if (obj instanceof TermVodel) {
			return ColorService.editorVarRef;
		} else if (obj instanceof Prop)
			return Color.decode("#28655e");
		else if (obj instanceof EyeRef)
			return ColorService.varHighlight;
		else if (obj instanceof Number || obj instanceof Date
				|| obj instanceof Boolean) {
			return ColorService.editorNum;
		} else if (obj instanceof String)
			return ColorService.editorNum;
		else if (obj instanceof CodedValueFormatter.CodedValue)
			return ColorService.editorNum;
		else
			throw new IllegalStateException(obj + " of type " + obj.getClass()
					+ " was not expected");
	}

	/** 
	 * Make the component non-opaque; unless the look and feel is Synthetica
	 * (and the component is not an editor pane), also set a transparent background. 
	 * @param component
	 */
	public static void makeTransparent(JComponent component) {
		// Opacity is always switched off, but the transparent background is applied only under
		// other looks and feels, or for editor panes under Synthetica.
		component.setOpaque(false);
		boolean setTransparent = (SwingRenderingService.LOOK != SwingRenderingService.LookAndFeel.synthetica)
		|| component instanceof JEditorPane;
		if (setTransparent)
			component.setBackground(ColorService.transparent);


	}

	public static String toString(Color color) {
		assert color != null;
		// Same digits as getHTML but upper case; the assert only fires when assertions are
		// enabled.
		return "#" + Integer.toHexString(color.getRGB()).substring(2).toUpperCase();
	}
	
	/**
	 * Example: wrap("x", Color.red) gives "<font color=#ff0000>x</font>".
	 */
	public static String wrap(String text, Color op) {
		StringBuilder accum = new StringBuilder();
		wrap(accum, text, op);
		return accum.toString();
	}
	
	public static void wrap(StringBuilder accum, String text, Color op) {
		accum.append("<font color=" + ColorService.getHTML(op));
		accum.append(">");
		accum.append(text);
		accum.append("</font>");
	}


	/**
	 * Builds an HTML swatch list of UIManager defaults whose key contains "jidebutton".
	 * ColorUIResource is a Color subclass, so it is tested first and gets the label without the "
	 * color" prefix.
	 */
	static void createColorChart() {
		String html = "<HTML>";
		String filter = "jidebutton";
		html += " <h2>UI Defaults</h2>";
		for (Map.Entry<Object, Object>  entry : UIManager.getDefaults().entrySet()) {
			if ( (filter != null) && !entry.getKey().toString().toLowerCase().contains(filter))
				continue;

			Object value = entry.getValue();
			if (value instanceof ColorUIResource) 
				html += "<div style='background:" +
				ColorService.getHTML((ColorUIResource)value) + "'>" + entry.getKey() + "</div>";			
			else if (value instanceof Color) 
				html += "<div style='background:" +
				ColorService.getHTML((Color)value) + "'> color " + entry.getKey() + "</div>";
		}

		SwingRenderingService.get().report(html);
	}

	/** All the important colors in the system should be constants in this class.
	 * 
	 * Color definition rules:
	 * 1. Colors should fit in with current packaging.
	 * 2. Colors should be gradients
	 * 3. Colors can certainly not be random and should be reusable in similar fachions elsewhere
	 * 
	 * The methodology should also be transferable from Java to Java/CSS in the server 
	 */

	public static class Page {
		public static Color gradientStart, gradientEnd;
		public static GradientPanelUI backgroundUI;
		public static GradientPanelUI toolbarUI;
		public static Color description;
		public static Color gradientComplement;
		public static Color menuEnd;
		public static GradientPanelUI menuBarUI;
		
		/**
		 * Order matters: menuEnd and gradientStart must be derived before the three panel UIs are
		 * built. The gradients chain fileStart to menuEnd to gradientStart to gradientEnd, so
		 * adjacent bands share their edge colors.
		 */
		public static void init() {
			gradientEnd = Color.decode("#e4f3Ff");
			Color fileStart = Color.decode("#BED4E5");
			
			menuEnd  = ColorUtils.getDerivedColor(fileStart, .8f);			
			gradientStart = ColorUtils.getDerivedColor(fileStart, .9f);
			description = Color.decode("#ffffff");

			menuBarUI = new GradientPanelUI(fileStart, menuEnd);
			toolbarUI = new GradientPanelUI(menuEnd, gradientStart);
			backgroundUI = new GradientPanelUI(gradientStart, gradientEnd);
		}


	}
	
	public static class Tree {

		/**
		 * Assigned in ColorService.init.
		 */
		public static Color selection;
		
	}

	/** remove current colors set for plotting. */
	public void clearColors() {
		// Replaces the map instead of clearing it and persists an empty string under
		// "CUSTOM_COLORS".
		customColors = new HashMap<>();
		saveMapToSystem(customColors, "CUSTOM_COLORS");
	}

	/** decode a a color. Used for plot colors which may be mapped or hex */
	public Color decode(String colorText) {
		// The sentinel text returns null instead of a color. Text made only of letters and spaces
		// is looked up by name, and unknown names log and fall back to gray. Anything else goes to
		// Color.decode, which throws NumberFormatException on text it cannot parse.
		if (colorText.contentEquals("datesDontHaveColors"))
			return null;  // dates don't have colors in plots
		if (StringUtils.isAlphaSpace(colorText)) {
			Color color = ColorMapper.getColor(colorText);
			if (color == null) {
				Log.assertSevere(colorText + " was not found in color mapper");
				return Color.gray;
			}
			return color;
		}
		return Color.decode(colorText);
	}

	/** get color for a column in this particular plot. Prefer authored color*/
	//TODO possibly move to plotservice
	public Color getColorFor(EyeTable table, String name, int col, Object genFor) {	

		// A persisted custom color takes precedence over every other source.
		Color lineColor = getCustomColors().get(name);

		if (lineColor != null) {
			return lineColor;
		} else if (name.startsWith("plot-color-")) {
			// Takes the text between the prefix and the first underscore: "plot-color-red_sales"
			// gives "red", which decode resolves by name. A name with no underscore makes
			// substring throw.
			String colorName = name.substring("plot-color-".length(), name.indexOf("_"));
			return decode(colorName);
		} 
		// Only term vodels carry a tooltip color; other vodels fall through to the table's colors.
		Vodel v = Env.get(name);
		if (v instanceof TermVodel) {
			String color = TermInfo.getColorTextFromTooptip((TermVodel)v);
			if (color != null) {
				return decode(color);
			} 
		} 
		// When the table carries a color list, the entry at col is always returned, so the
		// generator below is never reached.
		List<String> columnColors = (List<String>) table.get(EyeTable.COLUMN_COLORS);
		if (columnColors != null) {
			String color = columnColors.get(col);
			return decode(color); 

			//TODO: make sure it is the right column (need to be able to match columns based on Map<Column, Success>)//FIXME: need to map TO the right column from authored table
		}
		
		// A null genFor means only authored colors are wanted; getHTMLColor relies on this.
		if (genFor == null)
			return null;
		lineColor = graphGen.next(genFor);

		
		return lineColor;
	}
	/** get color for "name" column in this particular plot. Prefer authored color*/
	public final Color getColorFor(EyeTable table, String name, Object genFor) {	
	// Resolves the column index by name and delegates to the four-argument form.
	return	getColorFor(table, name , table.findColumn(name), genFor);
	}

	public String getHTMLColor(EyeTable table, int col) {
		String name = table.getName(col);
	// Passes null for genFor, so only authored colors are returned and graphGen is never advanced.
	Color result = getColorFor(table, name, null); 
	if (result == null)
		return null;
	return	getHTML(result);
	}
	

	public Map<String, Color> getMapFromSystem(String key) {
		// Parses the "name---rgb###" format that saveMapToSystem writes; names must not contain
		// either separator. The rgb part is a signed decimal ARGB int, for example "-65536", which
		// Color.decode reads back as opaque red, so alpha is not kept.
		HashMap<String, Color> map = new HashMap<String, Color>();
		String value = super.getSystemKey(key);
		if (StringUtil.isEmpty(value))
			return map;
		
		String[] entries = value.split("###");
		for (String entryText: entries) {
			String[] entry = entryText.split("---");
			Color color = Color.decode(entry[1]);
			map.put(entry[0], color);
		}
		return map;
	}

	@Override
	public void init() {
		// Must be created before any getTermPaint call.
		termPaints = new HashMap<Color, GradientPaint>();

		offwhite = Color.decode("#eeeeee");
		transparent = new Color(0, 0, 0, 0);
		waiting = Color.decode("#E1B65D");
		
		treeCat1 = Color.decode("#388722");
		treeCat2 = Color.decode("#959E93");
		treeCat3 = Color.decode("#5C615B");


		resultsPopup = Color.decode("#E7EDDF");

		input = Color.decode("#222222");

		// The two editor tones are derived from base colors and then paired into editableTerms.
		editorEvenTop = ColorUtils.getDerivedColor(
				Color.decode("#E0E6FF"), .80f);
		editorOddTop = ColorUtils.getDerivedColor(
				Color.decode("#E3F2EB"), .6f);

		editableTerms = new ColorGen(editorEvenTop, editorOddTop);

		lightGray = Color.decode("#dddddd");
		
		Color firstReadOnly = Color.decode("#f8f8f8");
		Color secondReadOnly = Color.decode("#eeeeee");
		readOnlyTerms = new ColorGen(firstReadOnly, secondReadOnly);
		
		disabledTerms = new ColorGen(Color.decode("#bbbbbb"), Color.decode("#cccccc"));
		
		alertBackground = Color.decode("#FDFFF0");
		alertUI = new GradientPanelUI(Color.white, alertBackground);
		alertBorder = Color.decode("#A39DC9");

		editorUI = new GradientPanelUI(Color.white,  Color.decode("#efefef")   );

		decorative = Color.decode("#737A85");
		
		//op is english phrases - like for in and sum
		op = Color.decode("#5700B3");
		//customer-specific but related op/verbs
		institutionalOpText = "#B0006D";
		institutionalOp = Color.decode(institutionalOpText);

		editorVar = Color.decode("#15164F");
		specialEditorVar = Color.decode("#395972");
		editorNum = Color.black;
		varHighlight = Color.decode("#181BDB"); //hilite for mouse over
		editorVarRef = Color.decode("#2225AA");

		editorParen = Color.decode("#222222");
		editorPropRef = Color.decode("#122E2B");
		// Depends on the hex text held in Prop.institutionalPropRefText.
		institutionalPropRef = Color.decode(Prop.institutionalPropRefText);

		importFormulaRef = Color.decode("#BF6600");

		// Derived from editorPropRef, so it must stay after that assignment.
		treePropCat = ColorUtils.getDerivedColor(editorPropRef, 0.3f);

		hyperlink = Color.decode("#1144BB");

		// Fills the nested Page palette.
		Page.init();

		tableHeader = Color.decode("#494A69");

		Tree.selection =  Color.decode("#B55D1F");

		controlBody =  Color.decode("#D3E2F0");
		action = Color.decode("#3E751E");

		redText = Color.decode("#750000");
		greenText = Color.green.darker();

		mapTabTop = Color.decode("#5B81A3");
		mapBarTop = Color.decode("#5B81A3");
		mapBarBottom = Color.black;
		mapBadScoreText = Color.decode("#E34949");
		mapGoodScoreText = Color.decode("#4B9638");

		greenBackground = Color.decode("#BDDEBD");
		redBackground = Color.decode("#E3B6B9");

		tabBottom = Color.decode("#b3c2d0");
		// Both UIs below are derived from mapTabTop, so they must follow its assignment.
		mapToolbarUI = new GradientPanelUI( ColorUtils.getDerivedColor(mapTabTop, 1f),
				ColorUtils.getDerivedColor(mapTabTop, 0.85f));

		mapTabUI = new GradientPanelUI( ColorUtils.getDerivedColor(mapTabTop, 0.75f), mapTabTop);
		propUI = new GradientPanelUI(mapTabTop, ColorUtils.getDerivedColor(tabBottom, 0.2f));

		explorerUI = new GradientPanelUI(Color.decode("#476E65"), Color.decode("#131C1A"));
		// Uses controlBody, so it must follow its assignment.
		sexyControlUI = new GradientPanelUI( controlBody, controlBody.brighter()
				);

		filteredOnColor = "#A85E0A";
		scoredOnColor = "#6E0854";

		mapToolbarLabel = "#6B6B6B";
		
		label = Color.decode("#495F6B");
		selected = Color.decode("#3C7FAA");
		almostWhite = Color.decode("#fffffe");
		// An alpha of 90 out of 255 makes this a translucent copy of alertBackground.
		filterPopupBackground = ColorUtil.setAlpha(alertBackground, 90);
		tableRows = new ColorGen(ColorUtil.setAlpha(Color.decode("#cccccc"), 50), Color.white);
		highlighedTableRows = new ColorGen(ColorUtil.setAlpha(Color.decode("#D1DEEB"), 50), Color.decode("#E9EFF5"));

		graphIndicators = new ColorGen(Color.green, Color.red, Color.blue, Color.gray, Color.yellow);
		realTimePrice = Color.decode("#6b4a0a");
		barChartsDark = new ColorGen("#003f5c");
		barChartsLight = new ColorGen("#d45087");
		
		// Shares the same Color object as controlBody.
		chartBorder = controlBody; //FIXME: other chart border?

		// Fills the position label colors that getSimPosColor returns.
		Label.init();
	}

	/** Save this map.
	 * 
	 * @param map
	 */
	public void saveMapToSystem(Map<String, Color> map, String key) {
		StringBuilder builder = new StringBuilder();
		// Null colors are skipped, so the stored text never contains a value that cannot be
		// parsed. Every entry ends with "###", and split drops the trailing empty piece when the
		// text is read back.
		for (Map.Entry<String, Color> entry: map.entrySet()) {
			if (entry.getValue() != null)
				builder.append(entry.getKey() + "---" + entry.getValue().getRGB() + "###");
		}
		setSystemKey(key, builder.toString());
	}

	/** Permanently set the color for an item.
	 * 
	 * @param name
	 * @param color
	 */
	@SuppressWarnings("boxing")
	public void setColor(String name, Color color) {
		// getCustomColors is called first so the field is loaded before the whole map is saved
		// back.
		getCustomColors().put(name, color);
		saveMapToSystem(customColors, "CUSTOM_COLORS");
	}

	/**
	 * Loaded lazily by getCustomColors and replaced by clearColors.
	 */
	private Map<String, Color> customColors;
	
	
	private Map<String, Color> getCustomColors() {
		if (customColors == null)
		customColors = get().getMapFromSystem("CUSTOM_COLORS");
		return customColors;
	}


public static	 class Label {
		public static Color SHORTED,COVERED;
		public static Color BOUGHT;
		public static Color SOLD;
		public static Color PENDING_SELL, PENDING_SHORT, PENDING_BUY, PENDING_COVER;

		/**
		 * Maps each position type to its label color, with SHORTING mapped to SHORTED. Any other
		 * type throws IllegalStateException, and the colors are null until init has run.
		 */
		public static Color getSimPosColor(PosType type) {
		switch (type) {
		case BOUGHT:
			return BOUGHT;
		case SOLD:
			return SOLD;
		case SHORTING:
			return SHORTED;
		case COVERED:
			return COVERED;
		case PENDING_BUY:
			return PENDING_BUY;
		case PENDING_SELL:
			return PENDING_SELL;
		case PENDING_SHORT:
			return PENDING_SHORT;
		case PENDING_COVER:
			return PENDING_COVER;
		default:throw new IllegalStateException("What label should " + type + " be?");
		}
		}

		public static void init() {
		SHORTED= Color.decode("#66194d");
			COVERED = Color.decode("#916f8a");
			BOUGHT = Color.black;
			SOLD = Color.decode("#aaaaaa");
			PENDING_SELL = Color.decode("#72879c");
			PENDING_SHORT = Color.decode("#502f52");
			PENDING_BUY = Color.decode("#497199");
			PENDING_COVER = Color.decode("#705868");
		}


	}

	
}
