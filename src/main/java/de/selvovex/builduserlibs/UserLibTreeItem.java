package de.selvovex.builduserlibs;

import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * this interface is used by all items shown in the TreePage
 * 
 * 
 */
public interface UserLibTreeItem {
	/**
	 * Top-level items attach to the Tree, nested ones to a parent TreeItem.
	 */
	public void addToTree(Tree tree);
	public void addToTree(TreeItem treeItem);
	/**
	 * Returns the state after toggling.
	 */
	public boolean toggleActivation();
	public boolean isActivated();
}
