package com.mellaro.shared.common;

/**
 * A row in a section of a table; row is -1 for the section header.
 */
public final class IndexPath {
	public int section;
	public int row;

	public IndexPath(int section, int row) {
		this.section = section;
		this.row = row;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof IndexPath) {
			IndexPath indexPath = (IndexPath) o;
			return indexPath.section == section && indexPath.row == row;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return 31 * section + row;
	}
}
