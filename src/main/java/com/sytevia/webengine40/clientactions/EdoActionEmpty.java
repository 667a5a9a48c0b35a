package com.sytevia.webengine40.clientactions;

/**
 * An action id with no client side: it succeeds at once so that the next action runs.
 */
public class EdoActionEmpty extends EdoBaseAction {

    @Override
    protected int executeInternal() {
        return 0;
    }
}
