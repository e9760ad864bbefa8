/*
 * Stand-in for the ad request of Google's ads SDK, which no registry here serves: it carries
 * nothing, as the placeholder banner of the AdView stand-in needs nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		public AdRequest build() {
			// Returns an empty request, unlike the SDK's builder, whose request carries the
			// targeting set on it.
			return new AdRequest();
		}
	}
}
