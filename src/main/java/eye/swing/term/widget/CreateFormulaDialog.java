/*
 * A dialog that saves a term tree as a macro with a label and a description. createContent fills
 * the label from the name of the tree's first child and seeds the description with that label. run
 * reads both fields back, converts the description to HTML and rejects it if empty. Otherwise it
 * passes the label, description and tree to the data service.
 */
package eye.swing.term.widget;

import eye.page.stock.EditorDataService;
import eye.swing.EyeDialog;
import eye.swing.ScaledDim;
import eye.swing.Styles;
import eye.swing.widget.EyePanel;
import eye.util.StringUtil;
import eye.vodel.page.Env;
import eye.vodel.term.RootTermVodel;

import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import net.atlanticbb.tantlinger.shef.EyeEditorPane;

import org.jdesktop.swingx.VerticalLayout;

public class CreateFormulaDialog extends EyeDialog {
	
	RootTermVodel vodel;
	JTextField labelBox;
	EyeEditorPane desc;

	public CreateFormulaDialog(RootTermVodel vodel) {
		setTitle("Create Formula");		
		this.vodel = vodel;
	}
	

	@Override
	public JPanel createContent() {
		// Builds into the inherited cur panel, so each call replaces the content made by any
		// earlier call.
		cur = new EyePanel(new VerticalLayout());
		String nameValue = vodel.getChild(0).getName();	
		// The name is split with spaces and its first letter upper-cased; the same label is reused
		// for the description seed below.
		String label = StringUtil.addSepToJavaNormalFormName(nameValue, " ");
		label = StringUtil.upperCaseFirstLetter(label);
		labelBox = addTextField("Label", label);	
		labelBox.setFont(Styles.Fonts.sectionLabel);
		addSep("Description");
		desc = new EyeEditorPane();
		desc.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.LOWERED, Color.black, Color.LIGHT_GRAY), new EmptyBorder(4,4,4,4)));
		desc.setPreferredSize(new ScaledDim(500,300));
		cur.add(desc);
		desc.setText(label + " formula");
		setInitFocusedComponent(desc);
		return cur;
	}


	@Override
	protected boolean run() {
		String label = labelBox.getText();
		String descText = desc.getText();
		// The emptiness check runs on the HTML-converted text, not on the raw editor text.
		descText = StringUtil.toHtml(descText);
		if (StringUtil.isEmpty(descText)) {
			Env.getRenderingService().report("Must provide a description for your macro");
			desc.requestFocus();
			return false;
		}
		// Assumes the active data service is an EditorDataService; any other kind throws
		// ClassCastException here.
		EditorDataService dataService = (EditorDataService) Env.getDataService();
		dataService.saveMacro(label, descText, vodel);
		return true;
	}
	
}
