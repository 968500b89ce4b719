/*
 * Draws series from a table model as an XY chart with one primary y axis and extra trailing y
 * axes, and lets the user step a tooltip across the plotted points. Models are added through
 * addModel, which remembers each model's axis so that getPoint can convert a data point to pixels
 * on the right axis. A mouse point goes through findClosest, which sets the shared nearest model
 * and selection, and then showSelection draws the tooltip. The arrow keys change that same state:
 * left and right move the point index, while up and down move to the series drawn above or below.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.annotation.AutoPositionedLabel;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.AxisPlacement;
import com.jidesoft.chart.axis.DefaultNumericTickCalculator;
import com.jidesoft.chart.event.PointSelection;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.model.Highlight;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.chart.util.Pair;
import com.jidesoft.range.Range;

import eye.client.yaml.TimeTableModel;
import eye.swing.ColorService;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.transfer.EyeTableModel;
import eye.util.JSoupUtil;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.vodel.common.graph.TimeChartVodel;
import eye.vodel.page.Env;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.color.ColorUtil;

public abstract class XYChart extends EyeChart {

  /**
   * Points given this highlight are drawn with an empty style once configureChart has run, so they
   * are hidden.
   */
  public static Highlight NAN = new Highlight("NAN");
  protected EyeTableModel source;
  /**
   * Current tooltip point; its index is the row that showSelection, moveToolTip and getXValue use.
   * It is null when no model is near.
   */
  public PointSelection selection;
  /**
   * Model the tooltip belongs to, chosen by findClosest and changed by moveUp.
   */
  public ChartModel nearest;
  /**
   * Maps each model to the y axis it was added with, so getPoint can turn data into pixels on that
   * axis.
   */
  private final HashMap<ChartModel, Axis> axisMap = new HashMap<>();
  /**
   * Trailing y axes shared between models; each MyAxis built with primary false adds itself here.
   */
  public final List<MyAxis> auxAxises = new ArrayList<>();

  /**
   * Key navigation only works after showSelection has run requestFocus, because the chart must
   * have keyboard focus.
   */
  public void addKeys() {
    addKeyListener(new KeyListener() {
      @Override
      public void keyTyped(KeyEvent e) {
      }

      @Override
      public void keyReleased(KeyEvent e) {
      }

      @Override
      public void keyPressed(KeyEvent e) {
        // Shift or Alt with an arrow key is left to other handlers.
        if (e.isShiftDown() || e.isAltDown()) {
          return;
        }
        switch (e.getKeyCode()) {
          case KeyEvent.VK_LEFT:
          case KeyEvent.VK_NUMPAD4:
            moveToolTip(-1);
            break;
          case KeyEvent.VK_RIGHT:
          case KeyEvent.VK_NUMPAD6:
            moveToolTip(1);
            break;
          case KeyEvent.VK_UP:
          case KeyEvent.VK_NUMPAD8:
            moveUp(-1);
            break;
          case KeyEvent.VK_DOWN:
          case KeyEvent.VK_NUMPAD2:
            moveUp(1);
            break;
        }
      }

    });
  }

  /**
   * Adds a new model to the chart associated with the given axis, remembering the axis for the model.
   */
  @Override
  public Chart addModel(ChartModel newModel, Axis axis, ChartStyle style) {
    Chart chart = super.addModel(newModel, axis, style);
    axis.setTickFont(Styles.Fonts.systemFont);
    // getPoint reads this entry and asserts that it exists, so models added any other way cannot
    // be located.
    axisMap.put(newModel, axis);
    return chart;
  }

  /**
   * Models added without an axis go on the primary y axis.
   */
  @Override
  public Chart addModel(ChartModel newModel, ChartStyle style) {
    return addModel(newModel, getYAxis(), style);
  }

  /**
   * Pads the range, then puts the column on an auxiliary axis of the same layer that accepts the
   * padded range or the column name; if none does, a new axis is created. The given range pair is
   * changed in place.
   */
  public Axis addYAxis(Pair<Double, Double> range, Color lineColor, String colName, TimeChartModel timeModel) {
    // pad the range by 10% of its spread

    double spread = range.getSecond() - range.getFirst();
    double pad = spread * .1;
    range.setSecond(range.getSecond() + pad);
    // The minimum is lowered only if it stays above zero or was already negative. For example,
    // 10..110 has a pad of 10, and 10 - 10 is not above zero, so it becomes 10..120; 50..150
    // becomes 40..160.
    if (range.getFirst() - pad > 0 || range.getFirst() < 0) {
      range.setFirst(range.getFirst() - pad);
    }

    for (MyAxis axis : auxAxises) {
      if (axis.layer == timeModel.getLayer() && (axis.accepts(range)|| axis.accepts(colName))) {
        axis.add(range, lineColor, colName, timeModel.getLayer());
        return axis;
      }
    }

    // The constructor adds the new axis to the chart and to auxAxises, so it is not registered
    // again here.
    MyAxis axis = new MyAxis(false);
    axis.add(range, lineColor, colName, timeModel.getLayer());
    axis.setTickFont(Styles.Fonts.small);
    return axis;

  }

  /**
   * The source must be set before any tooltip or column description is built, because both read
   * from it.
   */
  public void configureChart(Axis xAxis, Axis yAxis, EyeTableModel source) {

    this.source = source;
    assert source != null;
    super.configureChart(xAxis, yAxis);
    // Pan and zoom are added only when the chart does not choose its own ranges.
    if (!isAutoRanging()) {
      addPan();
      addZoom();
    }
    this.setHighlightStyle(NAN, new ChartStyle().withNothing());

  }

  public int findColumn(String name) {
    return getTableModel().findColumn(name);
  }

  /**
   * For a plotted ValueTermVodel found in Env, the tooltip is that term's tooltip; a failed lookup
   * is logged and then falls back to the table's column description.
   */
  public String getColumnDescription(String name) {
    if (TermVodel.isPlotted(name)) {
      try {
        TermVodel find = (TermVodel) Env.get(name);
        if (find instanceof ValueTermVodel) {
          return find.getToolTip();
        }
      } catch (Throwable e) {
        Log.warning(e);
        assert false : name + "should have existed";
      }
    }
    return TermVodel.getLabel(source.getTable().getColumnDescription(name));
  }

  @Override
  public TimeChartModel getModel() {
    return (TimeChartModel) super.getModel();
  }

  /**
   * Returns null when the index is past the last point or the point is null; it does not check for
   * negative indexes.
   */
  public Point getPoint(ChartModel model, int index) {
    if (model.getPointCount() <= index) {
      return null;
    }

    Chartable point = model.getPoint(index);
    if (point == null) {
      return null;
    }
    Point2D.Double balloonTipPoint = new Point2D.Double(
        point.getX().position(), point.getY().position());
    Axis y = axisMap.get(model);
    assert y != null;
    return this.calculatePixelPoint(balloonTipPoint,
        y);
  }

  public Point getPoint(int index) {
    return getPoint(nearest, index);
  }

  public AbstractTableModel getTableModel() {
    return getModel().getDelegate();
  }

  /**
   * Reads the table cell in the selected row and in the nearest model's x column, after updating
   * the selection from the given point.
   */
  public Object getXValue(Point myPoint) {
    findClosest(myPoint);
    int index = selection.getIndex();
    TimeChartModel model = (TimeChartModel) nearest;
    return getTableModel().getValueAt(index, model.getXColumn());
  }

  /**
   * The index is changed even when it goes out of range; showSelection then leaves the tooltip as
   * it was.
   */
  public void moveToolTip(int i) {
    if (selection == null) {
      return;
    }
    selection.setIndex(selection.getIndex() + i);
    showSelection();
  }

  /**
   * Always reports the popup as handled, even when no point was found.
   */
  @Override
  public boolean showPopup(Point myPoint) {

    findClosest(myPoint);

    if (selection != null) {
      showSelection();
    }
    return true;
  }

  /**
   * A null point, or no nearby model, clears both the nearest model and the selection.
   */
  protected void findClosest(Point myPoint) {
    if (myPoint == null) {
      nearest = null;
      selection = null;
    } else {

      nearest = nearestModel(myPoint);

      if (nearest != null) {
        Chartable x = getCurrentChartPoint();
        // Candle points carry their own row index, so the selection is built from that index
        // instead of from the nearest-point search.
        if (x instanceof CandlestickChart.CandlePoint) {
          selection = new PointSelection();
          selection.setSelected(x);
          selection.setIndex(((CandlestickChart.CandlePoint) x).getIndex());
        } else {

          selection = nearestPoint(myPoint, nearest);
        }
      } else {
        selection = null;
      }
    }
  }

  /**
   * Does nothing if the index is negative or the nearest model has no point at it.
   */
  protected void showSelection() {
    int index = selection.getIndex();

    if (index < 0) {
      return;
    }

    Point pixelPoint = this.getPoint(index);

    if (pixelPoint == null) {
      return;
    }

    createPopupContent();
    tip.show(this, pixelPoint.x, pixelPoint.y);
    // Keeps keyboard focus on the chart so the arrow keys keep working while the tooltip is shown.
    this.requestFocus();

  }

  /**
   * Moves the tooltip to another series at the same row, in the order in which the series appear
   * on screen.
   */
  private void moveUp(int move) {
    if (selection == null) {
      return;
    }
    int index = selection.getIndex();
    if (index == -1) {
      Log.assertSevere("Does this ever happen in moveUp?");
      return;
    }
    List<ChartModel> models = new ArrayList<>(getModels());
    // Sorts the models by the pixel y of their point at this row. Screen y grows downward, so the
    // list runs from the top of the chart to the bottom, and -1 moves up.
    models.sort((o1, o2) -> {
      ChartPoint point1 = (ChartPoint) o1.getPoint(index);
      ChartPoint point2 = (ChartPoint) o2.getPoint(index);

      Integer nullCheck = ObjectUtil.compareForNull(point1, point2);
      if (nullCheck != null) {
        Log.assertSevere("Can points be null here in moveUp?");
        return nullCheck;
      }
      java.awt.Point real1 = getPoint(o1, index);
      java.awt.Point real2 = getPoint(o2, index);

      nullCheck = ObjectUtil.compareForNull(real1, real2);

      if (nullCheck != null) {
        return nullCheck;
      }
      return ObjectUtil.compare(real1.y, real2.y);
    });

    int pos = models.indexOf(nearest);
    assert pos != -1;

    // The selection index stays the same; only the model changes, and showSelection redraws at the
    // new model's point.
    this.nearest = ListUtil.move(models, pos, move);
    showSelection();
  }

  /**
   * Y axis that can hold several columns: it keeps their combined range and their colors, colored
   * labels and names, and builds its color and title from them.
   */
  class MyAxis extends Axis {

    private Pair<Double, Double> range;
    private final List<Color> colors = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();
    private final List<String> colNames = new ArrayList<>();
    /**
     * Layer of the columns on this axis; zero until the first add.
     */
    private int layer;
    private boolean isPrimary;

    /**
     * A primary axis only gets a percent tick format. Any other axis is placed on the trailing
     * side, added to the chart and to auxAxises, and turns off auto-ranging for the whole chart.
     */
    public MyAxis(boolean primary) {

      if (primary) {
        DefaultNumericTickCalculator calc = (DefaultNumericTickCalculator) getTickCalculator();
        calc.setNumberFormat("#.#'%'");
        isPrimary = primary;
      } else {
        this.setPlacement(AxisPlacement.TRAILING);
        XYChart.this.addYAxis(this);
        auxAxises.add(this);
        DefaultNumericTickCalculator calc = (DefaultNumericTickCalculator) getTickCalculator();
        calc.setNumberFormat(NumberUtil.UNIT_FORMAT);
        XYChart.this.setAutoRanging(false);
      }
    }

    public boolean accepts(Pair<Double, Double> range) {
      return ChartUtil.compatableAxis(this.range, range);
    }

    /**
     * Shares an axis by name when the part before the last underscore matches a column already
     * here. For example, a_b_x matches a_b_y.
     */
    public boolean accepts(String label) {
      int count = StringUtil.countOf(label, "_");

      // Names with no underscore, or a plot_ name with exactly one underscore, never match by
      // name.
      if ((label.startsWith("plot_") && count == 1) || count == 0) {
        return false;
      }
      for (String myLabel : colNames) {
        String prefix = StringUtils.substringBeforeLast(label, "_");
        String myPrefix = StringUtils.substringBeforeLast(myLabel, "_");
        if (prefix != null && prefix.equals(myPrefix)) {
          return true;
        }
      }
      return false;
    }

    /**
     * Merges the new range into the axis range as the union of both.
     */
    public void add(Pair<Double, Double> range, Color lineColor, String label, int layer) {
      assert this.layer == 0 || this.layer == layer: "Mixing layers on same axis not supported";
      this.layer = layer;
      if (this.range == null) {
        this.range = range;
      } else {

        double min = Math.min(this.range.getFirst(), range.getFirst());
        double max = Math.max(this.range.getSecond(), range.getSecond());
        // For example, merging 5..50 with 20..2000 gives 5..2000, which becomes 0..2000.
        if (min > 0 && min < 100 && max > 1000) {
          // discard the min value to keep 0 visible
          min = 0;
        }
        double minValue = -Double.MAX_VALUE;
        assert min > minValue: "expected range at min" + label +
            " not correct: My range is greater" + (this.range.getFirst() > minValue) +
            " vs new range is greater" + (range.getFirst() > minValue);
        this.range = new Pair<>(
            min,
            max);

      }

      colors.add(lineColor);

      labels.add("<font color=" + ColorService.getHTML(lineColor) + ">" + XYChart.this.format(label) + "</font>");
      colNames.add(label);
      recalc();
    }

    /**
     * Sets the range to the union of the model's ranges for this axis's columns, after
     * TimeChartVodel adjusts it.
     */
    public void adjustRange(TimeTableModel model) {

      double min = Double.MAX_VALUE;
      // Double.MIN_NORMAL is the smallest positive normal double, so the maximum starts just above
      // zero.
      double max = Double.MIN_NORMAL;
      for (String col : colNames) {
        Pair<Double, Double> range = model.getRange(col);
        // If any column has no range, the axis is left unchanged.
        if (range == null) {
          return;
        }
        min = Math.min(range.getFirst(), min);
        max = Math.max(max, range.getSecond());
      }
      this.setUserRange(min, max);

    }

    /**
     * For an auxiliary axis, a range change with updateOthers false is ignored; a primary axis
     * always passes it on.
     */
    @Override
    public void setRange(Range<?> range, boolean updateOthers, boolean programmatic) {

      assert Double.isFinite(range.maximum());
      assert Double.isFinite(range.minimum());

      if (updateOthers || isPrimary) {
        super.setRange(range, updateOthers, programmatic);
      }
    }

    /**
     * Logs the original bounds next to the adjusted range under the "chart" category.
     */
    public void setUserRange(double originalMin, double originalMax) {
      Pair<Double, Double> pair = TimeChartVodel.adjustYRange(originalMin, originalMax);
      double min = pair.getFirst();
      double max = pair.getSecond();
      this.setRange(min, max);

      Log.config(() -> "Adjusted axis " + this.toHandle()+ " to " + this.getRange() +
          " from " + ObjectUtil.format(originalMin, originalMax), "chart");
    }

    public int size() {
      return colNames.size();
    }

    /**
     * Comma-separated text form of the column names, used in log messages.
     */
    public String toHandle() {
      StringBuilder accum = new StringBuilder();

      for (String col : colNames) {
        if (accum.length() > 0) {
          accum.append(",");
        }
        accum.append(JSoupUtil.toText(col));
      }

      return accum.toString();
    }

    @Override
    public String toString() {
      return this.colNames.toString();
    }

    /**
     * Rebuilds the range, color and title after each add.
     */
    private void recalc() {

      this.setRange(range.getFirst(), range.getSecond());

      Color lineColor;

      // One column gives its own color, two give an even blend of both colors, and three or more
      // give dark gray.
      if (colors.size() == 1) {
        lineColor = colors.get(0);
      } else if (colors.size() == 2) {
        lineColor = ColorUtil.interpolate(colors.get(0), colors.get(1), .5f);
      } else {
        lineColor = Color.DARK_GRAY;
      }

      int margin = Sizes.scale(10);
      String labelAccum = "<HTML><div style='margin:" + margin + " px'>" + labels.get(0);

      // Joins the labels with commas and puts " and " before the last one. For example, A, B, C
      // becomes "A, B and C".
      for (int i = 1; i < labels.size(); i++) {

        if (i == labels.size() - 1) {
          labelAccum += " and ";
        } else {
          labelAccum += ", ";
        }
        labelAccum += labels.get(i);
      }

      this.setAxisColor(lineColor);
      this.setTickLabelColor(lineColor);
      AutoPositionedLabel label = new AutoPositionedLabel(labelAccum, lineColor);
      label.setFont(Styles.Fonts.systemFont);
      this.setLabel(label);
      this.setPlacement(AxisPlacement.TRAILING);
    }

  }

}
