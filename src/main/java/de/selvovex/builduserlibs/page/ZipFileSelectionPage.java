/*
 * Wizard page that hosts the ZIP-file tree built by ZipFileSelectionPageView and asks the Model to
 * fill that tree with scanned ZIP files whenever getWizard is called.
 */
package de.selvovex.builduserlibs.page;

import de.selvovex.builduserlibs.Model;

import org.apache.log4j.Logger;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

public class ZipFileSelectionPage extends WizardPage {
    private Model m_model;
    private ZipFileSelectionPageView m_view;
    private Tree m_tree;
    private static final Logger log = Logger.getLogger(ZipFileSelectionPage.class);

    public ZipFileSelectionPage(String pageName, Model model) {
        super(pageName);
        m_model = model;
        // The view gets the page now but creates no widgets until createControl calls
        // createTreeControl.
        m_view = new ZipFileSelectionPageView(this, m_model);
    }

    public void createControl(Composite parent) {
        final Composite composite = new Composite(parent, SWT.NONE);
        FillLayout fillLayout = new FillLayout();
        composite.setLayout(fillLayout);

        // All tree behaviour (drag and drop, context menu) lives in the view; the page only keeps
        // the returned tree for getTree and for scanning.
        m_tree = m_view.createTreeControl(composite);

        GridData data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        data.horizontalSpan = 3;
        data.grabExcessHorizontalSpace = true;
        m_tree.setLayoutData(data);

        setControl(composite);
    }

    public Tree getTree() {
        return m_tree;
    }

    public IWizard getWizard() {
        // Every call rescans into the tree; before createControl has run, getTree() returns null
        // and that null is what scanZipFiles receives.
        m_model.scanZipFiles(getTree());
        return super.getWizard();
    }
}
