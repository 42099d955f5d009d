package mobile9.backend;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.google.gson.JsonSyntaxException;
import com.orm.query.Select;

import java.util.HashMap;
import java.util.Map;

import mobile9.backend.model.Member;
import mobile9.backend.model.MemberUploadsResponse;
import mobile9.backend.model.PremiumResponse;
import mobile9.backend.model.Response;
import mobile9.core.App;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.database.MemberTable;
import mobile9.fragment.MenuFragment;
import mobile9.util.Utils;

/**
 * The logged-in member and the premium status (0 none, 1 check in process, 2 premium), kept in
 * the one MemberTable row. The member session is the cookie of the login page.
 */
public class MemberBackend {
    private static MemberTable table;
    private static Member member;
    private static MemberBackend$Listener listener;

    private static synchronized MemberTable getTable() {
        if (table == null) {
            table = Select.from(MemberTable.class).first();
            if (table == null) {
                table = new MemberTable();
            } else if (table.getJsonData() != null) {
                try {
                    member = App.getGson().fromJson(table.getJsonData(), Member.class);
                } catch (JsonSyntaxException e) {
                    member = null;
                }
            }
        }
        return table;
    }

    public static synchronized Member getMember() {
        getTable();
        return member;
    }

    public static boolean isLoggedIn() {
        return getMember() != null;
    }

    /**
     * Null logs the member out. The listener hears of the change.
     */
    public static void setMember(Member newMember) {
        synchronized (MemberBackend.class) {
            MemberTable t = getTable();
            member = newMember;
            t.setMemberId(newMember != null ? newMember.id : 0);
            t.setJsonData(newMember != null ? App.getGson().toJson(newMember, Member.class) : null);
            // The server's word on premium holds, unless a check is in process.
            if (newMember == null || t.getPremiumStatus() != 1) {
                t.setPremiumStatus(newMember != null && newMember.is_premium ? 2 : 0);
            }
            t.setTimestamp(Utils.nowSeconds());
            t.save();
        }
        if (listener != null) {
            listener.onMemberChanged();
        }
    }

    public static synchronized int getPremiumStatus() {
        return getTable().getPremiumStatus();
    }

    private static void setPremiumStatus(int status) {
        synchronized (MemberBackend.class) {
            MemberTable t = getTable();
            if (t.getPremiumStatus() == status) {
                return;
            }
            t.setPremiumStatus(status);
            t.save();
        }
        if (listener != null) {
            listener.onMemberStatusChanged(isLoggedIn(), status == 2);
        }
    }

    /**
     * Marks the status as in process and asks the server in the background; the status then
     * becomes 2 (premium) or 0, or goes back to what it was when the server can't be reached.
     */
    public static void startPremiumCheck() {
        final int previous = getPremiumStatus();
        setPremiumStatus(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Result result = request("premium_status", null);
                PremiumResponse response = null;
                if (result.isSuccess()) {
                    try {
                        response = App.getGson().fromJson((String) result.data, PremiumResponse.class);
                    } catch (JsonSyntaxException e) {
                        response = null;
                    }
                }
                if (response == null || response.status == null || !response.status.equals("ok")) {
                    setPremiumStatus(previous == 1 ? 0 : previous);
                } else {
                    setPremiumStatus(response.success && response.premium_pass && !response.cancel ? 2 : 0);
                }
            }
        }).start();
    }

    /**
     * Asks the server who is logged in. Runs off the UI thread.
     */
    public static Result refresh() {
        Result result = request("member", null);
        if (result.isSuccess()) {
            MemberUploadsResponse response = null;
            try {
                response = App.getGson().fromJson((String) result.data, MemberUploadsResponse.class);
            } catch (JsonSyntaxException e) {
                response = null;
            }
            if (response == null || response.status == null || !response.status.equals("ok")) {
                return new Result(mobile9.core.Error.DATA);
            }
            setMember(response.member);
            result = new Result(null, response.member);
        }
        return result;
    }

    /**
     * Ends the session on the server, then forgets the member. Runs off the UI thread.
     */
    public static Result logout() {
        Result result = request("logout", null);
        if (result.isSuccess()) {
            Response response = null;
            try {
                response = App.getGson().fromJson((String) result.data, Response.class);
            } catch (JsonSyntaxException e) {
                response = null;
            }
            if (response == null || response.status == null || !response.status.equals("ok")) {
                return new Result(mobile9.core.Error.DATA);
            }
            setMember(null);
            result = new Result(null);
        }
        return result;
    }

    /**
     * GET of one of the member urls of the links document; DATA when the links have none.
     */
    private static Result request(String key, Map<String, String> params) {
        String url = LinksBackend.getUrl(key, params);
        if (url.isEmpty()) {
            return new Result(mobile9.core.Error.DATA);
        }
        return Http.request().url(url).execute();
    }

    public static boolean isPreferGooglePlay() {
        return PreferenceManager.getDefaultSharedPreferences(App.getAppContext())
                .getBoolean("prefer_google_play", false);
    }

    /**
     * Sends the preference to the server in the background; the fragment gets (sent, value) on
     * the UI thread and the preference is kept only when it was sent.
     */
    public static void updateGooglePlay(final Activity activity, final boolean on, final MenuFragment fragment) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("on", on ? "1" : "0");
                Result result = request("prefer_google_play", params);
                final boolean sent = result.isSuccess();
                if (sent) {
                    PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).edit()
                            .putBoolean("prefer_google_play", on).apply();
                }
                if (activity != null && fragment != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragment.onUpdateChecked(sent, on);
                        }
                    });
                }
            }
        }).start();
    }

    public static void setListener(MemberBackend$Listener l) {
        listener = l;
    }

    public static boolean hasListener() {
        return listener != null;
    }
}
