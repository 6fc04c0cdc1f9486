/*
 * The history of changes read from the release-notes file of the installation. The file is plain
 * text: a line "# title | date" opens a section, "## text" is a subtitle, "- text" an item, and
 * any other lines up to a blank line make one paragraph. What comes before the first section is
 * the intro.
 */
package com.sytania;

import java.util.ArrayList;
import java.util.List;

/**
 * Le note di rilascio: l'introduzione e le sezioni, ognuna con i suoi blocchi.
 */
public final class ReleaseNotes {

    /** Il tipo di un blocco. */
    public enum Kind {
        SUBTITLE,
        PARAGRAPH,
        ITEM
    }

    /** Un blocco di testo. */
    public static final class Block {
        private final Kind kind;
        private final String text;

        Block(Kind kind, String text) {
            this.kind = kind;
            this.text = text;
        }

        public Kind getKind() {
            return kind;
        }

        public String getText() {
            return text;
        }
    }

    /** Una sezione: titolo, data e blocchi. */
    public static final class Section {
        private final String title;
        private final String date;
        private final List<Block> blocks = new ArrayList<>();

        Section(String title, String date) {
            this.title = title;
            this.date = date;
        }

        public String getTitle() {
            return title;
        }

        public String getDate() {
            return date;
        }

        public List<Block> getBlocks() {
            return blocks;
        }
    }

    private final List<Block> intro = new ArrayList<>();
    private final List<Section> sections = new ArrayList<>();

    private ReleaseNotes() {
    }

    /** Le note nella lingua corrente, {@code null} se il file non si legge (l'errore è già mostrato). */
    public static ReleaseNotes load() {
        List<String> lines = HelpFiles.readReleaseNotes();
        return lines.isEmpty() ? null : parse(lines);
    }

    static ReleaseNotes parse(List<String> lines) {
        ReleaseNotes notes = new ReleaseNotes();
        List<Block> blocks = notes.intro;
        StringBuilder paragraph = new StringBuilder();
        for (String raw : lines) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("- ")) {
                // A paragraph ends at a blank line or at the next marked line.
                if (!paragraph.isEmpty()) {
                    blocks.add(new Block(Kind.PARAGRAPH, paragraph.toString()));
                    paragraph.setLength(0);
                }
            }
            if (line.startsWith("## ")) {
                blocks.add(new Block(Kind.SUBTITLE, line.substring(3).strip()));
            } else if (line.startsWith("# ")) {
                String[] parts = line.substring(2).split("\\|", 2);
                Section section = new Section(parts[0].strip(), parts.length > 1 ? parts[1].strip() : "");
                notes.sections.add(section);
                blocks = section.blocks;
            } else if (line.startsWith("- ")) {
                blocks.add(new Block(Kind.ITEM, line.substring(2).strip()));
            } else if (!line.isEmpty()) {
                paragraph.append(paragraph.isEmpty() ? "" : " ").append(line);
            }
        }
        if (!paragraph.isEmpty()) {
            blocks.add(new Block(Kind.PARAGRAPH, paragraph.toString()));
        }
        return notes;
    }

    public List<Block> getIntro() {
        return intro;
    }

    public List<Section> getSections() {
        return sections;
    }
}
