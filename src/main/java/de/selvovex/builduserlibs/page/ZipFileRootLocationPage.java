/*
 * Builds a wizard page where the user picks two directories: one that holds ZIP files and one that
 * is the target for user libraries. Each directory has a text field and a browse button. Both text
 * fields start from the system properties ZIPROOT and TARGETROOT, or empty if those are unset. The
 * fields are handed to the Model as widgets, so the model reads their current text itself. Typing
 * in a field makes the model check the directories and then refreshes page completion from the
 * model, and a browse choice passes the path to the model and refreshes completion the same way.
 */
package de.selvovex.builduserlibs.page;

import de.selvovex.builduserlibs.Model;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

public class ZipFileRootLocationPage extends WizardPage {
    /**
     * Model passed in by the caller; it keeps the two Text widgets registered below and decides
     * whether this page is complete.
     */
    private Model m_model;

    public ZipFileRootLocationPage(String pageName, Model model) {
        super(pageName);
        m_model = model;
    }

    public void createControl(Composite parent) {
        final Composite composite = new Composite(parent, SWT.NONE);
        // Only the key and browse listeners set completion again, so the page stays incomplete
        // until the user edits a field or browses.
        setPageComplete(false);

        GridLayout pageGridLayout = new GridLayout();
        pageGridLayout.numColumns = 2;
        composite.setLayout(pageGridLayout);

        Group group = new Group(composite, SWT.NONE);
        group.setText("Location of ZIP files");
        GridData data = new GridData();
        // Both groups span the two grid columns and ask for 600 pixels, which leaves room for a
        // 500-pixel text field plus the browse button beside it.
        data.widthHint = 600;
        data.horizontalSpan = 2;
        data.verticalSpan = 1;
        data.grabExcessHorizontalSpace = true;
        group.setLayoutData(data);

        // The groups reuse the page's two-column layout object.
        group.setLayout(pageGridLayout);

        // The text is created before the button, so it takes the first grid column and the button
        // takes the second.
        createZipRootDirText(group);
        createZipRootDirBrowserBtn(group);

        group = new Group(composite, SWT.NONE);
        group.setText("Location of target directory for user libraries");
        data = new GridData();
        data.widthHint = 600;
        data.horizontalSpan = 2;
        data.verticalSpan = 1;
        data.grabExcessHorizontalSpace = true;
        group.setLayoutData(data);

        group.setLayout(pageGridLayout);

        createTargetRootDirText(group);
        createTargetRootDirBrowserBtn(group);

        // JFace shows whatever control is passed to setControl as the page content, so the
        // composite must be registered here.
        setControl(composite);
    }

    private void createTargetRootDirText(Composite composite) {
        Text text = new Text(composite, SWT.SINGLE | SWT.BORDER);
        text.setText(System.getProperties().getProperty("TARGETROOT", ""));
        // The model keeps the Text widget itself rather than its text; the browse listener later
        // reads it back through getTargetRoot().
        m_model.setTargetRoot(text);
        GridData data = new GridData();
        data.widthHint = 500;
        data.grabExcessHorizontalSpace = true;
        text.setLayoutData(data);
        text.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent e) {
            }

            public void keyReleased(KeyEvent e) {
                // keyReleased fires after the typed character is already in the field, so the
                // check sees the updated text; any key, arrows included, triggers a new check.
                m_model.checkDirectoryExistence();
                setPageComplete(m_model.isLocationPageCompleted());
            }
        });
    }

    private void createTargetRootDirBrowserBtn(Composite composite) {
        Button browseButton = new Button(composite, SWT.PUSH);
        browseButton.setText("browse ...");
        GridData data = new GridData();
        data.horizontalAlignment = GridData.END;
        browseButton.setLayoutData(data);
        browseButton.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            public void widgetSelected(SelectionEvent e) {
                DirectoryDialog dialog =
                    new DirectoryDialog(e.widget.getDisplay().getActiveShell());
                String dir = m_model.getTargetRoot().getText();
                // The dialog opens at the field's current path; the Windows drive root is used
                // only when getText returns null.
                dialog.setFilterPath(((dir == null) ? "c:\\" : dir));
                // open() blocks until the dialog closes and returns null when the user cancels.
                dir = dialog.open();

                // On cancel the model and the page state stay as they were; otherwise the chosen
                // path goes to the model and completion is recomputed.
                if (dir != null) {
                    m_model.setTargetRoot(dir);
                    setPageComplete(m_model.isLocationPageCompleted());
                }
            }
        });
    }

    private void createZipRootDirText(Composite composite) {
        Text text = new Text(composite, SWT.SINGLE | SWT.BORDER);
        // ZIPROOT can be set with -DZIPROOT=... on the Java command line to prefill the field; an
        // unset property leaves it empty.
        text.setText(System.getProperties().getProperty("ZIPROOT", ""));
        // Same pattern as the target field: the model gets the widget itself and the browse
        // listener reads it back through getZipRoot().
        m_model.setZipRoot(text);
        GridData data = new GridData();
        data.widthHint = 500;
        data.grabExcessHorizontalSpace = true;
        text.setLayoutData(data);
        text.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent e) {
            }

            public void keyReleased(KeyEvent e) {
                m_model.checkDirectoryExistence();
                setPageComplete(m_model.isLocationPageCompleted());
            }
        });
    }

    private void createZipRootDirBrowserBtn(Composite composite) {
        Button browseButton = new Button(composite, SWT.PUSH);
        browseButton.setText("browse ...");
        GridData data = new GridData();
        data.horizontalAlignment = GridData.END;
        browseButton.setLayoutData(data);
        browseButton.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            public void widgetSelected(SelectionEvent e) {
                DirectoryDialog dialog =
                    new DirectoryDialog(e.widget.getDisplay().getActiveShell());
                String dir = m_model.getZipRoot().getText();
                dialog.setFilterPath(((dir == null) ? "c:\\" : dir));
                dir = dialog.open();

                if (dir != null) {
                    m_model.setZipRoot(dir);
                    setPageComplete(m_model.isLocationPageCompleted());
                }
            }
        });
    }
}
