/*
 * Holds the knowledge-base folder list behind a one-column Swing table. setPaths loads a
 * newline-separated text into rows, and the table edits, adds and removes rows in place, firing
 * the matching change event each time. paths and pathsText read the list back trimmed, with blank
 * rows dropped. While a row is being edited it may hold untrimmed or empty text; only the
 * read-back cleans it.
 */
package de.renmetix.setplugin.settings.common;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The configured knowledge-base source folders, one editable path per row. They are exchanged
 * with the settings as one newline-separated list.
 */
final class SourceDirectoryTableModel extends AbstractTableModel {
    private static final String[] COLUMNS = {"Pfad"};

    private final List<String> rows = new ArrayList<>();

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
    public Class<?> getColumnClass(int columnIndex) {
        return String.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return true;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return rows.get(rowIndex);
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        // A null edit is stored as an empty row instead of null, so the trim in paths never meets
        // a null element.
        rows.set(rowIndex, value == null ? "" : value.toString());
        fireTableRowsUpdated(rowIndex, rowIndex);
    }

    int addPath(String path) {
        rows.add(path);
        // The new row is always last, and its index is both announced to the table and returned to
        // the caller.
        int index = rows.size() - 1;
        fireTableRowsInserted(index, index);
        return index;
    }

    void removeRow(int row) {
        rows.remove(row);
        fireTableRowsDeleted(row, row);
    }

    /** Lines are trimmed and blank lines skipped. */
    void setPaths(String text) {
        rows.clear();
        if (text != null) {
            // \R matches any line break, so CRLF and LF texts split alike; an empty text splits
            // into one empty line, which the check below skips, leaving no rows.
            for (String line : text.split("\\R")) {
                String trimmed = line.trim();
                if (!trimmed.isEmpty()) {
                    rows.add(trimmed);
                }
            }
        }
        // Tells the table that every row may have changed, since the list was rebuilt wholesale.
        fireTableDataChanged();
    }

    List<String> paths() {
        return rows.stream().map(String::trim).filter(path -> !path.isEmpty()).toList();
    }

    String pathsText() {
        return String.join("\n", paths());
    }
}
