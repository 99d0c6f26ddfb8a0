package it.valrevan.common.xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helper methods for reading XML with an XmlPullParser.
 */
public class XmlHelper {
  /**
   * Reads the text inside the current XML tag.
   *
   * @param parser XmlPullParser
   * @return Text as a string, empty string if no text.
   * @throws IOException
   * @throws XmlPullParserException
   */
  public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
    // Text may be absent, as in <foo></foo>
    String result = "";
    // If the next event is not TEXT, as in <foo></foo>, the parser is left on that event and the
    // empty string is returned.
    if (parser.next() == XmlPullParser.TEXT) {
      result = parser.getText();
      // go to END_TAG
      parser.nextTag();
    }
    return result;
  }

  /**
   * Skips the current element and everything inside it. The depth starts at 1 for the open tag.
   * For <a><b/></a> the depth goes 2 at <b>, 1 at </b> and 0 at </a>.
   */
  public static void skipSubTree(XmlPullParser parser) throws IOException, XmlPullParserException {
    // precondition: parser just processed START_TAG
    int depth = 1;
    if (parser.getEventType() != XmlPullParser.START_TAG) {
      throw new IllegalStateException();
    }
    while (depth != 0) {
      switch (parser.next()) {
        case XmlPullParser.END_TAG:
          depth--;
          break;
        case XmlPullParser.START_TAG:
          depth++;
          break;
      }
    }
    // postcondition: parser just processed matching END_TAG
  }

}
