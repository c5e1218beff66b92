/*
 * Flattens several adapters into one list, with a header row before each. Every position lookup
 * walks the sections in the order addSection added them. View type 0 belongs to headers. Each
 * section's own types are shifted past those of the sections before it, so a recycled view only
 * goes back to a row of the same kind.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnora.android.followme.truckworld2012.R;

import java.util.ArrayList;

/**
 * A list in sections: each section is a header row, which cannot be clicked, followed by the rows
 * of its own adapter.
 */
public class SeparatedListAdapter extends BaseAdapter {
	private final ArrayList<String> headers = new ArrayList<String>();
	private final ArrayList<Adapter> sections = new ArrayList<Adapter>();
	private final LayoutInflater inflater;

	public SeparatedListAdapter(Context ctx) {
		inflater = LayoutInflater.from(ctx);
	}

	/**
	 * The headers and sections lists stay parallel, so index i of one matches index i of the
	 * other.
	 */
	public void addSection(String header, Adapter adapter) {
		headers.add(header);
		sections.add(adapter);
	}

	public int getCount() {
		int count = 0;
		for (Adapter section : sections) {
			// The extra 1 counts the section's header row.
			count += section.getCount() + 1;
		}
		return count;
	}

	/**
	 * The section holding the position, and the position within it: -1 for its header.
	 */
	private int[] locate(int position) {
		for (int i = 0; i < sections.size(); i++) {
			int size = sections.get(i).getCount() + 1;
			// Example: with sections of 2 and 3 rows, the sizes are 3 and 4. Position 4 is not
			// below 3, so it becomes 1, which gives {1, 0}, the first row of the second section.
			// Position 3 gives {1, -1}, its header.
			if (position < size) return new int[] { i, position - 1 };
			position -= size;
		}
		// Reached for any position at or beyond getCount.
		throw new IndexOutOfBoundsException();
	}

	public Object getItem(int position) {
		int[] at = locate(position);
		return at[1] == -1 ? headers.get(at[0]) : sections.get(at[0]).getItem(at[1]);
	}

	/**
	 * Ids are flat list positions, not the ids of the section adapters.
	 */
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		int types = 1;
		for (Adapter section : sections) {
			types += section.getViewTypeCount();
		}
		return types;
	}

	@Override
	public int getItemViewType(int position) {
		int[] at = locate(position);
		if (at[1] == -1) return 0;
		int type = 1;
		for (int i = 0; i < at[0]; i++) {
			type += sections.get(i).getViewTypeCount();
		}
		// Example: if section 0 has 2 view types, type 0 of section 1 becomes 1 + 2 + 0 = 3.
		return type + sections.get(at[0]).getItemViewType(at[1]);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return locate(position)[1] != -1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int[] at = locate(position);
		if (at[1] != -1) {
			return sections.get(at[0]).getView(at[1], convertView, parent);
		}
		// A non-null convertView here can only be a header view, because type 0 belongs to headers
		// alone.
		TextView header = (TextView) (convertView != null ? convertView : inflater.inflate(R.layout.list_header, parent, false));
		header.setText(headers.get(at[0]));
		return header;
	}
}
