package com.cs.core.web.common;

import org.apache.click.control.Select;

/**
 * A Select whose value can be fixed in code for the current request.
 */
public class HSelect extends Select {

    private static final long serialVersionUID = 1L;

    private boolean processDisabled;

    public HSelect(String name, String label, boolean required) {
        super(name, label, required);
    }

    /**
     * Keeps the value set in code on this request: the field is neither bound to the request nor
     * validated.
     */
    public void disableOnProcess() {
        processDisabled = true;
    }

    @Override
    public boolean onProcess() {
        return processDisabled || super.onProcess();
    }
}
