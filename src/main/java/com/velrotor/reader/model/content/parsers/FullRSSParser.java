/*
 * Reads a feed of full items as XML through a SAX handler and hands them back sorted by published
 * value, largest first. The constructor installs FullRSSHandler and parses at once, so the items
 * and the limited flag are ready when construction returns. The handler raises a flag on each
 * known start tag and appends text to the builder of the first raised flag. On each closing item
 * it builds one FullRSS from eight builders and starts new ones. Text of a type element is not
 * stored on items; it only sets the parser-wide limited flag.
 */
package com.velrotor.reader.model.content.parsers;

import com.velrotor.reader.model.content.FullRSS;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parse full RSS items
 *
 */
public class FullRSSParser extends AbstractParser {

    private static final String TAG = FullRSSParser.class.getSimpleName();
    /**
     * Set each time a type element closes, so the last type element in the document decides it; it
     * stays false if none appears.
     */
    private boolean limited=false;

    /**
     * The handler has to be in place before parse runs, because parse passes this.handler to the
     * XML reader and closes the stream at the end.
     */
    public FullRSSParser(final InputStream xml) throws IOException {
        super.handler = new FullRSSHandler();
        super.parse(xml);
    }

    /**
     * Sorts the handler's list in place on every call and returns that same list, so callers share
     * one list and its order.
     */
    public List<FullRSS> getFullRSSItems() {
        return ((FullRSSHandler) this.handler).getItems();
    }

    public boolean isLimited(){
        return limited;
    }


    private class FullRSSHandler extends DefaultHandler {

        private static final String ITEM = "item";

        private static final String TYPE = "type";

        private  static final String LIMITED = "limited";

        /**
         * Grows by one FullRSS per closed item element, in document order, until getItems sorts
         * it.
         */
        private List<FullRSS> items = new ArrayList<FullRSS>();

        private StringBuilder guid = new StringBuilder();

        private StringBuilder title = new StringBuilder();

        private StringBuilder category = new StringBuilder();

        private StringBuilder source = new StringBuilder();

        private StringBuilder url = new StringBuilder();

        private StringBuilder published = new StringBuilder();

        /**
         * Kept apart from the item builders: it is not passed to FullRSS and is reset only when
         * its own element closes.
         */
        private StringBuilder type =new StringBuilder();

        private StringBuilder description = new StringBuilder();

        private StringBuilder image = new StringBuilder();

        private boolean inGUID = false;

        private boolean inTitle = false;

        private boolean inCategory = false;

        private boolean inSource = false;

        private boolean inURL = false;

        private boolean inPublished = false;

        private boolean inType = false;

        private boolean inDescription = false;

        private boolean inImage = false;

        public FullRSSHandler() {
            super();
        }

        /**
         * Flags are raised by local name alone, whatever element encloses the tag.
         */
        @Override
        public final void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {
            if ("guid".equals(localName)) {
                this.inGUID = true;
            } else if ("title".equals(localName)) {
                this.inTitle = true;
            } else if ("category".equals(localName)) {
                this.inCategory = true;
            } else if ("source".equals(localName)) {
                this.inSource = true;
            } else if ("url".equals(localName)) {
                this.inURL = true;
            } else if ("published".equals(localName)) {
                this.inPublished = true;
            } else if ("type".equals(localName)){
                this.inType=true;
            }else if ("description".equals(localName)) {
                this.inDescription = true;
            } else if ("image".equals(localName)) {
                this.inImage = true;
            }

        }

        /**
         * Text can arrive in several chunks per node, hence append. Only the first raised flag in
         * this chain gets the text, so the order of the tests decides which builder wins if two
         * flags are up at once.
         */
        @Override
        public final void characters(final char[] ch, final int start, final int length) {
            if (this.inGUID == true) {
                this.guid.append(ch, start, length);
            } else if (this.inTitle == true) {
                this.title.append(ch, start, length);
            } else if (this.inCategory == true) {
                this.category.append(ch, start, length);
            } else if (this.inSource == true) {
                this.source.append(ch, start, length);
            } else if (this.inURL == true) {
                this.url.append(ch, start, length);
            } else if (this.inPublished == true) {
                this.published.append(ch, start, length);
            } else if (this.inType == true){
                this.type.append(ch, start, length);
            } else if (this.inDescription == true){
                this.description.append(ch,start,length);
            } else if (this.inImage == true){
                this.image.append(ch,start,length);
            }
        }

        @Override
        public final void endElement(final String uri, final String localName, final String qName) {
            // item is tested first. The field flags are not touched here, because each one is
            // lowered by its own end tag.
            if (ITEM.equals(localName)) {
                final FullRSS fullRSS = new FullRSS(this.guid.toString(), this.title.toString(), this.category.toString(),
                        this.source.toString(), this.url.toString(), this.published.toString(),
                        this.description.toString(), this.image.toString());
                this.items.add(fullRSS);
                this.guid = new StringBuilder();
                this.title = new StringBuilder();
                this.category = new StringBuilder();
                this.source = new StringBuilder();
                this.url = new StringBuilder();
                this.published = new StringBuilder();
                this.description= new StringBuilder();
                this.image = new StringBuilder();

            } else if ("guid".equals(localName)) {
                this.inGUID = false;
            } else if ("title".equals(localName)) {
                this.inTitle = false;
            } else if ("category".equals(localName)) {
                this.inCategory = false;
            } else if ("source".equals(localName)) {
                this.inSource = false;
            } else if ("url".equals(localName)) {
                this.inURL = false;
            } else if ("published".equals(localName)) {
                this.inPublished = false;
            } else  if ("description".equals(localName)) {
                this.inDescription = false;
            } else if ("image".equals(localName)) {
                this.inImage = false;
            } else if ("type".equals(localName)){
                // The text has to equal limited exactly: a value with surrounding whitespace, such
                // as a space before limited, gives false.
                FullRSSParser.this.limited=LIMITED.equals(this.type.toString());
                this.type=new StringBuilder();
                this.inType=false;
            }
        }

        public List<FullRSS> getItems() {
            // Sorting here rather than per item keeps parsing in document order; the comparator
            // puts larger published values first.
            Collections.sort(this.items, new PublishedComparator());
            return this.items;
        }

        public class PublishedComparator implements Comparator<FullRSS> {

            @Override
            public int compare(final FullRSS item1, final FullRSS item2) {
                // The arguments are swapped, which reverses natural order: when item1 has the
                // larger published value the result is negative, so item1 sorts ahead of item2.
                return item2.getPublished().compareTo(item1.getPublished());
            }

        }

    }
}
