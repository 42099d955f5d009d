/*
 * Loads a topic overview for a family or a section, serving a TopicTable cache row when fresh and
 * otherwise fetching it over Http and caching the raw JSON. loadTopic takes the URL from an
 * explicit link in the extras, or else from a LinksBackend link chosen by type, and adds thumbnail
 * size parameters. Each successful response, cached or fetched, passes through processResponse.
 * That step fills in missing file families and marks files whose family differs from the first
 * one.
 */
package mobile9.backend;

import android.os.Bundle;

import com.google.gson.JsonSyntaxException;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import mobile9.backend.model.File;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.TopicResponse;
import mobile9.common.Thumb;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.core.Config;
import mobile9.core.Http;
import mobile9.core.Http$Request;
import mobile9.core.Result;
import mobile9.database.TopicTable;
import mobile9.util.Utils;

public class TopicBackend {
    private String familyId;
    private String sectionId;
    /**
     * Selects the link kind: 1 uses the section overview link and 2 the gallery overview link;
     * with any other value and no explicit link, the URL is empty.
     */
    private int type;

    public TopicBackend(String familyId, String sectionId, int type) {
        this.familyId = familyId;
        this.sectionId = sectionId;
        this.type = type;
    }

    public final Result loadTopic(Bundle extras) {
        Result result;
        TopicResponse response;
        String url;
        String topicUri = null;
        String topicName = null;
        if (extras != null) {
            topicName = extras.getString("topic");
            topicUri = extras.getString("link");
        }
        // Types other than 1 and 2 are stored in the cache as 0.
        int typeValue = this.type == 1 ? 1 : this.type == 2 ? 2 : 0;
        if (LinksBackend.isLoaded()) {
            result = null;
        } else {
            Result defaultsResult = LinksBackend.getInstance().getItems(null);
            if (defaultsResult.isSuccess()) {
                result = defaultsResult;
            } else {
                return defaultsResult;
            }
        }
        // The cache family key prefers the family id; otherwise the section's families are joined
        // without a separator, and with neither it is empty.
        String familyId;
        if (this.familyId != null) {
            familyId = this.familyId;
        } else if (this.sectionId != null) {
            StringBuilder familyIdSb = new StringBuilder();
            for (String family : LinksBackend.getFamilies(this.sectionId)) {
                familyIdSb.append(family);
            }
            familyId = familyIdSb.toString();
        } else {
            familyId = "";
        }
        // The cache lookup ignores the explicit link, so two links with the same topic name, type
        // and family share one row.
        TopicTable cachedRow = Select.from(TopicTable.class).where(Condition.prop("type").eq(Integer.valueOf(typeValue)), Condition.prop("topic").eq(topicName), Condition.prop("family_id").eq(familyId), Condition.prop("lang").eq(Config.getLanguage())).first();
        if (cachedRow != null) {
            // Cached topics stay valid for one hour, or indefinitely while offline
            Calendar cachedCal = Utils.calendarFromSeconds(cachedRow.getTimestamp());
            cachedCal.add(Calendar.SECOND, 3600);
            boolean expired = Calendar.getInstance().after(cachedCal);
            boolean offline = !Utils.isNetworkAvailable();
            // While offline an expired row is still served; if it fails to parse, the network is
            // tried instead.
            if (offline || !expired) {
                try {
                    response = App.getGson().fromJson(cachedRow.getJsonData(), TopicResponse.class);
                } catch (JsonSyntaxException e) {
                    response = null;
                }
                if (response != null) {
                    return processResponse(response, topicName);
                }
            }
        }
        Http$Request request = Http.request();
        Map<String, String> queryParameters = new HashMap();
        // The topic name is always sent as tp, and an explicit link adds cat=list.
        queryParameters.put("tp", topicName);
        if (topicUri != null) {
            queryParameters.put("cat", "list");
            url = topicUri;
        } else if (this.type == 1) {
            url = LinksBackend.getLink("topic_overview.section." + this.sectionId);
        } else if (this.type == 2) {
            url = LinksBackend.getLink("topic_overview.gallery." + this.familyId);
        } else {
            url = "";
        }
        // Thumbnail sizes follow the section when one is set, else the family; with neither, no
        // size parameters are added.
        if (this.sectionId != null) {
            Thumb.putOverflowCardThumbSizes(this.sectionId, queryParameters);
        } else if (this.familyId != null) {
            Thumb.putCardThumbSizesAlt(this.familyId, queryParameters);
        }
        String topicUrl = LinksBackend.buildUrl(url, queryParameters);
        result = request.url(topicUrl).cacheKey(cacheKey()).execute();
        if (result.isSuccess()) {
            String responseRaw = (String) result.data;
            try {
                response = App.getGson().fromJson(responseRaw, TopicResponse.class);
            } catch (JsonSyntaxException e) {
                response = null;
            }
            if (response == null) {
                result = new Result(mobile9.core.Error.DATA);
            } else if (response.status.equals("ok")) {
                if (cachedRow == null) {
                    cachedRow = new TopicTable();
                    cachedRow.setType(typeValue);
                    cachedRow.setTopic(topicName);
                    cachedRow.setFamilyId(familyId);
                    cachedRow.setLang(Config.getLanguage());
                }
                cachedRow.setJsonData(responseRaw);
                cachedRow.setTimestamp(Utils.nowSeconds());
                cachedRow.save();
                return processResponse(response, topicName);
            } else if (response.messages.length > 0) {
                result = new Result(mobile9.core.Error.CUSTOM);
                result.message = response.messages[0];
            } else {
                result = new Result(mobile9.core.Error.DATA);
            }
        }
        return result;
    }

    private Result processResponse(TopicResponse response, String topic) {
        // A topic with no files is still returned; it is only logged as an analytics event.
        if (response.topic.files == null || response.topic.files.length == 0) {
            Analytics.logEvent("topic_overview", "no_file", "family=" + this.familyId + ", section=" + this.sectionId + ", topic=" + topic);
        }
        // The family pass over topic files runs only when the topic has a non-empty family and at
        // least one file.
        if (!(response.topic.family == null || response.topic.family.isEmpty() || response.topic.files == null || response.topic.files.length <= 0)) {
            for (File file : response.topic.files) {
                if (file.family == null || file.family.isEmpty()) {
                    file.family = response.topic.family;
                }
            }
            // Files whose family differs from the first file's are marked with that family
            String family = null;
            // Example: files of the families wallpapers, wallpapers and ringtones leave the first
            // two alone and give the third the cardFamily wallpapers; the topic family becomes
            // wallpapers.
            for (File file : response.topic.files) {
                if (family == null) {
                    family = file.family;
                } else if (!file.family.equals(family)) {
                    file.cardFamily = family;
                }
            }
            if (family != null) {
                response.topic.family = family;
            }
        }
        if (response.collections != null && response.collections.length > 0) {
            for (GalleryCollection collection : response.collections) {
                // Collection files inherit the collection family only when it is non-empty, but
                // the card-family pass below runs for every collection.
                if (!(collection.family == null || collection.family.isEmpty())) {
                    for (File file : collection.files) {
                        if (file.family == null || file.family.isEmpty()) {
                            file.family = collection.family;
                        }
                    }
                }
                String family = null;
                for (File file : collection.files) {
                    // The reference family is the first non-null one found, and comparing from it
                    // does not fail on files whose family is null.
                    if (family == null) {
                        family = file.family;
                    } else if (!family.equals(file.family)) {
                        file.cardFamily = family;
                    }
                }
                if (family != null) {
                    // The collection family is overwritten with that reference family whenever one
                    // was found.
                    collection.family = family;
                }
            }
        }
        return new Result(null, response);
    }

    /**
     * Used as the Http cache key; the topic name is not part of it.
     */
    public final String cacheKey() {
        return String.format("topic_backend.%s.%s.%s", this.familyId, this.sectionId, Integer.valueOf(this.type));
    }
}
