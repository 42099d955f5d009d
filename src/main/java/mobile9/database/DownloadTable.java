/*
 * Sugar ORM record for one download. It is keyed by a file id and holds the family and
 * family-category ids, the item's raw JSON, a count of unzipped files, an integer status and an
 * integer timestamp. Callers fill it through the setters and SugarRecord persists it, and no
 * method here checks or interprets any of the values.
 */
package mobile9.database;

import com.orm.SugarRecord;

/**
 * Model class for table for file downloads.
 */
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class DownloadTable extends SugarRecord {
    // Sugar's unique constraint allows the table at most one row per file id.
    @com.orm.dsl.Unique
    private String fileId;

    private String familyId;

    private String jsonData;

    private int unzippedFiles;

    private int status;

    private int timestamp;
    private String familyCategoryId;

    // Sugar ORM needs this no-argument constructor to build rows by reflection.
    public DownloadTable() {
        super();
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFamilyId() {
        return familyId;
    }

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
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

    public int getUnzippedFiles() {
        return unzippedFiles;
    }

    public void setUnzippedFiles(int unzippedFiles) {
        this.unzippedFiles = unzippedFiles;
    }

    public String getFamilyCategoryId() {
        return familyCategoryId;
    }

    public void setFamilyCategoryId(String familyCategoryId) {
        this.familyCategoryId = familyCategoryId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
