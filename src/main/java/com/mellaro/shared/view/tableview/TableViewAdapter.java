/*
 * Callbacks a TableView uses to learn its sections, rows, pixel heights and views, and to report a
 * tap on a row. A section header is requested only when heightOfSection is positive.
 */
package com.mellaro.shared.view.tableview;

import android.view.View;

public interface TableViewAdapter {

    int numberOfSections(TableView tableView);

    int heightOfSection(TableView tableView, int section);

    int numberRowsInSection(TableView tableView, int section);

    int heightOfRowInSection(TableView tableView, int section, int row);

    View getRowView(TableView tableView, int section, int row);

    View getSectionView(TableView tableView, int section);

    void onTableViewSelected(TableView tableView, int section, int row);
}
