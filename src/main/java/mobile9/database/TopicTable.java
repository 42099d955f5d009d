/*
 * Sugar ORM record for one cached page of a topic response. The type, topic, family id, filter id,
 * page number and language describe which request the JSON answered, and a timestamp is kept
 * beside it as an int. Each field has a getter and a setter, and Sugar builds rows through the
 * empty constructor.
 */
package mobile9.database;

import com.orm.SugarRecord;

/**
 * Model class for table for caching topic responses.
 */
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class TopicTable extends SugarRecord {
    // An int kind of topic, stored as it was given; this class places no limit on its value.
    private int type;
    private String topic;
    private String familyId;
    private String filterId;
    private int pageNum;
    // Holds a language code such as the one from Config.getLanguage, so pages cached in one
    // language are kept apart from those in another.
    private String lang;
    private String jsonData;
    private int timestamp;

    public TopicTable() {
        super();
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getFamilyId() {
        return familyId;
    }

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

    public String getFilterId() {
        return filterId;
    }

    public void setFilterId(String filterId) {
        this.filterId = filterId;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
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
