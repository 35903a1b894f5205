/*
 * Loads the industry list from the REST client, sorts it by name and caches it in the static
 * Industry.INDUSTRIES. Later starts deliver the cached list with no network call.
 */
package com.fenratix;

import android.content.Context;

import com.fenratix.loaders.ThrowableLoader;
import com.fenratix.rest.Industry;
import com.fenratix.rest.RestClient;
import com.fenratix.rest.RestClientImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class IndustriesAsyncTaskLoader extends ThrowableLoader<List<Industry>> {

	RestClient restClient = new RestClientImpl();

	public IndustriesAsyncTaskLoader(Context ctx) {
		super(ctx);
	}

	@Override
	public List<Industry> load() {
		List<Industry> industries = Arrays.asList(restClient.getIndustries());
		// Arrays.asList is backed by the fetched array, so the sort reorders it in place.
		// String.compareTo is case-sensitive, so uppercase names sort before lowercase ones.
		Collections.sort(industries, new Comparator<Industry>() {

			public int compare(Industry lhs, Industry rhs) {
				return lhs.getName().compareTo(rhs.getName());
			}
		});
		Industry.INDUSTRIES = industries;
		return industries;
	}

	@Override
	protected void onStartLoading() {
		if (Industry.INDUSTRIES != null) {
			deliverResult(Industry.INDUSTRIES);
		}		
		if (Industry.INDUSTRIES == null){
			forceLoad();
		}
	}
}
