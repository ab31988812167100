/*
 * Builds the device details wizard page from the values passed to onEnterPage and from the device
 * module read through an XDC browser session. The user can then edit the memory map, cache
 * settings and memory choices. onEnterPage must run before createControl, which reads the device,
 * builds the widgets and validates. Every later edit goes through sectionsChanged or
 * dialogChanged, which refresh the table, the section name combos and the page's completeness. The
 * getters read the live widgets, so they work only once the control exists.
 */
package org.eclipse.rtsc.xdctools.ui.cdt.wizards.platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.rtsc.xdctools.ui.logger.XDCLogger;
import org.eclipse.rtsc.xdctools.ui.properties.RTSCPropertiesCache;
import org.eclipse.rtsc.xdctools.ui.reflect.Module;
import org.eclipse.rtsc.xdctools.ui.reflect.Reflect;
import org.eclipse.rtsc.xdctools.ui.utils.XDCUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import xdc.services.spec.BrowserSession;

/**
 * Second page of the platform wizard: the clock, the device's own memory, the editable memory
 * map, the cache settings and the code, data and stack memory of the platform. PlatformWizard
 * reads its values.
 */
public class DevicePage extends WizardPage {

    /**
     * EditableTableItem stores indices into these arrays for space and access, and the combo cell
     * editors use the same indices. Reordering the arrays changes what the stored indices mean.
     */
    static final String[] SPACES = { "code", "data", "code/data" };
    static final String[] ACCESSES = { "R", "RW", "RX", "RWX" };
    /**
     * Column property names for the memory map viewer, matched by SectionCellModifier's switch.
     * Their order follows the cell editors set in createControl.
     */
    private static final String[] COLUMNS = { "name", "base", "len", "space", "access" };

    private String xdcToolsLoc;
    private String xdcPath;
    /**
     * catalog and device together name the device module that readDataSheet reads, as
     * catalog.device.
     */
    private String catalog;
    private String device;
    private String clock;
    /**
     * Holds the platform's cache settings, or the device's when the platform gives none. It stays
     * null until readDataSheet fills it.
     */
    private Map<String, String> cacheMap;
    private String codeMemory;
    private String dataMemory;
    private String stackMemory;
    /**
     * True when the last imported platform had a customMemoryMap; otherwise it keeps the value
     * passed to onEnterPage.
     */
    private boolean customMemoryMap;

    /**
     * The live rows of the editable memory map. This list is also the viewer's input, so changes
     * to it show after a refresh.
     */
    private final List<EditableTableItem> sections = new ArrayList<EditableTableItem>();
    /**
     * Rows read from the device's memMap config. They are shown read-only and offered as section
     * names ahead of the memory map rows.
     */
    private final List<MemorySection> deviceMemory = new ArrayList<MemorySection>();
    /**
     * The cache text fields keyed by setting name, in cacheMap's order. getCacheMap reads them
     * back.
     */
    private final Map<String, Text> cacheTexts = new LinkedHashMap<String, Text>();

    private Text clockText;
    TableViewer sectionViewer;
    private Combo codeCombo;
    private Combo dataCombo;
    private Combo stackCombo;

    public DevicePage() {
        super("");
        setTitle("Page 2 of 2- Device Details");
    }

    /**
     * Takes the platform's values: null where the platform has none yet. The page shows them when
     * it is first created; later calls leave the values shown, and their edits, as they are.
     */
    public void onEnterPage(String xdcToolsLoc, String xdcPath, String catalog, String device, String clock,
            List<MemorySection> memorySections, Map<String, String> cacheMap, String codeMemory,
            String dataMemory, String stackMemory, boolean customMemoryMap) {
        // Once the control exists the values are not taken again, so the user's edits are kept.
        if (getControl() != null) {
            return;
        }
        this.xdcToolsLoc = xdcToolsLoc;
        this.xdcPath = xdcPath;
        this.catalog = catalog;
        this.device = device;
        this.clock = clock;
        this.cacheMap = cacheMap;
        this.codeMemory = codeMemory;
        this.dataMemory = dataMemory;
        this.stackMemory = stackMemory;
        this.customMemoryMap = customMemoryMap;
        // The rows are cleared first, so repeated calls before creation don't stack rows.
        sections.clear();
        if (memorySections != null) {
            for (MemorySection ms : memorySections) {
                addSection(ms);
            }
        }
    }

    private void addSection(MemorySection ms) {
        // Space and access strings become indices into SPACES and ACCESSES: "data" gives 1 and
        // "RWX" gives 3. An unknown or null value gives null, which shows as an empty cell.
        sections.add(new EditableTableItem(ms.name, ms.base, ms.len, indexOf(SPACES, ms.space),
                indexOf(ACCESSES, ms.access)));
    }

    private static Integer indexOf(String[] values, String value) {
        int i = Arrays.asList(values).indexOf(value);
        // A -1 from indexOf becomes null rather than an index.
        return i < 0 ? null : i;
    }

    /** Reads the device's memory map and, where the platform has none, its cache settings. */
    private void readDataSheet() {
        Map<String, String> cache = new LinkedHashMap<String, String>();
        try {
            BrowserSession session = XDCUtils.getBrowserSession(xdcToolsLoc, xdcPath);
            // The device module is looked up as catalog.device. Its memMap config supplies the
            // device memory, and every config whose name ends in "Mode" becomes a cache setting.
            for (Object cfg : Reflect.getModuleConfigs(new Module(session, catalog + "." + device))) {
                String name = Reflect.getConfigName(cfg);
                Object init = Reflect.getConfigInit(cfg);
                if (name.equals("memMap") && init != null) {
                    for (int i = 0; i < Reflect.getArrayLength(init); i++) {
                        MemorySection ms = MemorySection.getMemorySection(Reflect.getArrayElem(init, i));
                        // Elements that getMemorySection can't turn into a section are dropped.
                        if (ms != null) {
                            deviceMemory.add(ms);
                        }
                    }
                } else if (name.endsWith("Mode")) {
                    cache.put(name, Reflect.getString(init));
                }
            }
        } catch (Exception e) {
            // On a failure, whatever was read before it is kept, and the reason is shown as the
            // page's error.
            setErrorMessage("Can't read device " + catalog + "." + device + ": " + e.getMessage());
            XDCLogger.LogException(e);
        }
        // A cache map from the platform wins over the device's. Otherwise the device's map,
        // possibly empty, is used, so createControl never iterates a null map.
        if (cacheMap == null) {
            cacheMap = cache;
        }
    }

    public void createControl(Composite parent) {
        // This must run before the cache group is built below, because that group iterates
        // cacheMap.
        readDataSheet();
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(1, false));

        Group clockGroup = group(container, "Clock", 2);
        new Label(clockGroup, SWT.NONE).setText("Clock Speed (MHz):");
        clockText = new Text(clockGroup, SWT.BORDER | SWT.SINGLE);
        clockText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // The text is set before the listener is added, because dialogChanged reads the combos,
        // which don't exist yet.
        clockText.setText(clock == null ? "" : clock);
        clockText.addModifyListener(e -> dialogChanged());

        Group deviceGroup = group(container, "Device Memory (" + device + ")", 1);
        // The device's own memory goes into a plain table without a viewer or cell editors, so it
        // can't be edited.
        Table deviceTable = table(deviceGroup, SWT.NONE);
        for (MemorySection ms : deviceMemory) {
            new TableItem(deviceTable, SWT.NONE).setText(new String[] { ms.name, ms.base, ms.len,
                ms.space == null ? "" : ms.space, ms.access == null ? "" : ms.access });
        }

        Group memoryGroup = group(container, "Memory Map", 2);
        Table table = table(memoryGroup, SWT.FULL_SELECTION);
        sectionViewer = new TableViewer(table);
        sectionViewer.setContentProvider(ArrayContentProvider.getInstance());
        sectionViewer.setLabelProvider(new SectionLabelProvider());
        sectionViewer.setColumnProperties(COLUMNS);
        sectionViewer.setCellEditors(new CellEditor[] { new TextCellEditor(table), new TextCellEditor(table),
            new TextCellEditor(table), new ComboBoxCellEditor(table, SPACES, SWT.READ_ONLY),
            new ComboBoxCellEditor(table, ACCESSES, SWT.READ_ONLY) });
        sectionViewer.setCellModifier(new SectionCellModifier());
        // The viewer shows the sections list itself. The Add and Remove actions therefore only
        // change the list and rely on the refresh that button runs after them.
        sectionViewer.setInput(sections);

        Composite buttons = new Composite(memoryGroup, SWT.NONE);
        buttons.setLayout(new GridLayout(1, true));
        buttons.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
        // A new row is named by the current row count, for example MEM2 with two rows. It has base
        // and length 0x00000000, space index 2 ("code/data") and access index 3 ("RWX").
        button(buttons, "Add", () -> sections.add(new EditableTableItem("MEM" + sections.size(), "0x00000000",
                "0x00000000", 2, 3)));
        // Removes the rows selected in the viewer; with nothing selected, nothing changes.
        button(buttons, "Remove", () -> sections.removeAll(((IStructuredSelection) sectionViewer.getSelection()).toList()));
        button(buttons, "Import...", this::importPlatform);

        Group cacheGroup = group(container, "Cache", 2);
        for (Map.Entry<String, String> c : cacheMap.entrySet()) {
            new Label(cacheGroup, SWT.NONE).setText(c.getKey() + ":");
            Text text = new Text(cacheGroup, SWT.BORDER | SWT.SINGLE);
            text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            text.setText(c.getValue() == null ? "" : c.getValue());
            cacheTexts.put(c.getKey(), text);
        }

        Group sectionGroup = group(container, "Sections", 2);
        codeCombo = combo(sectionGroup, "Code Memory:");
        dataCombo = combo(sectionGroup, "Data Memory:");
        stackCombo = combo(sectionGroup, "Stack Memory:");
        // The combos are filled before the saved choices are selected. A saved name not in the
        // list gives index -1, which Combo.select ignores, leaving that choice empty.
        updateSectionNames();
        codeCombo.select(codeCombo.indexOf(codeMemory == null ? "" : codeMemory));
        dataCombo.select(dataCombo.indexOf(dataMemory == null ? "" : dataMemory));
        stackCombo.select(stackCombo.indexOf(stackMemory == null ? "" : stackMemory));

        setControl(container);
        // Validates once all widgets exist, so the page starts incomplete when the clock or a
        // memory choice is missing.
        dialogChanged();
    }

    private static Group group(Composite parent, String title, int columns) {
        Group g = new Group(parent, SWT.NONE);
        g.setText(title);
        g.setLayout(new GridLayout(columns, false));
        g.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return g;
    }

    private static Table table(Composite parent, int style) {
        Table table = new Table(parent, style | SWT.BORDER | SWT.SINGLE);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.heightHint = 90;
        table.setLayoutData(gd);
        for (String title : new String[] { "Name", "Base", "Length", "Space", "Access" }) {
            TableColumn column = new TableColumn(table, SWT.NONE);
            column.setText(title);
            // The Name and Space columns are 90 pixels wide, the others 100.
            column.setWidth(title.equals("Name") || title.equals("Space") ? 90 : 100);
        }
        return table;
    }

    /** A button that changes the memory map, then refreshes the table and section names. */
    private void button(Composite parent, String text, Runnable action) {
        Button b = new Button(parent, SWT.PUSH);
        b.setText(text);
        b.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        b.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                action.run();
                // Every button's action is followed by this refresh, so the actions themselves
                // never refresh.
                sectionsChanged();
            }
        });
    }

    private Combo combo(Composite parent, String label) {
        new Label(parent, SWT.NONE).setText(label);
        Combo combo = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN);
        combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // All three combos call dialogChanged on change. createControl sets their items only after
        // all three exist, through updateSectionNames.
        combo.addModifyListener(e -> dialogChanged());
        return combo;
    }

    private void sectionsChanged() {
        sectionViewer.refresh();
        updateSectionNames();
        dialogChanged();
    }

    /** Offers the names of the device's memory and of the memory map, keeping each choice. */
    private void updateSectionNames() {
        // Device memory names come first, then memory map names not already listed, so a name
        // shared by both appears once.
        List<String> names = new ArrayList<String>();
        for (MemorySection ms : deviceMemory) {
            names.add(ms.name);
        }
        for (EditableTableItem item : sections) {
            if (!names.contains(item.name)) {
                names.add(item.name);
            }
        }
        for (Combo combo : new Combo[] { codeCombo, dataCombo, stackCombo }) {
            String chosen = combo.getText();
            // setItems clears the selection. Re-selecting by name keeps a choice whose name still
            // exists and empties one whose row was removed or renamed, which dialogChanged then
            // reports.
            combo.setItems(names.toArray(new String[0]));
            combo.select(names.indexOf(chosen));
        }
    }

    /**
     * Lets the user choose a platform of the package path, the first one for this page's device
     * selected, and takes its clock and memory map.
     */
    private void importPlatform() {
        List<IPath> repositories = new ArrayList<IPath>();
        // The package path is split at semicolons into repositories.
        for (String p : xdcPath.split(";")) {
            repositories.add(new Path(p));
        }
        List<String> platforms = RTSCPropertiesCache.findPlatforms(repositories);
        BrowserSession session = XDCUtils.getBrowserSession(xdcToolsLoc, xdcPath);
        String matched = null;
        for (String p : platforms) {
            // Each platform's CPU parameters are read to find its device. The first platform whose
            // device equals this page's device is preselected.
            XDCUtils.DeviceInfo info = XDCUtils.getExeContextParams(XDCUtils.getPlatformCpuParams(session, p));
            if (matched == null && info != null && info.device.equals(device)) {
                matched = p;
            }
        }
        ImportPlatformsDialog dialog = new ImportPlatformsDialog(getShell(), platforms, matched);
        // Cancel or an empty choice leaves the page as it was.
        if (dialog.open() != Window.OK || dialog.getSelectedPlatform().isEmpty()) {
            return;
        }
        Object params = XDCUtils.getPlatformCpuParams(session, dialog.getSelectedPlatform());
        Object memory = Reflect.getProperty(params, "customMemoryMap");
        // A platform with a customMemoryMap sets the flag and uses that map. Otherwise the
        // externalMemoryMap is used and the flag is cleared. If neither map exists, the memory map
        // ends up empty.
        customMemoryMap = memory != null;
        if (memory == null) {
            memory = Reflect.getProperty(params, "externalMemoryMap");
        }
        String rate = Reflect.getString(Reflect.getProperty(params, "clockRate"));
        // Setting the clock fires its modify listener and so revalidates. The cache settings and
        // memory choices are not imported.
        clockText.setText(rate == null ? "" : rate);
        // The imported rows replace the memory map, and the button's refresh then updates the
        // table and section names.
        sections.clear();
        for (int i = 0; memory != null && i < Reflect.getArrayLength(memory); i++) {
            MemorySection ms = MemorySection.getMemorySection(Reflect.getArrayElem(memory, i));
            if (ms != null) {
                addSection(ms);
            }
        }
    }

    /** Complete when the clock is a number and code, data and stack memory are chosen. */
    private void dialogChanged() {
        String message = null;
        try {
            // Any text Double.parseDouble accepts passes, such as "150" or "1.5e2". An empty field
            // throws and is reported.
            Double.parseDouble(clockText.getText().trim());
        } catch (NumberFormatException e) {
            message = "Enter the clock speed in MHz";
        }
        // Only the first problem is shown, checked in the order clock, code, data, stack.
        if (message == null && codeCombo.getText().isEmpty()) {
            message = "Need to select code memory";
        } else if (message == null && dataCombo.getText().isEmpty()) {
            message = "Need to select data memory";
        } else if (message == null && stackCombo.getText().isEmpty()) {
            message = "Need to select stack memory";
        }
        // A null message clears the error, and completeness follows the message.
        setMessage(message, ERROR);
        setPageComplete(message == null);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            // Revalidates whenever the page is shown, so the message and completeness are current
            // on arrival.
            dialogChanged();
        }
    }

    public String getClock() {
        return clockText.getText().trim();
    }

    public List<EditableTableItem> getMemorySections() {
        // Returns the live list, not a copy; changes made through it appear in the table after a
        // refresh.
        return sections;
    }

    public Map<String, String> getCacheMap() {
        // The values come from the text fields as edited, in the order the cache fields were
        // created.
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (Map.Entry<String, Text> c : cacheTexts.entrySet()) {
            map.put(c.getKey(), c.getValue().getText());
        }
        return map;
    }

    public String getCodeMemory() {
        return codeCombo.getText();
    }

    public String getDataMemory() {
        return dataCombo.getText();
    }

    public String getStackMemory() {
        return stackCombo.getText();
    }

    public boolean isCustomMemoryMap() {
        return customMemoryMap;
    }

    private static class SectionLabelProvider extends LabelProvider implements ITableLabelProvider {
        public Image getColumnImage(Object element, int column) {
            return null;
        }

        public String getColumnText(Object element, int column) {
            EditableTableItem item = (EditableTableItem) element;
            switch (column) {
            case 0: return item.name;
            case 1: return item.base;
            case 2: return item.len;
            // Stored indices map back to SPACES and ACCESSES, and null shows as an empty cell.
            case 3: return item.space == null ? "" : SPACES[item.space];
            default: return item.access == null ? "" : ACCESSES[item.access];
            }
        }
    }

    /** Edits a memory map row: text for name, base and length, an index for space and access. */
    private class SectionCellModifier implements ICellModifier {
        public boolean canModify(Object element, String property) {
            // Every cell of every row is editable.
            return true;
        }

        public Object getValue(Object element, String property) {
            EditableTableItem item = (EditableTableItem) element;
            switch (property) {
            case "name": return item.name;
            case "base": return item.base;
            case "len": return item.len;
            // A value of -1 tells the combo cell editor that nothing is chosen.
            case "space": return item.space == null ? -1 : item.space;
            default: return item.access == null ? -1 : item.access;
            }
        }

        public void modify(Object element, String property, Object value) {
            // The code takes the element as the table's TableItem widget, whose data is the row
            // object.
            EditableTableItem item = (EditableTableItem) ((TableItem) element).getData();
            // A negative index, meaning nothing is chosen in a combo, becomes null. For the text
            // columns the index is unused.
            Integer index = value instanceof Integer && (Integer) value >= 0 ? (Integer) value : null;
            switch (property) {
            case "name": item.name = (String) value; break;
            case "base": item.base = (String) value; break;
            case "len": item.len = (String) value; break;
            case "space": item.space = index; break;
            default: item.access = index; break;
            }
            // Refreshing after each edit keeps the section name combos in step, so renaming a row
            // updates the names offered.
            sectionsChanged();
        }
    }
}
