package com.bralara.actions;

/**
 * Implemented by the application to provide the {@link ActionFactory} used by the actions module.
 */
public interface IPbActionsApplication {
  /**
   * Gives the actions module the ActionFactory whose settings and cached actions it uses.
   */
  public ActionFactory getActionFactory();
}
