package org.eclipse.rtsc.xdctools.ui.cdt.wizards.platform;

/**
 * This class captures a memory section which will be displayed in the wizard page.
 * 
 *
 */
class EditableTableItem {
    /**
     * base and len are kept as strings; space and access as nullable Integers.
     */
    public String name;
    public String base;
    public String len;
    public Integer space;
    public Integer access;
    
    public EditableTableItem (String name, String base, String len, Integer space, Integer access) {
        this.name = name;
        this.base = base;
        this.len = len;
        this.space = space;
        this.access = access;
        
    }
}
