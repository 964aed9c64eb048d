package com.velrotor.reader.model.content.parsers;

import android.content.Context;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.image.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class AbstractParser {

  private static final String TAG = AbstractParser.class.getSimpleName();

  protected DefaultHandler handler;

  /**
   * Blank, missing or non-numeric text yields 0; see the two-argument overload.
   */
  protected int parseInteger(final StringBuilder stringBuilder) {
    return this.parseInteger(stringBuilder, 0);
  }

  /**
   * Any text Integer.parseInt rejects, including "" and values beyond the int range, logs a
   * warning and returns defaultValue instead of throwing.
   */
  protected int parseInteger(final StringBuilder stringBuilder, final int defaultValue) {
    int value = defaultValue;
    try {
      value = Integer.parseInt(stringBuilder.toString());
    } catch (NumberFormatException e) {
      L.w(TAG, "no value found or invalid integer, use default value:" + stringBuilder.toString());
    }
    return value;
  }

  /**
   * Parse an InputStream with a DefaultHandler
   *
   * @param inputStream the handler.characters method will be called from inputStream directly (without decompression)
   * @throws IOException if an IO error occurred
   */
  protected void parse(final InputStream inputStream) throws IOException {
    // A null stream is ignored: nothing is parsed, no exception is thrown and the handler keeps
    // its initial state.
    if (inputStream != null) {
      final Context context = Application.getAppContext();
      try {
        final SAXParserFactory spf = SAXParserFactory.newInstance();
        // The handlers match elements by their local name, which only a namespace-aware parser gives
        spf.setNamespaceAware(true);
        final SAXParser sp = spf.newSAXParser();
        final XMLReader xr = sp.getXMLReader();
        // Do not resolve external entities; parsers that do not know these features are left as they are
        try {
          xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
          xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (final SAXException ignored) {
        }
        // The handler must be assigned by the subclass before parse() is called, since only its
        // callbacks collect the parsed data.
        xr.setContentHandler(this.handler);
        // The stream is always decoded as UTF-8, whatever encoding the XML declaration names.
        xr.parse(new InputSource(new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), context.getResources().getInteger(R.integer.buffer_size_2k))));
      } catch (final ParserConfigurationException e) {
        throw new IOException(context.getString(R.string.log_error_xml_exception) + ", Exception caught " + e.getMessage(), e);
      } catch (final SAXException e) {
        throw new IOException(context.getString(R.string.log_error_xml_exception) + ", Exception caught " + e.getMessage(), e);
      } finally {
        // The stream is closed on every path, including failures, so callers must not reuse it
        // afterwards.
        Utils.closeQuietly(inputStream);
      }
    }
  }
}
