/*
 * List adapter for job postings that binds each row through a ViewHolder cached in the row's tag
 * and switches the row badges between internal and external postings. formatedPostedOn is shared
 * with JobDetailActivity; it turns a posting's month/day/year date into the device's medium date
 * format with a localized prefix. addAll adds a bulk path for platforms older than Honeycomb,
 * which lack ArrayAdapter.addAll.
 */
package com.fenratix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenratix.rest.JobPosting;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class JobPostingAdapter extends ArrayAdapter<JobPosting> {
	/**
	 * Fixed source pattern for posting dates, shared by every call to formatedPostedOn.
	 */
	private static SimpleDateFormat formatterFrom = new SimpleDateFormat("MM/dd/yyyy");

	static class ViewHolder {
		public TextView title;
		public TextView company;
		public TextView location;
		public ImageView defaultRowImage;
		public ImageView simpleHiredImage;
		public TextView postedDate;
		public TextView jobBySimlyHiredText;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		// Only new rows inflate and look up their views. Recycled rows reuse the holder in their
		// tag, so every per-posting field below must be set on each call.
		if (rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			rowView = inflater.inflate(R.layout.row, null);

			// configure view holder
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.title = (TextView) rowView.findViewById(android.R.id.text1);
			viewHolder.company = (TextView) rowView.findViewById(R.id.company_name);
			viewHolder.location = (TextView) rowView.findViewById(R.id.location);
			viewHolder.postedDate = (TextView) rowView.findViewById(R.id.posted_date);
			viewHolder.defaultRowImage = (ImageView) rowView.findViewById(R.id.defaultRow);
			viewHolder.simpleHiredImage = (ImageView) rowView.findViewById(R.id.simpleHiredRow);
			viewHolder.jobBySimlyHiredText = (TextView) rowView.findViewById(R.id.simlyHiredText);
			// This text is the same for every row, so it is set once when the row is created.
			viewHolder.jobBySimlyHiredText.setText(Html.fromHtml(getContext().getString(R.string.jobs_by_simplyhired)));

			rowView.setTag(viewHolder);
		}

		// fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();
		JobPosting jobPosting = getItem(position);
		holder.title.setText(jobPosting.getTitle());
		// Company may be null; then the name is cleared, since a recycled row holds another's.
		if (jobPosting.getCompany() != null) {
			holder.company.setText(jobPosting.getCompany().getName());
		} else {
			holder.company.setText("");
		}
		holder.location.setText(jobPosting.getLocation());
		holder.postedDate.setText(formatedPostedOn(jobPosting.getPostedOn(), getContext()));

		// Each visibility is set both ways because a recycled row may still show the previous
		// posting's badges.
		boolean externalJob = jobPosting.isExternal();
		holder.defaultRowImage.setVisibility(externalJob ? View.GONE : View.VISIBLE);
		holder.simpleHiredImage.setVisibility(externalJob ? View.VISIBLE : View.GONE);
		holder.jobBySimlyHiredText.setVisibility(externalJob ? View.VISIBLE : View.GONE);

		return rowView;
	}

	/**
	 * Parses postedOn with formatterFrom and reformats it in the device's medium date format. If
	 * parsing fails the raw string is kept, so "yesterday" yields the posted prefix, a space and
	 * "yesterday".
	 */
	public static String formatedPostedOn(String postedOn, Context context) {
		DateFormat localFormat = android.text.format.DateFormat.getMediumDateFormat(context);
		try {
			Date date = formatterFrom.parse(postedOn);
			postedOn = localFormat.format(date);
		} catch (ParseException e) {
			/* Don't bother */
		}

		return context.getResources().getString(R.string.posted) + " " + postedOn;
	}

	@SuppressLint("NewApi")
	@Override
	public void addAll(Collection<? extends JobPosting> collection) {
		// Below Honeycomb, items are added one by one with change notification off. A single
		// notifyDataSetChanged then redraws the list once, and notification is turned back on for
		// later changes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.addAll(collection);
		} else {
			setNotifyOnChange(false);
			for (JobPosting jobPosting : collection) {
				add(jobPosting);
			}
			setNotifyOnChange(true);
			notifyDataSetChanged();
		}
	}


	/**
	 * All constructors pass straight to ArrayAdapter; getView always inflates R.layout.row and
	 * does not use the resource ids given here.
	 */
	public JobPostingAdapter(Context context, int resource,
			int textViewResourceId, JobPosting[] objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public JobPostingAdapter(Context context, int resource,
			int textViewResourceId, List<JobPosting> objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public JobPostingAdapter(Context context, int resource,
			int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	public JobPostingAdapter(Context context, int textViewResourceId,
			JobPosting[] objects) {
		super(context, textViewResourceId, objects);
	}

	public JobPostingAdapter(Context context, int textViewResourceId,
			List<JobPosting> objects) {
		super(context, textViewResourceId, objects);
	}

	public JobPostingAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}


}
