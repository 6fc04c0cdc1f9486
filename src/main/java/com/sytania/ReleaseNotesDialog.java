/*
 * Builds and shows a modal change-history window from a ReleaseNotes model. buildDialog first adds
 * the intro blocks, then for each section a heading row followed by its blocks, all stacked in one
 * VBox handed to Controls.createReleaseNotesDialog with the title and close-button keys. show
 * wraps that with keepDialogOnScreen and blocks in showAndWait.
 */
package com.sytania;

import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Modal window with the history of changes: the intro blocks, then a heading and
 * the blocks of each section, and a button to close.
 */
public final class ReleaseNotesDialog {

  private ReleaseNotesDialog() {}

  /**
   * Shows the modal window with the change history.
   *
   * @param releaseNotes change history to be displayed
   * @param owner         owning window, or {@code null}
   * @param stylesheets  sheets to apply to the scene of the window
   */
  public static void show(ReleaseNotes releaseNotes, Window owner, List<String> stylesheets) {
    Dialog<ButtonType> dialog = buildDialog(releaseNotes, owner, stylesheets);
    // Applied before showAndWait so it takes effect when the dialog first appears.
    DialogScenes.keepDialogOnScreen(dialog);
    dialog.showAndWait();
  }

  /**
   * Builds the dialog for the given change history.
   *
   * @param releaseNotes change history to be displayed
   * @param owner         parent of the dialog, or {@code null}
   * @param stylesheets  sheets applied to the scene
   * @return the dialog, not shown
   */
  static Dialog<ButtonType> buildDialog(
      ReleaseNotes releaseNotes, Window owner, List<String> stylesheets) {
    VBox content = new VBox();
    for (ReleaseNotes.Block intro : releaseNotes.getIntro()) {
      // Intro paragraphs get their own style; subtitles and items look the same as in sections.
      content.getChildren().add(createBlock(intro, "release-notes-intro"));
    }
    for (ReleaseNotes.Section section : releaseNotes.getSections()) {
      content.getChildren().add(createHeading(section));
      for (ReleaseNotes.Block block : section.getBlocks()) {
        // Blocks follow their section's heading in model order.
        content.getChildren().add(createBlock(block, "release-notes-paragraph"));
      }
    }
    return Controls.createReleaseNotesDialog(
        owner,
        stylesheets,
        "RELEASE_NOTES_DIALOG_TITLE",
        "BUTTON_RELEASE_NOTES_CLOSE",
        content);
  }

  // Section heading: title on the left, date on the right.
  private static HBox createHeading(ReleaseNotes.Section section) {
    Label heading = Controls.createStyledLabel(section.getTitle(), "release-notes-title");
    Region spacer = new Region();
    // The growing spacer pushes the date to the right edge, however long the title is.
    HBox.setHgrow(spacer, Priority.ALWAYS);
    Label date = new Label(section.getDate());
    date.getStyleClass().add("release-notes-date");
    // The date keeps its preferred width, so a long title cannot squeeze it into an ellipsis.
    date.setMinWidth(Region.USE_PREF_SIZE);
    HBox row = new HBox(heading, spacer, date);
    row.setAlignment(Pos.BASELINE_LEFT);
    row.getStyleClass().add("release-notes-heading");
    return row;
  }

  // A block: subtitle, paragraph or bulleted item.
  private static Node createBlock(ReleaseNotes.Block block, String paragraphStyle) {
    // paragraphStyle only affects PARAGRAPH blocks; subtitles and items always use fixed styles.
    return switch (block.getKind()) {
      case SUBTITLE -> Controls.createStyledLabel(block.getText(), "release-notes-subtitle");
      case PARAGRAPH -> Controls.createStyledLabel(block.getText(), paragraphStyle);
      case ITEM -> {
        Label bullet = new Label("•");
        // The bullet keeps its full width, while the text grows to take the rest of the row.
        bullet.setMinWidth(Region.USE_PREF_SIZE);
        Label text = Controls.createStyledLabel(block.getText(), "release-notes-text");
        HBox.setHgrow(text, Priority.ALWAYS);
        HBox item = new HBox(bullet, text);
        item.getStyleClass().add("release-notes-item");
        yield item;
      }
    };
  }
}
