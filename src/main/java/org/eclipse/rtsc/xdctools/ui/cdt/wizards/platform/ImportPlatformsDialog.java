/*
 * Modal dialog that asks the user to choose one platform name from a given list, with a matching
 * name preselected. Pressing OK asks for confirmation, because importing replaces clock and
 * external memory settings. Only a confirmed OK records the combo text, which getSelectedPlatform
 * returns once the dialog closes. Cancel, or declining the question, leaves the result null.
 */
package org.eclipse.rtsc.xdctools.ui.cdt.wizards.platform;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.rtsc.xdctools.ui.logger.XDCLogger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ImportPlatformsDialog extends Dialog {
    private static final String DIALOG_TITLE = "Select Platform";
    private Combo platformListCombo;
    private String selectedPlatform;
    private Button okButton;
    /**
     * Copy of the caller's list, so later changes to the caller's list do not affect the combo.
     */
    List<String> platformList;
    /**
     * Name to preselect, or null to preselect the first entry.
     */
    String matchedPlatform;

    private static final String IMPORTWARNING = "Importing a platform will change your current clock and external memory settings. Are you sure you want to do this? "; //$NON-NLS-1$
    /**
     * The constructor
     * 
     * @param shell
     *            parent
     * @param platformListArg
     *            list of all the platforms
     * @param matchedPlatformArg
     *            platform selected initially, or null for the first one
     */
    public ImportPlatformsDialog (Shell shell, List<String> platformListArg, String matchedPlatformArg) {
        super(shell);
        try {
            // A null list makes this copy throw; the exception is logged and the list stays null.
            // The loop in createDialogArea then fails the same way, is logged, and leaves the
            // combo empty.
            platformList = new ArrayList<String>(platformListArg);
            matchedPlatform = matchedPlatformArg;

        } catch (Exception e) {
            XDCLogger.LogException(e);
        }
    }

    /**
     * Get value currently selected in the dialog.
     */
    public String getSelectedPlatform () {
        return selectedPlatform;
    }

    @Override
    protected void buttonPressed (int buttonId) {
        if (buttonId == IDialogConstants.OK_ID) {
            // If the user declines, the base handler is not called, so the dialog stays open with
            // no recorded selection.
            if (MessageDialog.openQuestion(getShell(), "Confirm", IMPORTWARNING)) {
                selectedPlatform = platformListCombo.getText();
                super.buttonPressed(buttonId);    
            } else {
                selectedPlatform = null;
            }
        } else {
            selectedPlatform = null;
            super.buttonPressed(buttonId);
        }
        
    }

    @Override
    protected void configureShell (Shell shell) {
        super.configureShell(shell);
        shell.setText(DIALOG_TITLE);
    }

    @Override
    protected void createButtonsForButtonBar (Composite parent) {
        // OK is created as the shell's default button.
        okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    protected Button getOkButton () {
        return okButton;
    }

    @Override
    protected Control createDialogArea (Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        composite.setSize(500, 50);
        composite.setLayout(new GridLayout(2, false));

        Label platformListLabel = new Label(composite, SWT.NONE);
        platformListLabel.setText("Platform List");

        platformListCombo = new Combo(composite, SWT.READ_ONLY | SWT.DROP_DOWN);
        platformListCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        try {
            for (String platform : platformList) {
                platformListCombo.add(platform);
            }
        }
        catch (Exception e) {
            XDCLogger.LogException(e);
        }
        if (matchedPlatform != null) {
            // A name not in the list gives -1, which Combo.select ignores. Nothing is selected,
            // and a confirmed OK then records an empty string.
            int index = platformListCombo.indexOf(matchedPlatform);
            platformListCombo.select(index);
        } else {
            platformListCombo.select(0);
        }
        applyDialogFont(composite);
        return composite;
    }
}
