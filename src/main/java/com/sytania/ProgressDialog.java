/*
 * Runs a long operation on a background thread while a modal window shows its progress, then
 * reports the outcome to the caller's callbacks. run builds the window, shows it fully
 * transparent, starts a timer that reveals it after half a second, submits the task to a shared
 * single-thread executor and blocks in showAndWait. The worker posts the outcome back through
 * Platform.runLater to onTaskFinished, which either closes the window and leaves the result or
 * failure in fields, or replaces the progress with result text and enables OK. After the window
 * closes, run inspects those fields and calls onSuccess or onError. Cancellation is a volatile
 * flag set on the JavaFX thread and polled by the task through TaskMonitor.isCancelled.
 */
package com.sytania;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Modal progress window for a generic {@link Operation}: shows a message, a
 * progress bar (indeterminate unless the task reports progress) and a
 * sub-message, and runs the task on a shared worker thread. The window becomes
 * visible only after half a second, so short tasks do not show it.
 */
public final class ProgressDialog {

  /** Delay before the window reveals itself. */
  private static final double SHOW_DELAY_MILLIS = 500;

  /** Minimum height of the sub-message. */
  private static final double STATUS_HEIGHT = 36.0;

  /** Worker that runs the tasks. Shared, lazily built. */
  private static ExecutorService executor;

  /**
   * The task flags drive the window: isSilent picks a determinate bar, isEnabled adds the OK
   * button, isRequired adds Cancel and lets the close button request cancellation.
   */
  private final Operation task;
  private final Stage stage = new Stage();
  private final Label messageLabel = new Label();
  private final ProgressBar progressBar = new ProgressBar();
  private final Label submessageLabel = new Label();
  private final Button okButton = new Button(Messages.get("DIALOG_OK"));
  private final Button cancelButton = new Button(Messages.get("DIALOG_CANCEL"));

  /** Requested by the user via the "Cancel" button. */
  private volatile boolean cancelRequested;

  /** The task has finished: closing the window just closes it. */
  private boolean finished;

  /** The window has been revealed. */
  private boolean windowVisible;

  /** Callback run when the task ends without cancellation. */
  private Runnable onDone;

  /** Result of a task that ended with an error status. */
  private OperationResult result;

  /** Unexpected exception during execution. */
  private Throwable failure;

  private ProgressDialog(Operation task, Window owner, List<String> stylesheets) {
    this.task = task;
    stage.initOwner(owner);
    stage.initModality(Modality.APPLICATION_MODAL);
    // getLabel is used as a message key; without one the WINDOW_TITLE key is used.
    stage.setTitle(Messages.get(Objects.requireNonNullElse(task.getLabel(), "WINDOW_TITLE")));
    stage.setResizable(false);
    DialogScenes.centerStageOver(stage, owner);

    String description = task.getDescription();
    messageLabel.setText(description == null
        ? Messages.get("PROGRESS_PLEASE_WAIT")
        : Messages.get("DIALOG_" + description));
    messageLabel.getStyleClass().add("progress-message");
    messageLabel.setWrapText(true);
    messageLabel.setMinHeight(Region.USE_PREF_SIZE);
    // A task that reports progress starts from an empty bar; the others get an
    // indeterminate one.
    progressBar.setProgress(task.isSilent() ? 0.0 : ProgressBar.INDETERMINATE_PROGRESS);
    progressBar.setMaxWidth(Double.MAX_VALUE);
    submessageLabel.getStyleClass().add("progress-submessage");
    submessageLabel.setWrapText(true);
    submessageLabel.setMinHeight(STATUS_HEIGHT);

    // The bar: "OK" and "Cancel" on the right, each shown only if the task asks for it.
    Region filler = Widgets.spacer();
    HBox bar = new HBox(filler);
    bar.getStyleClass().add("dialog-buttons");
    okButton.getStyleClass().add("dialog-button");
    cancelButton.getStyleClass().add("dialog-button");
    if (task.isEnabled()) {
      // Disabled until the task ends; then it closes the window.
      okButton.setDisable(true);
      okButton.setDefaultButton(true);
      okButton.setOnAction(event -> stage.close());
      bar.getChildren().add(okButton);
    }
    if (task.isRequired()) {
      cancelButton.setCancelButton(true);
      cancelButton.setOnAction(event -> requestCancel());
      bar.getChildren().add(cancelButton);
    }
    for (Button button : new Button[] {okButton, cancelButton}) {
      button.getStyleClass().add("dialog-button");
    }

    VBox pane = new VBox(messageLabel, progressBar, submessageLabel, bar);
    pane.getStyleClass().addAll("dialog-root", "progress-dialog");
    pane.setPrefWidth(480);

    stage.setScene(DialogScenes.createWindowScene(
        stage,
        pane,
        stylesheets,
        // The close button: after the task has finished, close; while it runs,
        // ask to cancel if allowed, otherwise do nothing.
        () -> {
          // After the task is finished the close button just closes; while it runs a task without
          // Cancel ignores it, so the window cannot be dismissed mid-run.
          if (finished) {
            stage.close();
          } else if (task.isRequired()) {
            requestCancel();
          }
        }));
  }

  /**
   * Runs the task on a worker thread behind a modal window and blocks the caller
   * until the window closes. The callbacks are invoked on the JavaFX thread.
   *
   * @param  task        task to run
   * @param  owner       owning window, or {@code null}
   * @param  stylesheets sheets to apply to the scene of the window
   * @param  onSuccess   receives the message and details of a result that ended
   *                     with an error status and a message
   * @param  onError     receives an unexpected exception thrown by the task, or the
   *                     error of a result with an error status and no message
   * @param  onDone      run when the task ends without cancellation, if the window
   *                     was revealed or has an "OK" button
   */
  public static void run(
      Operation task,
      Window owner,
      List<String> stylesheets,
      BiConsumer<String, Map<String, String>> onSuccess,
      Consumer<Throwable> onError,
      Runnable onDone) {
    ProgressDialog dialog = new ProgressDialog(task, owner, stylesheets);
    dialog.onDone = onDone;
    // The window is built and shown right away, but kept invisible during
    // the first 0.5 s: in the meantime the task proceeds.
    dialog.stage.setOpacity(0.0);
    PauseTransition reveal = new PauseTransition(Duration.millis(SHOW_DELAY_MILLIS));
    reveal.setOnFinished(event -> dialog.reveal());
    reveal.play();
    // Started before showAndWait, so the worker may finish first; its runLater callback then waits
    // for the nested event loop that showAndWait starts.
    dialog.startTask();
    dialog.stage.showAndWait();
    // Stops a pending reveal when the task ended before the delay ran out.
    reveal.stop();
    // An error result is checked before a thrown failure; onTaskFinished sets at most one of the
    // two per run.
    if (dialog.result != null) {
      OperationResult outcome = dialog.result;
      if (outcome.getMessage() != null) {
        if (outcome.getError() != null && Log.isWarnEnabled()) {
          Log.warnWithCause("Task terminato con errore " + outcome.getMessage(), outcome.getError());
        }
        onSuccess.accept(outcome.getMessage(), outcome.getDetails());
      } else if (outcome.getError() != null) {
        if (Log.isErrorEnabled()) {
          Log.errorWithCause("Task terminato con un errore imprevisto", outcome.getError());
        }
        onError.accept(outcome.getError());
      } else if (Log.isErrorEnabled()) {
        Log.error("Task terminato con un esito di errore senza messaggio ne' eccezione");
      }
    } else if (dialog.failure != null) {
      if (Log.isErrorEnabled()) {
        Log.errorWithCause("Errore imprevisto durante l'esecuzione del task", dialog.failure);
      }
      onError.accept(dialog.failure);
    }
  }

  /** Makes the window visible. */
  private void reveal() {
    windowVisible = true;
    stage.setOpacity(1.0);
  }

  // Runs the task off the JavaFX thread.
  private void startTask() {
    // Class-level lock so two dialogs created at the same time build only one executor; once set
    // it is never replaced.
    synchronized (ProgressDialog.class) {
      if (executor == null) {
        executor = ConcurrencyUtil.newSingleThreadExecutor(ProgressDialog.class.getSimpleName());
      }
    }
    executor.execute(() -> {
      OperationResult outcome = null;
      Throwable problem = null;
      try {
        // Only RuntimeException and Error are caught; both are passed to the JavaFX thread,
        // together with a null outcome.
        outcome = task.run(new TaskMonitor());
      } catch (RuntimeException | Error exception) {
        problem = exception;
      }
      final OperationResult finalOutcome = outcome;
      final Throwable finalProblem = problem;
      Platform.runLater(() -> onTaskFinished(finalOutcome, finalProblem));
    });
  }

  // The task is over: close the window or show the result messages.
  private void onTaskFinished(OperationResult outcome, Throwable problem) {
    // Runs on the JavaFX thread; setting finished makes the window close button close instead of
    // cancel.
    finished = true;
    // Without cancellation, the callback runs if the window was revealed or has
    // an "OK" button.
    if (!cancelRequested && onDone != null && (windowVisible || task.isEnabled())) {
      // The callback runs before any outcome check, so it also runs when the task threw or
      // returned an error, as long as no cancel was requested.
      onDone.run();
    }
    if (problem != null) {
      failure = problem;
      stage.close();
      return;
    }
    if (cancelRequested) {
      stage.close();
      return;
    }
    // An error result is handed to the caller after the window closes.
    if (outcome != null && outcome.getStatus() == OperationResult.Status.ERROR) {
      result = outcome;
      stage.close();
      return;
    }
    // A result marked as done closes the window without messages.
    if (outcome != null && outcome.isDone()) {
      stage.close();
      return;
    }
    // Replace the progress with the result messages and resize the window.
    progressBar.setProgress(1.0);
    messageLabel.setText(DialogTexts.getResultTitle(outcome));
    submessageLabel.setText(DialogTexts.getResultDetail(outcome));
    // The new texts may need more room, so the window is resized to its content.
    stage.sizeToScene();
    if (task.isEnabled()) {
      // Show the result and let "OK" close the window.
      reveal();
      cancelButton.setDisable(true);
      okButton.setDisable(false);
      okButton.requestFocus();
    } else {
      // Without an OK button there is nothing to wait for, so the result text is never seen and
      // the window closes.
      stage.close();
    }
  }

  // Request for the interruption of the task.
  private void requestCancel() {
    // While the window is still transparent the request is ignored, so nothing is cancelled before
    // the user could have seen the window.
    if (cancelRequested || !windowVisible) {
      return;
    }
    cancelRequested = true;
    cancelButton.setDisable(true);
    // Shown in the sub-message; TaskMonitor stops writing titles there once the flag is set, so
    // this text stays.
    submessageLabel.setText(Messages.get("PROGRESS_CANCELING"));
  }

  /**
   * Implementation of {@link ProgressListener} handed to the task: updates the
   * bar and the messages on the JavaFX thread and exposes the cancellation
   * request.
   */
  private final class TaskMonitor implements ProgressListener {

    /** Overall units of work. */
    private int total;

    /** Units already done. */
    private int done;

    /** Last percentage shown, to skip repeated updates. */
    private int lastPercent = -1;

    @Override
    public boolean isCancelled() {
      return cancelRequested;
    }

    @Override
    public void setProgress(int progress) {
      // Sets the units done, capped at total, and turns them into a percentage; with total 200 and
      // 50 units done, percent is 50 * 100 / 200 = 25, and a total of zero or less gives 0.
      done = Math.min(progress, total);
      // The long cast keeps done * 100 from overflowing for large unit counts.
      int percent = total <= 0 ? 0 : (int) ((long) done * 100 / total);
      showPercent(percent);
    }

    @Override
    public void setMaximum(int totalUnits) {
      // Starts a new count: the given total and zero units done.
      total = totalUnits;
      done = 0;
    }

    @Override
    public void advance(int units) {
      setProgress(done + units);
    }

    private void showPercent(int percent) {
      // Only a silent task moves the bar, matching the empty bar set for it in the constructor; an
      // unchanged percent posts nothing to the JavaFX thread.
      if (!task.isSilent() || percent == lastPercent) {
        return;
      }
      lastPercent = percent;
      // Clamped to 0–100 and scaled, so 25 becomes 0.25 on the bar.
      Platform.runLater(() -> progressBar.setProgress(Math.clamp(percent, 0, 100) / 100.0));
    }

    @Override
    public void setMessage(String message) {
      // Checked on the worker to skip posting, and again on the JavaFX thread because a cancel may
      // arrive in between.
      if (!cancelRequested) {
        Platform.runLater(() -> {
          if (!cancelRequested) {
            messageLabel.setText(message);
          }
        });
      }
    }

    @Override
    public void setTitle(String title) {
      if (!cancelRequested) {
        Platform.runLater(() -> {
          if (!cancelRequested) {
            submessageLabel.setText(title);
          }
        });
      }
    }

    @Override
    public void finish() {
      // Nothing to do: the end is handled when the task returns.
    }
  }
}
