/*
 * Shows a job posting passed in its intent and lets the user have it emailed to an address.
 * afterViews fills the text fields, starts a background logo fetch and inflates a logged-in or
 * logged-out apply form. The send button leads through letsApply and startApplying to an
 * ApplyAsyncLoader, whose result decides between showApplied and restoring the form. The static
 * openDetailsOrBrowser either opens an external posting's URL in a browser or starts this activity
 * with the posting as a parcelable extra. Login state is asked of LoginManager at each step
 * instead of being kept in a field.
 */
package com.fenratix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.fenratix.loaders.ThrowableLoader;
import com.fenratix.rest.JobPosting;
import com.fenratix.rest.RestClient;
import com.fenratix.rest.RestClientImpl;
import com.fenratix.rest.UserPreferences;
import com.fenratix.views.KeyboardUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

/**
 * This class display the internal page for a job posted on the site.
 */
@EActivity(R.layout.job_detail)
public class JobDetailActivity extends SherlockFragmentActivity {

	/**
	 * The apply layouts are inflated into this container, and the form, progress view and
	 * email_sent panel are looked up in it.
	 */
	@ViewById(android.R.id.content) ViewGroup contentContainer;
	@ViewById(R.id.shadow) View shadow;

	@ViewById(R.id.responsibilities) TextView responsibilites;
	@ViewById ViewGroup responsibilitesWrapper;

	@ViewById TextView requirements;
	@ViewById ViewGroup requirementsWrapper;

	@Pref LoginPrefs_ prefs_;

	/**
	 * Matches one tag and allows quoted attribute values to contain '>'; text() requires the whole
	 * string to match.
	 */
	private static final String HTML_TAG_PATTERN = "<(\"[^\"]*\"|'[^']*'|[^'\">])*>";
	private static Pattern pattern =  Pattern.compile(HTML_TAG_PATTERN);

	/**
	 * Read from the intent in afterViews and handed to each ApplyAsyncLoader the callbacks create.
	 */
	private JobPosting jobPosting;

	@Bean(RestClientImpl.class) RestClient restClient;

	@AfterViews void afterViews() {
		initializeABS();

		// Precondition: the intent carries the posting under its class name, as
		// openDetailsOrBrowser writes it.
		this.jobPosting = getIntent().getParcelableExtra(JobPosting.class.getName());

		TextView titleTextView = (TextView) findViewById(R.id.title);
		titleTextView.setText(jobPosting.getTitle());

		TextView companyNameTextView = (TextView) findViewById(R.id.company_name);
		companyNameTextView.setText(jobPosting.getCompany().getName());

		TextView locationTextView = (TextView) findViewById(R.id.job_location);
		locationTextView.setText(jobPosting.getLocation());

		TextView postedOnTextView = (TextView) findViewById(R.id.posted_date);
		// Uses the list adapter's formatter, so the list and this page show the posted date the
		// same way.
		postedOnTextView.setText(JobPostingAdapter.formatedPostedOn(jobPosting.getPostedOn(), getActivity()));

		TextView descriptionView = (TextView) findViewById(R.id.description);
		// The description is always rendered as HTML, while responsibilities and requirements go
		// through text().
		descriptionView.setText(Html.fromHtml(jobPosting.getDescription()));

		// A null or whitespace-only value hides the section's wrapper instead of showing an empty
		// block.
		if (jobPosting.getResponsibilities() == null || !StringUtils.hasText(jobPosting.getResponsibilities())) {
			responsibilitesWrapper.setVisibility(View.GONE);
		} else {
			responsibilites.setText(text(jobPosting.getResponsibilities()));
		}

		if (jobPosting.getRequirements() == null || !StringUtils.hasText(jobPosting.getRequirements())) {
			requirementsWrapper.setVisibility(View.GONE);
		} else {
			requirements.setText(text(jobPosting.getRequirements()));
		}

		// Fetched off the UI thread; fetch or decode errors are printed and the logo is left unset.
		loadLogo(jobPosting);

		LayoutInflater layoutInflater = getLayoutInflater();
		if (LoginManager.getInstance().isLoggedIn()) {
			showLoggedIn(layoutInflater);
		} else {
			showLoggedOut(layoutInflater);
		}

		// Looked up only after one of the apply layouts has been inflated into contentContainer.
		contentContainer.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				letsApply();
			}
		});
	}

	private void showLoggedIn(LayoutInflater layoutInflater) {
		layoutInflater.inflate(R.layout.apply_job_loggedin, contentContainer);
	}

	private void showLoggedOut(LayoutInflater layoutInflater) {
		// Kept hidden until startApplying shows it while a request runs.
		contentContainer.findViewById(android.R.id.progress).setVisibility(View.GONE);
		layoutInflater.inflate(R.layout.apply_job_loggedout, contentContainer);

		EditText emailEditText = (EditText) contentContainer.findViewById(android.R.id.edit);
		// Prefills the address last saved to the login preferences, which saveEmailAndApply and
		// the forgot-password screen both write.
		emailEditText.setText(prefs_.email().get());
	}

	/**
	 * Only a string that is entirely one tag is rendered as HTML. For example, "<br/>" is
	 * converted, while "Some text" is returned unchanged.
	 */
	private CharSequence text(String s) {
		return pattern.matcher(s).matches() ? Html.fromHtml(s) : s;
	}

	/**
	 * Logged-in users pass null so the loader resolves the account's address. Otherwise the typed
	 * address is saved and used.
	 */
	protected void letsApply() {
		if (LoginManager.getInstance().isLoggedIn()) {
			startApplying(null);
		} else {
			EditText emailEditText = (EditText) contentContainer.findViewById(android.R.id.edit);
			saveEmailAndApply(emailEditText.getText().toString());
		}
	}

	/**
	 * The form is hidden and the progress view shown before the request, and onLoadFinished
	 * reverses this unless the apply succeeded.
	 */
	private void startApplying(String email) {
		contentContainer.findViewById(R.id.content).setVisibility(View.GONE);
		contentContainer.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
		// restartLoader starts a new request on every tap, so a tap after a failure sends again.
		getSupportLoaderManager().restartLoader(0, getIntent().getExtras(), applyLoaderCallbacks(email));
	}

	/**
	 * The email captured here reaches the loader through onCreateLoader; null means the loader
	 * must resolve it.
	 */
	private LoaderManager.LoaderCallbacks<String> applyLoaderCallbacks(final String email) {
		return new LoaderManager.LoaderCallbacks<String>() {

			public void onLoaderReset(Loader<String> loader) {}

			// The parameter shadows the outer email; a null result means no address was resolved,
			// so success is not shown. After a failure the form comes back, so the user can retry.
			public void onLoadFinished(Loader<String> loader, String email) {
				if (!ThrowableLoader.errorProccessing(loader, getActivity())) {
					if (email != null) {
						showApplied();
						return;
					}
				}
				contentContainer.findViewById(R.id.content).setVisibility(View.VISIBLE);
				contentContainer.findViewById(android.R.id.progress).setVisibility(View.GONE);
			}

			public Loader<String> onCreateLoader(int id, Bundle args) {
				return new ApplyAsyncLoader(getActivity(), jobPosting, email);
			}
		};
	}

	private void initializeABS(){
		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setHomeButtonEnabled(true);		
	}

	@Background
	public void loadLogo(JobPosting jobPosting) {

		try {
			// getLogo must hold a full URL for new URL to accept it; a malformed one lands in the
			// first catch.
			Bitmap bitmap = BitmapFactory.decodeStream(new URL(jobPosting.getCompany().getLogo()).openStream());

			showLogo(bitmap);

		} catch (MalformedURLException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	@UiThread
	public void showLogo(Bitmap bitmap) {

		ImageView companyLogoView = (ImageView) findViewById(R.id.company_logo);
		companyLogoView.setImageBitmap(bitmap);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// The up arrow enabled in initializeABS simply closes this activity.
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * After a successful request, a logged-in user sees the whole footer hidden. A logged-out user
	 * gets the email_sent panel, whose yes button opens AuthActivity to sign in.
	 */
	public void showApplied() {
		KeyboardUtils.hideKeyboard(getActivity(),  contentContainer);
		Toast.makeText(this, getString(R.string.succesfully_applied), Toast.LENGTH_SHORT).show();
		contentContainer.findViewById(R.id.content).setVisibility(View.GONE);
		contentContainer.findViewById(android.R.id.progress).setVisibility(View.GONE);

		if (LoginManager.getInstance().isLoggedIn()) {
			hideFooter();
		} else {

			getLayoutInflater()
			.inflate(R.layout.email_sent, contentContainer)
			.findViewById(R.id.yes)
			.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					startActivity(AuthActivity_.intent(getActivity()).get());
				}
			});
		}
	}

	private void hideFooter() {
		contentContainer.setVisibility(View.GONE);
		shadow.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// If the email_sent panel was shown and the user is logged in by the time the activity
		// resumes, the panel and footer are hidden as showApplied would do for a logged-in user.
		View view = contentContainer.findViewById(R.id.email_sent);
		if (view != null && LoginManager.getInstance().isLoggedIn()) {
			hideFooter();
		}
	}

	protected Activity getActivity() {
		return this;
	}

	/**
	 * The address is saved before the request starts, so it is prefilled next time even if the
	 * request fails.
	 */
	public void saveEmailAndApply(String email) {
		prefs_.edit()
		.email().put(email)
		.apply();

		startApplying(email);
	}

	public static void openDetailsOrBrowser(JobPosting jobPosting, Activity activity) {
		Intent intent;
		if (jobPosting.isExternal()) {
			// External page for the job posting
			intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(jobPosting.getJobPostingUrl()));
		} else {
			// Display details from the JobPosting we got in the REST call.
			intent = new Intent(activity, JobDetailActivity_.class);
			intent.putExtra(JobPosting.class.getName(), jobPosting);
		}
		activity.startActivity(intent);
	}

	/**
	 * Static nested loader, so it keeps no reference to the activity. It returns the address the
	 * posting was sent to, or null when none was resolved.
	 */
	public static class ApplyAsyncLoader extends ThrowableLoader<String> {
		JobPosting jobPosting;
		String email = null;

		RestClient restClient = new RestClientImpl();

		public ApplyAsyncLoader(Context ctx, JobPosting jobPosting) {
			super(ctx);
			this.jobPosting = jobPosting;
		}

		public ApplyAsyncLoader(Context ctx, JobPosting jobPosting, String email) {
			super(ctx);
			this.jobPosting = jobPosting;
			this.email = email;
		}

		@Override
		public String load() {
			// With no address given and a logged-in user, the account preferences supply it. A
			// null preferences response ends the load with null before anything is sent.
			if (this.email == null && LoginManager.getInstance().isLoggedIn()) {
				UserPreferences prefs = restClient.getPreferences();
				if (prefs == null) {
					return null;
				}
				email = prefs.getEmail();
			}
			restClient.emailJobPosting(jobPosting, email);
			return email;
		}
	}
}
