/*
 * A pie slice held as a JIDE chart point. Rows are added with their values to track a count and a
 * min/max range; weight, category and score are set separately, and render() then adds the point
 * to the owning Pie's chart model with weight as its size. setScore picks a translucent color from
 * the pie's view, and createToolTip builds a scrollable HTML panel from the pie's formatters and
 * tip text.
 */
package eye.swing.treemap;

import com.jidesoft.chart.model.ChartCategory;
import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.RealPosition;

import eye.swing.Sizes;
import eye.swing.widget.MigPanel;
import eye.util.NumberUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import net.miginfocom.layout.CC;

import org.jdesktop.swingx.color.ColorUtil;

class PieSegment extends ChartPoint {
	private final Pie pie;
	double score;
	public double begin,end;
	public Color scoreColor;
	
	public ChartCategory<String> cat;
	/**
	 * Starts inverted so the first add() sets both bounds; with no rows min stays above max.
	 */
	public double min = Double.MAX_VALUE;
	public double max = -Double.MAX_VALUE;
	public Color baseColor;
	final List<Integer> rows=new ArrayList<Integer>();
	/** count or chunk (size*avg price), used as the segment's size in the pie*/
	public double weight=Double.NaN;

	public PieSegment(Pie pie) {
 	 this.pie = pie;
  }

	/**
	 * Duplicate row indexes are kept, so getCount counts them again.
	 */
	public void add(int i, double val) {
		rows.add(i);
		min = Math.min(min, val);
		max = Math.max(max, val);
	}

	public JComponent createToolTip() {
      MigPanel p=new MigPanel(MigPanel.layoutLC().maxWidth("350"));
		String content = Sizes.getTableHTMLHeader(Sizes.scale(350))
         + "<hr><h3>" + getName() + "</h3> "
			+ "<b>Size: </b>" + pie.formatSize(this,true)+"<br>"
			+ "<b>Return: </b>"+NumberUtil.formatAsPercent(getScore())+"<br>"
         +"<b>Range:</b>"+pie.formatRange (this);
         
      // The description is optional, but chartTip is always appended.
      if (pie.chartTipDesc!=null) {
         content+=pie.chartTipDesc;
      }
      content+=pie.chartTip;

      JLabel label = new JLabel(content);
      p.addLine(label);
      pie.chart.tip.setColor(baseColor);
      pie.pieChartSlave.configurePopup (p, this);

      // Vertical scrolling only: the holder caps the pane at 300 high and 350 wide.
      JScrollPane pane = new JScrollPane(p);

      pane.setOpaque(false);
      pane.setBorder(null);
      pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
   
      MigPanel holder=new MigPanel();
      holder.setOpaque(false);
      holder.setBackground(null);
      holder.add(pane,new CC().maxHeight("300").maxWidth("350"));
      return holder;
   }

   public String getChartName() {
      return pie.chartName;
   }

	public int getCount() {return rows.size();}

	public double getScore() {return score;}

	public void render() {
      // cat must be set first; weight stays NaN unless assigned.
      assert cat != null;
      this.setX(cat);
		this.setY(new RealPosition(weight));
		pie.chartModel.addPoint(this);
	}

	public void setScore(double score) {
      this.score = score;
		Color color = pie.pieChartSlave.view.getColor(score);
		// Alpha 220 of 255 keeps the score color slightly see-through.
		scoreColor=ColorUtil.setAlpha(color, 220);
   }
	 
	@Override
	public String toString() {
		return getName()+":"+rows.size()+"("+NumberUtil.formatWithUnits (weight)+")";
	}
}
