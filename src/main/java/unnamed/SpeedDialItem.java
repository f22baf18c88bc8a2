package unnamed;

/**
 * Speed dial entry compared by id in diffItems; in update records an empty url, title or thumbnail
 * means that field did not change.
 */
final class SpeedDialItem
{
    final int id;
    final String url;
    final String title;
    final String thumbnail;
    
    public SpeedDialItem(final int id, final String url, final String title, final String thumbnail) {
        super();
        this.id = id;
        this.url = url;
        this.title = title;
        this.thumbnail = thumbnail;
    }
}
