/*
 * Flattens XML pull-parser events into an ordered list of start tags and their attributes, paired
 * with the base URI given to the constructor.
 */
package playlist

import org.xmlpull.v1.XmlPullParser

class Element(val name: String, val attributes: Map<String, String>)

class ParsedPlaylist(val baseUri: String, val elements: List<Element>)

class PlaylistParser(private val baseUri: String) {
    fun parse(parser: XmlPullParser): ParsedPlaylist {
        val elements = ArrayList<Element>()
        // next() is called before the first check, so a start tag that is already current on entry
        // is skipped.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG) {
                elements += Element(parser.name, (0 until parser.attributeCount).associate {
                    parser.getAttributeName(it) to parser.getAttributeValue(it)
                })
            }
        }
        return ParsedPlaylist(baseUri, elements)
    }
}
