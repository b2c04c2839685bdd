package com.cs.core.web.common;

import java.util.Locale;

import org.apache.click.Page;

/**
 * Base of the administration pages: renders each page inside the border template.
 */
public class BorderPage extends Page {

    private static final long serialVersionUID = 1L;

    /**
     * The request's locale; set before the fields of a subclass, which use it.
     */
    protected Locale locale = getContext().getLocale();

    public String title = "";

    @Override
    public String getTemplate() {
        return "/border-template.htm";
    }

    @Override
    public boolean onSecurityCheck() {
        return true;
    }
}
