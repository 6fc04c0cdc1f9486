/*
 * Builds and shows a modal notices window from a NoticesData value: intro entries first, then one
 * heading per section followed by that section's entries. createEntry picks a node builder by
 * entry kind. Components get a head row with name, version and licence, followed by detail lines
 * and a read-only site field. Files get their name and detail lines. All building happens in
 * buildDialog, and show only adds on-screen placement and blocks until the window is closed.
 */
package com.sytania;

import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/** The notices dialog: intro paragraphs and sections listing components and files with their licence, website and details. */
public final class NoticesDialog {
    /** Maximum width of licence labels. */
    private static final double LICENSE_MAX_WIDTH = 260.0;


    private NoticesDialog() {
        // Utility class: prevents instantiation
    }


    /**
     * Shows the dialogue window with the project notices.
     *
     * @param notices Notices shown in the window
     * @param owner Parent window of the dialog
     * @param stylesheets Stylesheets for the dialogue window
     */
    public static void show(NoticesData notices, Window owner, List<String> stylesheets) {
        // All nodes are built here; show only adds screen placement and blocks in showAndWait
        // until the user closes the window.
        Dialog<?> dialog = buildDialog(notices, owner, stylesheets);
        DialogScenes.keepDialogOnScreen(dialog);
        dialog.showAndWait();
    }

    static Dialog<ButtonType> buildDialog(NoticesData notices, Window owner, List<String> stylesheets) {
        VBox container = new VBox();
        // Intro entries come first and use the intro style for plain paragraphs; component and
        // file entries ignore that style.
        for (NoticesData.NoticeEntry entry : notices.intro()) {
            container.getChildren().add(createEntry(entry, "release-notes-intro"));
        }

        // Each heading is added directly before its own entries, so the container follows the
        // order of sections and entries in the data.
        for (NoticesData.NoticeSection section : notices.sections()) {
            container.getChildren().add(createSectionHeading(section));
            for (NoticesData.NoticeEntry entry : section.entries()) {
                container.getChildren().add(createEntry(entry, "release-notes-paragraph"));
            }
        }

        // The two strings are resource keys for the window title and the close button; the filled
        // container becomes the scrolling content.
        return Controls.createReleaseNotesDialog(owner, stylesheets,
            "NOTICES_DIALOG_TITLE", "BUTTON_NOTICES_CLOSE", container);
    }


    /** The heading with the title and, as applicable, the date. */
    private static VBox createSectionHeading(NoticesData.NoticeSection section) {
        VBox heading = new VBox(Controls.createStyledLabel(section.title(), "release-notes-title"));
        // An empty date string adds no date label, so the heading holds only the title.
        if (!section.date().isEmpty()) {
            heading.getChildren().add(Controls.createStyledLabel(section.date(), "release-notes-date"));
        }
        heading.getStyleClass().addAll("release-notes-heading", "notices-heading");
        return heading;
    }


    /**
     * Creates the node for one notice entry.
     *
     * @param entry Entry to show
     * @param paragraphStyle Style class of a plain paragraph
     * @return Node representing the entry
     */
    private static Node createEntry(NoticesData.NoticeEntry entry, String paragraphStyle) {
        // The switch expression covers all three kinds. The paragraph style applies only to
        // PARAGRAPH, where the entry's name is the text shown.
        Node node = switch (entry.kind()) {
            case COMPONENT -> createComponentBox(entry);
            case FILE -> createFileBox(entry);
            case PARAGRAPH -> Controls.createStyledLabel(entry.name(), paragraphStyle);
        };
        return node;
    }


    /** A component: a head row (name, version and licence on a line), description and, as applicable, the URL. */
    private static VBox createComponentBox(NoticesData.NoticeEntry entry) {
        Label name = Controls.createStyledLabel(entry.name(), "notices-name");

        // The spacer grows with Priority.ALWAYS, so it takes all free width and pushes anything
        // after it, the licence, to the right edge.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        // Name and, as applicable, version and licence, aligned on the baseline
        HBox head = new HBox(name, spacer);
        head.setAlignment(Pos.BASELINE_LEFT);
        head.getStyleClass().add("notices-head");
        if (!entry.version().isEmpty()) {
            // The version is inserted at index 1, between the name and the spacer, so it stays
            // beside the name. A full row reads name, version, spacer, licence.
            head.getChildren().add(1, new Label(entry.version()));
            head.getChildren().get(1).getStyleClass().add("notices-version");
        }
        if (!entry.license().isEmpty()) {
            Label license = Controls.createStyledLabel(entry.license(), "notices-license");
            // The licence is capped at 260 pixels so a long licence text cannot take over the head
            // row.
            license.setMaxWidth(LICENSE_MAX_WIDTH);
            head.getChildren().add(license);
        }

        // The head line and any descriptions and the URL are bundled together in a container
        VBox box = new VBox(head);
        box.getStyleClass().add("notices-component");
        // One label per detail line is added below the head, in list order; an empty list adds
        // nothing.
        for (String detail : entry.details()) {
            box.getChildren().add(Controls.createStyledLabel(detail, "notices-detail"));
        }
        if (!entry.site().isEmpty()) {
            // A non-editable TextField instead of a Label lets the user select and copy the
            // address.
            TextField site = new TextField(entry.site());
            site.setEditable(false);
            site.getStyleClass().add("notices-site");
            box.getChildren().add(site);
        }
        return box;
    }


    /** A bundled file with its detail lines. */
    private static VBox createFileBox(NoticesData.NoticeEntry entry) {
        // A file has no head row, only its name followed by one label per detail line. It shares
        // the component style class so both kinds look alike.
        VBox box = new VBox(Controls.createStyledLabel(entry.name(), "notices-name"));
        for (String detail : entry.details()) {
            box.getChildren().add(Controls.createStyledLabel(detail, "notices-detail"));
        }
        box.getStyleClass().add("notices-component");
        return box;
    }
}
