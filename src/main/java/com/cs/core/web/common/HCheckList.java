/*
 * Adds an optional leading "select all" option to a Click CheckList and, when rendering, appends a
 * script that copies that box's checked state to every other box of the same name. Call
 * enableSelectAllOption and setLocale before setOptionList, because the option is inserted and its
 * label looked up there.
 */
package com.cs.core.web.common;

import com.cs.core.i18n.AppMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.click.control.Option;
import org.apache.click.extras.control.CheckList;
import org.apache.click.util.HtmlStringBuffer;

/**
 * A CheckList that can lead with a "select all" box (value "addAll") ticking the others in the
 * browser.
 */
public class HCheckList extends CheckList {

    private static final long serialVersionUID = 1L;

    public static final String SELECT_ALL_VALUE = "addAll";

    private boolean selectAllOption;
    private Locale locale;

    public void enableSelectAllOption(boolean enable) {
        selectAllOption = enable;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    @Override
    public void setOptionList(List<Option> options) {
        // The option list is copied so the caller's list does not gain the extra entry. The option
        // goes at index 0 because the script addresses the first box by the id name_0 and loops
        // from 1 to skip it.
        if (selectAllOption && options != null) {
            options = new ArrayList<Option>(options);
            options.add(0, new Option(SELECT_ALL_VALUE, AppMessages.get(locale, "PADUL_SELECT_ALL")));
        }
        super.setOptionList(options);
    }

    @Override
    public void render(HtmlStringBuffer buffer) {
        super.render(buffer);
        if (selectAllOption) {
            String name = getName();
            buffer.append("<script type=\"text/javascript\">document.getElementById('").append(name)
                    .append("_0').onclick=function(){var boxes=document.getElementsByName('").append(name)
                    .append("');for(var i=1;i<boxes.length;i++){boxes[i].checked=this.checked;}};</script>");
        }
    }
}
