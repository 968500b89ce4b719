/*
 * Builds the shared Swing look of the UI and keeps it in static fields: scaled empty and line
 * borders, a set of Verdana fonts, small icons and a generated help stylesheet. Styles.init must
 * run before any of these fields is read. It calls Sizes.init first so that every later size goes
 * through the scale, then builds the borders, then runs Fonts.init and Images.init, and last
 * writes the help CSS. Fonts caches plain system fonts by integer size and pairs plain fonts with
 * underlined ones in a two-way map. The emit, s1 to s7 helpers wrap text in HTML tags whose font
 * sizes are scaled.
 */
package eye.swing;

import com.jidesoft.swing.PartialLineBorder;

import eye.EyeConstants;
import eye.util.ClassLoaderUtil;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.InputStreamUtil;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.awt.font.TextAttribute;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.ColorUIResource;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

/** TODO: I think we could get rid of this class
 */
public class Styles {
  
  /**
   * Left inset, in unscaled units, for the variable borders; init sets it to 16, and varNormal
   * adds 4 to it.
   */
  public static int varOffset;

  /**
   * Icons built by init, each scaled to the square pixel size given in its call; the fields stay
   * null until then.
   */
  public static class Images {

    public static ImageIcon info;
    public static Object screenshot;
    public static ImageIcon deleteItem;

    public static void init() {
      // init images
      info = ImageUtil.getScaledIcon("info.png", 15, 15);
      screenshot = ImageUtil.getScaledIcon("camera-icon.png", 15,15);
      deleteItem = ImageUtil.getScaledIcon("delete-icon",9,9);
    }

  }

  /**
   * All of these borders stay null until Styles.init runs; most are built through
   * createEmptyBorder, so their insets follow the scale.
   */
  public static Border compact;
  public static Border normalBorder;
  public static Border varCompact;
  public static Border varNormal;
  public static Border varPadding;
  public static Border leftParen;
  public static Border rightParen;
  public static Border whatBorder; // top level labels for what checkbox
  public static Border notSelectedBorder;
  public static Border noWarningBorder;
  public static Border alertBorder;
  public static Border alertPadding;
  public static Border secAlertPadding;
  public static PartialLineBorder secAlertBorder;
  public static Border itemPadding;
  
  /**
   * Both table borders use fixed pixel insets that are not scaled; the highlighted one uses one
   * pixel less at top and bottom than the default one.
   */
  public static EmptyBorder tableDefaultBorder;
  public static CompoundBorder tableHighlighedBorder;

  /**
   * Each inset is scaled on its own through Sizes.scale before the border is made, so the same
   * call gives larger insets when Sizes scales up.
   */
  public static Border createEmptyBorder(int top, int left, int bottom, int right) {
    top = Sizes.scale(top);
    left = Sizes.scale(left);
    bottom = Sizes.scale(bottom);
    right = Sizes.scale(right);
    return BorderFactory.createEmptyBorder( top, left, bottom, right);
  }

  /**
   * True whenever the scale is anything other than exactly 1.
   */
  public static boolean isScaled() {
    return Sizes.scale != 1;
  }

  /**
   * The default amount moves each channel five sixths of the way toward white.
   */
  public static Color lightenColor(Color c) {
    return lightenColor(c, 5d/6d);
  }
  /**
   * Each channel moves the fraction amt of its distance to 255, and the result is truncated. For
   * example, red 60 with amt 5/6 gives 60 + 195 * 5/6 = 222.5, which becomes 222. An amt of 0
   * keeps the colour and 1 gives white; an amt outside 0..1 can push a channel out of 0..255, and
   * the Color constructor then throws IllegalArgumentException.
   */
  public static Color lightenColor(Color c, double amt) {
    return new Color( (int) (c.getRed() + (255-c.getRed()) * amt),
        (int) (c.getGreen() + (255-c.getGreen()) * amt), (int) (c.getBlue() + (255-c.getBlue()) * amt));
  }
  
  /**
   * The tooltip colour goes into both the UIManager defaults and the current look-and-feel
   * defaults, but the divider colour goes only into the look-and-feel defaults; init does not call
   * this.
   */
  public static void setUIMods() {
    UIManager.getDefaults().put("ToolTip.background", new ColorUIResource(Color.BLUE));
    UIManager.getLookAndFeel().getDefaults().put("ToolTip.background", new ColorUIResource(Color.BLUE));
    UIManager.getLookAndFeel().getDefaults().put("JideSplitPaneDivider.background", new ColorUIResource(255,0,0));

  }

  public static void init() throws Exception {

    // Must come first, because every createEmptyBorder and font size below reads the scale that
    // Sizes sets up.
    Sizes.init();

    EyeConstants.init(); // TODO don't really need this.

    // Top and bottom insets of 3 are shared by the compact, normal, variable and paren borders.
    int top = 3;
    int bottom = top;

    varOffset = 16;

    compact = createEmptyBorder( top,1,bottom,1);
    normalBorder = createEmptyBorder( top,2,bottom,2);
    varCompact = createEmptyBorder( top, varOffset,bottom,2);
    varNormal = createEmptyBorder( top, varOffset + 4,bottom,2);
    rightParen = createEmptyBorder( top,1,bottom, 3);
    leftParen = createEmptyBorder( top,3,bottom,1);

    whatBorder = createEmptyBorder(0,6,0,6);

    // ColorService.alertBorder must already be set here, or the line is built with a null colour.
    LineBorder line = new LineBorder(ColorService.alertBorder);
    alertPadding = createEmptyBorder(10,10,10,10);
    alertBorder = new CompoundBorder(line, alertPadding);

    // A one-pixel partial line in the alert colour; setSides(2) limits which sides are drawn.
    secAlertBorder = new PartialLineBorder(ColorService.alertBorder, 1,false,2);
    secAlertBorder.setSides(2);
    secAlertPadding = createEmptyBorder(4,4,5,0);

    notSelectedBorder = createEmptyBorder( 3,2,3,2);
    noWarningBorder = createEmptyBorder( 1,1,1,1);

    varPadding = createEmptyBorder(3,10,4,10);
    itemPadding = createEmptyBorder(7,10,4,10);

    // Built directly rather than through createEmptyBorder, so these insets ignore the scale.
    tableDefaultBorder = new EmptyBorder(3,10,3,10);
    EmptyBorder highlightedBorder = new EmptyBorder(2,10,2,10);
    PartialLineBorder b = new PartialLineBorder(ColorService.selected,1,3);
    tableHighlighedBorder = new CompoundBorder(b, highlightedBorder);

    // Fonts.init runs after Sizes.init because it scales all of its sizes; initHelpCss runs last,
    // after EyeConstants.init has run earlier in this method.
    Fonts.init();
    Images.init();

    initHelpCss();
  }




  /**
   * Reads help.css from next to HelpBrowser and puts a body zoom rule in front of it. It saves the
   * result to the file EyeConstants names and points HELP_CSS at that file. Only URL and URI
   * conversion errors are caught, and they are rethrown wrapped.
   */
  private static void initHelpCss() {
    try {
      // load the original file, without what we have added
      // Fonts don't really align with what we expect on different platforms so just add what changes
      // and let everything else get populated - especially in terms of fonts
      URL defaultStyles = HelpBrowser.class.getResource("help.css").toURI().toURL();

      String extra = InputStreamUtil.loadResource(defaultStyles);

      // save our version to a file and use it for our css
      File location = EyeConstants.getHelpCssFile();

      float modifiedScale =Sizes.getScale();

      // With a scale of 1.5 this gives body{zoom:1.5;}, which comes before the default rules in
      // the saved file.
      String zoom = "body{zoom:"+modifiedScale+";}";
      FileUtil.save(location, zoom  + "\n/** Default Css */\n" + extra);
      HELP_CSS = location.toURI().toURL();

    } catch (MalformedURLException | URISyntaxException e) {
      throw ExceptionUtil.wrap(e);
    }
  }

  /**
   * Null until initHelpCss has written the file.
   */
  public static URL HELP_CSS;

  static public class Fonts {

    /**
     * All sizes are scaled once at the top. inputFont is the same SystemFont object as systemFont,
     * and its deriveFont(float) goes to the cache without scaling again. So fields derived at the
     * same integer size through it share one Font instance. Calling this again clears both the
     * cache and the underline pairs.
     */
    public static void init() throws Exception {
      // TODO that's a lot of fonts....
      // TODO some are not used.
      underlineFonts = new DualHashBidiMap<>();

      // Each size is stored as a float, and SystemFont.deriveFont later truncates it to an int.
      float microSize =  Sizes.scale(7);
      float smallSize =  Sizes.scale(11);
      float blockSize =  Sizes.scale(14);
      float normalSize =  Sizes.scale(16);
      float bigSize =    Sizes.scale(18);
      float largeSize =  Sizes.scale(20);
      float hugeSize =  Sizes.scale(24);
      float giantSize =  Sizes.scale(30);

      derived = new HashMap<>();
      // Base plain Verdana at the scaled size 12; since it is a SystemFont, every
      // deriveFont(float) on it uses the cache.
      systemFont = new  SystemFont("Verdana", Font.PLAIN, Sizes.scale(12));
      inputFont = systemFont;


      compactButton = systemFont.deriveFont(normalSize);

      GraphicsEnvironment genv = GraphicsEnvironment.getLocalGraphicsEnvironment();
      genv.registerFont(inputFont);

      h3 = inputFont.deriveFont(largeSize);

      small = inputFont.deriveFont(smallSize);
      block = inputFont.deriveFont(blockSize);

      normal = inputFont.deriveFont(normalSize);
      big =  inputFont.deriveFont(bigSize);
      large =  inputFont.deriveFont(largeSize);
      huge =   inputFont.deriveFont(hugeSize);
      giant =   inputFont.deriveFont(giantSize);
      normal =  inputFont.deriveFont(normalSize);


      h4System =  systemFont.deriveFont(blockSize);
      tab =   systemFont.deriveFont(blockSize);

      selectedTab =   systemFont.deriveFont(blockSize);

      varRef =       inputFont.deriveFont(normalSize);
      editorNumOrProp =   inputFont.deriveFont(blockSize);

      op =  inputFont.deriveFont(normalSize);
      symbolOp =  systemFont.deriveFont(bigSize); // TODO: impement in inconsolata

      paren1 =   inputFont.deriveFont(hugeSize);
      paren2 = inputFont.deriveFont(largeSize);
      paren3 =  inputFont.deriveFont(normalSize);

      input =  inputFont.deriveFont(normalSize);
      autoCorrect = systemFont.deriveFont(normalSize);

      sectionLabel =  inputFont.deriveFont(giantSize);
      subSectionLabel = inputFont.deriveFont(hugeSize);
      treeItem =     systemFont.deriveFont(blockSize);
      treeInfo = systemFont.deriveFont(smallSize);
      selectedTreeItem =  systemFont.deriveFont(normalSize);

      // todo unify with underline stuff for use in fonts
      Map attributes = selectedTreeItem.getAttributes();
      attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL);
      // deriveFont(Map) is not overridden, so this is a new plain Font with a one-pixel underline,
      // and the cached font of the same size keeps no underline.
      selectedTreeItem = selectedTreeItem.deriveFont(attributes);


      treeCat1 =     systemFont.deriveFont(bigSize);
      treeCat2 =     systemFont.deriveFont(bigSize);
      treeCat3 =     systemFont.deriveFont(normalSize);

      toolTreeTip =   systemFont.deriveFont(normalSize);



      // TODO to be consistent with other two font sets this should be using inconsolata
      hyperlink =   inputFont.deriveFont(normalSize);
                                          // inconsolata fails to render underline properly.

      fieldLabel =   inputFont.deriveFont(normalSize);

      // deriveFont(int, float) is not overridden either, so this bold font is made directly at the
      // size already scaled and does not enter the cache.
      lineLabel =   inputFont.deriveFont(Font.BOLD,normalSize);
      scatterChartLabel =   inputFont.deriveFont(bigSize);
      scatterChartLabelMicro =   inputFont.deriveFont(microSize);

      sectionInput =  inputFont.deriveFont(normalSize);

      title =  inputFont.deriveFont(hugeSize);
         // TODO really? These are important sounding variables!
      decorative =  inputFont.deriveFont(smallSize);

      instructions = systemFont.deriveFont(smallSize);

      textBlock =     systemFont.deriveFont(blockSize);

      BreadCrumb.current =    systemFont.deriveFont(normalSize);
      BreadCrumb.rest =       systemFont.deriveFont(blockSize);
      BreadCrumb.filler =     systemFont.deriveFont(blockSize);

      // used for double check grid things
      tabTitle = systemFont.deriveFont(smallSize);

      tiny = systemFont.deriveFont(smallSize);

      micro = systemFont.deriveFont(microSize);

      // Bold variant of the cached small font, made through the style-only deriveFont, which
      // SystemFont does not override.
      northLabel = tiny.deriveFont(Font.BOLD);

      // Created directly with scaled sizes, outside the cache and the SystemFont path.
      tableHeaderFont = new Font("Verdana", Font.BOLD, Sizes.scale(12));
      tableFont = new Font("Verdana", Font.PLAIN, Sizes.scale(11));
    }

    public static Font treeItem;
    public static Font treeInfo;
    public static Font hyperlink;

    public static Font autoCorrect;
    public static Font varRef;
    public static Font selectedTreeItem;

    public static Font textBlock;
    public static Font decorative;
    public static Font instructions;
    public static Font fieldLabel;  // what about the title label?
    public static Font selectedTab;
    public static Font title;
    public static Font input;

    // BEGIN SCATTER PLOT ------------------------------
    public static Font scatterChartLabel;
    public static Font scatterChartLabelMicro;
    public static Font lineLabel;
    // END SCATTER PLOT --------------------------------
    
    public static Font treeCat1;
    public static Font treeCat2;
    public static Font treeCat3;
    public static Font h3;
    public static Font h4System;

    public static Font systemFont;
    public static Font toolTreeTip;

    public static Font editorNumOrProp;
    public static Font compactButton;
    // TODO: what is the differcne be this and the derived?
    public static class SystemFont extends Font {
      /**
       * Verdana font whose float-size derivation is sent through the shared cache.
       */
      public SystemFont(String name, int style, int size) {
        super(name, style, size);
      }

      /**
       * Truncates the size to an int and returns the cached font for it without scaling again; for
       * example, 14.7 becomes 14.
       */
      @Override
      public Font deriveFont(float size) {
        return Fonts.deriveUnscaledSystem((int) size);
      }
    }

    public static Font small;
    public static Font block;
    public static Font normal;
    public static Font big;
    public static Font large;
    public static Font huge;
    public static Font giant;
    public static Font sectionLabel;
    public static Font subSectionLabel;
    public static Font tab;

    // used for things in the title like the what checkboxes
    public static Font northLabel;
    public static Font sectionInput;
    /**
     * Same object as systemFont after init; it is kept private and read only inside Fonts.init.
     */
    private static Font inputFont;

    /**
     * Any size over 200 is capped to 200, so all larger requests share one font. On a cache miss a
     * plain Verdana SystemFont is created and stored. This throws NullPointerException if called
     * before Fonts.init has created the cache.
     */
    public static Font deriveUnscaledSystem(int size) {
      // bit of a hack, but we don't really access fonts > 100;
      size = Math.min(size, 200);
      Font f = derived.get(size);
      if (f == null) {
        f = new SystemFont("Verdana", Font.PLAIN,     size);
        derived.put(size, f);
      }
      return f;
    }

    /**
     * Scales the size first and then truncates it, so deriveSystem(10.6) looks up the integer part
     * of the scaled value.
     */
    public static Font deriveSystem(float fontSize) {
        fontSize = Sizes.scale(fontSize);
      return deriveUnscaledSystem( (int) fontSize);
    }

    // prevents repeated costly creation of derived fonts
    private static HashMap<Integer,Font> derived;

    /**
     * Returns only the opening font tag, with a scaled size attribute; the caller must close it.
     */
    public static String emitFont(int i) {
      return "<font size='"+Sizes.scale(i)+"'>";
    }


    public static String emitFont(int i, String color) {
        return "<font size='"+Sizes.scale(i)+"'"+
            "color='"+color+"'>";
      }

    /**
     * The size is scaled and written in pixels; for example, if Sizes.scale(10) returns 10,
     * emitHtml(10, "x") gives <span style='font-size:10px'>x</span>.
     */
    public static String emitHtml(int size, String text) {
      int scaledSize = Sizes.scale(size);
        return "<span style='font-size:"+scaledSize+"px'>" +
                text + "</span>";
      }

    /**
     * Text and colour are inserted as given, so any markup in them is read as HTML; the colour is
     * not quoted in the tag.
     */
    public static String emitHtml(int size, String text, String color) {
      size = Sizes.scale(size);

      return "<span style='font-size:"+size+"px'>" +
              "<font color="+color+">" + text + "</font>" +
              "</span>";
    }

    /**
     * Wraps the text in a colour without setting a size, so the surrounding HTML size applies.
     */
    public static String emitHtml(String text, String color) {
        return "<span>" +
                "<font color="+color+">" + text + "</font>" +
                "</span>";
      }

    /**
     * underlineFonts maps plain fonts to underlined ones. If f is a plain key it is returned as
     * is; if f is an underlined value, its plain key is returned; a font in neither role comes
     * back unchanged.
     */
    static public Font removeUnderline(Font f) {
      // if its not an underlined one just return it;
      if (underlineFonts.get(f) != null)
        return f;

      // not found. So we must need to add it back
      Font answer = (Font) underlineFonts.getKey(f);
      if (answer == null)
        return f;

      return answer;
    }

    // TODO: this wil lbe weired if we are running on a high res monitor.
    // For instance, an underline on a medium sized font will apprear semi muted..

    static public Font addUnderline(Font f) {
      // If f is a plain key, its stored underlined font is returned. If f is already an underlined
      // value, f itself is returned. Otherwise a two-pixel underlined version is derived,
      // registered and stored, so later calls reuse it. Lookups use Font.equals, so equal fonts
      // share one entry.
      Font underline = (Font) underlineFonts.get(f);
      if (underline == null) {
        if (underlineFonts.getKey(f) != null) {
          // already added underline to this
          return f;
        }
        // add underline to the font (its missing the underline
        Map attributes = f.getAttributes();
        attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_TWO_PIXEL);

        // TODO Is this needed?
        underline = f.deriveFont(attributes);

        //not working?
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        ge.registerFont(underline);
        underlineFonts.put(f, underline);

      }

      return underline;
    }

    /**
     * Raw two-way map from plain font to underlined font; it is recreated empty by Fonts.init.
     */
    static public BidiMap underlineFonts;

    public static Font tabTitle;

    public static Font tiny;

    /**
     * Fonts for the current crumb, the other crumbs and the filler between them, all set in
     * Fonts.init.
     */
    public static final class BreadCrumb {

      public static Font current;
      public static Font rest;
      public static Font filler;

    }

    public static Font micro;

    /**
     * Base fixed-width font, loaded lazily by getInconsolata and kept unscaled.
     */
    private static Font  FIXED_FONT ;

    // TODO still need font stuff for html templates as I don't think the css sheets yet handle a scalable font.

    public static String s1(String txt) {
      // s1 through s7 map to unscaled sizes 6 to 18 in steps of 2, and each is then scaled by
      // emitHtml.
      return emitHtml(6, txt);
    }

    public static String s1(String txt, String color) {
      return emitHtml(6, txt, color);
    }
    
    public static String s2(String txt) {
      return emitHtml(8, txt);
    }
    public static String s2(String txt, Color color) {
        // The Color is turned into an HTML colour string by ColorService before wrapping.
        return emitHtml(8, txt, ColorService.getHTML(color));
    }
    public static String s2(String txt, String color) {
      return emitHtml(8, txt, color);
    }

    public static String s3(String txt) {
      return emitHtml(10, txt);
    }

    public static String s3(String txt, String color) {
      return emitHtml(10, txt, color);
    }

    public static String s4(String txt) {
      return emitHtml(12, txt);
    }

    public static String s4(String txt, String color) {
      return emitHtml(12, txt, color);
    }

    public static String s5(String txt) {
      return emitHtml(14, txt);
    }

    public static String s5(String txt, String color) {
      return emitHtml(14, txt, color);
    }

    public static String s6(String txt) {
      return emitHtml(16, txt);
    }

    public static String s6(String txt, String color) {
      return emitHtml(16, txt, color);
    }

    public static String s7(String txt) {
      return emitHtml(18, txt);
    }

    public static String s7(String txt, String color) {
      return emitHtml(18, txt, color);
    }





    // loads the bundled fixed width font once, falling back to the system font on failure
    public static Font getInconsolata(float size) {
      
      // If loading fails, FIXED_FONT stays null, so every later call retries the load. The
      // fallback is reached before size is scaled, so deriveSystem scales it exactly once.
      try {
        if (FIXED_FONT == null) {
          InputStream steam = ClassLoaderUtil.getResourceAsStream("./lib/fonts/Inconsolata-Regular.ttf");


          // This check runs only when assertions are enabled.
          assert steam.available() > 0;



          // Font.PLAIN has the same value as Font.TRUETYPE_FONT, so the stream is read as
          // TrueType; the font it returns has a size of 1 until it is derived.
          Font customFont = Font.createFont(Font.PLAIN, steam);

          GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
          ge.registerFont(customFont);

          FIXED_FONT =  customFont;

        }
        // The stored base font stays unscaled; each call scales the size it asks for, and because
        // FIXED_FONT is a plain Font, the result does not use the cache.
        size = Sizes.scale(size);

        return FIXED_FONT.deriveFont(size);
      } catch (IOException | FontFormatException e) {
        Log.severe(e);
      }

      return deriveSystem(size);
    }

    /**
     * Operator, table and paren fonts are all assigned in Fonts.init; paren1 to paren3 go from
     * huge down to normal size.
     */
    public static Font symbolOp;

    public static Font tableFont;
    public static Font tableHeaderFont;

    public static Font op;

    public static Font paren1;
    public static Font paren2;
    public static Font paren3;

  }


}
