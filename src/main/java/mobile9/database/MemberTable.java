/*
 * Sugar ORM record that caches a member's raw JSON by integer member id, together with an integer
 * premium status and an integer timestamp. No column is marked unique, so nothing in this class
 * stops two rows from sharing a member id.
 */
package mobile9.database;

import com.orm.SugarRecord;

/**
 * Model class for table for caching member data.
 */

@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class MemberTable extends SugarRecord {
    private int memberId;
    private String jsonData;
    private int premiumStatus;
    private int timestamp;

    // Sugar ORM needs this no-argument constructor to rebuild rows.
    public MemberTable() {
        super();
    }

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }


    public int getPremiumStatus() {
        return premiumStatus;
    }

    public void setPremiumStatus(int premiumStatus) {
        this.premiumStatus = premiumStatus;
    }


    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }
}
