/*
 * Holds a library sort order, OrderDate unless the constructor sets another, and a filter text;
 * equals compares only the sort order, so instances that differ only in filter text are equal.
 */
package com.evsanor.pressreader.android.mylibrary;

public final class LibrarySort
  implements Cloneable
{
	public SortOrder sortOrder = SortOrder.OrderDate;
	public String filterText;

	public LibrarySort(SortOrder sortOrder)
	{
		this.sortOrder = sortOrder;
	}

	public final boolean equals(Object obj) {
		if (!(obj instanceof LibrarySort)) {
			return false;
		}

		LibrarySort librarySort = (LibrarySort)obj; 
		return (this.sortOrder.equals(librarySort.sortOrder));
	}

	public final Object clone()
	{
		try {
			return super.clone();
		} catch (Throwable t) {
			t.printStackTrace();
			throw null;
		}
	}

	public static enum SortOrder
	{
		IssueDate, OrderDate, Alphabet;
	}
}
