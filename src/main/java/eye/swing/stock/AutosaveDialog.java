package eye.swing.stock;

import eye.EyeConstants;
import eye.service.ConnectionService;
import eye.swing.EyeDialog;
import eye.swing.ScaledDim;
import eye.swing.widget.EyeBorderPanel;
import eye.transfer.EyeRecord;
import eye.util.FileUtil;
import eye.util.UserException;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * Lists the autosaved versions of the page's records (newest first); OK reopens the page with the chosen one.
 */
public class AutosaveDialog extends EyeDialog {

	private final DefaultListModel<File> files = new DefaultListModel<>();
	private final JList<File> list = new JList<>(files);

	public AutosaveDialog() {
		setTitle("Restore autosave");
	}

	@Override
	protected JComponent createContent() {
		PageVodel page = Env.getPage();
		File dir = new File(EyeConstants.getEqDir() + "/autosave/" + page.dataPath);
		File[] found = dir.listFiles((d, name) -> name.endsWith(".yyml.txt"));
		if (found != null) {
			Arrays.sort(found, Comparator.comparingLong(File::lastModified).reversed());
			for (File f : found) {
				files.addElement(f);
			}
		}
		final SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy HH:mm");
		list.setCellRenderer((l, file, index, selected, focus) -> {
			JLabel label = new JLabel(file.getName().replace(".yyml.txt", "") + "   ("
					+ format.format(new Date(file.lastModified())) + ")");
			label.setOpaque(selected);
			if (selected) {
				label.setBackground(l.getSelectionBackground());
			}
			return label;
		});
		EyeBorderPanel panel = new EyeBorderPanel();
		if (files.isEmpty()) {
			panel.north(new JLabel("There are no autosaved versions of this " + page.getRecordType().label()));
			okButton.setEnabled(false);
		} else {
			list.setSelectedIndex(0);
			panel.north(new JLabel("Choose the version to restore:"));
		}
		JScrollPane scroller = new JScrollPane(list);
		scroller.setPreferredSize(new ScaledDim(450, 250));
		panel.center(scroller);
		return panel;
	}

	@Override
	protected boolean run() {
		File file = list.getSelectedValue();
		if (file == null) {
			return false;
		}
		EyeRecord record = ConnectionService.loadYaml(FileUtil.load(file));
		if (record == null) {
			throw new UserException("Could not read " + file.getName(), true);
		}
		// a fresh page of the record loads the version in place of the one shown (a load adds to a formula)
		PageVodel page = Env.getPage();
		PageVodel restored = page.newInstance(page.getRecordId());
		restored.recordData = record;
		// the page loads and renders in the background; once shown it is the page it replaced, edited but not saved
		// (one never saved still asks for a name)
		restored.onRender = () -> {
			restored.recordData = null;
			restored.setDirty(true);
		};
		page.reload(restored);
		return true;
	}

}
