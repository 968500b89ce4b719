package eye.swing.widget;

import eye.swing.ColorService;
import eye.swing.Styles;
import eye.util.swing.EyeTitledBorder;
import eye.vodel.page.Env;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.PanelUI;

public class EyePanel extends JPanel {


    // Displays the debug bounds of all children
    public boolean CHILD_LAYOUT_DEBUG = false;

    public EyePanel() {
        super(new FlowLayout(FlowLayout.CENTER, 0, 0));
        configure();
    }

    public EyePanel(JComponent c) {
        this(new BorderLayout());
        add(c);
    }

    public EyePanel(JComponent c, Color color) {
        setBackground(color);
        add(c);
    }

    public EyePanel(JComponent content, LayoutManager mgr) {
        this(mgr);
        add(content);
    }

    public EyePanel(JComponent c, LayoutManager mgr, String borderText) {
        this(c, mgr);
        this.setBorder(new EyeTitledBorder(borderText));
    }
    public EyePanel(JComponent c, String borderText) {
        this(c);
        this.setBorder(new EyeTitledBorder(borderText));
    }

    public EyePanel(LayoutManager mgr) {
        super(mgr);
        configure();
    }

    public EyePanel(LayoutManager mgr, JComponent first, JComponent... rest) {
        this(mgr);
        add(first);
        for (JComponent child : rest) {
            add(child);
        }
    }

    public EyePanel(LayoutManager layout, JComponent child, String text) {
        this(layout, child);
        setBorder(new EyeTitledBorder(text));
    }

    public EyePanel(LayoutManager mgr, String borderText) {
        this(mgr);
        this.setBorder(new EyeTitledBorder(borderText));

    }

    public static void refresh(Component c) {
        c.doLayout();
        c.invalidate();
        c.repaint();
    }

    public static void setDebugBorder(JComponent component) {
        setDebugBorder(component, Color.red);
    }

    public static void setDebugBorder(JComponent component, Color color) {
        setDebugBorder(component, color, 1);
    }

    public static void setDebugBorder(JComponent component, Color color, int thickness) {
        Border warn = new LineBorder(color, thickness);
        Border border = component.getBorder();
        if (border != null && !(border instanceof LineBorder)) {
            CompoundBorder compound = new CompoundBorder(warn, border);
            component.setBorder(compound);
        } else {
            component.setBorder(warn);
        }
    }

    public Component add(Component comp) {
        assert SwingUtilities.isEventDispatchThread();
        return super.add(comp);
    }

    public void add(Component comp, Object x) {
        super.add(comp, x);
        if (CHILD_LAYOUT_DEBUG) {
            JComponent c = (JComponent) comp;
            EyePanel.setDebugBorder(c, Color.blue);
        }
        assert SwingUtilities.isEventDispatchThread();

    }

    public void addSep(String text) {
        JLabel l = new DecorativeLabel(text);
        l.setBorder(BorderFactory.createEmptyBorder(10, 4, 4, 4));
        l.setFont(Styles.Fonts.fieldLabel);
        l.setForeground(Color.decode("#555555"));
        add(l);
    }

    // little function for all components to help with dynamic web like "page" layout.
    // it's meant to be called by a parent on the root (or some mid level) component.
    // Refresh is called to indicate that a components contents are changed enough to trigger
    // a full re-layout if required. The component can decide what to do in the various states
    // of it's own visibility.

    public void refresh() {
        if (isShowing()) {
            revalidate();
            doLayout();
            repaint();
        }
    }

    // if we need to report a init point in the lifecycle of this object, use this.
    // it is a centralized place for any logging or reporting requirements.
    public void report(String msg) {
        Env.getRenderingService().report(msg);
    }

    public EyePanel setDebugBorder() {
        setDebugBorder(this);
        return this;
    }

    public void setDebugBorder(Color color) {
        setDebugBorder(this, color);
    }

    public void setDebugBorder(int thick) {
        setDebugBorder(this, Color.red, thick);
    }

    public EyePanel ui(PanelUI ui) {
        setUI(ui);
        return this;
    }

    private void configure() {
        ColorService.makeTransparent(this);
        setFocusable(false);
        setCursor(null);
    }
}
