/*
 * Sugar ORM record that caches the pages of one manga chapter as JSON, with the chapter's page
 * count in maxPage and a timestamp stored as an int. The manga and chapter ids have setters but no
 * getters in this class, so they are only written through it.
 */
package mobile9.database;

import com.orm.SugarRecord;

/**
 * Model class for table for caching manga chapter pages.
 */
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class MangaChapterTable extends SugarRecord {
    private String mangaId;
    private String chapterId;
    private int maxPage;
    private String jsonData;
    private int timestamp;

    public MangaChapterTable() {
        super();
    }

    public void setMangaId(String mangaId) {
        this.mangaId = mangaId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    // The page count is stored next to the JSON, so it can be read without parsing the body.
    public int getMaxPage() {
        return maxPage;
    }

    public void setMaxPage(int maxPage) {
        this.maxPage = maxPage;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }
}
