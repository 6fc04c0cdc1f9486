/*
 * The third-party notices read from the notices file of the installation. The file is plain text:
 * "# title | date" opens a section, "* name | version | licence" is a component and "> name" a
 * bundled file, each followed by its indented detail lines (an indented line starting with
 * "http" is the component's site); any other line is a paragraph. What comes before the first
 * section is the intro.
 */
package com.sytania;

import java.util.ArrayList;
import java.util.List;

/**
 * Le note sui componenti di terze parti.
 */
public record NoticesData(List<NoticeEntry> intro, List<NoticeSection> sections) {

    /** Il tipo di una voce. */
    public enum Kind {
        COMPONENT,
        FILE,
        PARAGRAPH
    }

    /** Una sezione: titolo, data (vuota se manca) e voci. */
    public record NoticeSection(String title, String date, List<NoticeEntry> entries) {
    }

    /** Una voce: per un paragrafo il nome è il testo; i campi mancanti sono vuoti. */
    public record NoticeEntry(Kind kind, String name, String version, String license, List<String> details,
            String site) {
    }

    /** Le note, {@code null} se il file non si legge (l'errore è già mostrato). */
    public static NoticesData load() {
        List<String> lines = HelpFiles.readThirdPartyNotices();
        return lines.isEmpty() ? null : parse(lines);
    }

    static NoticesData parse(List<String> lines) {
        NoticesData data = new NoticesData(new ArrayList<>(), new ArrayList<>());
        List<NoticeEntry> entries = data.intro();
        String[] head = null;
        Kind kind = null;
        List<String> details = new ArrayList<>();
        String site = "";
        for (String raw : lines) {
            boolean indented = !raw.isEmpty() && Character.isWhitespace(raw.charAt(0));
            String line = raw.strip();
            if (line.isEmpty()) {
                continue;
            }
            if (indented && head != null) {
                if (kind == Kind.COMPONENT && line.startsWith("http")) {
                    site = line;
                } else {
                    details.add(line);
                }
                continue;
            }
            // A new unindented line closes the open component or file.
            if (head != null) {
                entries.add(entry(kind, head, details, site));
                head = null;
                details = new ArrayList<>();
                site = "";
            }
            if (line.startsWith("# ")) {
                String[] parts = line.substring(2).split("\\|", 2);
                NoticeSection section = new NoticeSection(parts[0].strip(), parts.length > 1 ? parts[1].strip() : "",
                        new ArrayList<>());
                data.sections().add(section);
                entries = section.entries();
            } else if (line.startsWith("* ")) {
                kind = Kind.COMPONENT;
                head = line.substring(2).split("\\|", 3);
            } else if (line.startsWith("> ")) {
                kind = Kind.FILE;
                head = new String[] {line.substring(2)};
            } else {
                entries.add(new NoticeEntry(Kind.PARAGRAPH, line, "", "", List.of(), ""));
            }
        }
        if (head != null) {
            entries.add(entry(kind, head, details, site));
        }
        return data;
    }

    private static NoticeEntry entry(Kind kind, String[] head, List<String> details, String site) {
        return new NoticeEntry(kind, head[0].strip(), head.length > 1 ? head[1].strip() : "",
                head.length > 2 ? head[2].strip() : "", List.copyOf(details), site);
    }
}
