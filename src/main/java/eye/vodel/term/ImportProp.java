package eye.vodel.term;

import eye.EyeInfo;
import eye.page.stock.EyeRef;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.prop.OpType;
import eye.prop.Prop;
import eye.transfer.EyeType;
import eye.util.UserException;
import eye.vodel.page.Env;
import eye.vodel.school.HomeworkFilterPage;

public class ImportProp extends Prop {
	/**
	 * Creates an anonymous prop for a ref, with its type inferred from the
	 * formula label.
	 * 
	 * @param ref
	 *            the referenced formula
	 */
	private ImportProp(EyeRef ref) {
		this.ref = ref;
		String formulaLabel = ref.recordLabel;
		// This name format is what importSavedFormula parses back into the id.
		setName("Import_" + ref.getRecordId());
		opType = EyeRef.inferOpType(formulaLabel);
		// getDescription is used for the label of the link
		String desc = ref.recordDescription.replace("<HTML>", "");
		desc = "---Imported Formula---<br>" + desc;
		setDescription(desc);
		setLabel(formulaLabel);
	}

	/**
	 * either import a macro, or make an imported prop;
	 */
	public static Prop importRef(EyeRef ref) {
		// Refs whose record name contains "macro:" become import operators instead of props.
		if (ref.recordName.contains("macro:")) {
			// is macro ref
			return NavService.get().ensureImportOp(ref);
		}
		return new ImportProp(ref);
	}

	/**
	 * Import based on a saved name such as Import_45, where the number is the
	 * id of the formula.
	 */
	public static Prop importSavedFormula(String name) {
		// Expects "Import_" followed by a long, e.g. "Import_45" gives 45. Any other suffix makes
		// parseLong throw.
		Long id = Long.parseLong(name.substring("Import_".length()));
		if (!EyeInfo.TESTING) {
			LoadTreeVodel.LoadNode node = NavService.get().getLoadNode(id, EyeType.macro);
			if (node == null) {
				// Only the homework filter page tolerates a missing formula, showing a
				// placeholder. Everywhere else it is a UserException.
				if (Env.getPage() instanceof HomeworkFilterPage) {
					// Deleted formulas will just show a placeholder.
					EyeRef ref = new EyeRef(EyeType.macro);
					ref.recordId = id;
					ref.recordLabel = "hidden";
					ref.recordDescription = "Formula " + ref.recordId
							+ " is either hidden or was deleted";
					return new ImportProp(ref);

				}
				throw new UserException("Referencing a formula that has already deleted(" + id + ")", true);
			}
			return ImportProp.importRef(NavService.get().ensureRef(node));
		}
		// faking it for test purposes
		Prop mock = new Prop("Mock_" + id, OpType.wildcardOp);
		mock.setLabel("Mocked formula");
		return mock;
	}

	public EyeRef ref;

	@Override
	public boolean isImport() {
		return true;
	}
}
