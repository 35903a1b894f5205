package com.fenratix.views;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * A SherlockFragment with ListFragment's list calls but a layout of its own: the adapter goes to
 * the android.R.id.list ListView of the fragment's view, and its item clicks come to
 * onListItemClick. Subclasses decide how the list and its progress are shown.
 */
public abstract class CustomListFragment extends SherlockFragment {

	private ListAdapter adapter;

	public abstract void setListShown(boolean shown);

	public void setListAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		ListView list = (ListView) getView().findViewById(android.R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				onListItemClick((ListView) parent, v, position, id);
			}
		});
	}

	public ListAdapter getListAdapter() {
		return adapter;
	}

	/**
	 * Called when a row of the list is clicked; by default nothing happens.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
	}
}
