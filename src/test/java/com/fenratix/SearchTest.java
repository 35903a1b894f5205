/*
 * Exercises the search results, the detail screen and applying for a job against the job service,
 * with Robolectric driving the activities. search() types what and where on the main screen and
 * waits for the results adapter. Other tests launch JobsSearchActivity_ directly with a jobs
 * extra, using postings fetched straight through RestClientImpl. Pointing jobservice.url at a
 * closed port makes requests fail; tests use this to force a failure path or to show that a screen
 * makes no request. Sent applications are checked through the server's record, counted before and
 * after each send.
 */
package com.fenratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenratix.loaders.JobsEndlessAdapter;
import com.fenratix.rest.JobPosting;
import com.fenratix.rest.JobPostingsSearch;
import com.fenratix.rest.RestClientImpl;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends AppTestBase {

	/**
	 * A loopback address on port 1 that requests can't reach; setting it forces the error path.
	 */
	private static final String CLOSED_PORT = "http://127.0.0.1:1/";

	/** The main screen's Search tab: what and where typed, then Search. */
	private JobsSearchActivity_ search(String what, String where) {
		ActionBarTabs main = startApp();
		((EditText) main.findViewById(R.id.what)).setText(what);
		((EditText) main.findViewById(R.id.where)).setText(where);
		main.findViewById(R.id.search).performClick();
		JobsSearchActivity_ results = (JobsSearchActivity_) startNext(main);
		// An adapter is set once the request ends, even when it fails, so this wait also serves
		// the error test.
		waitFor("results", () -> list(results).getAdapter() != null);
		return results;
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a fresh row view from the adapter instead of reading a child, so rows that are not
	 * laid out can be checked too.
	 */
	private static View row(ListView listView, int position) {
		return listView.getAdapter().getView(position, null, listView);
	}

	private static List<String> titles(ListView listView) {
		List<String> titles = new ArrayList<String>();
		ListAdapter adapter = listView.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			JobPosting posting = (JobPosting) adapter.getItem(i);
			// Null items are skipped, so this count can be smaller than the adapter's.
			if (posting != null)
				titles.add(posting.getTitle());
		}
		return titles;
	}

	/** Taps the row as a user does and returns the intent the list then starts. */
	private static Intent tap(Activity activity, int position) {
		ListView listView = list(activity);
		// performItemClick with a built row and the adapter's id goes through the list's click
		// listener as a real tap would.
		listView.performItemClick(row(listView, position), position, listView.getAdapter().getItemId(position));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}

	private static ArrayList<JobPosting> postings(String what, boolean includeExternal) {
		JobPostingsSearch search = new JobPostingsSearch();
		search.setWhat(what);
		search.setIncludeExternal(includeExternal);
		// Copied into an ArrayList because the jobs extra takes one.
		return new ArrayList<JobPosting>(new RestClientImpl().getJobPostings(search).getJobPostings());
	}

	private static JobPosting titled(List<JobPosting> postings, String title) {
		for (JobPosting posting : postings)
			if (posting.getTitle().equals(title))
				return posting;
		// Fails the test when the search returned no posting with that title.
		throw new AssertionError("no posting " + title);
	}

	private JobDetailActivity_ openJavaDeveloper() {
		JobsSearchActivity_ results = search("Developer", "Boston");
		assertEquals("Java Developer", text(row(list(results), 0), android.R.id.text1));
		// Row 0 must be the Java Developer before tapping it opens the detail screen.
		return launch(tap(results, 0));
	}

	@Test
	public void searchShowsTotalTextAndRows() {
		JobsSearchActivity_ results = search("Developer", "Boston");
		// The total comes from the server's count; the adapter must hold the same 2 rows.
		assertEquals("2", text(results.getWindow().getDecorView(), R.id.total));
		assertEquals("Developer jobs near Boston", text(results.getWindow().getDecorView(), R.id.totalText));
		assertEquals(2, list(results).getAdapter().getCount());
		View row = row(list(results), 1);
		assertEquals("Web Developer", text(row, android.R.id.text1));
		assertEquals("Harborview Software", text(row, R.id.company_name));
		assertEquals("Boston, MA", text(row, R.id.location));
		assertEquals("Posted Mar 4, 2026", text(row, R.id.posted_date));
		assertEquals(View.VISIBLE, results.findViewById(R.id.listContainer).getVisibility());
	}

	@Test
	public void reachingTheEndOfTheListAppendsTheNextPage() {
		// The server holds 16 internal postings with an "a" in them: 15 on page 1, 1 on page 2.
		JobsSearchActivity_ results = search("a", "");
		ListView listView = list(results);
		assertEquals("16", text(results.getWindow().getDecorView(), R.id.total));
		assertTrue(listView.getAdapter() instanceof JobsEndlessAdapter);
		assertEquals(15 + 1, listView.getAdapter().getCount()); // 15 rows and the pending row
		listView.setSelection(14); // the last row: the pending row comes into view below it
		// Once page 2 arrives the pending row goes away: the count is 16 = 15 + 1 rows, and every
		// item is a posting.
		waitFor("page 2", () -> listView.getAdapter().getCount() == 16 && titles(listView).size() == 16);
		// 16 distinct titles show that page 2 did not repeat a row of page 1.
		assertEquals(16, new HashSet<String>(titles(listView)).size());
		// No toast means loading the page did not fail.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void aServerErrorShowsTheToastAndAnEmptyList() {
		System.setProperty("jobservice.url", CLOSED_PORT);
		JobsSearchActivity_ results = search("Developer", "Boston");
		// A refused request shows request_timeout and still leaves an empty adapter with total 0.
		assertEquals(results.getString(R.string.request_timeout), ShadowToast.getTextOfLatestToast());
		assertEquals(0, list(results).getAdapter().getCount());
		assertEquals("0", text(results.getWindow().getDecorView(), R.id.total));
	}

	@Test
	public void displayOnlyShowsThePassedJobsOrTheCacheWithoutARequest() {
		ArrayList<JobPosting> hourly = postings("hourly", false);
		ArrayList<JobPosting> java = postings("Java", true);
		JobPosting noCompany = new JobPosting();
		noCompany.setTitle("Helper");
		noCompany.setPostedOn("03/01/2026");
		hourly.add(noCompany);
		System.setProperty("jobservice.url", CLOSED_PORT); // any request would fail with a toast
		// Given a non-empty jobs extra, the screen shows exactly those postings, and the total is
		// the list's size.
		JobsSearchActivity_ shown = launch(JobsSearchActivity_.intent(app()).get()
				.putParcelableArrayListExtra("jobs", hourly));
		assertEquals(titlesOf(hourly), titles(list(shown)));
		assertEquals(String.valueOf(hourly.size()), text(shown.getWindow().getDecorView(), R.id.total));
		// Passing this view as convertView refills it for the posting without a company; the
		// company field must be reset to empty, not keep the first row's name.
		View recycled = row(list(shown), 0); // a row with a company, then reused for one without
		list(shown).getAdapter().getView(hourly.size() - 1, recycled, list(shown));
		assertEquals("", text(recycled, R.id.company_name));

		// An empty jobs extra makes the screen show the static cache filled here; with no toast,
		// no request was made to the closed port.
		JobsSearchActivity.fillCache(java);
		JobsSearchActivity_ cached = launch(JobsSearchActivity_.intent(app()).get()
				.putParcelableArrayListExtra("jobs", new ArrayList<JobPosting>()));
		assertEquals(titlesOf(java), titles(list(cached)));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void rowTapOpensTheDetailOrTheBrowserForAnExternalPosting() {
		JobDetailActivity_ detail = openJavaDeveloper();
		View root = detail.getWindow().getDecorView();
		assertEquals("Java Developer", text(root, R.id.title));
		assertEquals("Harborview Software", text(root, R.id.company_name));
		assertEquals("Boston, MA", text(root, R.id.job_location));
		assertEquals("Posted Mar 14, 2026", text(root, R.id.posted_date));
		assertTrue(text(root, R.id.description).startsWith("Join a small team"));
		assertTrue(text(root, R.id.responsibilities).startsWith("Build and maintain REST services"));
		assertTrue(text(root, R.id.requirements).startsWith("3+ years of Java"));
		ImageView logo = (ImageView) detail.findViewById(R.id.company_logo);
		waitFor("the logo", () -> logo.getDrawable() != null);
		assertNotNull(((BitmapDrawable) logo.getDrawable()).getBitmap());

		// Blank sections are hidden; an external posting opens its URL instead.
		ArrayList<JobPosting> jobs = new ArrayList<JobPosting>();
		// Filtered by title because a search can return more than one posting.
		jobs.add(titled(postings("Medical Assistant", false), "Medical Assistant"));
		jobs.add(titled(postings("Data Analyst", true), "Data Analyst"));
		JobsSearchActivity_ shown = launch(JobsSearchActivity_.intent(app()).get()
				.putParcelableArrayListExtra("jobs", jobs));
		JobDetailActivity_ blank = launch(tap(shown, 0));
		assertEquals(View.GONE, blank.findViewById(R.id.responsibilitesWrapper).getVisibility());
		assertEquals(View.GONE, blank.findViewById(R.id.requirementsWrapper).getVisibility());
		// The external posting starts ACTION_VIEW on its posting URL instead of the detail screen.
		Intent browser = tap(shown, 1);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(jobs.get(1).getJobPostingUrl(), browser.getDataString());
	}

	@Test
	public void theDetailShowsWithoutWaitingForASlowLogo() throws Exception {
		// A loopback server socket with a backlog of 1 accepts the logo request and holds it
		// without replying.
		try (ServerSocket slowHost = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			JobPosting posting = titled(postings("Java", false), "Java Developer");
			posting.getCompany().setLogo("http://127.0.0.1:" + slowHost.getLocalPort() + "/logo.png");
			CountDownLatch release = new CountDownLatch(1);
			AtomicBoolean heldToTheEnd = new AtomicBoolean();
			// The host thread keeps the connection open until release, for at most 5 seconds.
			// heldToTheEnd is true only when the 5 seconds ran out, which happens when launch()
			// could not return before then.
			Thread host = new Thread(() -> {
				try (Socket logoRequest = slowHost.accept()) {
					heldToTheEnd.set(!release.await(5, TimeUnit.SECONDS));
					slowHost.close(); // a second try is refused
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			});
			host.start();
			JobDetailActivity_ detail = launch(JobDetailActivity_.intent(app()).get()
					.putExtra(JobPosting.class.getName(), posting));
			// Released as soon as launch returns; if launch had waited for the logo, the 5-second
			// wait would already be over.
			release.countDown();
			host.join();
			assertFalse("the screen waited for the logo", heldToTheEnd.get());
			assertEquals("Java Developer", text(detail.getWindow().getDecorView(), R.id.title));
		}
	}

	@Test
	public void applyLoggedOutSendsThePrefilledEmailThenOffersAnAccount() {
		String email = newEmail();
		// Stores the email in the login prefs so the logged-out apply form comes prefilled.
		new LoginPrefs_(app()).edit().email().put(email).apply();
		JobDetailActivity_ detail = openJavaDeveloper();
		assertEquals(email, ((EditText) detail.contentContainer.findViewById(android.R.id.edit)).getText().toString());
		// Counting earlier applications makes the checks independent of other tests using the same
		// server.
		int before = server.sentApplications().size();
		System.setProperty("jobservice.url", CLOSED_PORT); // a failed send brings the form back
		// The send fails against the closed port, and the form content must come back with the
		// progress hidden.
		detail.contentContainer.findViewById(R.id.send).performClick();
		waitFor("the failure", () -> ShadowToast.shownToastCount() > 0);
		assertEquals(View.VISIBLE, detail.contentContainer.findViewById(R.id.content).getVisibility());
		assertEquals(View.GONE, detail.contentContainer.findViewById(android.R.id.progress).getVisibility());
		// The real server is restored so the second send succeeds.
		System.setProperty("jobservice.url", server.url());
		detail.contentContainer.findViewById(R.id.send).performClick();
		waitFor("email_sent", () -> detail.contentContainer.findViewById(R.id.email_sent) != null);
		List<String[]> sent = server.sentApplications();
		assertEquals(before + 1, sent.size());
		assertEquals("1", sent.get(before)[0]);
		assertEquals(email, sent.get(before)[1]);
		// Yes on the sent screen offers an account by opening the auth screen.
		detail.contentContainer.findViewById(R.id.yes).performClick();
		assertEquals(AuthActivity_.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void applyLoggedInSendsTheServerEmailAndHidesTheFooter() {
		// logIn returns the account's email; with no edit field shown, the server must receive
		// that email.
		String email = logIn();
		JobDetailActivity_ detail = openJavaDeveloper();
		assertNull(detail.contentContainer.findViewById(android.R.id.edit));
		int before = server.sentApplications().size();
		detail.contentContainer.findViewById(R.id.send).performClick();
		// A successful send hides the apply footer entirely, and the wait ends on that.
		waitFor("applied", () -> detail.contentContainer.getVisibility() == View.GONE);
		List<String[]> sent = server.sentApplications();
		assertEquals(before + 1, sent.size());
		assertEquals(email, sent.get(before)[1]);
		assertEquals(detail.getString(R.string.succesfully_applied), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, detail.findViewById(R.id.shadow).getVisibility());
		// The rest of the detail stays visible after the footer goes.
		assertTrue(detail.findViewById(R.id.title).isShown());
		assertTrue(detail.findViewById(R.id.description).isShown());
	}

	private static List<String> titlesOf(List<JobPosting> postings) {
		List<String> titles = new ArrayList<String>();
		for (JobPosting posting : postings)
			titles.add(posting.getTitle());
		return titles;
	}

	/**
	 * The Robolectric application, used as the Context for intents and prefs.
	 */
	private static android.content.Context app() {
		return RuntimeEnvironment.getApplication();
	}
}
