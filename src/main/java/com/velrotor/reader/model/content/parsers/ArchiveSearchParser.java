/*
 * Reads an archive search reply as XML through a SAX handler and keeps the query text, the time
 * text and one result set built from the reply. The constructor installs SearchHandler as the
 * inherited handler and runs the inherited parse straight away, so the getters only have meaning
 * once construction returns, and they do not change after that. SearchHandler raises a flag on
 * each known start tag and lowers it on the matching end tag. characters appends text to the
 * builder of the first raised flag. Each closed result element turns the per-hit builders into one
 * ArchiveSearchResult. Closing the outer results element packs offset, total and rows, together
 * with the collected hits, into the result set.
 */
package com.velrotor.reader.model.content.parsers;

import android.content.Context;

import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSnippet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Parse search result.
 *
 */
public class ArchiveSearchParser extends AbstractParser {

  private static final String TAG = ArchiveSearchParser.class.getSimpleName();

  /**
   * Gets the text of every query element appended in document order, so two query elements would
   * be joined with no separator; time is filled the same way.
   */
  private final StringBuilder query = new StringBuilder();

  private final StringBuilder time = new StringBuilder();

  /**
   * Stays null until an outer results element closes, so a reply without one leaves getResultSet
   * returning null.
   */
  private ArchiveSearchResultSet resultSet;

  /**
   * The handler has to be assigned before parse runs, because parse passes this.handler to the XML
   * reader; parse also closes the stream when it ends.
   */
  public ArchiveSearchParser(final InputStream xml, final Context context) throws IOException {
    super.handler = new SearchHandler();
    super.parse(xml);
  }

  public StringBuilder getQuery() {
    return this.query;
  }

  public ArchiveSearchResultSet getResultSet() {
    return this.resultSet;
  }

  public StringBuilder getTime() {
    return this.time;
  }

  private class SearchHandler extends DefaultHandler2 {

    private static final String DEBUG = "debug";

    private static final String QUERY = "query";

    private static final String RESULT = "result";

    private static final String TIME = "time";

    private boolean inQuery = false;

    private boolean inTime = false;

    /**
     * Needed because the hit count inside info and the outer container of hits both have the local
     * name results; this flag is what tells them apart.
     */
    private boolean inInfo = false;

    private boolean inOffset = false;

    private boolean inResults = false;

    private boolean inRows = false;

    private boolean inResult = false;

    private boolean inSnippet = false;

    private boolean inPage = false;

    private boolean inEdition = false;

    private boolean inPublished = false;

    private boolean inTitle = false;

    private boolean inCustomer = false;

    private boolean inCatalog = false;

    private boolean inSnippetURL = false;

    private boolean inURL = false;

    private boolean inThumb = false;

    /**
     * Paging builders are filled once per document and are only parsed as integers when the result
     * set is built.
     */
    private StringBuilder offset = new StringBuilder();

    private StringBuilder results = new StringBuilder();

    private StringBuilder rows = new StringBuilder();

    /**
     * Per-hit builders are replaced with new ones after each result element closes.
     */
    private StringBuilder snippet = new StringBuilder();

    private StringBuilder edition = new StringBuilder();

    private StringBuilder page = new StringBuilder();

    private StringBuilder published = new StringBuilder();

    private StringBuilder title = new StringBuilder();

    private StringBuilder customer = new StringBuilder();

    private StringBuilder catalog = new StringBuilder();

    private StringBuilder snippetURL = new StringBuilder();

    private StringBuilder url = new StringBuilder();

    private StringBuilder thumb = new StringBuilder();

    /**
     * Collects every saved hit in document order and is passed to the result set when the outer
     * results element closes.
     */
    private final List<ArchiveSearchResult> searchResults = new ArrayList<ArchiveSearchResult>();

    public SearchHandler() {
      super();
    }

    /**
     * SAX may split one text node over several calls, so text is always appended. Only the first
     * raised flag in this chain gets the text. Results text is kept only while inside info, so
     * text lying directly in the outer results container is dropped.
     */
    @Override
    public final void characters(final char[] ch, final int start, final int length) {
      if (this.inQuery == true) {
        ArchiveSearchParser.this.query.append(ch, start, length);
      } else if (this.inTime == true) {
        ArchiveSearchParser.this.time.append(ch, start, length);
      } else if (this.inOffset == true) {
        this.offset.append(ch, start, length);
      } else if (this.inRows == true) {
        this.rows.append(ch, start, length);
      } else if (this.inInfo == true && this.inResults == true) {
        this.results.append(ch, start, length);
      } else if (inSnippet == true) {
        snippet.append(ch, start, length);
      } else if (inPage == true) {
        page.append(ch, start, length);
      } else if (inPublished == true) {
        published.append(ch, start, length);
      } else if (inTitle == true) {
        title.append(ch, start, length);
      } else if (inEdition == true) {
        edition.append(ch, start, length);
      } else if (inCustomer == true) {
        customer.append(ch, start, length);
      } else if (inCatalog == true) {
        catalog.append(ch, start, length);
      } else if (inURL == true) {
        url.append(ch, start, length);
      } else if (inSnippetURL == true) {
        snippetURL.append(ch, start, length);
      } else if (inThumb == true) {
        thumb.append(ch, start, length);
      }
    }

    @Override
    public final void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {
      // Top-level names are tested before per-hit names, so an element named query, time, info,
      // results, offset or rows inside a result raises its own flag and not a hit field.
      if (SearchHandler.QUERY.equals(localName)) {
        this.inQuery = true;
      } else if (SearchHandler.TIME.equals(localName)) {
        this.inTime = true;
      } else if ("info".equals(localName)) {
        this.inInfo = true;
      } else if ("results".equals(localName)) {
        this.inResults = true;
      } else if ("offset".equals(localName)) {
        this.inOffset = true;
      } else if ("rows".equals(localName)) {
        this.inRows = true;
      } else if ("result".equals(localName)) {
        this.inResult = true;
      } else if (inResult == true){
        if ("snippet".equals(localName)) {
          this.inSnippet=true;
        } else if ("page".equals(localName)) {
          this.inPage=true;
        } else if ("published".equals(localName)) {
          this.inPublished = true;
        } else if ("title".equals(localName)) {
          this.inTitle = true;
        } else if ("edition".equals(localName)) {
          this.inEdition = true;
        } else if ("customer".equals(localName)) {
          this.inCustomer = true;
        } else if ("catalog".equals(localName)) {
          this.inCatalog = true;
        } else if ("thumb".equals(localName)) {
          this.inThumb = true;
        } else if ("snippet_url".equals(localName)) {
          this.inSnippetURL = true;
        } else if ("url".equals(localName)) {
          this.inURL = true;
        }
      }
    }

    @Override
    public final void endElement(final String uri, final String localName, final String qName) {
      if (SearchHandler.QUERY.equals(localName)) {
        this.inQuery = false;
      } else if (SearchHandler.TIME.equals(localName)) {
        this.inTime = false;
      } else if ("info".equals(localName)) {
        this.inInfo = false;
      } else if ("offset".equals(localName)) {
        this.inOffset = false;
      } else if ("results".equals(localName)) {
        // Closing the count inside info only lowers its flag. Closing the outer container, when
        // inInfo is already false, builds the set. For example, offset 20, results 153 and rows 10
        // give a set with those three numbers and every hit collected so far. An empty or
        // non-numeric value becomes 0, with a warning logged by parseInteger.
        this.inResults = false;
        if (this.inInfo == false) {
          ArchiveSearchParser.this.resultSet = new ArchiveSearchResultSet(ArchiveSearchParser.this.parseInteger(this.offset), ArchiveSearchParser.this.parseInteger(this.results), ArchiveSearchParser.this.parseInteger(this.rows),
              this.searchResults);
          // Releases the builders once the result set holds the values it needs.
          cleanup();
        }
      } else if ("rows".equals(localName)) {
        this.inRows = false;
      } else if ("result".equals(localName)) {
        // The hit is saved before the builders are replaced, because saveSearchResult reads them.
        this.inResult = false;
        this.saveSearchResult();
        this.clearArchiveSearchResultValues();
      } else if (inResult == true) {
        if ("snippet".equals(localName)) {
          this.inSnippet = false;
        } else if ("page".equals(localName)) {
          this.inPage = false;
        } else if ("published".equals(localName)) {
          this.inPublished = false;
        } else if ("title".equals(localName)) {
          this.inTitle = false;
        } else if ("edition".equals(localName)) {
          this.inEdition = false;
        } else if ("customer".equals(localName)) {
          this.inCustomer = false;
        } else if ("catalog".equals(localName)) {
          this.inCatalog = false;
        } else if ("thumb".equals(localName)) {
          this.inThumb = false;
        } else if ("snippet_url".equals(localName)) {
          this.inSnippetURL = false;
        } else if ("url".equals(localName)) {
          this.inURL = false;
        }
      }
    }

    private void cleanup() {
      this.offset = null;
      this.results = null;
      this.rows = null;
      this.snippet = null;
      this.page = null;
      this.edition = null;
      this.published = null;
      this.title = null;
      this.customer = null;
      this.catalog = null;
      this.thumb = null;
      this.snippetURL = null;
      this.url = null;
    }

    private void saveSearchResult() {
      // Any field whose element never appeared gives an empty string. Page and catalog go through
      // parseInteger, so page text 7 gives 7 and a missing catalog gives 0. The snippet text and
      // snippet_url are wrapped together as one snippet object.
      final ArchiveSearchResultSnippet resultSnippet = new ArchiveSearchResultSnippet(this.snippet.toString(), this.snippetURL.toString());
      final ArchiveSearchResult result = new ArchiveSearchResult(ArchiveSearchParser.this.parseInteger(this.page), this.published.toString(), this.title.toString(), this.customer.toString(), this.edition.toString(),
          ArchiveSearchParser.this.parseInteger(this.catalog), this.thumb.toString(), this.url.toString(), resultSnippet);
      this.searchResults.add(result);
    }

    private void clearArchiveSearchResultValues() {
      // New builders are created rather than old ones emptied, so the next hit starts with no text
      // from the previous one.
      this.snippet = new StringBuilder();
      this.page = new StringBuilder();
      this.published = new StringBuilder();
      this.title = new StringBuilder();
      this.customer = new StringBuilder();
      this.catalog = new StringBuilder();
      this.edition = new StringBuilder();
      this.thumb = new StringBuilder();
      this.snippetURL = new StringBuilder();
      this.url = new StringBuilder();
    }
  }
}
