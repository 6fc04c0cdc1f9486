/*
 * Event carrying one practice-board action chosen at construction. execute routes it to the
 * matching PracticeController method and returns null, and getParameters reports the action's enum
 * name.
 */
package com.sytania;

/**
 * Practice board action: hint, continue, leave or back to list.
 */
public final class PracticeActionTask extends SimpleEvent<Void> {
  public enum ActionType { HINT, CONTINUE, LEAVE, BACK_TO_LIST }

  @Inject private PracticeController boardController;
  private final ActionType action;

  public PracticeActionTask(ActionType action) {
    this.action = action;
  }

  /** Routes the action to the practice controller. */
  public Void performAction() {
    // Every ActionType value has a case, so each value leads to exactly one controller call.
    switch (action) {
      case HINT -> boardController.hint();
      case CONTINUE -> boardController.continueGame();
      case LEAVE -> boardController.leave();
      case BACK_TO_LIST -> boardController.backToList();
    }
    return null;
  }

  @Override
  protected String[] getParameters() {
    return new String[]{ action.name() };
  }
  @Override
  public Void execute() {
    return performAction();
  }
}
