package com.cs.web.probe.admin;

import com.cs.core.web.common.BorderPage;

/**
 * Entry of the add probe wizard: goes on to the first step of a network probe.
 */
public class AddProbe2 extends BorderPage {

    private static final long serialVersionUID = 1L;

    @Override
    public void onInit() {
        super.onInit();
        setRedirect(AddNetworkProbe.class);
    }
}
