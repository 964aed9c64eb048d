/*
 * Represents one kiosk catalog entry, built either from explicit values or from a JSON object,
 * holding its front-page images and an optional product list. The static methods fetch the full
 * entry list over HTTP with OkHttp and hand the body to KioskContentParser, or fetch a single
 * entry as JSON through URLHelper. Local file paths are built from string resources using the
 * customer and catalog values inherited from the superclass. Each FrontPage pairs a page number
 * with an image URL, and it needs its owning Provisional set through setProvisional before
 * getLocalLocation can be called.
 */
package com.velrotor.reader.model.content;

import android.content.res.Resources;

import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.content.parsers.KioskContentParser;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.network.OkHttpClientFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Provisional extends AbstractCatalogData implements Serializable, ImageContainer {

    public static final String FOLDER = "folder";
    public static final String PAGE = "page";
    public static final String EDITION = "edition";
    public static final String ARCHIVE_MATCH = "true";

	private static final long serialVersionUID = 1770224129216178166L;

	private static final String PRODUCTS = "products";
	private static final String PRODUCT_ID = "product_id";
	private static final String IMAGES = "images";
	private static final String SECTIONS = "sections";
	private static final String PAGE_URL = "url";
	private static final String TYPE = "type";

	private static final String TAG = Provisional.class.getSimpleName();


	private String edition = "";
	private List<Product> products = null;
	/**
	 * Filled once by a constructor; getFrontPages returns this same array, so callers share it and
	 * can change its elements.
	 */
	private final FrontPage[] frontPages;

    public Provisional(String customerPrefix, String title, String generated, String published, int id, int pages, int version,
                       int imageWidth, int imageHeight, int bytes, String folderId, boolean archive, String edition, List<FrontPage> frontPages) {
        super(customerPrefix, generated, published, id, pages, version, imageWidth, imageHeight, bytes, folderId, archive, edition);

        // The list is copied into an array, so the frontPages argument must not be null.
        this.frontPages = frontPages.toArray(new FrontPage[frontPages.size()]);
        this.title = title;
    }

	/**
	 * Required keys throw JSONException when absent; only "generated" and "title" are optional and
	 * "archive" counts as true only when its string is exactly "true".
	 */
	public Provisional(JSONObject provisionalJSon) throws JSONException {
		super(provisionalJSon.getString("customer"), provisionalJSon.optString("generated"),
			  provisionalJSon.getString("published"), provisionalJSon.getInt("catalog"),
             provisionalJSon.getInt("pages"), provisionalJSon.getInt("version"), provisionalJSon.getInt("width"),
             provisionalJSon.getInt("height"), provisionalJSon.getInt("bytes"), provisionalJSon.getString(FOLDER),
             provisionalJSon.has("archive") && ARCHIVE_MATCH.equals(provisionalJSon.getString("archive")),
             provisionalJSon.getString(EDITION));
		title = provisionalJSon.optString("title");

		JSONObject images = provisionalJSon.getJSONObject(IMAGES);

		JSONArray sections = images.getJSONArray(SECTIONS);
		// The array has one slot per JSON section, in the same order; a section without "page" or
		// "url" makes the whole constructor throw JSONException.
		frontPages = new FrontPage[sections.length()];

		for (int i = 0; i < sections.length(); i++) {
			// The cast assumes every element is a JSON object; any other element throws
			// ClassCastException.
			JSONObject section = (JSONObject) sections.get(i);
			frontPages[i] = new FrontPage(section.getInt(PAGE),section.getString(PAGE_URL));
		}

		// Products are optional. A missing "products" key, or any product without product_id or
		// type, leaves products null rather than failing, and a partly parsed list is thrown away;
		// getProducts then returns an empty list.
		try {
			JSONArray products = provisionalJSon.getJSONArray(PRODUCTS);

			this.products = new ArrayList<Product>();
			for (int i = 0; i < products.length(); i++) {
				JSONObject product = (JSONObject)products.get(i);
				this.products.add(new Product(product.getString(PRODUCT_ID), product.getString(TYPE)));
			}
		} catch (JSONException e) {
			this.products = null;
			L.d(TAG, "ignore no products");
		}
		
	}

	/**
	 * The file type is ignored; the result is always the URL of the first front page.
	 */
	@Override
	public String getOnlineLocation(FileType fileType) {
		return getOnlineFrontPage();
	}

	@Override
	public String getLocalLocation(FileType fileType) {
		return getLocalFrontpage(fileType);
	}

	@Override
	public String getTitle(){
	    return title;
	}

	/**
	 * Reformats the published value, read as YYYYMMDD, with the kiosk_date pattern resource; this
	 * needs the application context to be available.
	 */
	public String getDate(){
	    return DateHelper.convertYYYYMMDD2Format(getPublished(),
	                                             Application.getAppContext().getString(R.string.kiosk_date));
	}

	public String getNameOfProvisional() {
		return title;
	}

	public FrontPage[] getFrontPages() {
		return frontPages;
	}

	public List<Product> getProducts() {
		// A null list becomes the immutable empty list; otherwise the stored list itself is
		// returned, not a copy.
		return (products == null ? Collections.<Product>emptyList() : products);
	}

	public void setProducts(List<Product> products) {
		this.products = products;
	}

	public void setEdition(String edition){
		this.edition = edition;
	}

	public String getOnlineFrontPage() {
		return getOnlineFrontPage(0).getUrl();
	}

	public FrontPage getOnlineFrontPage(int frontpage) {
		// Returns null when there are no front pages; any other index outside the array throws
		// ArrayIndexOutOfBoundsException.
		return (frontPages != null && frontPages.length > 0) ? frontPages[frontpage] : null;
	}

	public String getLocalFrontpage(FileType fileType) {
		String localLocation = Application.getAppContext().getString(R.string.local_url_kiosk,
				customer, catalog);
        
		// The catalog's kiosk directory comes from the customer and catalog values; fileType's
		// string resource is then formatted with page number 1 and appended, so the local path
		// always names the first page.
		localLocation += Application.getAppContext().getString(fileType.getValue(), 1);

		return localLocation;
	}

	public static List<Provisional> getProvisionals() throws IOException {
		// Passes null prefix and folder so the stored defaults are used, with the empty-string
		// resource as the date and Bias.EMPTY.
		return getProvisionals(null, null, Application.getAppContext().getString(R.string.empty), Bias.EMPTY);
	}

	/*
	Falls back to the default customer prefix and folder when none are given.
	 */
	public synchronized static List<Provisional> getProvisionals(String customerPrefix, String folderId,
                String date, Bias bias) throws IOException {
		if (customerPrefix == null || customerPrefix.length() == 0) {
            customerPrefix = StringHelper.getCustomerPrefix();
        }

        if (folderId == null) {
            folderId = StringHelper.getFolderId();
        }

        Resources resources = Application.getAppContext().getResources();
        // The period is treated as milliseconds and cut down to whole seconds by integer division
        // below, so 300000 gives a max age of 300 s and any value under 1000 gives 0.
        int redownloadPeriod = resources.getInteger(R.integer.kiosk_xml_redownload_period);
        List<Provisional> provisionals;

        // These checks run after the fallbacks, so the prefix and folder errors occur only when
        // the stored defaults are missing as well.
        if (date == null) {
            throw new NullPointerException(resources.getString(R.string.log_error_date_is_null));
        } else if (customerPrefix == null || customerPrefix.length() == 0) {
            throw new NullPointerException(resources.getString(R.string.log_error_customer_prefix_null, customerPrefix));
        } else if (folderId == null){
            throw new NullPointerException(resources.getString(R.string.log_error_folder_id_null));
        }

        String url = StringHelper.getAvailableSource(R.string.url_kiosksource, date, bias, customerPrefix, folderId);

        if (resources.getBoolean(R.bool.debug)) {
            L.d(TAG, url);
        }

        // The request-side max-age lets OkHttp accept a cached response up to the redownload
        // period old instead of going to the network.
        Request request = new Request.Builder()
                .cacheControl(new CacheControl.Builder().maxAge(redownloadPeriod / 1000, TimeUnit.SECONDS).build())
                .url(url)
                .build();

        OkHttpClient client = OkHttpClientFactory.getInstance();
        Response response = null;
        try {
            response = client.newCall(request).execute();

            // Any non-2xx status becomes an IOException. It is logged and rethrown by the catch
            // below, just like network failures.
            if (!response.isSuccessful()){
                throw new IOException("Unexpected code " + response);
            }

            InputStream inputStream = response.body().byteStream();
            // Parsing must finish here, before the finally block closes the response and its body
            // stream.
            provisionals = parseProvisionals(inputStream);
        } catch (IOException e){
            L.e(TAG, e.getMessage(), e);
            throw e;
        } finally {
            // Runs on both success and failure, including when execute throws and response is
            // still null.
            Utils.closeResponse(response);
        }

        return provisionals;
    }

    private static List<Provisional> parseProvisionals(InputStream is) throws IOException {
        KioskContentParser kioskParser = new KioskContentParser(is);

        return kioskParser.getProvisionals();
    }

    public static void saveCustomerPrefix(String customerPrefix) {
        // Null and empty prefixes are ignored, so a stored prefix is never overwritten with an
        // empty one.
        if (customerPrefix != null && customerPrefix.length() > 0) {
            ReaderPreferenceUtilities.setPreferenceValue("com.velrotor.reader.default_customer_prefix", customerPrefix);
        }
    }

    public static void saveCustomerFolder(String customerFolder) {
        // Only null is ignored here; an empty folder string is stored.
        if (customerFolder != null) {
            ReaderPreferenceUtilities.setPreferenceValue("com.velrotor.reader.default_folder_id", customerFolder);
        }
    }

    public static Provisional getProvisional(String customerPrefix, int catalog) throws IOException {
        if (customerPrefix == null) {
            throw new NullPointerException("Customer prefix id is null");
        }
        // The item URL is formatted from the customer prefix and the numeric catalog id.
        String url = Application.getAppContext().getString(R.string.url_get_item,customerPrefix, catalog);
        L.d(TAG, Application.getAppContext().getString(R.string.log_debug_url, url));
        try {
            JSONObject provisionalJSon = new JSONObject(StreamHandling.getContent(URLHelper.getInputStream(url)));
            return new Provisional(provisionalJSon);
        } catch (JSONException e) {
            // JSON errors are rethrown as IOException with the original as the cause, so callers
            // deal with a single exception type.
            throw new IOException(e.getMessage(), e);
        }
    }

    public static class FrontPage implements Serializable, ImageContainer {

		private static final long serialVersionUID = 4291356954784173102L;
		private final int page;
		private final String url;
		/**
		 * Neither Provisional constructor sets this back-reference; a caller must do it through
		 * setProvisional.
		 */
		private Provisional provisional;

        public FrontPage(int page, String url) {
            this.page = page;
            this.url = url;
        }

		public int getPage() {
			return page;
		}

		public String getUrl() {
			return url;
		}

		public void setProvisional(Provisional provisional){
			this.provisional = provisional;
		}

		public Provisional getProvisional(){
			return provisional;
		}

		@Override
		public String getOnlineLocation(FileType fileType) {
			return url;
		}

		@Override
		public String getLocalLocation(FileType fileType) {
			String localLocation = null;
			if (provisional == null) {
                throw new NullPointerException("Provisional is null");
            }
			localLocation = Application.getAppContext().getString(R.string.local_url_kiosk,
				provisional.getCustomer(), provisional.getCatalog());
			// Always uses the THUMBNAIL_PAGE resource, whatever file type is passed in, formatted
			// with this front page's number.
			localLocation += Application.getAppContext().getString(FileType.THUMBNAIL_PAGE.getValue(), getPage());

			return localLocation;
		}

		@Override
		public String getTitle() {
			return null;
		}

	}
}
