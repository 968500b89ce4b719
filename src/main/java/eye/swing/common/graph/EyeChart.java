/*
 * A base for charts that adds a balloon popup, mouse-wheel zoom and drag panning, and a
 * height-sized gradient background to the chart it extends. Subclasses call configureChart with
 * their axes first, which creates the shared tip and styles the axes, and then addZoom or addPan,
 * which read those axes' ranges as limits. Every mouse event passes through updateZoom, which
 * picks the pan and zoom directions from where the pointer sits relative to the axes. A left click
 * shows the popup that the subclass's createPopupContent fills, and a right button goes to
 * doRightContext.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.event.MouseDragPanner;
import com.jidesoft.chart.event.MouseWheelZoomer;
import com.jidesoft.chart.event.ZoomLocation;
import com.jidesoft.chart.model.Chartable;

import eye.NameInfo;
import eye.service.ServiceEnv;
import eye.swing.ColorService;
import eye.swing.Styles;
import eye.util.logging.Log;
import eye.util.swing.EyeBalloonTip;
import eye.util.swing.SwingUtil;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;

abstract public class EyeChart extends Chart {

	/**
	 * Negative values leave the chart's lazy-rendering threshold unchanged; the default MAX_VALUE
	 * is always applied.
	 */
	public static int lazyThreshold = Integer.MAX_VALUE;

	public EyeBalloonTip tip;

	public GradientPaint gradient = new GradientPaint(new Point(0, 0),
			ColorService.controlBody, new Point(0, 300),
			ColorService.controlBody.brighter());

	private GradientPaint gradientBody = new GradientPaint(new Point(0, 0),
			Color.decode("#efefef"), new Point(0, 300), Color.white);

	public MouseDragPanner panner;

	public MouseWheelZoomer zoomer;

	public boolean onlyHorizontalZoom;

	/**
	 * Height the gradients were last built for; zero forces a rebuild on the next paint.
	 */
	int currentHeight;

	private boolean myEnabled = true;

	public EyeChart() {
		addMouse();
	}

	public void configureChart(Axis xAxisVal, Axis yAxisVal) {
		formatLabel(xAxisVal);
		formatLabel(yAxisVal);
		setXAxis(xAxisVal);
		setYAxis(yAxisVal);
		// The tip is created only on the first call and reused after that, so showPopup depends on
		// configureChart having run once.
		if (tip == null) {
			// must do once
			tip = new EyeBalloonTip();
			tip.setBackground(ColorService.resultsPopup);
			tip.panel.setBackground(ColorService.resultsPopup);
		}
		setTickLength(10);
		setAnimateOnShow(false);
		setShadowVisible(false);
		setGridColor(Color.decode("#efefef"));
		if (lazyThreshold >= 0) {
			setLazyRenderingThreshold(lazyThreshold);
		}
		setCursor(null);
	}

	public String format(String name) {
		return NameInfo.getLabel(name);
	}

	public void formatLabel(Axis axis) {
		// Tick font and label text change only when the axis already carries label text.
		if (axis.getLabel() != null && axis.getLabel().getLabel() != null) {
			axis.setTickFont(Styles.Fonts.systemFont);
			axis.setLabel(format(axis.getLabel().getLabel()));

		}
	}

	/**
	 * Zooming is bounded by the axis ranges as they are at the time of the call, so the user can
	 * never zoom out past the initial view; the axes must already be set.
	 */
	public void limitZoom() {
		zoomer.setYLimits(getYAxis().getRange());
		zoomer.setXLimits(getXAxis().getRange());

		zoomer.setMaxYRangeSize(getYAxis().getRange().size());
		zoomer.setMaxXRangeSize(getXAxis().getRange().size());
	}

	/**
	 * currentHeight is used to know if we need to resize the gradient
	 */
	public void paint(Graphics g) {
		try {
			int height = getHeight();
			// Gradients are rebuilt only when the height changes. For example, with a height of
			// 300 both run from y=0 to y=300; the first paint always rebuilds because
			// currentHeight starts at zero.
			if (gradient != null && currentHeight != height) {
				gradient = new GradientPaint(new Point(0, 0),
						ColorService.controlBody, new Point(0, height),
						ColorService.controlBody.brighter());
				// TODO: hardcode these colors into each chart
				if (myEnabled) {
					gradientBody = new GradientPaint(new Point(0, 0),
							Color.white, new Point(0, height),
							Color.decode("#efefef"));
				} else {
					gradientBody = new GradientPaint(new Point(0, 0), Color
							.decode("#eeeeee"), new Point(0, height), Color
							.decode("#eeeeee"));
				}

				currentHeight = height;
				setPanelBackground(gradient);
				setChartBackground(gradientBody);
			}
			super.paint(g);
		} catch (Throwable e) {
			ServiceEnv.adminReport(e);
			Env.getRenderingService()
					.report(
							"Sorry, something went wrong when painting your chart, see logs for details");
		}
	}

	public void setEnabled(boolean enabled) {
		myEnabled = enabled;
		// currentHeight is used to know if we need to resize the gradient
		currentHeight = 0;
		repaint();
	}

	public void updateZoom(MouseEvent event) {

		if (panner == null && zoomer == null) {
			return;
		}
		// onX means the pointer is below the horizontal axis and onY means it is left of the
		// vertical axis; both stay false inside the plot area.
		boolean onX = (event.getY() > getYStart());
		boolean onY = (event.getX() < getXStart());

		if (onlyHorizontalZoom) {
			onX = true;
		}
		checkForRightContext(event);
		if (panner != null) {
			// Over the Y axis only vertical panning remains, and below the X axis only horizontal
			// panning remains.
			panner.setHorizontalPan(!onY);
			panner.setVerticalPan(!onX);
		}

		if (zoomer != null) {
			if (onY) {
				// if on left Y axis, only do vertical zoom
				zoomer.setVerticalZoom(true);
				zoomer.setHorizontalZoom(false);
			} else {
				if (onX) {
					// if below horizontal X axis, only do horizontal zoom
					zoomer.setVerticalZoom(false);
				} else {
					zoomer.setVerticalZoom(true);
				}
				// on top area can zoom vertical or horizontal
				zoomer.setHorizontalZoom(true);
			}
		}
	}

	protected void addPan() {
		panner = new MouseDragPanner(this, true, true);
		panner.setContinuous(true);
		panner.setXLimits(getXAxis().getOutputRange());
		panner.setYLimits(getYAxis().getOutputRange());
		hookupPan();
	}

	/**
	 * Final so that every zoom gets its limits and listeners in this order; subclasses change the
	 * zoomer only through createZoomer.
	 */
	protected final void addZoom() {
		zoomer = createZoomer();
		limitZoom();
		zoomer.setZoomLocation(ZoomLocation.MOUSE_CURSOR);
		hookupZoom();
	}

	abstract protected void createPopupContent();

	protected MouseWheelZoomer createZoomer() {
		return new MouseWheelZoomer(this, true, true);
	}

	abstract protected void doRightContext(MouseEvent e);

	protected void hookupPan() {
		addMouseListener(panner);
		addMouseMotionListener(panner);
	}

	protected void hookupZoom() {
		// This listener sets the zoom directions for the wheel event, and the listener added below
		// performs the actual zoom.
		addMouseWheelListener(e -> {

			closeTip();
			updateZoom(e);
		});
		addMouseListener(new MouseAdapter() {

			public void mouseEntered(MouseEvent e) {
				updateZoom(e);
			}

			public void mouseExited(MouseEvent e) {
				updateZoom(e);
			}

			public void mousePressed(MouseEvent e) {
				updateZoom(e);
			}

			public void mouseReleased(MouseEvent e) {
				checkForRightContext(e);
			}
		});
		addMouseWheelListener(e -> {

			boolean onY = e.getX() < getXStart();
			// In horizontal-only mode a wheel turn over the Y axis does nothing, because
			// updateZoom would allow only vertical zoom there.
			if (onlyHorizontalZoom && onY) {
				return;
			}
			assert zoomer != null : this + " has lost its zoomer!";

			Point2D p = calculateUserPoint(e.getPoint());
			// The zoom is skipped, with only a warning, when the pointer position cannot be mapped
			// to data coordinates.
			if (p == null) {
				Log.warning("Cannot calculate user point for "
						+ e.getPoint());
			} else {
				zoomer.mouseWheelMoved(e);
			}
		});
	}

	/**
	 * Shows the popup content for the current chart point, if any.
	 */
	protected boolean showPopup(Point myPoint) {
		Chartable point = getCurrentChartPoint();

		if (point != null) {
			createPopupContent();
			tip.show(this, myPoint.x, myPoint.y);
		}
		// Returns true whether or not a point was under the cursor.
		return true;
	}

	private void addMouse() {
		addMouseListener(new MouseAdapter() {
			// Starts false, so a release before any press is not treated as a click.
			boolean missingPress;

			@Override
			public void mouseClicked(MouseEvent me) {
				onClick(me);

			}

			@Override
			public void mousePressed(MouseEvent e) {
				missingPress = false;
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// After each release the flag is set, and only a later press clears it. A second
				// release with no press between them therefore counts as a click, while a normal
				// press-release pair is left to mouseClicked.
				checkForRightContext(e);
				// a release without a preceding press is treated as a click
				if (missingPress) {
					onClick(e);
				}
				missingPress = true;
			}

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				closeTip();
			}

			public void onClick(MouseEvent me) {
				if (SwingUtil.isLeftMouseButton(me)) {
					showPopup(me.getPoint());
					RenderingService.runOnEventThread(() -> EyeChart.this.requestFocus(), false);
				}
			}
		});
	}

	private void checkForRightContext(MouseEvent e) {
		if (SwingUtil.isRightMouseButton(e)) {
			doRightContext(e);
		}

	}

	private void closeTip() {
		if (tip != null && tip.isVisible()) {
			tip.setVisible(false);
		}
	}

}
