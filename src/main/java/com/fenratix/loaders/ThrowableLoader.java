package com.fenratix.loaders;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.Loader;
import android.util.Log;
import android.widget.Toast;

import com.fenratix.LoginManager;
import com.fenratix.R;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;

/**
 * A loader that stores an exception thrown by load() instead of propagating it. The exception
 * stays stored until clearException is called.
 */
public abstract class ThrowableLoader<D> extends AsyncLoader<D> {
	protected static final String TAG = "ThrowableAsyncLoader";

	protected Exception exception;

	public ThrowableLoader(Context context) {
		super(context);
	}

	public D loadInBackground() {
		// Reset first so a failure from an earlier run is not reported for this one.
		exception = null;
		D data = null;

		try {
			data = load();
		} catch (Exception e) {
			Log.d(TAG, "Exception loading data", e);
			// When load fails, the data returned is null, so callers must check the exception
			// rather than the data.
			exception = e;
		}

		return data;
	}

	/**
	 * Clients should not load data themselves, but must override this method.
	 * This method is called on a background thread and isn't allowed to access
	 * the UI.
	 * 
	 * @return The data this task loads
	 */
	public abstract D load();

	/**
	 * Return the exception that caused data loading to fail, or null if no
	 * failure occurred.
	 * 
	 * @return The exception that caused data loading to fail or null
	 */
	public Exception getException() {
		return exception;
	}
	
	/**
	 * Clear the exception that caused data loading to fail and return it.
	 * 
	 * @return The exception that caused data loading to fail or null
	 */
	public Exception clearException() {
		Exception toReturn = exception;
		exception = null;
		return toReturn;
	}
	
	public static void showError(Activity activity, Exception exception ) {
		// Only a 500 answer (a server error exception) gets something_wrong. Every other exception
		// shows request_timeout.
		if (exception instanceof HttpServerErrorException
				&& ((HttpServerErrorException) exception).getStatusCode() == HttpStatus.INTERNAL_SERVER_ERROR) {
			Toast.makeText(activity, R.string.something_wrong,
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(activity, R.string.request_timeout, Toast.LENGTH_LONG)
					.show();
		}
	}
	
	/**
	 * Returns null for loaders that are not ThrowableLoaders. Reading the exception also clears
	 * it, so a second call returns null.
	 */
	public static Exception getException(Loader<?> loader) {
		Exception exception = null;
		if (loader instanceof ThrowableLoader) {
			ThrowableLoader<?> throwableLoader = (ThrowableLoader<?>) loader;
			exception = throwableLoader.clearException();
		}
		return exception;
		
	}
	
	/**
	 * Returns true when an exception was present and shown. UNAUTHORIZED also logs the user out
	 * after the toast.
	 */
	public static boolean errorProccessing(Loader<?> loader, Activity activity) {
		Exception exception = getException(loader);
		boolean present = false;
		if (exception != null) {
			present = true;
			if (exception instanceof HttpClientErrorException
					&& ((HttpClientErrorException) exception)
							.getStatusCode() == HttpStatus.UNAUTHORIZED) {
				showError(activity, exception);
				LoginManager.getInstance().logout();
			} else {
				showError(activity, exception);
			}
		} 
		return present;
		
	}
}
