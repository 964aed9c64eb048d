package com.velrotor.reader.parsers;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Class for parsing the vector file format.
 */
public final class PageParser {

    private static final int RADIX = 16;

    private static final int HIGH = 0xFFFF;

    /**
     * Coordinates are stored as fixed point with 4 fractional bits, so PRE_SCALE_FACTOR 1/16 turns
     * stored units back into real units.
     */
    private static final float PRECISION = 16;
    public static final float PRE_SCALE_FACTOR = 1.0f / PRECISION;

    /** Tag for debugging */
    private static final String TAG = PageParser.class.getSimpleName();

    public static final int START_X = 0;
    public static final int START_Y = 1;
    public static final int WIDTH = 2;
    public static final int HEIGHT = 3;

    public static final int SIZE_ARRAY = 4;
    public static final int CHAR_BUFFER_SIZE = 30;

    private static final char END_OF_STREAM = (char)-1;
    private static final char SIZE_DELIMITER = '#';
    private static final char SIZE_END_DELIMITER = '!';

    private static final int BYTE_SIZE = 8;
    private static final int COLOR_SIZE = 6;

    private static final int OFFSET_X = 2;
    private static final int OFFSET_Y = 3;

    private PageParser() {
    }

    /**
     * The value is built up as a negative number, so digits that Character.digit rejects (-1)
     * change it without throwing an error.
     */
    private static int parse(final char[] data, final int radix) {
        final int max = data.length;
        int result = 0;
        int digit;
        for (int i = 0; i < max; i++) {
            digit = Character.digit(data[i], radix);
            result *= radix;
            result -= digit;
        }

        // For example, "0010000A" gives 0x0010000A, which has x = 16 in the high half and y = 10
        // in the low half.
        return -result;
    }

    /**
     * Fills data from the reader; the stream ending first is an error.
     */
    private static void readFully(final Reader reader, final char[] data) throws IOException {
        int count = 0;
        while (count < data.length) {
            final int read = reader.read(data, count, data.length - count);
            if (read == -1) {
                throw new IOException("Unexpected end of stream");
            }
            count += read;
        }
    }

    /**
     * Parse the information about position and size for a block in the vectorfile.
     * The result is stored in outputArray.
     *
     * @param outputArray The array to have size information passed to it.
     * @param sizeInformationString String to be parsed to the output array
     * @throws IOException
     */
    public static void parseOffSetAndSize(int[] outputArray, String sizeInformationString) throws IOException {

        if (sizeInformationString == null) {
            throw new IOException("Size information string is null");
        }

        int oldIndex = 0;
        int delimiterIndex;

        int i = 0;
        int number = 0;
        // The input must have exactly three '#' separators, for example "0#0#1024#768" gives {0,
        // 0, 1024, 768}.
        while ((delimiterIndex = sizeInformationString.indexOf(SIZE_DELIMITER, oldIndex)) != -1) {
            String part = sizeInformationString.substring(oldIndex, delimiterIndex);
            try {
                number = Integer.parseInt(part);
                outputArray[i] = number;
            } catch (NumberFormatException e) {
                throw new IOException("Unable to parse number: " + part, e);
            }

            i++;
            oldIndex = delimiterIndex + 1;
        }

        // Fewer than three separators throws an IOException here, and more than three overflows
        // outputArray during the loop.
        if (i != SIZE_ARRAY -1) {
            throw new IOException("Size information string is to short");
        }

        String lastPart = sizeInformationString.substring(oldIndex, sizeInformationString.length());
        try {
            number = Integer.parseInt(lastPart);
            outputArray[i] = number;
        } catch (NumberFormatException e) {
            throw new IOException("Unable to parse number: " + lastPart, e);
        }
    }

    /**
     * Read the first part from the vectorfile that contains position, size information and a size
     * information buffer.
     * The buffer is filled, and the a string based on the filled values is returned.
     * @param reader The buffered reader to read from.
     * @param buffer The char buffer to be filled.
     * @return The result...
     * @throws IOException
     */
    public static String readSizeInformation(Reader reader, char[] buffer) throws IOException {
        int i = 0;
        // This reads up to '!'; the delimiter is consumed but left out of the returned string.
        while (buffer.length > i) {
            buffer[i] = (char)reader.read();
            if (buffer[i] == SIZE_END_DELIMITER || buffer[i] == END_OF_STREAM) {
                break;
            }
            i++;
        }
        // If the buffer fills or the stream ends with no delimiter, the header counts as malformed,
        // so a header can be at most buffer.length - 1 characters.
        if (buffer.length <= i || buffer[i] == END_OF_STREAM) {
            throw new IOException("Error reading size information");
        }
        return new String(buffer, 0, i);
    }

    /**
     * Parses the drawing commands of the vector file into glyphs.
     *
     * @param dataReader The reader to use for getting data
     * @param outputPaths List for holding all the glyphs that reside in this page.
     * @param contentOffset Where in the buffered reader the content starts.
     * @param pageOffset Horizontal offset added to all x coordinates.
     * @throws IOException
     */
    public static void parseContent(Reader dataReader, List<Glyph> outputPaths, int contentOffset, int pageOffset) throws IOException {
        Paint currentPaint = null;
        Path currentPath = null;
        int startOfPath = 0;

        final Map<Integer, Path> pathMap = new TreeMap<Integer, Path>();

        // currentByte counts the characters consumed, and it is used only to give a position in
        // error messages.
        int currentByte = contentOffset + 1;
        char command;
        final char[] tempHex = new char[COLOR_SIZE];
        final char[] tempBuffer = new char[BYTE_SIZE];

        final char[] sizeBuffer = new char[CHAR_BUFFER_SIZE];
        int intValue;
        float oneValue;
        float twoValue;
        float threeValue;
        float fourValue;
        float fiveValue;
        float sixValue;

        final int[] sizeInformation = new int[SIZE_ARRAY];

        // The page offset is scaled by PRECISION so that it matches the fixed-point coordinates,
        // for example 1024 * 16 = 16384.
        final float offsetX =  pageOffset * PRECISION;

        while (true) {
            command = (char)dataReader.read();
            if (command == END_OF_STREAM) {
                break;
            }

            switch (command) {
                case ('S') : {
                    // The color is 6 hex digits with no '#'.
                    readFully(dataReader, tempHex); // gets the color
                    currentPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
                    currentPaint.setAntiAlias(true);
                    currentPaint.setColor(Color.parseColor("#" + new String(tempHex)));
                    currentByte += (COLOR_SIZE + 1);
                    break;
                }
                case ('G') : {
                    final String sizeString = readSizeInformation(dataReader, sizeBuffer);
                    parseOffSetAndSize(sizeInformation, sizeString);
                    // 'G' reuses a path that an earlier 'F' stored under the byte offset where
                    // that path started, and that offset is given in the START_X field.
                    Path existingPath = pathMap.get(sizeInformation[START_X]);
                    int pathOffsetX = sizeInformation[OFFSET_X];
                    int pathOffsetY = sizeInformation[OFFSET_Y];
                    // An unknown offset gives a Glyph with a null path.
                    outputPaths.add(new Glyph(existingPath, new PointF(pathOffsetX, pathOffsetY), currentPaint));
                    // Command char, size string and its end delimiter
                    currentByte += 1;
                    currentByte += (sizeString.length() + 1);
                    break;
                }
                case ('L') : {
                    readFully(dataReader, tempBuffer); // gets the x and y parts
                    intValue = parse(tempBuffer, RADIX);
                    // The arithmetic shift keeps the sign, so an x in 0x8000-0xFFFF becomes
                    // negative, while y is always taken unsigned.
                    oneValue = (intValue >> 16);
                    twoValue = intValue & HIGH;

                    oneValue += offsetX;

                    // An 'L', 'M' or 'C' command that comes before any 'B' causes a
                    // NullPointerException, because no path exists yet.
                    currentPath.lineTo(oneValue, twoValue);
                    currentByte += BYTE_SIZE + 1;
                    break;
                }
                case ('M') : {
                    readFully(dataReader, tempBuffer);
                    intValue = parse(tempBuffer, RADIX);
                    oneValue = (intValue >> 16);
                    twoValue = intValue & HIGH;

                    oneValue += offsetX;

                    currentPath.moveTo(oneValue, twoValue);
                    currentByte += BYTE_SIZE + 1;
                    break;
                }
                case ('B') : {
                    currentPath = new Path();
                    // The position of 'B' becomes the key that later 'G' references use.
                    startOfPath = currentByte;
                    currentByte++;
                    break;
                }
                case ('C') : {
                    readFully(dataReader, tempBuffer); // gets the first set of x and y parts
                    intValue = parse(tempBuffer, RADIX);
                    oneValue = (intValue >> 16);
                    twoValue = intValue & HIGH;

                    readFully(dataReader, tempBuffer); // gets the second set of x and y parts
                    intValue = parse(tempBuffer, RADIX);
                    threeValue = (intValue >> 16);
                    fourValue = intValue & HIGH;

                    readFully(dataReader, tempBuffer); // gets the third set of x and y parts
                    intValue = parse(tempBuffer, RADIX);
                    fiveValue = (intValue >> 16);
                    sixValue = intValue & HIGH;

                    oneValue += offsetX;
                    threeValue += offsetX;
                    fiveValue += offsetX;

                    currentPath.cubicTo(oneValue, twoValue, threeValue, fourValue, fiveValue, sixValue);

                    currentByte += (BYTE_SIZE * 3 + 1);
                    break;
                }
                case ('F') : {
                    // Each 'F' also emits a glyph, and the path is stored so that it can be drawn
                    // again with another paint.
                    pathMap.put(startOfPath, currentPath);
                    outputPaths.add(new Glyph(currentPath, currentPaint));
                    currentByte++;
                    break;
                }
                default:
                    // Any unknown command byte stops parsing, and glyphs added up to that point
                    // stay in outputPaths.
                    throw new IOException("Error parsing content read '" + command + "', at byte " + currentByte);
            }
        }
    }
}
