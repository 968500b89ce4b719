/*
 * Abstract Swing view that shows the vodel's ticker table as a JIDE treemap, under a header
 * holding a search field, sort and size buttons and bad/great return fields. display builds the
 * layout, then ensureContents either shows a pending card and waits for data or calls refreshData.
 * refreshData creates the map, rebinds it to a new source, or reapplies fields, size, grouping,
 * tooltip and colors through refreshConstants, then shows the map and refreshes the slave charts.
 * Leaf clicks copy the row into the vodel, and tooltips render HTML tables of plotted fields,
 * averaged for group nodes.
 */
package eye.swing.treemap;

import com.jidesoft.colormap.SimpleColorMap;
import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.grid.IFilterableTableModel;
import com.jidesoft.interval.ClosedInterval;
import com.jidesoft.interval.MutableInterval;
import com.jidesoft.palette.FixedPalette;
import com.jidesoft.palette.InterpolatedPalette;
import com.jidesoft.palette.MutablePalette;
import com.jidesoft.treemap.AbstractTreeMapNode;
import com.jidesoft.treemap.AggregationFactory;
import com.jidesoft.treemap.DefaultTreeMapToolTip;
import com.jidesoft.treemap.DefaultTreeMapView;
import com.jidesoft.treemap.OrderingFactory;
import com.jidesoft.treemap.RenderingFactory;
import com.jidesoft.treemap.ToolTipTreeMapRenderer;
import com.jidesoft.treemap.TreeMap;
import com.jidesoft.treemap.TreeMapField;
import com.jidesoft.treemap.TreeMapFieldSettings;
import com.jidesoft.treemap.TreeMapHeaderRenderer;
import com.jidesoft.treemap.TreeMapModel;
import com.jidesoft.treemap.TreeMapSettings;
import com.jidesoft.treemap.TreeMapView;
import com.jidesoft.utils.ColorUtils;
import com.macrofocus.treemap.TickerMapAlgorithmWithSizeAdjust;

import eye.EyeConstants;
import eye.NameInfo;
import eye.client.service.stock.TearSheetService;
import eye.client.service.stock.TickerTableModel;
import eye.page.stock.FilterPage;
import eye.page.stock.WatchlistPage;
import eye.service.ServiceEnv;
import eye.service.stock.TickerService;
import eye.swing.AbstractView;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.FieldView;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.common.OptionButton;
import eye.swing.stock.DataEditorView;
import eye.swing.strack.RefView;
import eye.swing.widget.DecorativeLabel;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.swing.widget.SearchWidget;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.util.DateUtil;
import eye.util.EyeMap;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.ReflectUtil;
import eye.util.StringUtil;
import eye.util.collection.ArrayUtil;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.util.swing.EyeTitledBorder;
import eye.util.swing.ImageUtil;
import eye.vodel.Vodel;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;
import eye.vodel.term.TermInfo;
import eye.vodel.term.TermVodel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

/**
 *  used to display the TickerMap of the last recommended stocks
 * 
 */
public abstract class TickerMapView<GVodel extends TickerMapVodel> extends AbstractView<GVodel>
        implements VodelRefreshEvent.VodelRefreshHandler

{
    /**
     * Opening tag shared by popup info tables; rows written by emitRow go inside it.
     */
    public static final String popupTableHeader = "<table cellspacing=0 cellpadding=4 border=0 width='100%'>";
    protected static final boolean REUSE_TREEMAP = true;
    /**
     * When true at structure time, createStructure adds a "Clear map" button to the header; the
     * constructor resets it to false.
     */
    public static boolean MEMORY_DEBUG = false;

    /**
     * Builds a zero-gap, zero-inset toolbar; when content is given it is centred in a cell from
     * 30% to 70% of the toolbar width.
     */
    public static MigPanel createDefaultToolbar(JPanel centerContent) {
        MigPanel p = new MigPanel(new LC().gridGap("0", "0").insetsAll("0").fillX().insets("0").noVisualPadding());
        p.setUI(ColorService.mapToolbarUI);
        p.setBackground(null);
        p.setOpaque(true);

        if (centerContent != null) {
            // The x and x2 bounds pin the centre content between 30% and 70% of the width,
            // whatever the side-docked widgets take.
            CC cc = new CC().x("30%").x2("70%").alignX("center");
            p.add(centerContent, cc);
        }
        return p;
    }

    /**
     * Appends one HTML table row: a label cell, then one cell per non-null value. The unit from
     * TermVodel for key wraps each value by replacing "X", except the last of two or more values,
     * which is a change figure. A null toggle gives no background; true and false give the two
     * alternating colors. Strings starting with "<td" are written as ready-made cells and only
     * closed.
     */
    public static void emitRow(String key, String label, StringBuilder buff, Boolean rowColorToggle, Object... values) {
        final String unitFormat;
        if (key != null) {
            unitFormat = TermVodel.getUnit(key);
        } else {
            unitFormat = null;
        }
        // Null means the caller does not alternate rows, so no bgcolor attribute is written.
        if (rowColorToggle == null) {
            // dunno what to do with you
            buff.append("<tr><td>" + label + "</td>");
        } else if (rowColorToggle) {
            buff.append("<tr bgcolor=#CCE0C8><td>" + label + "</td>");
        } else {
            buff.append("<tr bgcolor=#C8E0E0><td>" + label + "</td>");
        }
        // Null values are skipped entirely, so that row has fewer cells than the others.
        for (Object value : values) {
            if (value != null) {
                if (value instanceof String) {
                    String text = (String) value;
                    // A string beginning "<td" already carries its own opening tag and attributes;
                    // only the closing tag is added.
                    if (text.startsWith("<td")) {
                        buff.append(text);
                        buff.append("</td>");
                        continue;
                    }
                }
                buff.append("<td>");
                String formattedValue = ObjectUtil.format(value);
                // With values (price, change) and a unit of "$X", only the price cell becomes "$"
                // plus its formatted text; the change cell is the bare formatted value.
                boolean isChange = values.length > 1 && value == values[values.length - 1];
                boolean useUnit = unitFormat != null && !isChange;
                if (useUnit) {
                    // hack, we do not put change here
                    buff.append(unitFormat.replace("X", formattedValue));
                } else {
                    buff.append(formattedValue);
                }
                buff.append("</td>");
            }

        }
        buff.append("</tr>");
    }

    protected SearchWidget filter;
    public TreeMap treeMap;
    public JLabel pending;
    /**
     * Table column index used as the size field; -1-style defaults go through setSizeToDefault
     * instead. Read by setUpField to pick sum aggregation.
     */
    public int sizeCol;
    public TreeMapField marketCap;
    public TreeMapField stopLoss;
    public TreeMapField stopGain;
    public TreeMapField score;
    public TreeMapField id;
    public TreeMapField description;
    public TreeMapField tickerIdCol;
    protected AbstractTreeMapNode selected;
    public final ResultPopup popup;

    protected MapSortBy sortByButton;
    protected MapSizeButton sizeByButton;

    public CardLayout contentLayout;
    public EyePanel content;
    /**
     * Message text for the pending card; doPending works with its own parameter rather than this
     * field.
     */
    public String pendingMessage = "loading";
    private EyePanel sharedWrapper;

    /**
     * Slave charts stay null until the first refreshSlaves call creates them; setBarModifier needs
     * them created, setOutOfDate tolerates null.
     */
    BarChartSlave barSlave;
    ScatterChartSlave slaveScatter;
    JTableSlave slaveTable;
    PieChartSlave pieOverview;

    /**
     * Field groups rebuilt by setupFields each refresh: plotFields feed tooltips, detailFields
     * hold detail-only plotted columns, allDataFields controls the drop-downs, flagFields holds
     * plot-red/plot-green booleans shown as flags.
     */
    protected final List<TreeMapField> plotFields = new ArrayList<>();
    protected final ArrayList<TreeMapField> detailFields = new ArrayList<>();
    public final List<TreeMapField> allDataFields = new ArrayList<>();
    protected final List<TreeMapField> flagFields = new ArrayList<>();

    /**
     * Number of group-by levels from refreshSort; a node at level numLevels + 1 is a ticker leaf,
     * shallower nodes are categories.
     */
    protected int numLevels;

    /**
     * Filtered view of the source from the search widget; the treemap model and getRowIndex read
     * rows from it, so row numbers are display rows.
     */
    IFilterableTableModel display;
    protected TickerColorMap colorMap;
    /**
     * Set after each non-empty refreshData; the next table change on the source consumes it and
     * runs SearchListener once.
     */
    private boolean refireSearch;

    protected AbstractTreeMapNode lastNode;
    /**
     * Column index of the vodel's return column, used as the treemap color field.
     */
    protected int scoreCol;
    private MigPanel treeHeader;

    /**
     * Panel centred in the header toolbar; its border shows the "out of date" marker.
     */
    protected EyePanel sharedContent;
    private EyePanel tearSheetWrapper;
    /**
     * True only while ensureContents runs; getAggregate refuses to average during that window.
     */
    private boolean refreshing;
    /**
     * Table model the map is currently built from; compared by identity in refreshData to decide
     * between rebuild, rebind and plain refresh.
     */
    private EyeTableModel source;

    /**
     * The popup is created once here by the subclass and kept for every leaf click.
     */
    public TickerMapView() {
        popup = createPopup();

        MEMORY_DEBUG = false;
    }

    public void checkOnSwitch() {
        // NOOP. Optional action to perform when map gains focus
    }

    @Override
    public void clear() {
        // The tree is torn down before filters are cleared, and both before the superclass clear.
        clearTree();
        clearFilters();
        super.clear();
    }

    public void clearFilters() {
        if (display != null) {
            display.clearFilters();
        }
    }

    public abstract void createInfoTable(AbstractTreeMapNode myNode, boolean cat, StringBuilder buff);

    public abstract void createInfoTable(Object myNode, StringBuilder buff);

    @Override
    public void display() {
        // Building the structure first is required, since ensureContents and doPending use the
        // content panel and card layout it creates.
        assert SwingUtilities.isEventDispatchThread();
        createStructure();
        ensureContents();
    }

    /**
     * Shows the pending card with the given HTML message and optional icon; the label is created
     * and registered under the "pending" card on first use.
     */
    public void doPending(String pendingMessage, String iconPath) {
        // Only one pending label is ever added; later calls just change its icon and text.
        if (pending == null) {
            pending = new DecorativeLabel();
            pending.setForeground(Color.white);
            content.add(pending, "pending");
        }
        ImageIcon icon = null;
        if (iconPath != null) {
            icon = ImageUtil.getIcon(iconPath);
        }
        pending.setIcon(icon);
        // This reassigns the parameter, not the field of the same name, so the field's text is
        // unchanged.
        pendingMessage = Sizes.addSizesToHtml(pendingMessage);

        pending.setText(pendingMessage);
        contentLayout.show(content, "pending");
    }

    public String emitHtmlLabel(String label) {
        return TermVodel.getLabel(label);
    }

    public String emitLongHtmlLabel(String label) {
        return StringUtil.cutOff(TermInfo.replaceNamesWithLabels(label), 1000);
    }

    /**
     * Chooses between waiting for data and refreshing the map. With no source or table, it picks a
     * pending message and adds a refresh handler that removes itself and calls updateData once a
     * table exists. Otherwise refreshData builds or updates the map.
     */
    public void ensureContents() {
        try {
            // Flag is cleared in the finally block, so getAggregate reports errors only during
            // this call even if refreshData throws.
            refreshing = true;
            assert SwingUtilities.isEventDispatchThread();
            EyeTableModel newSource = vodel.getSource();
            // A source without a table is treated the same as no source at all.
            if (newSource == null || newSource.getTable() == null) {
                // For a new record the map shows "Nothing to evaluate yet", except a watchlist
                // with content, which shows the loading animation because results are expected.
                if (Env.getPage().isNewRecord()) {
                    if (Env.getPage() instanceof WatchlistPage) {
                        WatchlistPage p = (WatchlistPage) Env.getPage();
                        if (p.hasContent()) {
                            doPending("", "lib/images/loading.gif");
                        } else {
                            doPending("Nothing to evaluate yet", null);
                        }
                    } else {
                        doPending("Nothing to evaluate yet", null);
                    }
                } else {
                    doPending("", "lib/images/loading.gif");
                }
                // until this is not empty I don't know what to show
                vodel.addVodelRefreshHandler(new VodelRefreshEvent.VodelRefreshHandler() {
                    // Partial refreshes leave the handler in place; it stays registered until a
                    // source with a table arrives.
                    @Override
                    public void onRefresh(VodelRefreshEvent e) {
                        config(() -> "Refresh " + this);
                        if (vodel.getSource() == null || vodel.getSource().getTable() == null) {
                            // might be partial results
                        } else {
                            // Removing itself first keeps updateData from re-entering this handler
                            // on the refresh it may trigger.
                            vodel.removeHandler(this, VodelRefreshEvent.VodelRefreshHandler.class);
                            vodel.updateData();
                        }
                    }
                });
            } else {
                // Only this branch reads the data; the pending branch defers all work to the vodel
                // refresh.
                refreshData();
                config(() -> "finishing refreshing " + this);
            }
        } finally {
            refreshing = false;
        }
    }

    /**
     * Lazily builds the clipboard-styled wrapper around the current page's tear-sheet selector
     * button and caches it; requires the page to be a FilterPage.
     */
    public EyePanel ensureTearSheetButton() {
        if (tearSheetWrapper == null) {
            FilterPage page = (FilterPage) Env.getPage();

            RefView changeTearSheet = (RefView) SwingRenderingService.get().ensureWidget(page.tearSheet);
            EyeButton button = changeTearSheet.button;
            tearSheetWrapper = button.actionWrap("clipboard", Color.decode("#454E75"));
            button.setToolTipText("Select new tear sheet");
        }
        return tearSheetWrapper;

    }

    /**
     * Averages a numeric field over all leaves below the node, skipping null and NaN values.
     * Example: leaves with 2, null and 4 give count 2 and value 3.0. No usable value gives NONE;
     * non-numeric fields, or any call while ensureContents runs, give ERROR.
     */
    public Aggregate getAggregate(AbstractTreeMapNode node, TreeMapField field) {
        if (Number.class.isAssignableFrom(field.getType())) {
            // beware if refreshing we might not match up values correctly.
            if (!refreshing) {
                int count = 0;
                double accum = 0;

                Iterable<AbstractTreeMapNode> children = leafIterator(node);
                for (AbstractTreeMapNode child : children) {
                    double childVal = Double.NaN;
                    if (child.isLeaf()) {
                        Number n = (Number) field.getValue(child);
                        if (n == null) {
                            continue;
                        }
                        childVal = n.doubleValue();
                    }
                    // Non-leaf entries keep NaN and are ignored, though leafIterator only returns
                    // leaves.
                    if (!Double.isNaN(childVal)) {
                        count++;
                        accum += childVal;
                    }
                }

                if (count == 0) {
                    return Aggregate.NONE;
                }
                // count is at least 1 here, so no division by zero.
                double answer = accum / count;

                return new Aggregate(answer, count);
            } else {
                return Aggregate.ERROR;
            }
        }
        return Aggregate.ERROR;
    }

    public double getAggregateValue(AbstractTreeMapNode node, TreeMapField field) {
        return getAggregate(node, field).value;
    }

    /**
     * Delegates to the color map built by refreshColor; after clearTree the map is null until the
     * next refreshColor.
     */
    public Color getColor(Number scoreValue) {
        return colorMap.getColor(scoreValue);
    }

    /**
     * Wraps a formatted score in a font tag colored from the map, darkened for contrast, or light
     * gray when the map gives no color. Unless the page uses a custom score a "%" is appended, so
     * 12.5 shows as the formatted value plus "%".
     */
    public String getColoredScore(double scoreValue) {
        Color c = getColor(scoreValue);
        if (c == null) {
            c = Color.decode("#cccccc");
        } else {
            c = c.darker();
        }

        String css = ColorService.getHTML(c);
        FilterPage page = (FilterPage) Env.getPage();
        String maybePercent = page.isScoreCustom() ? "" : "%";
        return "<span><font color='" + css + "'>" + ObjectUtil.format(scoreValue) + maybePercent + "</font></span>";
    }

    public String getDefaultSortByLabel() {
        return "Sector";
    }

    @Override
    public EyeDock getDock() {
        return dock;
    }

    /**
     * Looks up the field at the model's column index and returns its settings, where aggregation
     * is stored.
     */
    public TreeMapFieldSettings getFieldSettings(int col) {
        return treeMap.getModel().getSettings().getFieldSettings(treeMap.getModel().getTreeMapField(col));
    }

    public String getMarketCapText() {
        return "Market Cap as of today";
    }

    /**
     * Translates a display row to the value of the row-id column, which differs from the display
     * index when searching or sorting.
     */
    public int getRowIndex(int row) {
        return ((Number) display.getValueAt(row, id.getIndex())).intValue();
    }

    public String getScoreLabel() {
        if (isScoreCustom()) {
            return "Score";
        }
        return "Return";
    }

    public TickerTableModel getSource() {
        return vodel.getSource();
    }

    public EyeTable getTable() {
        if (vodel.getSource() == null) {
            return null;
        }
        return vodel.getSource().getTable();
    }

    @Override
    public GVodel getVodel() {
        return super.getVodel();
    }

    public abstract void gotoPick();

    /**
     * Requires a source with at least one row; a source with zero rows counts as empty.
     */
    public boolean hasContents() {
        return vodel.getSource() != null && vodel.getSource().getRowCount() > 0;
    }

    /**
     * A missing sort value means the default Sector grouping.
     */
    public boolean isDefaultSort() {
        String val = vodel.sortBy.getValue();
        return val == null || val.equals("Sector");
    }

    public boolean isScoreAvailable() {
        return true;
    }

    public boolean isScoreCustom() {
        FilterPage page = (FilterPage) Env.getPage();
        return page.isScoreCustom();
    }

    /**
     * Collects every leaf below the node depth-first into a new list; the node itself is returned
     * when it is a leaf.
     */
    public List<AbstractTreeMapNode> leafIterator(AbstractTreeMapNode node) {
        ArrayList<AbstractTreeMapNode> children = new ArrayList<>();
        leafIteratorHelper(node, children);
        return children;
    }

    /**
     * Both render and data events rebuild contents; only data events also ask the root editor
     * whether to show the results dock.
     */
    @Override
    public void onRefresh(VodelRefreshEvent e) {
        // check to see if we need to draw or redraw table
        if (e.propName == VodelRefreshEvent.RENDER) {
            ensureContents();
        } else if (e.propName == VodelRefreshEvent.DATA) {
            ensureContents();
            maybeShowResults();
        }
    }

    /**
     * Appends the text to the title of this dock and all four slave docks; slaves must already
     * exist.
     */
    public void setBarModifier(String txt) {
        setBarModifier(dock, txt);
        setBarModifier(slaveTable.dock, txt);
        setBarModifier(slaveScatter.dock, txt);
        setBarModifier(pieOverview.dock, txt);
        setBarModifier(barSlave.dock, txt);
    }

    /**
     * Ignores a repeated dock. On a new dock it turns off zoom and scrolling, and activating the
     * frame pulls the shared header widgets into this map. Default focus is cleared by returning
     * null.
     */
    @Override
    public void setDock(final EyeDock dock) {
        if (dock == getDock()) {
            return;
        }
        super.setDock(dock);
        // The treemap fills and lays out its own area, so dock zoom and scroll bars are disabled.
        dock.supressZoom = true;
        dock.removeScroller();
        // Several maps share the sort button and header widgets; whichever frame activates takes
        // them via stealWidgets.
        dock.setDefaultListener(new DockableFrameAdapter() {
            @Override
            public void dockableFrameActivated(DockableFrameEvent e) {
                stealWidgets();
            }

            @Override
            public String toString() {
                return "steal widgets for " + TickerMapView.this;
            }
        });
        dock.defaultFocus = (() -> {
            return null;
        });
    }

    /**
     * Marks the header with a red "out of date" titled border, or removes it, then passes the
     * state to the dock and each slave that exists.
     */
    public final void setOutOfDate(boolean dirty) {
        if (sharedContent != null) {
            if (dirty) {
                EyeTitledBorder tiny = new EyeTitledBorder("out of date", ColorService.redText, 2);
                tiny.setTitleFont(Styles.Fonts.micro);

                sharedContent.setBorder(tiny);
            } else {
                sharedContent.setBorder(null);
            }
        }
        dock.setOutOfDate(dirty);
        // this is optional mechanism to propagate message
        setOutOfDate(slaveTable, dirty);
        // Null slaves are skipped, so this works before refreshSlaves has created them.
        setOutOfDate(slaveScatter, dirty);
        setOutOfDate(barSlave, dirty);
        setOutOfDate(pieOverview, dirty);
    }

    /**
     * Copies one row of the model into a map of column name to value and applies it to the vodel;
     * returns the map for callers that reuse it.
     */
    public EyeMap setValue(TableModel model, int row) {
        EyeMap value = new EyeMap<>();
        for (int i = 0; i < model.getColumnCount(); i++) {
            String colName = model.getColumnName(i);
            Object colValue = model.getValueAt(row, i);
            value.put(colName, colValue);
        }
        // now apply value to vodel,
        vodel.setValue(value, true);
        return value;
    }

    /**
     * Stores the new sort choice, resorts the source, then reruns refreshData; with the same
     * source that path reaches refreshSort and regroups the map.
     */
    public void sortBy(String value) {
        config(() -> "Sort by " + value + " using " + source);
        sortByButton.vodel.setValue(value, true);
        getSource().updateSort();

        // refreshData also shows no-results when the source has no rows.
        refreshData();
    }

    public void switchToLoading() {
        doPending("", "lib/images/loading.gif");
    }

    /**
     * Debug dump of the current tree, one node per line, children indented four spaces per level.
     */
    public String toPrettyString() {
        AbstractTreeMapNode node = (AbstractTreeMapNode) treeMap.getModel().getRoot();

        StringBuilder builder = new StringBuilder();
        String prefix = "\n";
        toPrettyString(node, builder, prefix);
        return builder.toString();
    }

    /**
     * Detaches the map from the content panel, drops leaf references held by the shared label
     * renderers and the color map, empties the model and nulls the view's fields. Failures in the
     * teardown are logged, and treeMap is always left null so the next refreshData builds a new
     * map.
     */
    protected void clearTree() {
        Log.config("Clear TickerMapView", "memory");
        if (treeMap != null) {
            treeMap.setVisible(false);
            content.remove(treeMap);

            treeMap.setEnabled(false);
            if (treeMap.getView() != null) {
                if (treeMap.getView().getLabelRenderer() instanceof TickerLabelRenderer) {
                    TickerLabelRenderer renderer = (TickerLabelRenderer) treeMap.getView().getLabelRenderer();
                    renderer.leaf = null;

                    // The renderers are shared instances, so their leaf references would otherwise
                    // keep old nodes reachable.
                    WatchLabelRenderer.get().leaf = null;
                    TickerLabelRenderer.get().leaf = null;
                }
            }
            treeMap.setController(null);
            // Dropping the color map makes the next refreshColor build a new one.
            colorMap.clear();
            colorMap = null;
            try {
                TickerTreeMapModel model = (TickerTreeMapModel) treeMap.getModel();
                TreeMapView view = treeMap.getView();
                view.setEnabled(false);
                view.setFocusable(false);
                dock.setLastFocusedComponent(null);

                // The view is removed from its parent before being emptied and nullified.
                if (view.getParent() != null) {
                    view.getParent().remove(view);
                    view.removeAll();
                }
                model.clear();
                ReflectUtil.nullify(view);
            } catch (Throwable e) {
                Log.severe(e);
            }
        }
        // Set outside the try so even a failed teardown leaves no map in use.
        treeMap = null;
    }

    /**
     * Counts leaves below a node; a leaf counts as 1, so a group of three tickers gives 3. Used as
     * the "size" row for categories.
     */
    protected int count(AbstractTreeMapNode myNode) {
        if (myNode.isLeaf()) {
            return 1;
        }
        int accum = 0;
        for (Object childObj : myNode.getChildren()) {
            accum += count((AbstractTreeMapNode) childObj);
        }

        return accum;
    }

    /**
     * Builds the header option panel with the bad-return and great-return fields and the size
     * button.
     */
    protected EyePanel createOptionPanel() {
        EyePanel scores = new MigPanel();

        // The sort button is created here but placed in the header by stealWidgets, since it moves
        // between maps.
        sortByButton = new MapSortBy(this);

        scores.add(ensureScore(vodel.badReturn, ColorService.mapBadScoreText), new CC().minWidth("80").growY());
        scores.add(ensureScore(vodel.greatReturn, ColorService.mapGoodScoreText), new CC().minWidth("80").growY());

        sizeByButton = new MapSizeButton(this);
        scores.add(sizeByButton, new CC().minWidth("80").growY());

        return scores;
    }

    protected abstract ResultPopup createPopup();

    /**
     * Creates the four slave charts; refreshSlaves calls this on its first run instead of
     * refreshing.
     */
    protected void createSlaves() {
        pieOverview = new PieChartSlave(this, getLabelPrefix() + " Breakdown");
        slaveTable = createTableSlave();
        barSlave = new BarChartSlave(this);
        slaveScatter = new ScatterChartSlave(this);
    }

    /**
     * Builds the card content area in the centre and the header toolbar on top. The search widget
     * must exist before subclasses customize the header, and stealWidgets at the end places the
     * shared widgets.
     */
    protected void createStructure() {
        setLayout(new BorderLayout());
        setUI(ColorService.mapTabUI.copy());
        content = new EyePanel();
        contentLayout = new CardLayout();
        content.setLayout(contentLayout);
        content.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        add(content, "Center");

        // add a header
        sharedContent = new EyePanel(new GridBagLayout());
        // sharedContent sits in a wrapper so stealWidgets can re-add it to this map's wrapper when
        // the frame activates.
        sharedWrapper = new EyePanel(new GridBagLayout());
        sharedWrapper.add(sharedContent);
        treeHeader = createDefaultToolbar(sharedWrapper);

        // Runs after treeHeader exists, since the widget is docked into it.
        createSearchWidget();

        // this allows us to shove buttons into top, etc.
        customizeTreeHeader(treeHeader);

        EyePanel scores = createOptionPanel();

        treeHeader.add(scores, new CC().dockEast());
        if (MEMORY_DEBUG) {
            treeHeader.add(new EyeButton("Clear map") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    clearTree();
                    setSource(null);
                    Env.get();
                    ServiceEnv.report("Cleared");
                }
            }, new CC().dockWest());
        }
        // stealWidgets runs after the header is added, because it reads and fills treeHeader.
        add(treeHeader, BorderLayout.NORTH);

        stealWidgets();
    }

    protected JTableSlave createTableSlave() {
        return new JTableSlave(this);
    }

    protected void createTooltip() {
        treeMap.getView().setToolTip(new TickerTooltip());

    }

    /**
     * Builds a new treemap for the source. setSource must run first so the display model and
     * filter are ready, and treeMap must be assigned before refreshConstants, which reads its
     * model settings. Afterwards it sets labels, header renderer, mouse listener, label renderer
     * and a styled tooltip, then registers the map as the "treeMap" card.
     */
    protected void createTreeMap(EyeTableModel source) {
        // Clears the global rendering registry so renderings from an earlier map are not reused.
        RenderingFactory.getInstance().getRenderings().clear();
        setSource(source);
        treeMap = new TreeMap<>(createTreeMapModel());

        // Layout is delegated to the size-adjusting ticker algorithm, which gets both this view
        // and the map.
        treeMap.setAlgorithm(new TickerMapAlgorithmWithSizeAdjust(this, treeMap));

        // don't take tab traversal focus
        treeMap.setFocusable(false);
        // ORIGINAL keeps nodes in the source's sort order, which updateSort controls.
        treeMap.getModel().getSettings().getDefaultFieldSettings().setOrdering(OrderingFactory.ORIGINAL);

        // we may have leftover color map from something we did before
        SimpleColorMap defaultMap = (SimpleColorMap) treeMap.getModel().getSettings().getDefaultFieldSettings().getColorMap();
        // The default field settings may carry a color map from a previous map; it is cleared and
        // detached before colors are set up.
        EyeSimpleColorMap.clear(defaultMap);
        treeMap.getModel().getSettings().getDefaultFieldSettings().setColorMap(null);

        // now we specify constants
        refreshConstants();

        // Labels are set after refreshConstants has chosen size, grouping and color fields.
        treeMap.setLabels();

        treeMap.setHeaderForegroundColor(ColorService.offwhite);
        treeMap.getView().setOpaque(true);

        treeMap.getModel().getSettings().getDefaultFieldSettings().setHeaderFont(Styles.Fonts.small);

        TreeMapHeaderRenderer header = new TickerMapHeader(this);
        treeMap.getView().setHeaderRenderer(header);

        treeMap.setDoubleBuffered(true);

        // Click handling for leaves and categories; see treeMouseListener.
        treeMap.getView().addMouseListener(new treeMouseListener());

        treeMap.getView().setLabelRenderer(TickerLabelRenderer.get());

        // createTooltip installs a new TickerTooltip, which is then styled below with a raised
        // bevel, padding and a light background.
        createTooltip();

        JComponent TickerViewTooltip = treeMap.getView().getToolTip();
        Border b = BorderFactory.createBevelBorder(BevelBorder.RAISED, Color.decode("#7D9A9E"), ColorService.decorative);

        Border c = BorderFactory.createCompoundBorder(b, BorderFactory.createEmptyBorder(4, 4, 4, 4));
        TickerViewTooltip.setBorder(c);
        TickerViewTooltip.setOpaque(true);
        TickerViewTooltip.setBackground(Color.decode("#BADEE3"));
        content.add(treeMap, "treeMap");
        config(() -> "Finished creating tree map");
    }

    /**
     * Subclasses can supply their own model; it receives this view.
     */
    protected TickerTreeMapModel createTreeMapModel() {
        return new TickerTreeMapModel(this);
    }

    protected void customizeTreeHeader(MigPanel treeHeader) {
        // NOOP
    }

    /**
     * Writes the tooltip table for a tree node. For categories it skips Date fields, prefixes
     * "average " where aggregation is average, uses averaged values and adds a final "size" row
     * with the leaf count. Rows alternate colors starting from the given toggle.
     */
    protected void emitPlotTable(AbstractTreeMapNode myNode, boolean cat, StringBuilder buff, boolean rowColorToggle) {
        buff.append("<table cellspacing=0 cellpadding=5 border=0 width='100%'>");
        for (TreeMapField plot : plotFields) {
            String label = TermVodel.getLabel(plot.getName());
            if (cat) {
                // date fields are not aggregated
                if (plot.getType().equals(Date.class)) {
                    // Dates are skipped for categories because an average date is not shown.
                    continue;
                }
                // Only the label changes here; emitRow uses getAggregate for categories whatever
                // the configured aggregation is.
                boolean average = treeMap.getModel().getSettings().getFieldSettings(plot).getAggregation() == AggregationFactory.AVERAGE_AGGREGATION;
                if (average) {
                    label = "average " + label;
                }
            }
            emitRow(myNode, buff, label, cat, rowColorToggle, plot);
            rowColorToggle = !rowColorToggle;
        }
        if (cat) {
            // No key is passed, so the leaf count gets no unit.
            emitRow(null, "size", buff, rowColorToggle, count(myNode));
        }

        buff.append("</table></div>");
        buff.append("<p>&nbsp;</p>");
    }

    /**
     * Writes the tooltip table for a row-like node, which may be a HashMap keyed by field name.
     * Date values are formatted for display, and extras are consumed two at a time as label then
     * value.
     */
    protected void emitPlotTable(Object myNode, StringBuilder buff, String... extras) {
        boolean rowColorToggle = true;
        buff.append(popupTableHeader);

        for (TreeMapField field : plotFields) {
            Object value = getValue(myNode, field);
            if (value != null && field.getType().equals(Date.class)) {
                value = DateUtil.displayFormat.format(value);
            }
            emitRow(field.getName(), TermVodel.getLabel(field.getName()), buff, rowColorToggle, value);
            rowColorToggle = !rowColorToggle;
        }

        // extras come in label, value pairs
        if (extras != null) {
            // The index advances twice per pass, so ("Sector", "Tech") becomes one row labelled
            // Sector with value Tech.
            for (int i = 0; i < extras.length; i++) {
                String s = extras[i];
                emitRow(null, s, buff, rowColorToggle, extras[++i]);
                rowColorToggle = !rowColorToggle;

            }
        }

        buff.append("</table></div>");
    }

    /**
     * Builds one row from one or more fields: averaged over leaves for categories, raw for leaves
     * with dates formatted. Missing values, and a null field value, become "?". The first field's
     * name decides the unit.
     */
    protected void emitRow(AbstractTreeMapNode node, StringBuilder buff, String label, boolean cat, boolean rowColorToggle, TreeMapField... fields) {
        Object values[] = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            TreeMapField plot = fields[i];
            if (cat) {
                values[i] = getAggregateValue(node, plot);
            } else {
                values[i] = plot.getValue(node);
                if (values[i] != null && plot.getType().equals(Date.class)) {
                    values[i] = DateUtil.displayFormat.format(values[i]);
                }
            }
            // Aggregates that found nothing are NaN rather than null, so they are formatted as
            // numbers, not "?".
            if (values[i] == null) {
                values[i] = "?";
            }
        }

        // for now, I only care about color for the first column

        emitRow(fields[0].getName(), label, buff, rowColorToggle, values);
    }

    /**
     * Appends stop-loss and stop-gain lines only for finite values, formatted as cash.
     */
    protected void emitStops(Object myNode, StringBuilder buff) {
        Object loss = getValue(myNode, stopLoss);
        Object gain = getValue(myNode, stopGain);
        if (NumberUtil.isFinite(loss)) {
            buff.append("<br/> Use Stop Loss: " + NumberUtil.formatCash(((Double) loss).doubleValue()));
        }
        if (NumberUtil.isFinite(gain)) {
            buff.append("<br/>Use Stop Gain: " + NumberUtil.formatCash(((Double) gain).doubleValue()));
        }

    }

    /**
     * Leaf tickers carry a prebuilt title; other nodes get their label in an h2.
     */
    protected String emitTooltipTitle(AbstractTreeMapNode myNode) {
        if (myNode instanceof TickerLeaf) {
            TickerLeaf ticker = (TickerLeaf) myNode;
            return ticker.tooltipTitle;
        } else {

            String company = myNode.getLabelName();
            return "<h2>" + company + "</h2>";
        }
    }

    /**
     * Reuses a widget already rendered for the vodel; otherwise renders it and styles the display
     * with a lighter text color, a partial border titled by the vodel label and padding.
     */
    protected JComponent ensureScore(Vodel child, Color text) {
        if (child.getWidget() != null) {
            return (JComponent) child.getWidget();
        }
        FieldView c = (FieldView) getService().renderVodel(child);
        c.getDisplay().setForeground(ColorUtils.getDerivedColor(text, 0.6f));
        String label = child.getLabel();
        OptionButton.createPartualBorder(text, c, label);
        c.getDisplay().setBorder(new EmptyBorder(3, 8, 3, 16));
        return c;

    }

    protected void ensureSharedContents() {
    }

    protected void ensureUpdate() {
    }

    @Override
    protected String getCatName() {
        return "treeMap";
    }

    /**
     * Reads a millisecond timestamp from a HashMap node by field name or through the field, and
     * wraps it in a Date; a null key gives null.
     */
    protected Date getDate(Object myNode, TreeMapField key) {
        if (key == null) {
            return null;
        }
        long dateItem;
        if (myNode instanceof HashMap) {
            dateItem = (Long) ((HashMap) myNode).get(key.getName());
        } else {
            dateItem = (Long) key.getValue(myNode);
        }
        return new Date(dateItem);
    }

    /**
     * Returns the source column indices used by the search widget, leaving out columns ending in
     * Id, -id or -index and those the page hides. With defaultSelected it also drops Description.
     * Example: columns Name, TickerId, Description, score with none hidden give 0, 2, 3 or, with
     * defaultSelected, 0, 3.
     */
    protected final int[] getFilterPaneColumnIndices(boolean defaultSelected) {
        ArrayList<Integer> columns = new ArrayList<>();
        FilterPage page = (FilterPage) Env.getPage();
        List<String> hidden = page.getHiddenColumns();
        for (int col = 0; col < this.source.getColumnCount(); col++) {
            String name = source.getColumnName(col);
            // id columns are not searched, and descriptions are not searched by default

            if (defaultSelected && name.equals("Description")) {
                continue;
            }

            // The Description check comes first, so it applies only to the default searching set.
            if (name.endsWith("Id") || name.endsWith("-id") || name.endsWith("-index")) {
                continue;
            } else if (hidden.contains(name)) {
                continue;
            } else {
                columns.add(col);
            }
        }

        return ArrayUtil.toIntArray(columns);
    }

    protected String getLabelPrefix() {
        return "Results ";
    }

    /**
     * A HashMap node is read by field name, any other node through the field; a null key gives
     * null.
     */
    protected <T> T getValue(Object myNode, TreeMapField key) {
        if (key == null) {
            return null;
        }
        if (myNode instanceof HashMap) {
            return (T) ((HashMap) myNode).get(key.getName());
        } else {
            return (T) key.getValue(myNode);
        }
    }

    protected void maybeShowResults() {
        ((DataEditorView) S.root).maybeShowResults(getDock());
    }

    protected void popupForCat(AbstractTreeMapNode lastNode, MouseEvent event) {
        // do nothing, but here for overriding purposes
    }

    /**
     * Result of getAggregate. NONE and ERROR hold the same NaN value and zero count, so callers
     * can only tell them apart by identity.
     */
    public static class Aggregate {
        public static Aggregate NONE = new Aggregate(Double.NaN, 0);
        public static Aggregate ERROR = new Aggregate(Double.NaN, 0);

        public final double value;
        public final int count;

        public Aggregate(double value, int count) {
            this.value = value;
            this.count = count;
        }
    }

    /**
     * Sets the score column as color source with fixed lighting and maps the range from bad return
     * to great return onto colors. Example: bad -10 and great 20 give ClosedInterval(-10, 30). An
     * existing color map only gets the new interval; otherwise a five-step red, pale, white, pale,
     * green palette is interpolated into a new TickerColorMap.
     */
    protected void refreshColor() {
        config(() -> "refresh colors");
        double colorMin = vodel.badReturn.getValue().doubleValue();
        double colorMax = vodel.greatReturn.getValue().doubleValue();

        ClosedInterval interval = new ClosedInterval(colorMin, colorMax - colorMin);

        treeMap.setColor(scoreCol);
        treeMap.setLightSourceAmbient(.7);
        treeMap.setLightSourceX(.5);

        // Colors come from this view's own map, so the default field settings' color map is
        // cleared.
        treeMap.getModel().getSettings().getDefaultFieldSettings().setColorMap(null);
        if (colorMap != null) {
            colorMap.setInterval(interval);
        } else {
            // red through white to green
            String colorTexts[] = "FF0000 D4AEAE ffffff AED4AE 00FF08 ".split(" ");
            Color colors[] = new Color[colorTexts.length];
            int index = 0;
            for (String colorText : colorTexts) {
                colors[index++] = Color.decode("#" + colorText);
            }

            // Fixed palette of the five decoded colors, then interpolated so values between steps
            // get blended colors.
            MutablePalette pallet = new FixedPalette(colors);

            InterpolatedPalette blurred = new InterpolatedPalette(pallet);

            if (colorMap != null) {
                colorMap.setInterval(interval);
            } else {
                colorMap = new TickerColorMap(interval, blurred);
            }
        }
    }

    /**
     * The first call creates the slaves; later calls tell each slave the map was refreshed.
     */
    protected void refreshSlaves() {
        if (pieOverview == null) {
            createSlaves();
        } else {
            config(() -> "refresh slaves");
            pieOverview.onMapRefresh();
            slaveTable.onMapRefresh();
            barSlave.onMapRefresh();
            slaveScatter.onMapRefresh();
        }
    }

    /**
     * Groups the map by the vodel's sort indexes, one level per index, and records the count in
     * numLevels, which decides which nodes are leaves. No indexes means a flat map.
     */
    protected void refreshSort() {
        config(() -> "Refresh Sort");
        if (vodel.getSortByIndexes() != null) {
            treeMap.setGroupBy(vodel.getSortByIndexes());
            numLevels = vodel.getSortByIndexes().length;
        } else {
            treeMap.setGroupBy();
            numLevels = 0;
        }
    }

    protected void reportStatistics() {
        // optional reporting of interesting stats
    }

    /**
     * Uses the column as the size field and sums it, so a category's area is the total of its
     * members.
     */
    protected void setSizeCol(int sizeCol) {
        treeMap.setSize(sizeCol);

        getFieldSettings(sizeCol).setAggregation(AggregationFactory.SUM_AGGREGATION);
    }

    /**
     * -1 tells the map to use its default sizing instead of a column.
     */
    protected void setSizeToDefault() {
        treeMap.setSize(-1);
    }

    // find the field and transform it so that it plots alright in the tree

    protected void setUpField(TreeMapSettings settings, String column, TreeMapField field) {
        // Interning lets the == checks below match the string literals. The branches are tested in
        // order and the first match wins, so a plotted column also named score is treated as
        // score. Any column that is not the size column then gets average aggregation, the size
        // column gets sum.
        column = column.intern();
        // Per the existing note, the library popup is turned off for every field.
        settings.setShowPopup(field, false); // popup causes deadlock

        if (column == "Description") {
            description = field;
        } else if (column == "MarketCap") {
            marketCap = field;
            plotFields.add(marketCap);
            allDataFields.add(marketCap);
        } else if (column.equals("score")) {
            score = field;
            allDataFields.add(score);
            settings.getFieldSettings(field).setAggregation(AggregationFactory.AVERAGE_AGGREGATION);

        } else if (TermVodel.isPlotted(column)) {
            allDataFields.add(field);
            // Plotted columns go either to the tooltip plot list or to the detail list, never
            // both.
            if (!NameInfo.isDetail(column)) {
                plotFields.add(field);
            } else {
                detailFields.add(field);
            }
        } else if (column.equals(TickerService.ROW_ID)) {
            id = field;
        } else if (column.equals("TickerId")) {
            tickerIdCol = field;
        } else if (column.equals("stop_loss")) {
            stopLoss = field;
        } else if (column.equals("stop_gain")) {
            stopGain = field;
        }

        // sizeCol still holds the previous refresh's value here, because refreshConstants resolves
        // the size column after setupFields and then calls setSizeCol.
        if (field.getIndex() != sizeCol) {
            settings.getFieldSettings(field).setAggregation(AggregationFactory.AVERAGE_AGGREGATION);
        } else {
            settings.getFieldSettings(field).setAggregation(AggregationFactory.SUM_AGGREGATION);

        }
    }

    /**
     * Resets field references and groups and the map settings, finds the score column, then runs
     * every source column through setUpField. Needs treeMap and a source with a table.
     */
    protected void setupFields() {
        marketCap = null;
        stopLoss = null;
        stopGain = null;
        score = null;
        id = null;
        description = null;
        tickerIdCol = null;

        // The selection may refer to a node of the previous data, so it is cleared with the
        // fields.
        selected = null;
        detailFields.clear();
        plotFields.clear();
        allDataFields.clear();
        flagFields.clear();

        TreeMapSettings settings = treeMap.getModel().getSettings();
        // Defaults are restored before columns are reclassified, so settings from an earlier
        // source do not carry over.
        settings.resetToDefaults();

        scoreCol = vodel.findColumn(vodel.returnCol);
        assert scoreCol != -1;

        for (String column : vodel.getSource().getTable().getColumnNames()) {
            TreeMapField field = getField(column);
            // A missing field is reported silently and setUpField is still called with it.
            if (field == null) {
                SwingRenderingService.get().silentReport(new Exception("Cannot find " + column));
            }
            setUpField(settings, column, field);
            // Columns starting with plot-red or plot-green become flags shown in tooltips when
            // true.
            if (column.startsWith("plot-red")) {
                flagFields.add(field);
            }
            if (column.startsWith("plot-green")) {
                flagFields.add(field);
            }
        }
        assert id != null;

    }

    /**
     * Null columns, columns missing from the source and columns not in allDataFields are kept out
     * of the drop-down.
     */
    protected boolean showInDropDown(String col) {
        if (col == null) {
            return false;
        }
        TreeMapField field = getField(col);
        if (field == null) {
            return false;
        }
        return allDataFields.contains(field);
    }

    /**
     * Shows the table's own user message on the pending card, or "No results" when there is none.
     */
    protected void showNoResults() {
        String message = null;
        if (getSource() != null && getTable() != null) {
            message = getSource().getTable().getUserMessage();
        }

        if (message == null) {
            message = "No results";
        }

        doPending(message, "lib/images/noResults.png");
    }

    protected void showTree() {
        contentLayout.show(content, "treeMap");
    }

    /** moves the shared widgets into this map's header when it is shown */
    protected void stealWidgets() {
        // Adding a component to this header takes it out of whichever map held it before, so the
        // shared sort button and header contents follow the active map.
        config(() -> this + " stole widgets");
        treeHeader.add(sortByButton, new CC().cell(2, 0).alignX("right").width("70::140").growY());
        sharedWrapper.add(sharedContent);
        // Without data, the ensureUpdate hook lets subclasses request new results.
        if (getTable() == null || getSource().getRowCount() == 0) {
            config(() -> "No current data for steal widgets");
            ensureUpdate();
        }

        // When this map already shows rows, a lazy data-changed event is fired on the source so
        // the display and search listener catch up.
        if (vodel.getRowCount() > 0 && treeMap != null && treeMap.isShowing()) {
            new LazyAction() {
                @Override
                public void run() {
                    TickerMapView.this.source.fireTableDataChanged();
                }
            };
        }
        checkOnSwitch();
    }

    /**
     * Maps a column name to the treemap field at the vodel's index for that column; columns
     * missing from the source give null.
     */
    TreeMapField getField(String columnName) {
        if (vodel.getSource().containsColumn(columnName)) {
            int colIndex = vodel.findColumn(columnName);
            return treeMap.getModel().getTreeMapField(colIndex);
        } else {
            return null;
        }
    }

    private void createSearchWidget() {
        filter = new SearchWidget();
        filter.setHintText("Search");
        // The widget's height is capped at its preferred height so the header row does not stretch
        // it.
        int preferredHeight = filter.getPreferredSize().height;
        treeHeader.add(filter, new CC().dockWest().maxHeight(preferredHeight + "px").growX(0F).growY(0F).gapBefore("10").width("150:250:300").gapBottom("5::").gapTop("5::"));

    }

    /**
     * Depth-first collection of leaves into the list; a null node trips the assertion and adds
     * nothing.
     */
    private void leafIteratorHelper(AbstractTreeMapNode node, ArrayList<AbstractTreeMapNode> accum) {
        if (node == null) {
            assert false : "How did we get here?";
            return;
        }
        if (node.isLeaf()) {
            accum.add(node);
        } else {
            for (Object child : node.getChildren()) {
                leafIteratorHelper((AbstractTreeMapNode) child, accum);
            }
        }
    }

    /**
     * establish information about specific columns, identify them, figure out sort keys and
     * indexes
     */
    private void refreshConstants() {
        // Order matters: fields first, then the name column as background, size, grouping, tooltip
        // and colors, which use the fields set up here.
        assert SwingUtilities.isEventDispatchThread();
        setupFields();
        treeMap.setBackgroundByName(vodel.nameCol);

        // sizeCol might have persisted, need to check if it exists any more
        assert score != null;
        // The size column can persist from earlier data. A null value or the custom-size marker
        // uses default sizing; a column no longer in the source is reported, default sizing is
        // applied and the marker is stored back, otherwise the column is summed.
        String sizeVal = vodel.sizeCol.getValue();
        if (sizeVal == null || sizeVal.equals(EyeConstants.CUSTOM_SIZE_EQUALS)) {
            setSizeToDefault();
        } else {

            if (!vodel.getSource().containsColumn(sizeVal)) {
                Env.getRenderingService().report(TermVodel.getLabel(sizeVal) + " no longer exists, so cannot use it");
                setSizeToDefault();
                // The false argument is passed when storing the reset marker; the user is told
                // through the report above.
                vodel.sizeCol.setValue(EyeConstants.CUSTOM_SIZE_EQUALS, false);
                sizeVal = null;
            } else {

                sizeCol = vodel.getSource().findColumn(sizeVal);
                setSizeCol(sizeCol);
            }
        }

        // Grouping is applied after sizing, and numLevels comes from here.
        refreshSort();

        createTooltip();
        refreshColor();
    }

    private void refreshData() {
        // this is both a refresh and an initialization
        EyeTableModel newTableModel = vodel.getSource();

        // Zero rows shows no-results, and when the map belongs to a different source it is torn
        // down so the next non-empty data builds a new one.
        if (newTableModel.getRowCount() == 0) {
            config(() -> "Refresh Ticker Map, no results " + this);

            showNoResults();

            if (treeMap != null && source != newTableModel) {
                config(() -> "clearing old data as we have a new table model" + this);
                refreshSlaves();
                clearTree();
                // Forgetting the source makes the next comparison see new data even if the same
                // model returns.
                source = null;
            }
        } else {
            // With rows, there are three cases: no map builds one, a new source rebinds the
            // existing map, and the same source only reapplies constants and refreshes the
            // display.
            reportStatistics();

            ensureSharedContents();

            if (treeMap == null) {
                config(() -> "Refresh Ticker Map, create tree map " + this);

                createTreeMap(newTableModel);
            } else if (newTableModel != source) {

                config(() -> "Refresh TickerMap, create new tree" + source.toHandle() + "->" + newTableModel.toHandle());
                // switch table model
                setSource(newTableModel);
                // Reusing the map means only the model's table changes, to the new filtered
                // display model made by setSource.
                TickerTreeMapModel model = (TickerTreeMapModel) treeMap.getModel();

                model.setTableModel(display);
                // Constants are reapplied after the rebind because columns and the score column
                // may differ.
                refreshConstants();
            } else {
                config(() -> "Refresh TickerMap, source the same " + source.toHandle() + "\n Current size:" + source.getRowCount());
                // same table model, just changing colors and sort
                refreshConstants();
                // will retrigger layout
                display.refresh();

            }

            // Slaves are refreshed lazily after the map is shown, not inside this call.
            new LazyAction(300) {
                @Override
                public void run() {
                    refreshSlaves();
                }
            };

            showTree();

            // The next table change on the source will run SearchListener once.
            refireSearch = true;

        }

        // Runs on both the empty and non-empty paths.
        S.refresh();
    }

    /**
     * Rebuilds the dock title from the scaled header, the dock key and the text.
     */
    private void setBarModifier(EyeDock dock, String text) {
        dock.setTitle(Sizes.getScaledHTMLHeader() + dock.getKey() + "<Font Color='f566efefe'>&nbsp; &nbsp;" + text);
    }

    /**
     * Helper for setOutOfDate that skips slaves not yet created.
     */
    private void setOutOfDate(PickMapSlave slave, boolean dirty) {
        if (slave != null) {
            slave.setOutOfDate(dirty);
        }
    }

    /**
     * Switching source registers a new search listener on the new model and points the search
     * widget at it with visible and default searching columns; display then becomes the widget's
     * filtered model. The same source is logged and ignored.
     */
    private void setSource(EyeTableModel source) {
        if (this.source == source) {
            Log.info("Why are we setting the same source?");
            return;
        }
        this.source = source;
        if (source != null) {
            source.checkDead();
        }
        // listen for search
        if (source != null) {
            // Each new source gets its own listener; earlier sources keep theirs.
            source.addTableModelListener(new SearchListener());
        }
        filter.setTableModel(source);
        filter.setColumnIndices(getFilterPaneColumnIndices(false));
        filter.setSearchingColumnIndices(getFilterPaneColumnIndices(true));

        // Everything that reads rows after this, the tree model and getRowIndex, goes through this
        // filtered model.
        display = filter.getDisplayTableModel();

    }

    // make it easy to debug
    private void toPrettyString(AbstractTreeMapNode node, StringBuilder builder, String prefix) {
        // Each node starts a new line because the prefix begins with a newline; children get four
        // more spaces.
        builder.append(prefix + node);
        prefix += "    ";
        for (Object childObject : node.getChildren()) {
            toPrettyString((AbstractTreeMapNode) childObject, builder, prefix);
        }

    }

    /**
     * Color map for scores: non-numbers and NaN are gray, null results from the palette are black.
     * With useWhites set, exact zeros get a random near-white shade so tiles with no score vary
     * slightly.
     */
    public static class TickerColorMap extends EyeSimpleColorMap {

        /**
         * Two near-white colors interpolated over 0 to 10; getColor samples it with an index from
         * 0 to 9.
         */
        private final static EyeSimpleColorMap whites;

        static {
            List<Color> colors = ListUtil.create(Color.decode("#eeeeee"), Color.decode("#fffffff"));
            MutablePalette pallet = new FixedPalette(colors);
            InterpolatedPalette blurred = new InterpolatedPalette(pallet);
            MutableInterval interval = new ClosedInterval(0, 10);
            whites = new EyeSimpleColorMap(interval, blurred);

        }
        Random rand = new Random();

        boolean useWhites;

        public TickerColorMap(MutableInterval interval, com.jidesoft.palette.MutablePalette pallete) {
            super(interval, pallete);
            // Null values are drawn in light gray.
            setNullColor(ColorService.lightGray);
        }

        @Override
        public Color getColor(Object value) {
            // dead is set by the base map once cleared, as in clearTree; a cleared map must not be
            // used.
            assert !dead;
            Color color = null;
            if (!(value instanceof Number)) {
                return Color.gray;
            }
            double number = ((Number) value).doubleValue();
            if (Double.isNaN(number)) {
                color = Color.gray;
            } else {

                if (useWhites && number == 0) {
                    // nextInt(10) gives 0 to 9, inside the whites interval of 0 to 10.
                    int index = rand.nextInt(10);
                    color = whites.getColor(index);

                } else {
                    color = super.getColor(value);
                }

            }
            if (color == null) {
                return Color.black;
            } else {
                return color;
            }
        }
    }

    /**
     * Listens on the source; when refireSearch is set it runs once on the event thread and clears
     * any non-empty search text, resetting the filter after new results.
     */
    public final class SearchListener implements TableModelListener, Runnable {
        // we get called before search completes, wait on next event

        @Override
        public void run() {
            config(() -> "Update tree map " + vodel.toHandle());
            // Clearing only non-empty text avoids resetting an already empty search.
            String key = filter.getSearchingText();
            if (StringUtil.notEmpty(key)) {
                filter.setSearchingText(null);
            }
        }

        @Override
        public void tableChanged(TableModelEvent event) {
            config(() -> "Checking for refire search for " + vodel.toHandle() + ":" + refireSearch);
            // The flag is reset before scheduling, so several table events produce one run.
            if (refireSearch) {
                refireSearch = false;
                RenderingService.runOnEventThread(this, false);
            }
        }
    }

    /**
     * Tooltip that renders node details as HTML in a reused label and returns the label's bounds
     * to the map view.
     */
    public class TickerTooltip extends DefaultTreeMapToolTip {

        /**
         * One label is reused for every tooltip; its text is replaced on each draw.
         */
        private final JLabel label = new JLabel("<HTML><h1>hello</h1>");

        /**
         * Buffer for the tooltip HTML; cleared at the start of each draw and shared with
         * emitCatTitle.
         */
        protected StringBuilder accum = new StringBuilder();

        int ticks;

        public TickerTooltip() {
            super(treeMap.getView());
            setUI(ColorService.sexyControlUI.copy());
            add(label);
            assert SwingUtilities.isEventDispatchThread();
            setRenderer(new ToolTipTreeMapRenderer<AbstractTreeMapNode>() {

                @Override
                public java.awt.Rectangle drawToolTip(Graphics2D g2, TreeMapView<AbstractTreeMapNode> view, TreeMapModel<AbstractTreeMapNode> model, AbstractTreeMapNode myNode, int width, int leftShift, int topShift) {
                    assert SwingUtilities.isEventDispatchThread();

                    accum.setLength(0);
                    if (vodel == null || !vodel.isLive()) {
                        // we have an unselected tab or don't have current live data
                        return null;
                    } else {
                        if (vodel.getWidget() == null || !view.isVisible()) {
                            return null;
                        }
                    }

                    if (Env.getPage() instanceof FilterPage && myNode.getLabelName() != null) {
                        // A node whose level is not numLevels + 1 is a category; with two group
                        // levels, leaves are at level 3.
                        boolean cat = myNode.getLevel() - 1 != numLevels;

                        if (cat) {
                            accum.append(Sizes.getScaledHTMLHeader());
                            emitCatTitle(myNode);
                        } else {
                            // Leaves without a score value are not shown.
                            if (score.getValue(myNode) == null) {
                                return null;
                            }
                            accum.append(Sizes.wrapInHtml(400, emitTooltipTitle(myNode)));
                        }

                        createInfoTable(myNode, cat, accum);

                        EyeMap<Object> flags = null;
                        // Only flags whose value is exactly Boolean.TRUE are listed; the map is
                        // created only when one is found.
                        if (flagFields.size() > 0) {
                            for (TreeMapField field : flagFields) {
                                Object value = field.getValue(myNode);
                                if (value == Boolean.TRUE) {
                                    if (flags == null) {
                                        flags = new EyeMap<>();
                                    }
                                    flags.put(field.getName(), value);
                                }
                            }
                            if (flags != null) {
                                TearSheetService.emitFlags(flags, accum);
                            }
                        }

                        label.setBorder(new EmptyBorder(0, 20, 0, 20));
                        // Clearing the preferred size first lets the label measure the new HTML
                        // instead of keeping the last size.
                        label.setPreferredSize(null);
                        label.setText(accum.toString());
                        final Dimension size = label.getPreferredSize();
                        label.setSize(size);
                        label.setPreferredSize(size);
                        label.doLayout();
                        Rectangle g = label.getBounds();
                        // limit height otherwise off screen
                        g.height = Math.min(g.height, TickerMapView.this.getHeight() - 100);
                        // The height is capped at the view height minus 100 so the tooltip stays
                        // on screen.
                        label.repaint(g);
                        return g;

                    } else {
                        return null;
                    }
                }
            });
        }

        /**
         * header for category
         * 
         * @param myNode
         */
        protected void emitCatTitle(AbstractTreeMapNode myNode) {
            // Level 1 nodes are top groups and show the sort used; deeper groups get a smaller
            // category heading. An empty sort value is shown as Sector.
            if (myNode.getLevel() == 1) {
                String label = myNode.getLabelName();

                String sortBy = vodel.sortBy.getValue();
                if (StringUtil.isEmpty(sortBy)) {
                    sortBy = " Sector ";
                } else {
                    sortBy = sortByButton.getOptionLabel(sortBy);
                }
                accum.append("<h1>" + label + "</h1><br>sorted by " + sortBy + "<br>");
            } else {
                accum.append("<h2>" + myNode.getLabelName() + " category</h2>");
            }
        }

    }

    /**
     * Handles presses on the map. A leaf copies its display row into the vodel, then control, meta
     * or the middle button goes to the pick while a plain left click shows the popup; category
     * nodes go to popupForCat.
     */
    private final class treeMouseListener extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent event) {
            // Events already consumed by another listener are ignored.
            if (event.isConsumed()) {
                return;
            }
            DefaultTreeMapView view = (DefaultTreeMapView) treeMap.getView();
            // The pressed node is kept in lastNode for later use by subclasses.
            lastNode = (AbstractTreeMapNode) view.getNode(event.getPoint());
            if (lastNode != null && isLeaf(lastNode)) {
                int row = lastNode.getRow();
                EyeMap value = setValue(display, row);
                assert value != null;
                // Only this branch stores the row with false before going to the pick.
                if ((event.isControlDown() || event.isMetaDown() || event.getButton() == MouseEvent.BUTTON2)) {
                    vodel.setValue(value, false);
                    gotoPick();
                } else if ((event.getButton() == MouseEvent.BUTTON1 && !(event.isControlDown() || event.isMetaDown()))) {
                    // The popup is shown at the press point on the view component.
                    vodel.setValue(value, true);
                    if (popup != null) {
                        popup.show((JComponent) event.getSource(), event.getX(), event.getY());
                    }
                }
            } else if (lastNode != null && !isLeaf(lastNode)) {
                popupForCat(lastNode, event);
            }
        }

        /**
         * Same leaf rule as the tooltip: a node is a leaf when its level is one more than the
         * number of group levels.
         */
        protected boolean isLeaf(AbstractTreeMapNode node) {
            return node.getLevel() - 1 == numLevels;
        }

    }

}
