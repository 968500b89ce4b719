/*
 * An abstract dialog that lists records of one EyeType in a local load tree and loads the record
 * the user selects. createContent calls setupLoadTree, which creates the tree, adds it to the
 * current HasAccountPage, fills it from the nav home and renders it. A non-null selection goes to
 * done, which asks the subclass's onLoad. A true result runs the dialog's run step; a false result
 * clears the selection; an exception cleans up and reports. The OK button is hidden because
 * selecting a node does the loading.
 */
package eye.swing.stock;

import com.jidesoft.dialog.ButtonPanel;

import eye.page.stock.HasAccountPage;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.swing.ColorService;
import eye.swing.EyeDialog;
import eye.swing.Sizes;
import eye.swing.SwingRenderingService;
import eye.swing.common.screen.controltree.ControlTreeView;
import eye.swing.widget.EyeBorderPanel;
import eye.transfer.EyeType;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.page.Env;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JButton;

abstract public class PageLoadDialog extends EyeDialog {

	protected LoadTreeVodel loadTree;

	protected final String target;
	protected final EyeType type;
	protected final String imageUrl;
	public String filter;
	protected String[] includeCats;
	private boolean createdLoadTree;
	
	public PageLoadDialog(EyeType type) {
		// The default title is "Select a " followed by the type's label.
		this(type,"Select a " + type.label());
	}
	public PageLoadDialog(EyeType type,String title) {
		this.type = type;
		imageUrl = type.name() + ".png";
		target = type.label();
		setTitle(title);
		// The preferred size is 80% of the frame's size.
		Dimension dim = Sizes.getFrameDim(.8);
		setPreferredSize(dim);
	}

	@Override
	public void cleanup(){
		super.cleanup();
		// Only kills a tree that createLoadTree built; a tree set up by other means is left to its
		// owner.
		if(createdLoadTree && loadTree!=null)
			loadTree.kill(true);
	}
	// todo: handle delete

	@Override
	public ButtonPanel createButtonPanel() {
		return super.createButtonPanel();
	}

	public void onDelete() {
		Env.getRenderingService().report("Delete not implemented yet");
	}

	@Override
	protected EyeBorderPanel createContent() {
		// Must come first, since loadTree is null and has no widget until setupLoadTree has run.
		setupLoadTree();
		EyeBorderPanel content = new EyeBorderPanel();

		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		content.setBackground(ColorService.controlBody);
		ControlTreeView loadTreeView = (ControlTreeView) loadTree.getWidget();

		content.center(loadTreeView);
		return content;
	}

	protected void createLoadTree() {
		loadTree = new LoadTreeVodel();
		createdLoadTree=true;
		// filter has to be set before the content is created; if it is null, the tree keeps its
		// own default.
		if(filter!=null) 
			loadTree.filter = filter;
		loadTree.setLocal(true);
		// The cast needs the current page to be a HasAccountPage. The tree is added to that page
		// and then filled with this type's records from the nav home.
		HasAccountPage page = (HasAccountPage) Env.getPage();
		page.add(loadTree);
		NavService.get().ensureHome().copy(loadTree, type, null);
	}

	@Override
	protected JButton createOkButton() {
		JButton button = super.createOkButton();
		button.setVisible(false);
		return button;
	}

	/**
	 * extension point
	 * 
	 * @param controlTree
	 */
	protected void customize(ControlTreeView controlTree) {
		loadTree.addValueChangeHandler(e->{
				LoadTreeVodel.LoadNode node = loadTree.getValue();
				if (node != null) {
					done(node);
				}});
	}

	/**
	 * Extension point
	 */
	protected abstract boolean onLoad(LoadTreeVodel.LoadNode selected);

	/**
	 * Extension point
	 */
	protected void onLoadTree() {
		// default is noop
	}

	/**
	 * Extension point for run
	 */
	@Override
	protected boolean run() {
		// The default run step succeeds without doing anything.
		return true;
	}

	/**
	 * The order matters: the tree must exist before its widget is made, customize needs that
	 * widget, and onLoadTree runs last on a fully set-up tree. The action icon is set on the
	 * rendering service's shared cell renderer.
	 */
	protected final void setupLoadTree() {
		createLoadTree();

		SwingRenderingService rendering = (SwingRenderingService) Env
				.getRenderingService();
		ControlTreeView controlTree = (ControlTreeView) rendering
				.ensureWidget(loadTree);
		customize(controlTree);
		SwingRenderingService.get().cellRenderer.setActionIcon(imageUrl);

		setBackground(ColorService.controlBody);

		onLoadTree();

	}

	/**
	 * Returns false when nothing is selected or onLoad declines. It returns true after the run
	 * step succeeds, and also after a failure has been cleaned up and reported.
	 */
	private boolean done(LoadTreeVodel.LoadNode selected) {
		try {

			if (selected == null){
				return false;}
			boolean done = onLoad(selected);
			if (!done) {
				// you may have to back out of a selection if you cannot
				// complete
				loadTree.setValue(null,false);
				return false;
			}
			callRun();
		} catch (Throwable e) {
			cleanup();
			SwingRenderingService.get().lazyReport(e);
		}
		return true;
	}
}
