/*
 * Turns one column of the ticker table into a pie chart of row groups. The constructor that takes
 * labeled doubles splits a numeric column into segments between consecutive scale values. Each row
 * is placed by its value, and rows without a value go to an Unknown segment. The Sector pie
 * instead gets one segment per distinct string through addStringData. addScores must run before
 * render, because the weight it sets decides which segments are drawn; render then builds the
 * chart, colours it from the palette shared with PieChartSlave and builds the HTML tooltip table.
 */
package eye.swing.treemap;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.ChartType;
import com.jidesoft.chart.annotation.AutoPositionedLabel;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.CategoryAxis;
import com.jidesoft.chart.model.ChartCategory;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.model.Highlight;
import com.jidesoft.chart.render.AbstractPieSegmentRenderer;
import com.jidesoft.chart.render.RaisedPieSegmentRenderer;
import com.jidesoft.chart.render.SimplePieLabelRenderer;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.range.CategoryRange;
import com.jidesoft.range.NumericRange;
import com.jidesoft.utils.ColorUtils;

import eye.client.service.stock.TickerSorterService;
import eye.client.service.stock.TickerTableModel;
import eye.prop.Prop;
import eye.prop.PropLookupService;
import eye.swing.ColorService;
import eye.swing.Styles;
import eye.swing.common.graph.EyeChart;
import eye.transfer.EyeTableModel;
import eye.util.HtmlUtil;
import eye.util.NumberUtil;
import eye.util.StringUtil;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.vodel.common.DoubleListVodel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/** typically for a single field, knows how to create its own pie chart*/
class Pie {
   /**
    * Owner of the shared palette cursor, the currently enlarged pie, the layout sizes and the
    * source view.
    */
   protected final PieChartSlave pieChartSlave;
   public DefaultChartModel chartModel;
   protected List<PieSegment> segments = new ArrayList<PieSegment>();
   /**
    * Catch-all for rows whose value is NaN; only createSegments creates it, so it stays null for
    * pies filled by addStringData.
    */
   private PieSegment unknown;
   /**
    * Categories for the x axis, rebuilt by createColors on each render.
    */
   private CategoryRange<String> colors;
   /**
    * Model column this pie reads; the assertion rejects column 0 and below.
    */
   private final int index;
   public EyeChart chart;
   final String chartName;
   /** in plain text, for axis names,etc. */
   public String chartLabel;
   /**
    * HTML table built by renderTooltip; chartTipDesc holds the property description when a
    * property is found for the column.
    */
   public String chartTip;
   public String chartTipDesc;
   protected TickerTableModel table;

   /**
    * Only resolves the column and creates an empty model; segments must be filled afterwards, as
    * the other constructor and addSector do.
    */
   public Pie(final PieChartSlave pieChartSlave, String name) {
      this.pieChartSlave = pieChartSlave;
      chartName = name;
      chartLabel = EyeTableModel.formatColumnLabelAsText(chartName);
      table = pieChartSlave.view.getSource();
      index = table.findColumn(name);
      assert index > 0;
      chartModel = new DefaultChartModel();
   }

   /**  numbers*/
   public Pie(final PieChartSlave pieChartSlave, String name, ArrayList<DoubleListVodel.LabeledDouble> doubles) {
      this(pieChartSlave,name);
      createSegments(doubles);
      addData();
      addScores();
   }

   /**
    * Runs once per render, for segments holding rows. The palette cursor lives on the slave, so
    * colours continue from one pie to the next and wrap to the first colour after the last.
    * Unknown is always grey and does not advance the cursor.
    */
   public void createColors() {
      colors = new CategoryRange<String>();
      for (PieSegment segment : segments) {
         if (segment.getCount() <= 0) {
            continue;
         }
         String color;
         if (segment == unknown) {
            color = "#DDDDDD";
         } else {
            if (pieChartSlave.colorIndex >= pieChartSlave.colorTexts.length) {
               pieChartSlave.colorIndex = 0;
            }
            color = pieChartSlave.colorTexts[pieChartSlave.colorIndex++];
         }
         Highlight highlight = new Highlight(color);
         Color finalColor;
         /** alternate the derived shade between neighbouring segments*/
         if (pieChartSlave.colorIndex % 2 == 0) {
            // Parity is read after the increment, so a segment that moves the cursor from 0 to 1
            // gets the 0.1 shade.
            finalColor = ColorUtils.getDerivedColor(Color.decode(color), 0.3f);
         } else {
            finalColor = ColorUtils.getDerivedColor(Color.decode(color), 0.1f);
         }
         ChartStyle style = new ChartStyle(finalColor);
         // The derived style is registered under a highlight keyed by the colour, and the
         // segment's category carries that highlight so the segment is drawn with it.
         chart.setHighlightStyle(highlight, style);
         chart.setFocusable(false);
         segment.cat = new ChartCategory<>(segment.getName());
         segment.cat.setHighlight(highlight);
         segment.baseColor = Color.decode(color);
         colors.add(segment.cat);
      }
   }

   /**
    * createChart must precede createColors, which registers styles on the chart it makes. The y
    * axis spans 0 to the source's row count.
    */
   public EyeChart render() {
      createChart();
      createColors();
      Axis xAxis = new CategoryAxis<>(colors);
      Axis yAxis = new Axis(new NumericRange(0d, pieChartSlave.view.getSource().getRowCount()));
      chart.configureChart(xAxis, yAxis);
      chart.setForeground(Color.white);
      /** reversed so the segments show up around the graph in the order they were added*/
      segments = ListUtil.reverse(segments);
      /** only segments with a weight are added to the model*/
      for (PieSegment s : segments) {
         if (s.weight>0)
            s.render();
      }
      // renderTooltip reverses the list again, so the table lists segments in their original order
      // with Unknown last.
      renderTooltip();
      return chart;
   }

   @Override
   public String toString() {
      return segments.toString();
   }

   /**
    * A segment's score is the mean of its rows' non-NaN score cells, and each cell must hold a
    * Number. Weight becomes the full row count, NaN rows included, but only when at least one
    * score was usable. For example, scores 0.2, NaN and 0.4 give score 0.3 and weight 3. Segments
    * with no usable score keep their score and weight unchanged.
    */
   protected void addScores() {
      for (PieSegment segment : segments) {
         double accum = 0;
         int num = 0;
         int scoreCol = table.findColumn("score");
         for (Integer integer : segment.rows) {
            int row = integer;
            double score = ((Number) table.getValueAt(row, scoreCol)).doubleValue();
            if (!Double.isNaN(score)) {
               accum += score;
               num++;
            }
         }
         if (num > 0) {
            segment.setScore(accum / num);
            segment.weight = segment.rows.size();
         }
      }
   }

   protected void config(Callable<String> message) {
      Log.config(message, "treeMap");
   }

   protected PieSegment createPieSegment() {
      return new PieSegment(this);
   }

   /**
    * For example, 12 rows in a 200-row table give "12 of 200".
    */
   protected String formatSize(PieSegment segment, boolean header) {
      int size = table.getRowCount();
      return segment.rows.size() + " of " + size;
   }

   /**
    * Zoomed layout: a larger square, the title cut to 30 characters and bigger fonts. The casts
    * need the AutoPositionedLabel title and the SimplePieLabelRenderer installed by createChart.
    */
   protected void updateToBig() {
      chart.setPreferredSize(new Dimension(PieChartSlave.PIE_CHART_ZOOMED_WIDTH, PieChartSlave.PIE_CHART_ZOOMED_WIDTH));
      chart.setTitle(StringUtil.cutOff(chartLabel, 30));
      AutoPositionedLabel label = (AutoPositionedLabel) chart.getTitle();
      label.setFont(Styles.Fonts.large);
      SimplePieLabelRenderer line = (SimplePieLabelRenderer) chart.getPieSegmentRenderer().getPieLabelRenderer();
      line.setLabelFont(Styles.Fonts.input);
   }

   /**
    * When adjustSizes sets columns to Integer.MAX_VALUE, all pies fit in one row and share one
    * size, so the normal state also uses the large fonts and title length.
    */
   protected void updateToNormal() {
      if (pieChartSlave.columns == Integer.MAX_VALUE) {
        updateToBig();
      } else {
         chart.setPreferredSize(new Dimension(PieChartSlave.PIE_CHART_WIDTH, PieChartSlave.PIE_CHART_WIDTH));
         chart.setTitle(StringUtil.cutOff(chartLabel, 25));
         AutoPositionedLabel label = (AutoPositionedLabel) chart.getTitle();
         label.setFont(Styles.Fonts.block);
         SimplePieLabelRenderer line = (SimplePieLabelRenderer) chart.getPieSegmentRenderer().getPieLabelRenderer();
         line.setLabelFont(Styles.Fonts.tiny);
      }
   }

   /** one segment per distinct value of the column*/
   void addStringData() {
      EyeTableModel source = pieChartSlave.view.getSource();
      HashMap<String, PieSegment> keys = new HashMap<>();
      // Segments appear in the order each value first occurs and are neither sorted nor scored
      // here. A null cell becomes its own segment, since HashMap accepts a null key.
      for (int i = 0; i < source.getRowCount(); i++) {
         String cat = (String) source.getValueAt(i, index);
         PieSegment segment = keys.get(cat);
         if (segment == null) {
            segment = createPieSegment();
            segment.setName(cat);
            segments.add(segment);
            keys.put(cat,segment);
         }
         segment.add(i,Double.NaN);
      }
   }

   /**
    * Shows the smallest and largest values added to the segment, or N/A when neither is finite.
    */
   String formatRange(PieSegment segment) {
      if (!Double.isFinite(segment.min) && !Double.isFinite(segment.max)) {
         return " N/A";
      }
      return NumberUtil.formatWithUnits (segment.min)+" to "+
            NumberUtil.formatWithUnits (segment.max);
   }

   /** rows without a value go to the unknown segment*/
   private void addData() {
      EyeTableModel source = pieChartSlave.view.getSource();
      // A value joins every segment whose half-open range [begin, end) contains it. Values below
      // the first scale value, or at or above Double.MAX_VALUE such as positive infinity, join
      // none.
      for (int i = 0; i < source.getRowCount(); i++) {
         double val = Double.valueOf(source.getDoubleAt(i, index));
         if (Double.isNaN(val)) {
            unknown.add(i,val);
         } else {
            for (PieSegment segment : segments) {
               if (val >= segment.begin && val < segment.end) {
                  segment.add(i, val);
               }
            }
         }
      }
      // Unknown is appended last even when it is empty; createColors skips it then.
      segments.add(unknown);
   }

   /**
    * Builds a fresh chart bound to chartModel, with pie styling, label and segment renderers, and
    * the hover behaviour.
    */
   private void createChart() {
      chart = new EyeChart() {
         @Override
         public String toString() {
            return "Pie Chart for " + Pie.this.chartModel.getName();
         }

         @Override
         protected void createPopupContent() {
            // The popup shows the hovered segment's own tooltip; nothing changes when no segment
            // is under the pointer.
            PieSegment point = (PieSegment) getCurrentChartPoint();
            if (point== null) {
               return;
            }
            tip.panel.removeAll();
            tip.panel.add(point.createToolTip());
         }

         /** right click does nothing here*/
         @Override
         protected void doRightContext(MouseEvent e) {

         }
      };
      chart.gradient = null;
      chart.setBackground(ColorService.transparent);
      chart.setOpaque(false);
      chart.setFocusable(false);
      chart.setChartType(ChartType.PIE);
      ChartStyle style = new ChartStyle();
      style.setBarsVisible(true);
      style.setLinesVisible(false);
      style.setLineColor(Color.white);
      chart.setModel(chartModel, style);
      chart.setSelectionShowsOutline(false);
      // Label boxes use a pale shade of the segment's score colour as background and the full
      // score colour as outline.
      SimplePieLabelRenderer line = new SimplePieLabelRenderer() {
         @Override
         protected Color createBackground(Chart chart, ChartModel model, Chartable p) {
            PieSegment segment = (PieSegment) p;
            return ColorUtils.getDerivedColor(segment.scoreColor,.9f);
         }

         @Override
         protected Color createLabelColor(Chart chart, ChartModel model, Chartable p) {
            return Color.black;
         }
         @Override
         protected Color createOutlineColor(Chart chart, ChartModel model, Chartable p) {
            PieSegment segment = (PieSegment) p;
            return segment.scoreColor;

         }
      };

      /** entering a chart enlarges it and shrinks the previously enlarged one*/
      chart.addMouseListener(new MouseListener() {

         @Override
         public void mouseClicked(MouseEvent e) {
         }

         @Override
         public void mouseExited(MouseEvent e) {
         }

         @Override
         public void mousePressed(MouseEvent e) {
         }

         @Override
         public void mouseReleased(MouseEvent e) {
         }

         // Shrinks the previous pie before enlarging this one, so only one pie is enlarged through
         // hovering.
         @Override
         public void mouseEntered(MouseEvent e) {
            if (pieChartSlave.currentPie != null && pieChartSlave.currentPie != Pie.this) {
               pieChartSlave.currentPie.updateToNormal();
            }

            doUpdate();
         }

         protected void doUpdate() {

            pieChartSlave.currentPie = Pie.this;
            pieChartSlave.dock.getContentPane().requestFocus();
            updateToBig();
            pieChartSlave.chartPanel.refresh();

         }
      });

      AbstractPieSegmentRenderer renderer = new RaisedPieSegmentRenderer();

      line.setLabelColor(Color.white);
      line.setOutlineStroke(new BasicStroke(3));
      line.setLabelFont(Styles.Fonts.tiny);
      renderer.setPieLabelRenderer(line);
      renderer.setAlwaysShowOutlines(false);
      // The label is the segment name, followed by its score as a percent when the score is
      // neither zero nor NaN.
      renderer.setPointLabeler(p -> {
         PieSegment segment = (PieSegment) p;
         StringBuilder accum = new StringBuilder(segment.getName());
         if (segment.getScore() != 0 && !Double.isNaN(segment.getScore())) {
            accum.append(": " + NumberUtil.formatAsPercent(segment.getScore()));
         }
         return accum.toString();
      });

      chart.setPieSegmentRenderer(renderer);

      // Must come after setPieSegmentRenderer, because updateToNormal casts the installed
      // renderer's label renderer.
      updateToNormal();
   }

   /**
    * Each labeled value starts a segment that ends where the next one begins, and the last runs up
    * to Double.MAX_VALUE. For example, values 0, 10 and 20 give [0,10), [10,20) and [20,MAX). The
    * unknown segment is created here but only appended by addData.
    */
   private void createSegments(ArrayList<DoubleListVodel.LabeledDouble> doubles) {
      StringBuilder accum=new StringBuilder("");
      String key = TickerSorterService.get().getRealKeyName (chartName);
      Prop p = PropLookupService.get().getProp(key);
      if (p != null) {
         accum.append("<p><hr>" +p.getDescription() + "</p>");
         chartTipDesc=accum.toString();
      }

      boolean toggle = false;
      for (int i = 0; i < doubles.size(); i++) {
         PieSegment segment = createPieSegment();
         DoubleListVodel.LabeledDouble start = doubles.get(i);
         assert chartName != null;
         String formatted = pieChartSlave.view.emitHtmlLabel(start.getLabel());
         toggle = !toggle;
         segment.setName(formatted);
         segment.begin = start.value;
         if (i < doubles.size() - 1) {
            segment.end = doubles.get(i + 1).value;
         } else {
            segment.end = Double.MAX_VALUE;
         }
         segments.add(segment);
      }
      unknown = createPieSegment();
      unknown.setName("Unknown");
   }

   /**
    * Builds chartTip as a table with one row per segment that has rows, giving name, value range,
    * size and mean score. The buffer is cleared after the property description is stored in
    * chartTipDesc, so chartTip holds only the table.
    */
   private void renderTooltip() {
      StringBuilder accum=new StringBuilder("");
      String key = TickerSorterService.get().getRealKeyName (chartName);
      Prop p = PropLookupService.get().getProp(key);
      if (p != null) {
         accum.append("<hr><p>" +p.getDescription() + "</p>");
         chartTipDesc=accum.toString();
         accum.setLength(0);
      }
      accum.append("<hr><table style='width:90%;'><tr><th>Category</th><th>Range</th><th>Size</th><th>Score</th></tr>");

      boolean toggle = false;
      for (PieSegment segment : ListUtil.reverse(segments)) {
         assert chartName != null;
         if (segment.rows.size()>0) 
            HtmlUtil.emitRow(segment.getName(), accum, toggle, formatRange(segment),
                  formatSize(segment, false),NumberUtil.formatAsPercent(segment.score));
      }
      accum.append("</table>");
      chartTip=accum.toString();
   }
}
