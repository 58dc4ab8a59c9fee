/*
 * Editable Swing table model that merges allowed and denied read paths into one list, with a mode
 * per row. Text from settings is loaded one path per line for each mode, and pathsWithMode writes
 * each mode back as line-separated text.
 */
package de.renmetix.setplugin.settings.common;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

final class ReadAccessTableModel extends AbstractTableModel {
    private static final String[] COLUMNS = {"Pfad", "Zugriff"};

    private final List<ReadAccessEntry> rows = new ArrayList<>();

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
        // Column 1 reports ReadAccessMode as its class and every other column reports String.
        return columnIndex == 1 ? ReadAccessMode.class : String.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Every cell, both path and mode, can be edited.
        return true;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        ReadAccessEntry entry = rows.get(rowIndex);
        return switch (columnIndex) {
            case 0 -> entry.path;
            case 1 -> entry.mode;
            default -> "";
        };
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        ReadAccessEntry entry = rows.get(rowIndex);
        if (columnIndex == 0) {
            entry.path = value == null ? "" : value.toString();
        } else if (value instanceof ReadAccessMode mode) {
            entry.mode = mode;
        }
        fireTableRowsUpdated(rowIndex, rowIndex);
    }

    /**
     * Adds a blank ALLOW row at the end and returns its index. If it stays blank, pathsWithMode
     * drops it.
     */
    int addRow() {
        rows.add(new ReadAccessEntry("", ReadAccessMode.ALLOW));
        int index = rows.size() - 1;
        fireTableRowsInserted(index, index);
        return index;
    }

    void removeRow(int row) {
        rows.remove(row);
        fireTableRowsDeleted(row, row);
    }

    /**
     * Replaces only the ALLOW rows and keeps the DENY rows, so the reloaded allowed paths move to
     * the end of the list.
     */
    void setAllowedPaths(String text) {
        rows.removeIf(row -> row.mode == ReadAccessMode.ALLOW);
        addPaths(text, ReadAccessMode.ALLOW);
        fireTableDataChanged();
    }

    /**
     * Mirror of setAllowedPaths: DENY rows are replaced, ALLOW rows stay, and the new DENY rows
     * are appended.
     */
    void setDeniedPaths(String text) {
        rows.removeIf(row -> row.mode == ReadAccessMode.DENY);
        addPaths(text, ReadAccessMode.DENY);
        fireTableDataChanged();
    }

    /**
     * Paths are trimmed, and blank ones are skipped before joining. For example, rows " /a " and
     * "" in ALLOW mode give "/a".
     */
    String pathsWithMode(ReadAccessMode mode) {
        List<String> paths = rows.stream()
            .filter(row -> row.mode == mode)
            .map(row -> row.path.trim())
            .filter(path -> !path.isEmpty())
            .toList();
        return String.join(System.lineSeparator(), paths);
    }

    private void addPaths(String text, ReadAccessMode mode) {
        if (text == null || text.isBlank()) {
            return;
        }
        // \R splits on any line break, including \r\n and \n, and blank lines are skipped.
        for (String line : text.split("\\R")) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                rows.add(new ReadAccessEntry(trimmed, mode));
            }
        }
    }

    /**
     * toString returns the label, so views that render with toString show Allow or Deny.
     */
    enum ReadAccessMode {
        ALLOW("Allow"),
        DENY("Deny");

        private final String label;

        ReadAccessMode(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private static final class ReadAccessEntry {
        private String path;
        private ReadAccessMode mode;

        private ReadAccessEntry(String path, ReadAccessMode mode) {
            this.path = path;
            this.mode = mode;
        }
    }
}
