/*
 * Sugar ORM record that stores one raw JSON string under a collection id, a language and a page
 * number, with an integer timestamp beside it. SugarRecord supplies the persistence, and each
 * private field maps to a column read and written through the plain getters and setters.
 */
package mobile9.database;

import com.orm.SugarRecord;

/**
 * Model class for table for caching Collections response.
 */

@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class CollectionTable extends SugarRecord {
    private int collectionId;
    private String lang;
    private int pageNum;
    private String jsonData;
    private int timestamp;

    // Sugar ORM builds rows by reflection, so this no-argument constructor has to stay.
    public CollectionTable() {
        super();
    }

    public int getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(int collectionId) {
        this.collectionId = collectionId;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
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
