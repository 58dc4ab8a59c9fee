/*
 * Read-only Swing table model listing knowledge base directories with a name and language for
 * each. Rows are added by path and described later by row index. Every mutation fires the matching
 * table event so attached views repaint.
 */
package de.renmetix.setplugin.settings.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.table.AbstractTableModel;

final class KnowledgeBaseTableModel extends AbstractTableModel {
    private static final String[] COLUMNS = {"Pfad", "Name", "Sprache"};

    /**
     * Row order is insertion order, and isDuplicateNameRow depends on it.
     */
    private final List<KnowledgeBaseEntry> rows = new ArrayList<>();

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
        return COLUMNS[column];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        KnowledgeBaseEntry entry = rows.get(rowIndex);
        return switch (columnIndex) {
            case 0 -> entry.path;
            case 1 -> entry.name;
            case 2 -> entry.language;
            // Unknown columns show an empty string instead of throwing.
            default -> "";
        };
    }

    /**
     * New rows start with empty name and language until setDescription fills them.
     */
    void addPath(String path) {
        rows.add(new KnowledgeBaseEntry(path));
        int index = rows.size() - 1;
        fireTableRowsInserted(index, index);
    }

    String pathAt(int row) {
        return rows.get(row).path;
    }

    /**
     * Names are returned as stored, untrimmed and including empty ones, so the list keeps one
     * entry per row.
     */
    List<String> names() {
        return rows.stream().map(row -> row.name).toList();
    }

    /**
     * Unlike names, paths are trimmed and blank ones are dropped, so the list can be shorter than
     * the row count.
     */
    List<String> paths() {
        return rows.stream()
            .map(row -> row.path.trim())
            .filter(path -> !path.isEmpty())
            .toList();
    }

    /**
     * Compares the trimmed, lower-cased name only against earlier rows, so the first occurrence is
     * never flagged. With rows "Docs" and " docs", row 1 is a duplicate and row 0 is not. Blank
     * names are never duplicates.
     */
    boolean isDuplicateNameRow(int row) {
        String name = rows.get(row).name.trim().toLowerCase(Locale.ROOT);
        if (name.isEmpty()) {
            return false;
        }
        for (int index = 0; index < row; index++) {
            if (rows.get(index).name.trim().toLowerCase(Locale.ROOT).equals(name)) {
                return true;
            }
        }
        return false;
    }

    void setDescription(int row, String name, String language) {
        KnowledgeBaseEntry entry = rows.get(row);
        entry.name = name;
        entry.language = language;
        fireTableRowsUpdated(row, row);
    }

    /**
     * Removes every row and notifies views with a full data change.
     */
    void clear() {
        rows.clear();
        fireTableDataChanged();
    }

    private static final class KnowledgeBaseEntry {
        private final String path;
        private String name;
        private String language;

        private KnowledgeBaseEntry(String path) {
            this.path = path;
            this.name = "";
            this.language = "";
        }
    }
}
