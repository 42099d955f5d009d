/*
 * Sugar ORM record that caches the raw JSON of one page of a section, described by a section id, a
 * families string, a language and a page number, with an integer timestamp. No column is marked
 * unique, so this class does not prevent duplicate rows for the same section page.
 */
package mobile9.database;

import com.orm.SugarRecord;

/**
 * Model class for table for caching Sections response.
 */

@SuppressWarnings({"WeakerAccess"})
public class SectionTable extends SugarRecord {
    private String sectionId;
    private String families;
    private String lang;
    private int pageNum;
    private String jsonData;
    private int timestamp;

    // Sugar ORM needs this no-argument constructor to rebuild rows.
    public SectionTable() {
        super();
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public String getFamilies() {
        return families;
    }

    public void setFamilies(String families) {
        this.families = families;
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

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
