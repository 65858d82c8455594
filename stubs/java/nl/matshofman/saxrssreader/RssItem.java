// Stand-in for the SAX RSS reader library (nl.matshofman.saxrssreader), written from the app's
// calls: one <item> of an RSS 2.0 feed.
package nl.matshofman.saxrssreader;

public class RssItem {

    String title;
    String guid;
    String description;
    String encodedContent;

    public String getTitle() {
        return title;
    }

    public String getGuid() {
        return guid;
    }

    /** The item's content:encoded, or its description when it has none. */
    public String getContent() {
        return encodedContent != null ? encodedContent : description;
    }
}
