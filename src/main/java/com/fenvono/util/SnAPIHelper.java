/*
 * Holds ten share-text slots (messages, icons, store links and hashtags for FB, VK and TW), each
 * backed by a default set through the setDefault methods. load posts the parameters plus a version
 * field to a fixed endpoint and fills the slots from a reply of exactly ten '|'-separated fields;
 * any other reply or an error copies the defaults instead. The getters and make methods read
 * whatever the last completed load produced, so defaults must be set before it completes.
 */
package com.fenvono.util;

import android.content.Context;

import com.fenvono.adsapi.InetConnection;
import com.fenvono.adsapi.newCurl;

public class SnAPIHelper {

    private final int API_VERSION = 1;
    private final int ARRAY_COUNT = 10;
    private String postParams;
    private String userAgent;
    private Context ctx;
    /**
     * Index meaning is fixed by the setter and getter pairs: 0–2 messages, 3–4 icons, 5–6 It and
     * Gp links, 7–9 tags.
     */
    private String[] strings;
    private String[] defStrings;
    /**
     * Becomes true only when the server reply had the right shape; falling back to defaults leaves
     * it false.
     */
    boolean loaded;

    public SnAPIHelper(Context context, String post_params, String userAgent) {
        postParams = post_params;
        this.userAgent = userAgent;
        ctx = context;
        loaded = false;
        // Filling both arrays with empty strings means getters and the isEmpty checks in the make
        // methods see no null before load runs or defaults are set.
        strings = new String[ARRAY_COUNT];
        defStrings = new String[ARRAY_COUNT];
        for(int i = 0;i<ARRAY_COUNT;i++){
            strings[i] = "";
            defStrings[i] = "";
        }
    }

    public void setPostParams(String params) {
        postParams = params;
    }

    public void setUserAgent(String ua) {
        userAgent = ua;
    }

    public void setDefaultMessageFB(String message) {
        defStrings[0] = message;
    }

    public void setDefaultMessageVK(String message) {
        defStrings[1] = message;
    }

    public void setDefaultMessageTW(String message) {
        defStrings[2] = message;
    }

    public void setDefaultIcon(String icon_link) {
        defStrings[3] = icon_link;
    }

    public void setDefaultIconVK(String icon_link) {
        defStrings[4] = icon_link;
    }

    public void setDefaultItLink(String app_it_link) {
        defStrings[5] = app_it_link;
    }

    public void setDefaultGpLink(String app_gp_link) {
        defStrings[6] = app_gp_link;
    }

    public void setDefaultTagsFB(String hashtags) {
        defStrings[7] = hashtags;
    }

    public void setDefaultTagsVK(String hashtags) {
        defStrings[8] = hashtags;
    }

    public void setDefaultTagsTW(String hashtags) {
        defStrings[9] = hashtags;
    }

    public String getMessageFB() {
        return strings[0];
    }

    public String getMessageVK() {
        return strings[1];
    }

    public String getMessageTW() {
        return strings[2];
    }

    public String getIcon() {
        return strings[3];
    }

    public String getIconVK() {
        return strings[4];
    }

    public String getItLink() {
        return strings[5];
    }

    public String getGpLink() {
        return strings[6];
    }
    public String getTagsFB() {
        return strings[7];
    }

    public String getTagsVK() {
        return strings[8];
    }

    public String getTagsTW() {
        return strings[9];
    }

    public boolean isLoaded(){return loaded;}

    private void loadDefault(){
        // The clone means later setDefault calls don't change the live values; a shallow copy is
        // enough since the elements are immutable strings.
        strings = defStrings.clone();
        loaded = false;
    }

    public void load(final SnAPIHelperListener lst) {
        // For postParams "a=1" this sends "a=1&snapihelper_version=1".
        final String params = postParams + ("&snapihelper_version="+API_VERSION);
        InetConnection.postToServer(ctx, "https://api.appstudio.example/server/android/snapi.php", new newCurl.CurlListener() {

            @Override
            public void onSuccess(String data) {
                // Response is a '|'-separated list; "x" means keep the default value
                String[] temp = data.split("\\|");
                // split drops trailing empty fields, so a reply ending in "||" yields fewer than
                // ten parts and falls back to defaults, as does one with extra fields.
                if(temp!= null && temp.length == ARRAY_COUNT) {
                    for(int i = 0; i < ARRAY_COUNT; i++) {
                        if(!temp[i].equals("x")){
                            // The regex matches a literal backslash followed by n, turning that
                            // two-character escape from the server into a real newline.
                            strings[i] = temp[i].replaceAll("\\\\n", "\n");
                        }
                        else {
                            strings[i] = defStrings[i];
                        }
                    }
                    loaded = true;
                }
                else {
                    loadDefault();
                }
                // The listener runs on every outcome, so callers should use isLoaded to tell
                // server data from defaults.
                if (lst != null) lst.onLoadFinished();
            }

            @Override
            public void onError(String error) {
                loadDefault();
                if (lst != null) lst.onLoadFinished();
            }
        }, params, userAgent);
    }

    public String makeMessageFB(boolean withTags){
        String message = getMessageFB();
        // With message "Play", Gp link "g", no It link, tags "#t" and withTags true, this yields
        // "Play\n\nGoogle Play: g\n#t".
        message += "\n";
        if(!getGpLink().isEmpty()) message += ("\nGoogle Play: " + getGpLink());
        if(!getItLink().isEmpty()) message += ("\niTunes: " + getItLink());
        if(withTags && !getTagsFB().isEmpty()) message += ("\n" + getTagsFB());
        return message;
    }

    public String makeMessageVK(boolean withTags){
        String message = getMessageVK();
        message += "\n";
        if(!getGpLink().isEmpty()) message += ("\nGoogle Play: " + getGpLink());
        if(!getItLink().isEmpty()) message += ("\niTunes: " + getItLink());
        if(withTags && !getTagsVK().isEmpty()) message += ("\n" + getTagsVK());
        return message;
    }

    /**
     * Unlike the other two, this adds no blank line and no store links.
     */
    public String makeMessageTW(boolean withTags){
        String message = getMessageTW();
        if(withTags && !getTagsTW().isEmpty()) message += ("\n" + getTagsTW());
        return message;
    }
    public interface SnAPIHelperListener {
        public void onLoadFinished();
    }
}
