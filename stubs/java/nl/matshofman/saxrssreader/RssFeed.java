// Stand-in for the SAX RSS reader library (nl.matshofman.saxrssreader), written from the app's
// calls: the <channel> of an RSS 2.0 feed.
package nl.matshofman.saxrssreader;

import java.util.ArrayList;

public class RssFeed {

    String description;
    final ArrayList<RssItem> rssItems = new ArrayList<RssItem>();

    /** The channel's own description (not an item's). */
    public String getDescription() {
        return description;
    }

    public ArrayList<RssItem> getRssItems() {
        return rssItems;
    }
}
