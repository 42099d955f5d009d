/*
 * Sugar ORM record that caches one raw JSON string per app version string, with an integer
 * timestamp beside it.
 */
package mobile9.database;

import com.orm.SugarRecord;

/**
 * Model class for table for caching Links response.
 */

@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class LinksTable extends SugarRecord {
    // The unique constraint keeps the table to at most one cached row per version string.
    @com.orm.dsl.Unique
    private String apkVersion;

    private String jsonData;
    private int timestamp;

    // Sugar ORM needs this no-argument constructor to build rows by reflection.
    public LinksTable() {
        super();
    }

    public String getApkVersion() {
        return apkVersion;
    }

    public void setApkVersion(String apkVersion) {
        this.apkVersion = apkVersion;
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
