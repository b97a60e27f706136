/*
 * Builds the tree for the ZIP selection page, where ZIP-file items can be dragged onto
 * user-library items and user-library items can be switched on and off from a context menu. The
 * drag source and the drop target sit on the same tree and both offer only UserLibZipFileTransfer
 * with move operations. A drop records each ZIP file in the Model before adding it under the
 * target item. A finished move removes each ZIP file from the model before disposing its item.
 * Drop always ends with updateLibEntries on the tree, and dragFinished does so after a real move.
 * The context menu is rebuilt from the current selection each time it opens.
 */
package de.selvovex.builduserlibs.page;

import de.selvovex.builduserlibs.Model;
import de.selvovex.builduserlibs.UserLib;
import de.selvovex.builduserlibs.UserLibTreeItem;
import de.selvovex.builduserlibs.UserLibZipFile;
import de.selvovex.builduserlibs.UserLibZipFileTransfer;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class ZipFileSelectionPageView {
    protected Model m_model;
    /**
     * Set by the mouse-down listener to the item under the pointer; in this class it is read only
     * for debug logging when the menu opens.
     */
    protected TreeItem m_lastClickedItem;
    protected ZipFileSelectionPage m_page;
    private static final Logger logger = Logger.getLogger(ZipFileSelectionPageView.class);

    public ZipFileSelectionPageView(ZipFileSelectionPage page, Model model) {
        m_model = model;
        m_page = page;
    }

    /**
     * Creates a tree control inside <code>parent</code> control.
     *
     * @param parent the parent control
     * @return a tree control
     */
    public Tree createTreeControl(Composite parent) {
        final Tree tree = new Tree(parent, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        configureDrag(tree);
        configureContextMenu(tree);
        // Clicks on empty space leave the previous value, so the field holds the last item that
        // was actually hit.
        tree.addListener(SWT.MouseDown, new Listener() {
            public void handleEvent(Event event) {
                Point pt = new Point(event.x, event.y);
                TreeItem item = tree.getItem(pt);
                if (item != null) {
                    m_lastClickedItem = item;
                }
            }
        });
        // Initial size only; the FillLayout of the page's composite resizes the tree when it is
        // laid out.
        tree.setSize(400, 200);

        return tree;
    }

    private void configureContextMenu(final Tree tree) {
        // One menu serves the whole tree; its items are rebuilt on every SWT.Show from the
        // selection at that moment.
        final Menu menu = new Menu(tree.getShell(), SWT.POP_UP);
        tree.setMenu(menu);

        menu.addListener(SWT.Show, new Listener() {
            public void handleEvent(Event event) {
                logger.debug("Current clicked item = " + m_lastClickedItem);
                MenuItem[] items = menu.getItems();

                // Old items are disposed first, so when the check below returns early the menu
                // opens empty instead of showing a stale entry.
                for (int i = 0; i < items.length; i++) {
                    MenuItem item = items[i];
                    item.dispose();
                }

                TreeItem[] selected = tree.getSelection();

                // An empty selection passes this check, so the toggle entry still appears and then
                // acts on no items.
                for (int i = 0; i < selected.length; i++) {
                    if (!(selected[i].getData() instanceof UserLibTreeItem)) {
                        return;
                    }
                }

                MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
                menuItem.setText("Toggle activation");
                menuItem.addSelectionListener(new SelectionListener() {
                    public void widgetSelected(SelectionEvent e) {
                        TreeItem[] ti = tree.getSelection();

                        for (int i = 0; i < ti.length; i++) {
                            // The model flips the item's state and returns the new one, true
                            // meaning active; the label and gray state below are derived from that
                            // value.
                            boolean mode = m_model.toggleActivation(ti[i]);
                            String itemText = ti[i].getText();

                            if (mode) {
                                // Brackets are stripped only when the text both starts with '['
                                // and ends with ']', for example "[junit]" becomes "junit"; any
                                // other text is kept as it is.
                                if (
                                    (itemText != null)
                                        && (itemText.charAt(0) == '[')
                                        && (itemText.charAt(itemText.length() - 1) == ']')
                                ) {
                                    itemText =
                                        itemText.substring(1, itemText.length() - 1);
                                }

                                ti[i].setGrayed(false);
                            } else {
                                // Deactivation wraps the label, for example "junit" becomes
                                // "[junit]", and grays the item so the state is visible in the
                                // tree.
                                itemText = "[" + itemText + "]";
                                ti[i].setGrayed(true);
                            }

                            ti[i].setText(itemText);
                        }
                    }

                    public void widgetDefaultSelected(SelectionEvent e) {
                        logger.debug("widgetDefaultSelected(Event)");
                    }
                });
            }
        });
    }

    private void configureDrag(final Tree tree) {
        // Configure Drag
        DragSource ds = new DragSource(tree, DND.DROP_MOVE);
        // Only this transfer type is offered; in this class the sole target accepting it is the
        // drop target on the same tree below.
        ds.setTransfer(new Transfer[] { UserLibZipFileTransfer.getInstance()});
        ds.addDragListener(
            new DragSourceAdapter() {
                // Every selected item must be a ZIP file, so a mixed selection starts no drag.
                public void dragStart(DragSourceEvent event) {
                    logger.info("dragStart called.");
                    TreeItem[] ti = tree.getSelection();

                    for (int i = 0; i < ti.length; i++) {
                        if (!(ti[i].getData() instanceof UserLibZipFile)) {
                            event.doit = false;
                        }
                    }
                }

                public void dragSetData(DragSourceEvent event) {
                    logger.info("dragSetData called.");
                    TreeItem[] ti = tree.getSelection();

                    // dragStart refused any selection containing a non-ZIP item, so every cast
                    // below succeeds for the selection the drag started with.
                    UserLibZipFile[] ulzf = new UserLibZipFile[ti.length];

                    for (int i = 0; i < ti.length; i++) {
                        ulzf[i] = (UserLibZipFile) ti[i].getData();
                    }

                    event.data = ulzf;
                }

                public void dragFinished(DragSourceEvent event) {
                    // DROP_NONE means the drop was refused or cancelled, and then the source items
                    // stay where they are.
                    if (event.detail != DND.DROP_NONE) {
                        logger.info("dragFinished called.");
                        TreeItem[] ti = tree.getSelection();

                        for (int i = 0; i < ti.length; i++) {
                            // SWT runs the target's drop handler before dragFinished, so on a move
                            // within this tree the ZIP files are already added under the target
                            // library when the items still selected are removed here.
                            if (ti[i].getData() instanceof UserLibZipFile) {
                                logger.info(
                                    "Selected data = "
                                        + ((UserLibZipFile) ti[i].getData()).getFileNamePart());
                                // The model entry is removed before dispose(), because getData()
                                // on a disposed item throws an SWTException.
                                m_model.removeZipFromUserLib((UserLibZipFile) ti[i].getData());
                                ti[i].dispose();
                            }
                        }

                        // Called once after all removals, with the tree in its final state.
                        m_model.updateLibEntries(tree);
                    } else {
                        logger.info("dragFinished called. - NO OPERATION");
                    }
                }
            });

        // Configure Drop
        DropTarget dt = new DropTarget(tree, DND.DROP_MOVE);
        dt.setTransfer(new Transfer[] { UserLibZipFileTransfer.getInstance()});
        dt.addDropListener(
            new DropTargetAdapter() {
                public void dragOver(DropTargetEvent event) {
                    // Feedback highlights the item under the pointer, scrolls near the edges and
                    // expands collapsed items when the pointer hovers over them.
                    event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_SCROLL | DND.FEEDBACK_EXPAND;

                    // Over an item holding a UserLib the operation is forced to a move; anywhere
                    // else the drop is refused.
                    if (getTargetUserLib(event) == null) {
                        event.detail = DND.DROP_NONE;
                    } else if ((event.detail != DND.DROP_COPY)
                        || (event.detail != DND.DROP_MOVE)) {
                        event.detail = DND.DROP_MOVE;
                    }
                }

                private UserLib getTargetUserLib(DropTargetEvent event) {
                    TreeItem item =
                        tree.getItem(tree.toControl(new Point(event.x, event.y)));
                    UserLib ul = null;

                    if (item != null) {
                        // Data that is not a UserLib raises ClassCastException, which is swallowed
                        // so the method returns null, just as it does for empty space or items
                        // with no data.
                        try {
                            ul = (UserLib) item.getData();
                        } catch (ClassCastException ex) {
                            ;
                        }
                    }

                    return ul;
                }

                public void dropAccept(DropTargetEvent event) {
                    // Refuses the drop unless event.item is a tree item holding a UserLib, which
                    // keeps the casts in drop from failing.
                    if (event.item instanceof TreeItem) {
                        logger.info(
                            "Accepting Node = " + ((TreeItem) event.item).getData());

                        if (((TreeItem) event.item).getData() instanceof UserLib) {
                            logger.info(
                                "Accepting Userlib = "
                                    + ((UserLib) ((TreeItem) event.item).getData()).getName());
                        } else {
                            event.detail = DND.DROP_NONE;
                        }
                    } else {
                        event.detail = DND.DROP_NONE;
                    }
                }

                public void drop(DropTargetEvent event) {
                    // After dropAccept has set DROP_NONE, this block is skipped and no data is
                    // read.
                    if ((event.detail == DND.DROP_COPY)
                        || (event.detail == DND.DROP_MOVE)) {
                        logger.info("drop called.");

                        if (
                            UserLibZipFileTransfer
                            .getInstance()
                            .isSupportedType(event.currentDataType)) {
                            UserLib ul = (UserLib) ((TreeItem) event.item).getData();
                            logger.info("Inserting to Userlib = " + ul.getName());

                            // This is the array built by dragSetData, converted back through
                            // UserLibZipFileTransfer.
                            UserLibZipFile[] ulzf = (UserLibZipFile[]) event.data;

                            for (int i = 0; i < ulzf.length; i++) {
                                logger.info(
                                    "UserLibZipFile to insert = " + ulzf[i].getFileNamePart());

                                // Each ZIP file is recorded in the model first and then added to
                                // the tree as a child of the target library item.
                                m_model.addZipToUserLib(ul, ulzf[i]);

                                ulzf[i].addToTree((TreeItem) event.item);
                            }
                        }

                    }

                    // This call sits outside the check above, so it runs even when the drop was
                    // refused.
                    m_model.updateLibEntries(tree);
                }
            });
    }
}
