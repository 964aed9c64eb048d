/*
 * Binds a news teaser to a card view and opens its full article on tap. setupArticleCardView takes
 * the card as the group's first child, looks up its views, fills the headline, page label, image
 * and blurb, then installs the click listener. On tap, a catalog already in the local database
 * opens DynamicArticleActivity directly. Otherwise the user's stored credentials are authenticated
 * in the background: success downloads the provisional catalog and then opens the article, while
 * failure sends the user to LoginBuyActivity. The hosting activity is cast to KioskActivity to
 * show and hide a spinner during these steps.
 */
package com.velrotor.reader.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.AuthenticateUser;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.view.TopCropImageView;

public class ArticleTeaserCardHelper {

	/**
	 * The provisional catalog used for the download and handed to the login screen; it is the same
	 * for every teaser this helper binds.
	 */
	private final Provisional mProvisional;

	private final BaseActivity mActivity;
	private CardView mCardView;
	LinearLayout mArticleTextLayout;
	private ImageView mArticleImage;
	private TextView mArticleHeadline;
	private TextView mArticleSubTitle;
	private TextView mArticleContent;
	private TextView mArticlePageNumber;
    public static final String TAG = ArticleTeaserCardHelper.class.getSimpleName();

    public ArticleTeaserCardHelper(@NonNull BaseActivity activity, Provisional provisional) {
		mActivity = activity;
		mProvisional = provisional;
	}

	/**
	 * The group's first child must be a CardView or the cast throws; init and the listener both
	 * depend on mCardView being set here first.
	 */
	public void setupArticleCardView(final Teaser teaser, ViewGroup viewGroup) {
		mCardView = (CardView) viewGroup.getChildAt(0);
		init();
		createContentForTextView(teaser);
		setupOnClickListener(teaser);
	}

	private void setupOnClickListener(final Teaser teaser) {
		mCardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A null teaser makes the tap do nothing.
				if (teaser != null) {

					// Get the catalog
					DatabaseHelper dbh = DatabaseHelper.getDatabaseHelper(Application.getAppContext());
					// A catalog found in the database means authentication data is already stored,
					// so no login round trip is needed.
					Catalog catalog = dbh.getCatalog(teaser.getCustomer(), teaser.getCatalog());

					// The catalog has authentication data so we open the article else we authenticate the user
					if (catalog != null) {

						// The flag is set just before startActivity and cleared as soon as that
						// call returns.
						if (!mIsActivityStarting) {
							mIsActivityStarting = true;

							Intent intent = getDynamicArticleIntent(teaser.getCustomer(), teaser.getCatalog(), teaser.getRefID());
							mActivity.startActivity(intent);
							mIsActivityStarting = false;
						}

					} else {

						((KioskActivity) mActivity).setSpinnerState(true);

						(new AuthenticateUser(teaser.getCustomer(), teaser.getCatalog(), User.getUsername(), User.getPassword(), User.getSubscriptionNumber(), User.getVoucher(), new AuthenticateUser.AuthenticateUserResponse() {
							@Override
							public void onResponse(AuthenticateResponse authenticateResponse) {
								// Runs when the background authentication finishes; the teaser
								// captured here supplies the article reference to open.
								handleAuthenticateUserResponse(authenticateResponse, teaser);
							}
						})).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}

			}
		});

	}

	private boolean mIsActivityStarting;

	/**
	 * Each lookup returns null when the card layout lacks that view; later code null-checks the
	 * image, text layout, subtitle and content views, but not the headline or page number.
	 */
	private void init() {
		mArticleImage = (ImageView) mCardView.findViewById(R.id.article_image);
		mArticleTextLayout = (LinearLayout) mCardView.findViewById(R.id.article_card_text_layout);
		mArticleHeadline = (TextView) mCardView.findViewById(R.id.article_headline);
		mArticleSubTitle = (TextView) mCardView.findViewById(R.id.article_subtitle_text);
		mArticleContent = (TextView) mCardView.findViewById(R.id.article_content_text);
		mArticlePageNumber = (TextView) mCardView.findViewById(R.id.article_page_number);

		View categoryTextView = mCardView.findViewById(R.id.article_category);
		if (categoryTextView != null) {
			// A category view is shown whenever the layout has one; nothing here sets its text.
			categoryTextView.setVisibility(View.VISIBLE);
		}
	}

	private void createContentForTextView(Teaser article) {
		if (article != null) {
			mArticleHeadline.setText(article.getTitle());
			mArticlePageNumber.setText(Application.getAppContext().getString(R.string.page, article.getPage()));
			if (Application.isDebug()) {
				boolean hasImage = article.getImageURL() != null && article.getImageURL().length() > 0;
				// Debug builds add the blurb length, an image flag (1 or 0) and the priority to
				// the page label, e.g. a 250-character blurb with an image and priority 3 appends
				// ",b250,i1,p3".
				mArticlePageNumber.setText(Application.getAppContext().getString(R.string.page, article.getPage()) + ",b" + article.getBlurb().length() + ",i" + (hasImage ? 1 : 0) + ",p" + article.getPriority());
			}

			if (mArticleImage != null) {
				if (article.getImageURL() != null && article.getImageURL().length() > 0) {
					mArticleImage.setVisibility(View.VISIBLE);
					if (mArticleTextLayout != null) {
						LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 6);
						mArticleTextLayout.setLayoutParams(param);
					}
					if (article.getSquareImages() != null) {
						// Square images are fitted whole; otherwise only a TopCropImageView is
						// switched to MATRIX scaling, and other image views keep the scale type
						// from their layout.
						mArticleImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
					} else {
						if (mArticleImage instanceof TopCropImageView) {
							mArticleImage.setScaleType(ImageView.ScaleType.MATRIX);
						}

					}

					fetchImageToImageView(article.getImageURL(), mArticleImage);
				} else {
					mArticleImage.setVisibility(View.GONE);
					if (mArticleTextLayout != null) {
						LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 10);
						mArticleTextLayout.setLayoutParams(param);
					}
				}
			}

			if (mArticleSubTitle != null) {
				// Teaser cards always hide the subtitle.
				mArticleSubTitle.setVisibility(View.GONE);
			}

			if (mArticleContent != null) {
				String blurb = article.getBlurb();
				// The literal string "null" is treated the same as a missing blurb.
				if (blurb != null && blurb.length() > 0 && !blurb.equals("null")) {
					mArticleContent.setVisibility(View.VISIBLE);
					convertAndSetText(mArticleContent, blurb);
				} else {
					mArticleContent.setVisibility(View.GONE);
				}
			}
		}
	}

	private void convertAndSetText(final TextView textView, final String htmlContent) {
		// HTML parsing runs off the UI thread and the result is applied in onPostExecute; the
		// serial executor runs the conversions one at a time in submission order.
		new com.velrotor.reader.utilities.android.AsyncTask<Void, Void, Spanned>() {
			@Override
			protected Spanned doInBackground(Void... params) {
				return Html.fromHtml(htmlContent);
			}

			@Override
			protected void onPostExecute(Spanned text) {
				// Limit the amount of text
                int maxTextLength = 1200;
                // Truncates to maxTextLength - 1 characters, so 1199 are kept, not 1200.
                if (text.length() > maxTextLength) {
					text = (Spanned) text.subSequence(0, maxTextLength - 1);
				}

				// A blurb that converts to empty text, such as markup with no visible characters,
				// hides the view.
				if(text.length() > 0) {
					textView.setVisibility(View.VISIBLE);
					textView.setText(text);
				} else {
					textView.setVisibility(View.GONE);
				}
			}
		}.executeOnExecutor(com.velrotor.reader.utilities.android.AsyncTask.SERIAL_EXECUTOR);
	}

	private void fetchImageToImageView(final String imageUrl, final ImageView imageView) {

		if (imageView != null && imageUrl != null && imageUrl.length() > 0) {

			// Posting queues the Glide request on the view's message queue.
			imageView.post(new Runnable() {
				@Override
				public void run() {
					// A SimpleTarget is not bound to the view, so onResourceReady sets the
					// drawable and invalidates the view itself.
					Glide.with(Application.getAppContext())
							.load(imageUrl)
							.placeholder(R.drawable.card_image_placeholder_transparent)
							.into(new SimpleTarget<GlideDrawable>() {
								@Override
								public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
									imageView.setImageDrawable(resource);
									imageView.invalidate();

								}
							});
				}
			});
		}
	}

	protected void handleAuthenticateUserResponse(AuthenticateResponse authenticateResponse, @NonNull Teaser teaser) {
		// A response counts as success only when it is non-null and carries no error.
		boolean isOk = authenticateResponse != null && authenticateResponse.getError() == null;
		if (mActivity != null) {
			if (isOk) {
				downloadCatalogAndOpenArticle(mProvisional, authenticateResponse, teaser);
			} else {
				// On failure, the login screen receives the provisional catalog and the teaser's
				// refid under request code 9001, and the spinner is hidden here; on success the
				// download task hides it later.
				Intent intent = new Intent(mActivity, LoginBuyActivity.class);
				intent.putExtra("catalog_id_key", mProvisional);
				intent.putExtra("refid", teaser.getRefID());
				mActivity.startActivityForResult(intent, 9001);
				((KioskActivity) mActivity).setSpinnerState(false);
			}
		}
	}

	public void downloadCatalogAndOpenArticle(final Provisional provisional, final AuthenticateResponse authenticateResponse, final Teaser teaser) {
        L.d(TAG, "Downloading provisional " + provisional.getCatalog());
		// The download runs on the thread pool, so several downloads can run at once.
		AsyncTask<Void, Void, Boolean> downloadTask = new AsyncTask<Void, Void, Boolean>() {

			private StringBuilder message = new StringBuilder();

			@Override
			protected Boolean doInBackground(Void... params) {
				DownloadManager dlManager = new DownloadManager();
				return dlManager.startDownload(provisional, authenticateResponse);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				((KioskActivity) mActivity).setSpinnerState(false);
				// After a successful download the catalog is read back from the database and given
				// the provisional's authentication data before the article opens; this assumes the
				// download stored that catalog.
				if (success) {
					DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper();
					Catalog catalog = databaseHelper.getCatalog(provisional.getCustomer(), provisional.getCatalog());
					catalog.copyAuthenticateParser(provisional);
					Intent intent = getDynamicArticleIntent(provisional.getCustomer(), provisional.getCatalog(), teaser.getRefID());
					mActivity.startActivity(intent);
				} else if (message.length() > 0) {
					Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
				} else {
					// Without a specific message, a generic download error is shown, with the
					// publication term filled in from resources.
					String errorDownloading = ResourcesUtilities.getStringWithDefaultPublicationTerm(R.string.error_downloading);
					Toast.makeText(mActivity, errorDownloading, Toast.LENGTH_SHORT).show();
				}
			}
		};
		downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@NonNull
	private Intent getDynamicArticleIntent(String customer, int catalog, String articleRef) {
		Intent intent = new Intent(mActivity, DynamicArticleActivity.class);
		intent.putExtra("extra_customer", customer);
		intent.putExtra("extra_catalog_id", catalog);
		intent.putExtra("extra_type", 1);
        intent.putExtra("extra_article_ref", articleRef);
		intent.putExtra("extra_from_teaser", true);
		return intent;
	}

}
