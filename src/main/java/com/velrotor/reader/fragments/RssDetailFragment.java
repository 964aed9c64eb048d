/*
 * Shows one RSS item in a WebView, choosing between a stored copy and the item's source URL.
 * newInstance puts the item in the fragment arguments and onCreate reads it back, so onCreate must
 * run before onCreateView, which calls loadHtml. The WebView stays hidden behind a progress bar
 * until onPageFinished swaps them. mIsWebViewAvailable makes getWebView return null outside the
 * onCreateView to onDestroyView window. The WebView is registered with the hosting
 * RssDetailActivity and later unregistered and destroyed in onDestroy, so the host must be that
 * activity or the casts throw.
 */
package com.velrotor.reader.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.squareup.leakcanary.RefWatcher;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.ui.RssDetailActivity;
import com.velrotor.reader.ui.ShareDialog;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RssDetailFragment extends Fragment {
	private static final String TAG = RssDetailFragment.class.getSimpleName();

	/**
	 * Key under which newInstance stores the item and onCreate reads it.
	 */
	private static final String EXTRA_RSS_ITEM = "extra_rss_item";

	private WebView mWebView;
	private FullRSS mRssItem;
	/**
	 * Set in onCreateView and cleared in onDestroyView; getWebView returns null while false, so
	 * loadHtml skips loading.
	 */
	private boolean mIsWebViewAvailable;
	private ProgressBar mProgressBar;

	/**
	 * Passing the item as a Serializable argument lets the framework restore it when it re-creates
	 * the fragment.
	 */
	public static RssDetailFragment newInstance(FullRSS rssItem) {
		final RssDetailFragment f = new RssDetailFragment();
		final Bundle args = new Bundle();
		args.putSerializable(EXTRA_RSS_ITEM, rssItem);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.rss_detail_layout, container, false);

		mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		mProgressBar.setVisibility(View.VISIBLE);
		mProgressBar.bringToFront();
		mWebView = (WebView) view.findViewById(R.id.web_view);
		// Hidden until onPageFinished, so the user sees the progress bar instead of a half-loaded
		// page.
		mWebView.setVisibility(View.GONE);
		mIsWebViewAvailable = true;

		final WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		// A stored zoom preference overrides the WebView's text zoom; the current zoom is the
		// fallback when none is stored.
		settings.setTextZoom(ReaderPreferenceUtilities.getPreferencesInt("com.velrotor.areader.web.view.text.zoom_value",
				settings.getTextZoom()));
		mWebView.setVerticalScrollBarEnabled(true);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (mProgressBar != null) {
					mProgressBar.setVisibility(View.GONE);
				}
				if (mWebView != null) {
					mWebView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				view.getContext().startActivity(i);
				return true;
			}
		});

		if (L.isLog()) {
			// Replaces the plain chrome client set above, so page console messages go to the log.
			mWebView.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onConsoleMessage(ConsoleMessage cm) {
					L.d(TAG, cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
					return true;
				}
			});
		}

		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT && Application.isDebug()) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		if (Application.isDebug()){
			mWebView.clearCache(true);
		}
		// Must follow the mIsWebViewAvailable assignment, or getWebView returns null and nothing
		// loads.
		loadHtml();

		((RssDetailActivity) getActivity()).registerWebView(mWebView);
		return view;
	}

	public void displayShareDialog() {
		ShareDialog.showRssSharingDialog(getActivity(), mRssItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mRssItem = (FullRSS) getArguments().getSerializable(EXTRA_RSS_ITEM);
	}

	public synchronized void loadHtml() {
		final String localURL = mRssItem.getLocalName(Application.getAppContext());
		final WebView webView = getWebView();
		if (webView != null) {
			if (Storage.getInstance().doesFileExists(localURL)) {
				File file = Storage.getInstance().getFile(localURL);
				if (!NetworksUtility.isNetworkAvailable()) {
					loadHtmlWithoutImageTag(file);
				} else {
					L.d(TAG, "Loading local RSS url " + file.getAbsolutePath());
					webView.loadUrl("file://" + file.getAbsolutePath());
				}
			} else {
				L.d(TAG, "Loading RSS url " + mRssItem.getSource());
				webView.loadUrl(mRssItem.getSource());
			}
		}
	}

	/**
	 * Reads the whole file into one buffer sized by available(). An IO failure is only printed, so
	 * nothing is loaded and the progress bar stays up.
	 */
	private void loadHtmlWithoutImageTag(File file) {
		try {

			FileInputStream fileInputStream = new FileInputStream(file);
			int size = fileInputStream.available();
			byte[] buffer = new byte[size];
			fileInputStream.read(buffer);
			fileInputStream.close();
			String html = new String(buffer);

			// Matches from "<img" to the first ">", e.g. "<p><img src=\"a.jpg\"/></p>" becomes
			// "<p></p>".
			Pattern imageTagPattern = Pattern.compile("<img[^>]+\\>",Pattern.DOTALL);
			Matcher matcher = imageTagPattern.matcher(html);

			StringBuffer sb = new StringBuffer();

			while (matcher.find()) {
				matcher.appendReplacement(sb, "");
			}
			// Adds the text after the last match; without it the end of the page would be lost.
			matcher.appendTail(sb);
			getWebView().loadDataWithBaseURL("", sb.toString(), Application.getAppContext().getString(R.string.text_html), "UTF-8", null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void loadBlank() {
		getWebView().loadUrl("about:blank");
	}

	@Override
	public void onPause() {
		super.onPause();
		mWebView.onPause();
	}

	@Override
	public void onResume() {
		mWebView.onResume();
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// Cleared before super so getWebView returns null from here on, while the WebView object
		// itself lives until onDestroy.
		mIsWebViewAvailable = false;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// The null check and reset make a second pass skip unregistering and destroying.
		if (mWebView != null) {
			((RssDetailActivity) getActivity()).unregisterWebView(mWebView);
			mWebView.destroy();
			mWebView = null;
		}

		RefWatcher refWatcher = Application.getRefWatcher(getActivity());
		// Asks LeakCanary to report the fragment if it is still reachable after destruction.
		refWatcher.watch(this);

		super.onDestroy();
	}

	public WebView getWebView() {
		return mIsWebViewAvailable ? mWebView : null;
	}

	/**
	 * Returns true only when the WebView had history to go back to, which tells the caller the
	 * back press was handled.
	 */
	public boolean backPressed() {
		boolean canGoBack = false;
		if (mWebView.canGoBack()) {
			mWebView.goBack();
			canGoBack = true;
		}
		return canGoBack;
	}
}
