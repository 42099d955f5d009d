/*
 * Sugar ORM record that caches the raw JSON of a search, described by an integer type, the query
 * text, a family id and a section id, with an integer timestamp. None of the columns is marked
 * unique, so the table itself does not stop duplicate rows for the same search.
 */
package mobile9.database;

import com.orm.SugarRecord;

/**
 * Model class for table for caching Searches response.
 */

@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class SearchTable extends SugarRecord {
    private int type;
    private String query;
    private String familyId;
    private String sectionId;
    private String jsonData;
    private int timestamp;

    // Sugar ORM needs this no-argument constructor to rebuild rows.
    public SearchTable() {
        super();
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getFamilyId() {
        return familyId;
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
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
