package com.sytevia.webengine40.clientactions;

/**
 * Action 39, "complete the task": the do-it completes its task once all its actions have run
 * (EdoDoHelper), so this step has nothing of its own to do and succeeds.
 */
public class EdoActionClientCompleteTask extends EdoActionEmpty {
}
