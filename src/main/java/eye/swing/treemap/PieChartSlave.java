/*
 * Lays out a grid of pie charts for the ticker map view: one per column that has a value scale,
 * plus one by sector. update rebuilds everything. It loads the sorter service if needed, chooses
 * plain or weighted pies, computes sizes from the dock, then renders each pie into a MigPanel and
 * wraps rows after the computed column count. Pies share this object's palette cursor, sizes and
 * currently enlarged pie; entering the header returns that pie to normal size.
 */
package eye.swing.treemap;

import eye.NameInfo;
import eye.client.service.stock.TickerSorterService;
import eye.page.stock.FilterPage;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.EyeWorker;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeTableModel;
import eye.transfer.EyeType;
import eye.vodel.common.DoubleListVodel;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.page.Env;
import eye.vodel.term.TermVodel;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import net.miginfocom.layout.CC;

public class PieChartSlave extends PickMapSlave {
   /**
    * Square edge in pixels of normal and enlarged pies, recomputed by adjustSizes before the pies
    * render.
    */
   static int PIE_CHART_WIDTH;
   static int PIE_CHART_ZOOMED_WIDTH;

   private final String label;
   /**
    * Palette that Pie.createColors cycles through via colorIndex across all pies.
    */
   final String[] colorTexts;
   int colorIndex;
   /**
    * Position of the next pie within its grid row, reset by adjustSizes and advanced by addPie.
    */
   int curIndex;
   /** max cols really*/
   int columns;

   EyePanel chartPanel;
   private List<Pie> pies;
   /**
    * The pie currently enlarged, or null before any pointer entry.
    */
   Pie currentPie;
   /**
    * Present only while the source table has a start-value column.
    */
   WeightByButton weightBy;

   public PieChartSlave(final TickerMapView view, String label) {
      super(view,label,"chart-pie-icon");
      this.label=label;
      colorTexts = "#0800FF #FBFF00 #FF00E1 #FF8000 #9900FF #00D0FF #663333 #005958 #190185 #FAAFB0 #818F03 #943303 #410054 #6E62F5 #FFC400 #FC8C53 #870075 #05E8BB #675075 #1F2603".split(" ");
      DEBUG=false;
      // Screenshots capture whichever chart panel is current at capture time.
      dock.setScreenshot(()-> chartPanel);
   }

   @Override
   public void destroy() {
      S.docker.mgr.removeFrame(label);
   }

   @Override
   public void display() {
      S.docker.showFrame(label);
   }

   /**
    * When the sorter service is not yet registered, it is loaded on a worker thread and update
    * runs again on completion, so the first call builds nothing.
    */
   @Override
   public void update () {
      if (Env.get().getService(TickerSorterService.class)==null) {
         /** do it async, then update again*/
         new EyeWorker() {
            @Override
            protected void doInBackground() {
               TickerSorterService.get();
            }
            @Override
            protected void done() {
               PieChartSlave.this.update ();
            }
         }.execute();
         return;
      }
      FilterPage page = (FilterPage) Env.getPage();
      if (chartPanel!= null)
         content.remove(chartPanel);
      chartPanel = new MigPanel(MigPanel.layoutLC().fill());
      chartPanel.setUI(ColorService.mapTabUI.copy());
      content.add(chartPanel,"Center");
      pies = new ArrayList<Pie>();
      EyeTableModel table = view.getSource();
      // The weight button is added once while a start-value column exists and removed when the
      // column disappears, which also turns weighting off.
      if (table.containsColumn("start-value")) {
         if (weightBy == null) {
          weightBy = new WeightByButton(vodel.weightType,this);
          header.add(weightBy, new CC().dockEast().minWidth("150"));
         }
      } else if (weightBy != null) {
         header.remove(weightBy);
         weightBy = null;
      }
      for (int col = 0; col < table.getColumnCount(); col++) {
         String name = table.getColumnName(col);
         EyeType type = table.getColumnType(col);
         // Score columns feed segment scores, so they get no pie of their own.
         if (name.endsWith("-score"))
            continue;
         ArrayList<DoubleListVodel.LabeledDouble> doubles = TickerSorterService.get().getLabeledDoubles(name, type);
         /** not in the basic list, but numeric and plotted: build a scale from the column's values*/
         if (doubles == null && type.isNumeric() && NameInfo.isPlotted(name)) {
            double[] colValues = table.createDoubleColumn(col);
            doubles = TickerSorterService.get().getLabeledScale(name, colValues);
            // Scales with fewer than three values are dropped, so such columns get no pie.
            if (doubles != null && doubles.size() < 3) {
               doubles = null;
            }
         }

         if (doubles != null) {
            Pie pie;
            if (isWeighted()) {
               pie = new WeightedPie(this, name, doubles);
            }
            else {
               pie = new Pie(this,name,doubles);
            }
            pies.add(pie);
         }
      }
      // The sector pie is always added, so pies is never empty when adjustSizes divides by its
      // size.
      addSector ();
      if (!configureTearSheet(page)) return;
      // Sizes and the column count must be set before addPie, because each render reads them
      // through updateToNormal and the wrap logic.
      adjustSizes ();

      for (Pie pie : pies) {
         addPie(pie);
      }
      chartPanel.refresh();
   }

   protected void addSector() {
      Pie p;
      if (isWeighted()) {
         p = new WeightedPie(this, "Sector");
      }
      else {
         p = new Pie(this, "Sector");
      }
      p.addStringData();
      p.addScores();
      pies.add(p);
   }

   /**
    * A dock of zero width falls back to a share of the frame width. The zoomed pie shrinks to the
    * dock height below the header when that height is under 1.2 times its edge. Example, with
    * Sizes.scale leaving values unchanged and enough height: a 1500-pixel dock loses 400 minus 220
    * and then 20, leaving 1300, which fits 5 padded pies. With 4 pies, both sizes become min(400,
    * 325) = 325 and columns is unbounded; with 8 pies, columns becomes 5.
    */
   protected void adjustSizes() {
      int length = dock.getWidth();
      if (length==0) {
         length = Sizes.getFrameWidth( 0.7, 500);
      }
      PIE_CHART_WIDTH = Sizes.scale(220);
      PIE_CHART_ZOOMED_WIDTH = Sizes.scale(400);
      chartPanel.refresh();
      int height = (int) (dock.getHeight() - header.getPreferredSize().getHeight());
      if (height < PIE_CHART_ZOOMED_WIDTH * 1.2) {
         PIE_CHART_ZOOMED_WIDTH = height;
      }
      /** leave room for the zoomed pie*/
      length -= (PIE_CHART_ZOOMED_WIDTH - PIE_CHART_WIDTH);
      length -= Sizes.scale(20);
      int numPies = pies.size();
      int paddedWidth = Sizes.scale(230);
      if (length / paddedWidth > numPies) {
         PIE_CHART_WIDTH = Math.min(PIE_CHART_ZOOMED_WIDTH,length / numPies);
         PIE_CHART_ZOOMED_WIDTH = PIE_CHART_WIDTH;
         columns = Integer.MAX_VALUE;
      } else
         columns = length / paddedWidth;
      curIndex = 0;
   }

   /**
    * Adds a link that sets the results' sort list to the default sort for the segment's column,
    * sorts the view by that column and shows the Results frame.
    */
   protected void configurePopup(MigPanel p, PieSegment segment) {
      final String chartName = segment.getChartName();
      EyeButton show = new EyeButton("Sort results by " + TermVodel.getLabel(chartName)) {
         @Override
         public void actionPerformed(ActionEvent e) {
            String value = TickerSorterService.get().getDefaultSort(chartName);
            ((TickerMapVodel)PieChartSlave.this.view.vodel).sortByList.setValue(value,false);
            PieChartSlave.this.view.sortBy(chartName);
            S.docker.showFrame("Results");
         }
      };
      p.add(show, new CC().dockNorth());
      show.setButtonStyle(EyeButton.HYPERLINK_STYLE);
      show.setBorder(new EmptyBorder(10, 10, 10, 30));
   }

   /**
    * Always true here, so update goes on to size and render the pies.
    */
   protected boolean configureTearSheet(FilterPage page) {
      header.add(view.ensureTearSheetButton(), new CC().dockWest());
      return true;
   }

   @Override
   protected void init() {
      super.init();
                  // Entering the header returns the enlarged pie to normal size.
                  header.addMouseListener(new MouseAdapter() {
                     @Override
                     public void mouseEntered(MouseEvent e) {
                        makeAllPiesSmall ();
                     }
                  });
      dock.pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
   }

   @Override
   protected void onSwitch() {
      super.onSwitch();
      stealTearSheet ();
   }

   /**
    * Re-adding the tear-sheet button moves it into this header if it sits in another container,
    * since Swing keeps a component in only one parent.
    */
   protected void stealTearSheet() {
      if (header!= null) //header may not exist yet
         header.add(view.ensureTearSheetButton(), new CC().dockWest());
   }

   /**
    * Each pie before position columns minus 1 advances curIndex, and the one at that position
    * wraps. With columns 5, each row holds five pies; an unbounded count never wraps.
    */
   private void addPie(final Pie pie) {
      CC constraints = new CC().pad(0, 0, 0, 0). gapBottom(":15px:").alignX("center");
      if (curIndex >= (columns - 1)) {
         constraints.wrap();
         curIndex = 0;
      } else {
         curIndex++;
      }
      chartPanel.add(pie.render(), constraints);
   }

   /**
    * Weighted pies are used only when the weight button exists and is not set to weight by count.
    */
   private boolean isWeighted() {
      return weightBy!= null && !weightBy.isWeightByCount();
   }

   private void makeAllPiesSmall() {
      if (currentPie!= null)
         currentPie.updateToNormal();
      chartPanel.refresh();
   }

}
