/*
 * Sugar ORM record for one app setting, held as a string key and a string value, so other kinds of
 * values have to be stored as text.
 */
package mobile9.database;

import com.orm.SugarRecord;

/**
 * Model class for table for app settings.
 */
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class SettingsTable extends SugarRecord {
    private String key;
    private String value;

    public SettingsTable() {
        super();
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
