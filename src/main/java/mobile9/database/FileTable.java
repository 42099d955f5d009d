/*
 * Sugar ORM record that caches one file's JSON response for a file id and a language, with a
 * timestamp stored as an int. Sugar maps the private fields to columns and builds rows through the
 * empty constructor.
 */
package mobile9.database;

import com.orm.SugarRecord;

/**
 * Model class for table for caching file responses.
 */
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class FileTable extends SugarRecord {
    private String fileId;
    // Holds a language code such as the one from Config.getLanguage, so rows cached in different
    // languages stay apart.
    private String lang;
    private String jsonData;
    private int timestamp;

    public FileTable() {
        super();
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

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
