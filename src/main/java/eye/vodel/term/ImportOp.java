package eye.vodel.term;

import eye.page.stock.EyeRef;
import eye.prop.OpType;

/**
 * A saved formula (macro) used as an operator; its template comes from the formula's description.
 */
public class ImportOp extends TemplateOp {

	/** the saved formula */
	public EyeRef source;

	public ImportOp(String name, OpType type, String template, String signature) {
		super(name, type, template, signature);
		setLabel(template.replaceAll("([A-Za-z_][A-Za-z0-9_]*):[a-z]+(:\\S+)?", "$1"));
	}
}
