/*
 * Sugar ORM record for one cached page of a gallery response. The family id, sort type, filter id
 * and type, page number and language describe which request the JSON answered, and a timestamp is
 * stored with it as an int.
 */
package mobile9.database;

import com.orm.SugarRecord;

/**
 * Model class for table for caching gallery responses.
 */
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class GalleryTable extends SugarRecord {
    private String familyId;
    private int sortType;
    private String filterId;
    private String filterType;
    private int pageNum;
    private String lang;
    private String jsonData;
    private int timestamp;

    public GalleryTable() {
        super();
    }

    public String getFamilyId() {
        return familyId;
    }

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

    public int getSortType() {
        return sortType;
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    public String getFilterId() {
        return filterId;
    }

    public void setFilterId(String filterId) {
        this.filterId = filterId;
    }

    // filterType has a setter but no getter in this class, so it is only written through this
    // class.
    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    // The page number together with the other key fields tells apart each page of the same gallery
    // list.
    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    // Holds the language code the response was fetched in, so a change of language can be told
    // apart from rows cached earlier.
    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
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
