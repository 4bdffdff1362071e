/*
 * Wraps VK, Facebook and Twitter calls behind two listener interfaces, one delivering result text
 * and one delivering Facebook graph objects. A VK method called before a token exists stores its
 * kind and arguments in fields and calls VKSdk.authorize. The sdkListener then replays that
 * request when a token is received or accepted. Facebook methods use the active Session; when none
 * exists, or a request fails with certain error codes, they open a fresh session through FaceBook
 * and then call themselves again. Twitter sharing is handed to a new TwitterApp for each call. The
 * Context must be an Activity, because several methods cast it.
 */
package com.fenvono.snapinew;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.fenvono.adsapi.DownloadImageTask;
import com.fenvono.json.JSON;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCaptchaDialog;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKPhoto;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;

import java.util.Arrays;
import java.util.Collection;

/**
 * The constructor must receive an Activity as its Context, because getActivity, showProgress,
 * hideProgress and the Facebook dialogs all cast the stored context to Activity. Only one deferred
 * VK request can wait at a time, because each one overwrites the shared fields.
 */
public class SnAPI {
    /**
     * Progress dialog built once in the constructor and reused by every showProgress and
     * hideProgress call.
     */
    private ProgressDialog status;
    /**
     * Starts false in the constructor and becomes true only in the two token callbacks of
     * sdkListener. No other code shown sets it back to false.
     */
    private boolean VkAuth;
    /**
     * Makes FaceBook's status callback ask for publish permission only once. It is set when
     * publish_actions is requested, and cleared when the callback comes back opened but still
     * without that permission.
     */
    private boolean FbAuth;
    private Context context;
    /**
     * Listener of the VK request that is waiting for authorization; sdkListener replays the
     * request with it. Each new deferred call overwrites it.
     */
    private SnApiListener VkCall;
    /**
     * Callback of the most recent shareTW call, kept so getTwCallback can return it after the
     * TwitterApp finishes.
     */
    private SnApiListener TwCall;
    /**
     * User id kept for a deferred getUserVK, read only when VkType is TYPE3.
     */
    private String VkUID;
    /**
     * Kind of the deferred VK request. It is null before any deferral and after a token callback
     * has replayed the request.
     */
    private TypeVK VkType;
    private final String VK_APP_ID;
    private final String FB_APP_ID;
    private final String TW_APP_CONSUMER;
    private final String TW_APP_SECRET;
    private TwitterApp mTwitter;
    private boolean debug = false;
    /**
     * Page size sent as count to VK friends.get and as limit to Facebook /me/friends, so each
     * friends call returns at most 100 entries.
     */
    private final String limit = "100";
    /**
     * Scopes requested on every VKSdk.authorize call in this class, including the re-authorization
     * on token expiry.
     */
    private final String[] VK_SCOPE = new String[]{"wall","photos"};
    public static final String LOGTAG = "SNAPI";
    /**
     * Shared-preferences key used both to load the stored VK token at initialization and to save
     * each new token, so the two must stay equal.
     */
    private String sTokenKey = "VK_ACCESS_TOKEN";
    /**
     * Arguments of a deferred wall post: slot 0 message, 1 url, 2 picture string (TYPE4 only), 3
     * target owner. Slot 2 is left unchanged by the bitmap variant.
     */
    private String[] tempVK = new String[4];
    /**
     * vkPic flag of a deferred TYPE4 post, passed back unchanged on replay.
     */
    private boolean tempVKPic;
    /**
     * Bitmap of a deferred TYPE5 post. The replay passes it to uploadPic, which recycles it after
     * a successful upload.
     */
    private Bitmap tempVKBitmap;

    /**
     * Stores app ids and Twitter credentials, initializes the VK SDK and prepares the progress
     * dialog. Any VK token found in shared preferences is handed to the SDK.
     */
    public SnAPI(Context context, String vkID, String fbID, String twConsumer, String twSecret){
        this.context = context;
        this.VK_APP_ID = vkID;
        this.FB_APP_ID = fbID;
        this.TW_APP_CONSUMER = twConsumer;
        this.TW_APP_SECRET = twSecret;
        // VkAuth starts false even when a stored token was just loaded. So the first VK call in
        // each instance goes through VKSdk.authorize and reaches the real request through the
        // sdkListener replay.
        this.setVkAuth(false);
        this.FbAuth = false;
        // sdkListener is a field initializer, so it already exists when the constructor body
        // passes it here.
        VKSdk.initialize(sdkListener,vkID,VKAccessToken.tokenFromSharedPreferences(getContext(),sTokenKey));
        status = new ProgressDialog(context);
        // The no-title feature is requested before the dialog is ever shown, as Android requires
        // for window features.
        status.requestWindowFeature(Window.FEATURE_NO_TITLE);
        status.setMessage(context.getResources().getString(R.string.wait));
    }

    /**
     * Creates a new TwitterApp for every share, passing this instance and the bitmap. It posts
     * right away when hasAccessToken reports true, and otherwise starts authorize instead.
     */
    public void shareTW(final SnApiListener callback, final String msg, final String url, final Bitmap bmap){
        TwCall = callback;

        mTwitter = new TwitterApp(SnAPI.this,msg,url,bmap);
        if (mTwitter.hasAccessToken()) {
            mTwitter.postToTwitterBitmap();
        } else {
            mTwitter.authorize();
        }
    }
    /**
     * Same flow as the bitmap variant, but the image is given as a string. msg must not be null,
     * because its length is logged before anything else runs.
     */
    public void shareTW(final SnApiListener callback, final String msg, final String url, final String bmapUrl){
        TwCall = callback;
        Log.d(LOGTAG, "msgLength: " + msg.length());

        mTwitter = new TwitterApp(SnAPI.this,msg,url,bmapUrl);
        if (mTwitter.hasAccessToken()) {
            mTwitter.postToTwitter();
        } else {
            mTwitter.authorize();
        }
    }

    /**
     * Without VK authorization, records TYPE1 and the callback, then authorizes; sdkListener calls
     * this method again once a token arrives. With authorization, requests the current user with
     * the photo_50 field and passes the whole response JSON as text to callback.
     */
    public void getMeVK(final SnApiListener callback) {
        if(!getVkAuth()){
            VkType = TypeVK.TYPE1;
            VkCall = callback;
            VKSdk.authorize(VK_SCOPE);
        }else{
            VKRequest request = VKApi.users().get(VKParameters.from("fields","photo_50"));
            // Lets the VK SDK make up to 10 attempts before onError is reported. Every VK read and
            // wall post in this class uses the same count.
            request.attempts = 10;
            request.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    callback.onSuccess(response.json.toString());
                }
                @Override
                public void onError(VKError error) {
                    callback.onError();
                }
            });
        }
    }

    /**
     * Same deferral as getMeVK, but it records TYPE3 and stores uid in VkUID so the replay can
     * pass the id back. The authorized request adds user_id to the users.get parameters.
     */
    public void getUserVK(final SnApiListener callback, final String uid) {
        if(!getVkAuth()){
            VkType = TypeVK.TYPE3;
            VkUID = uid;
            VkCall = callback;
            VKSdk.authorize(VK_SCOPE);
        }else{
            VKRequest request = VKApi.users().get(VKParameters.from("fields","photo_50","user_id",uid));
            request.attempts = 10;
            request.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    callback.onSuccess(response.json.toString());
                }
                @Override
                public void onError(VKError error) {
                    callback.onError();
                }
            });
        }
    }

    /**
     * Deferral records TYPE2. Once authorized, friends.get is called ordered by hints, with
     * photo_50, the count from limit and nominative names. Only the value under the response key
     * is passed on, not the whole envelope that getMeVK returns.
     */
    public void getFriendsVK(final SnApiListener callback) {
        if(!getVkAuth()){
            VkType = TypeVK.TYPE2;
            VkCall = callback;
            VKSdk.authorize(VK_SCOPE);
        }else{
            VKRequest request = new VKRequest("friends.get", VKParameters.from("order","hints","fields","photo_50","count",limit,"name_case","Nom"));
            request.attempts = 10;
            request.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    JSON jSon = new JSON(response.json.toString());
                    jSon.getString("response", new JSON.JSONCallback() {
                        @Override
                        public void onSuccess(String result) {
                            // callback is checked for null only on this success path; the VK error
                            // path calls it directly.
                            if(callback!=null) callback.onSuccess(result);
                        }
                        @Override
                        public void onError(String e) {

                        }
                    });
                }
                @Override
                public void onError(VKError error) {
                    callback.onError();
                }
            });
        }
    }

    /**
     * Bitmap variant of the wall post. If unauthorized, it stores msg, url and to in slots 0, 1
     * and 3 plus the bitmap and records TYPE5. Otherwise it uploads the bitmap through uploadPic,
     * which then posts.
     */
    public void postToWallVK(final SnApiListener callback, final String msg, final String url, final String to, final Bitmap bmp) {
        if (!getVkAuth()) {
            VkType = TypeVK.TYPE5;
            tempVK[0] = msg;
            tempVK[1] = url;
            tempVK[3] = to;
            tempVKBitmap = bmp;

            VkCall = callback;
            VKSdk.authorize(VK_SCOPE);
        } else {
            uploadPic(callback,bmp,msg,url,to);
        }
    }

    /**
     * String-picture variant. When vkPic is true, pic is taken as the owner and photo id of an
     * existing VK photo and is attached directly. When it is false, pic is downloaded and uploaded
     * first. An unauthorized call stores all arguments and records TYPE4.
     */
    public void postToWallVK(final SnApiListener callback, final String msg, final String url, final String pic, final String to, final boolean vkPic) {
        if(!getVkAuth()){
            VkType = TypeVK.TYPE4;
            tempVK[0] = msg;
            tempVK[1] = url;
            tempVK[2] = pic;
            tempVK[3] = to;
            tempVKPic = vkPic;

            VkCall = callback;
            VKSdk.authorize(VK_SCOPE);
        }else{
            if(vkPic) {
                // Builds the attachments value as the photo reference and the link joined by a
                // comma. For example, pic "1_2" and url "U" give "photo1_2,U".
                postToVKWall(callback,msg,"photo"+pic+","+url,to);
            }else{
                // If the download yields no bitmap, the post still goes out with only url as its
                // attachment. Otherwise the downloaded bitmap goes through uploadPic, like the
                // bitmap variant.
                DownloadImageTask dit = new DownloadImageTask(new DownloadImageTask.DIT() {
                    @Override
                    public void getBitmap(Bitmap result) {
                        if (result == null) {
                            if (debug) Log.d(LOGTAG, "DownloadImageTask: result==null");
                            postToVKWall(callback, msg, url, to);
                        } else {
                            if (debug) Log.d(LOGTAG, "DownloadImageTask: result!=null");
                            uploadPic(callback, result, msg, url, to);
                        }
                    }
                });
                dit.execute(pic);
            }
        }
    }
    /**
     * Uploads image as a JPEG at quality 0.9 to the VK wall photo server. It then posts msg with
     * the new photo and url attached. If the upload fails, it falls back to posting with url
     * alone, so the wall post is still attempted.
     */
    private void uploadPic(final SnApiListener callback,final Bitmap image, final String msg, final String url, final String to){
        VKRequest request = VKApi.uploadWallPhotoRequest(new VKUploadImage(image, VKImageParameters.jpgImage(0.9f)), 0L, 0);
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(final VKResponse response) {
                if(debug) Log.d(LOGTAG, "uploadPic response: " + response.json.toString());
                // The caller's bitmap is recycled once the upload succeeds, so the caller must not
                // draw it afterwards. On the error path it is not recycled.
                image.recycle();
                // Only the first uploaded photo is used. Its owner and id build the attachment:
                // owner 5, id 7 and url U give "photo5_7,U".
                VKPhotoArray array = (VKPhotoArray) response.parsedModel;
                VKPhoto photoModel = array.get(0);
                if(debug) Log.d(LOGTAG, "uploadPic response2: " + String.format("photo%s_%s,%s", photoModel.owner_id, photoModel.id,url));
                postToVKWall(callback,msg,String.format("photo%s_%s,%s", photoModel.owner_id, photoModel.id,url),to);
            }
            @Override
            public void onError(VKError error) {
                if(debug) Log.d(LOGTAG, "uploadPic error: " + error.apiError.errorMessage);
                postToVKWall(callback,msg,url,to);
            }
        });
    }
    /**
     * Posts msg to a VK wall and reports success with an empty string. When to is null, owner_id
     * is left out of the request. When msg is null, no request is sent and neither callback method
     * runs.
     */
    private void postToVKWall(final SnApiListener callback, final String msg, final String url, final String to){
        if(msg!=null) {
            VKRequest request;
            if(to==null){
                request = VKApi.wall().post(VKParameters.from("message",msg,"attachments",url));
            }else{
                request = VKApi.wall().post(VKParameters.from("message",msg,"attachments",url,"owner_id",to));
            }
            request.attempts = 10;
            request.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    if(debug) Log.d(LOGTAG, "VKResponse: " + response.json.toString());
                    callback.onSuccess("");
                }
                @Override
                public void onError(VKError error) {
                    if(debug) Log.d(LOGTAG, "errorReason: " +error.errorReason);
                    if(debug) Log.d(LOGTAG, "errorCode: " +error.errorCode);
                    callback.onError();
                }
            });
        }
    }

    private void setVkAuth(boolean vkAuth) {
        VkAuth = vkAuth;
    }

    /**
     * VK SDK event handler passed to VKSdk.initialize in the constructor. Its token callbacks are
     * what finish a request deferred by authorization.
     */
    private VKSdkListener sdkListener = new VKSdkListener() {
        @Override
        public void onCaptchaError(VKError captchaError) {
            // Shows the SDK's captcha dialog for the failing request.
            new VKCaptchaDialog(captchaError).show();
        }

        @Override
        public void onTokenExpired(VKAccessToken expiredToken) {
            if(debug) Log.d(LOGTAG, "onTokenExpired");
            // Re-authorizes with the same scopes. VkType and the stored arguments are left
            // untouched, so a request still pending is replayed when the new token arrives.
            VKSdk.authorize(VK_SCOPE);
        }

        @Override
        public void onAccessDenied(VKError authorizationError) {
            if(debug) Log.d(LOGTAG, "onAccessDenied: " + authorizationError.errorMessage);
            VkCall.onError();
            new AlertDialog.Builder(context)
                    .setMessage(authorizationError.errorMessage)
                    .show();
        }

        @Override
        public void onReceiveNewToken(VKAccessToken newToken) {
            // Saves the token under sTokenKey so the next SnAPI instance passes it to
            // VKSdk.initialize.
            newToken.saveTokenToSharedPreferences(getContext(),sTokenKey);
            if(debug) Log.d(LOGTAG, "onReceiveNewToken");
            setVkAuth(true);

            // Replays the VK request that was deferred by authorization, once. VkAuth is already
            // true here, so each call takes its authorized branch instead of calling
            // VKSdk.authorize again.
            if (VkType == TypeVK.TYPE1) {
                getMeVK(VkCall);
            } else if (VkType == TypeVK.TYPE2) {
                getFriendsVK(VkCall);
            } else if (VkType == TypeVK.TYPE3) {
                getUserVK(VkCall,VkUID);
            } else if (VkType == TypeVK.TYPE4) {
                postToWallVK(VkCall, tempVK[0], tempVK[1], tempVK[2], tempVK[3],tempVKPic);
            } else if (VkType == TypeVK.TYPE5) {
                postToWallVK(VkCall, tempVK[0], tempVK[1], tempVK[3], tempVKBitmap);
            }
            // Cleared after the replay so a later token event does not run the same request again.
            // The replayed call takes its authorized branch, which does not set VkType.
            VkType = null;
        }

        @Override
        public void onAcceptUserToken(VKAccessToken token) {
            if(debug) Log.d(LOGTAG, "onAcceptUserToken");
            setVkAuth(true);

            if (VkType == TypeVK.TYPE1) {
                getMeVK(VkCall);
            } else if (VkType == TypeVK.TYPE2) {
                getFriendsVK(VkCall);
            } else if (VkType == TypeVK.TYPE3) {
                getUserVK(VkCall,VkUID);
            } else if (VkType == TypeVK.TYPE4) {
                postToWallVK(VkCall, tempVK[0], tempVK[1], tempVK[2], tempVK[3],tempVKPic);
            } else if (VkType == TypeVK.TYPE5) {
                postToWallVK(VkCall, tempVK[0], tempVK[1], tempVK[3], tempVKBitmap);
            }
            VkType = null;
        }
    };

    /**
     * Callback that returns the result of a request.
     */
    public interface SnApiListener {
        /**
         * For VK reads the result is response JSON text; for wall posts, Facebook session opening
         * and the Facebook post methods it is an empty string.
         */
        public void onSuccess(final String result);
        public void onError();
    }

    /**
     * Listener for Facebook Graph reads, which deliver the response's graph object instead of
     * text.
     */
    public interface SnApiFBListener{
        public void onSuccess(final GraphObject result);
        public void onError();
    }

    // VK request to resume once a token is received
    private enum TypeVK {
        /**
         * Dispatch in sdkListener: TYPE1 replays getMeVK, TYPE2 getFriendsVK, TYPE3 getUserVK,
         * TYPE4 the picture-string postToWallVK, TYPE5 the bitmap postToWallVK.
         */
        TYPE1,
        TYPE2,
        TYPE3,
        TYPE4,
        TYPE5
    }

    /**
     * Opens a Facebook session for reading with the email permission, then asks for
     * publish_actions inside the status callback. The same callback receives the result of that
     * second request because it registers itself. Success is reported once publish permission is
     * present, or when the session reports a token update.
     */
    public void FaceBook(final SnApiListener callback){
        Session.StatusCallback FBSdkListener = new Session.StatusCallback() {
            @Override
            public void call(final Session session, SessionState state, Exception exception) {
                if(debug) Log.d(LOGTAG, "FBSdkListener: PERMISSIONS="+state);
                if(debug) Log.d(LOGTAG, "FBSdkListener2: PERMISSIONS="+session.getPermissions());
                if (state == SessionState.OPENED) {
                    // publish_actions is checked on the active session, which is the one set up
                    // and opened below.
                    if (hasPublishPermission()) {
                        if(debug) Log.d(LOGTAG, "session hasPublishPermission");
                        callback.onSuccess("");
                    } else {
                        if (session.isOpened() && !FbAuth) {
                            if(debug) Log.d(LOGTAG, "session.isOpened() requesting new permissions");
                            // Publish permission is requested separately from the read-only open,
                            // and FbAuth marks that this step has happened. If the callback comes
                            // back opened without the permission, the else branch resets FbAuth
                            // and reports failure instead of asking again.
                            Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(getActivity(), "publish_actions");
                            FbAuth = true;
                            request.setCallback(this);
                            session.requestNewPublishPermissions(request);
                        } else {
                            FbAuth = false;
                            callback.onError();
                        }
                    }
                }else if(state == SessionState.OPENED_TOKEN_UPDATED){
                    // A token update counts as success without checking publish_actions again.
                    callback.onSuccess("");
                }else if(state == SessionState.CLOSED_LOGIN_FAILED){
                    // Clears the stored token after a failed login, so the next session starts
                    // without it.
                    session.closeAndClearTokenInformation();
                    callback.onError();
                }else if(state == SessionState.CLOSED){
                    // A closed state only closes the session; neither callback method is invoked.
                    session.close();
                }
            }
        };

        Session session = Session.getActiveSession();
        // Every caller in this class clears the active session just before calling FaceBook, so
        // they always reach the else branch that builds and opens a new session. With an existing
        // active session, this method only logs.
        if (session != null) {
            if(debug) Log.d(LOGTAG, "openSession!=null");
        } else {
            if(debug) Log.d(LOGTAG, "openSession==null");
            if (session == null || session.getState().isClosed()) {
                Session ses = new Session.Builder(context).setApplicationId(FB_APP_ID).build();
                Session.setActiveSession(ses);
                session = ses;
            }

            if (!session.isOpened()) {
                if(debug) Log.d(LOGTAG, "openSession==.isOpened()");
                Session.OpenRequest openRequest = new Session.OpenRequest(getActivity());
                if (openRequest != null) {
                    openRequest.setDefaultAudience(SessionDefaultAudience.EVERYONE);
                    openRequest.setPermissions(Arrays.asList("email"));
                    // SSO_WITH_FALLBACK allows single sign-on login first and a fallback login
                    // flow if it is not available.
                    openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
                    openRequest.setCallback(FBSdkListener);
                    session.openForRead(openRequest);
                }
            }
        }
    }

    private boolean hasPublishPermission() {
        Session session = Session.getActiveSession();
        return session != null && session.getPermissions().contains("publish_actions");
    }

    /**
     * Reads id and square picture for uid. For error codes 190, -1 and 200 it drops the active
     * session, reopens one through FaceBook and calls itself again with the same arguments. Other
     * errors go straight to onError. With no session it opens one first and then retries.
     */
    public void getUserFB(final SnApiFBListener callback, final String uid){
        Session session = Session.getActiveSession();
        if (session != null) {
            Bundle params = new Bundle();
            params.putString("fields", "id,picture.type(square)");

            Request request = new Request(session, "/"+uid, params, HttpMethod.GET, new Request.Callback() {
                public void onCompleted(final Response response) {
                    final FacebookRequestError error = response.getError();
                    if(error!=null) {
                        // Only these codes trigger a reopen and retry; getMeFB and getFriendsFB
                        // use the same set.
                        if (error.getErrorCode()==190 || error.getErrorCode()==-1 || error.getErrorCode()==200) {
                            Session.setActiveSession(null);
                            FaceBook(new SnApiListener() {
                                @Override
                                public void onSuccess(String result) {
                                    getUserFB(callback, uid);
                                }

                                @Override
                                public void onError() {
                                    callback.onError();
                                }
                            });
                        } else {
                            callback.onError();
                        }
                    }else {
                        callback.onSuccess(response.getGraphObject());
                    }
                }
            });

            request.executeAsync();
        }else{
            Session.setActiveSession(null);
            FaceBook(new SnApiListener() {
                @Override
                public void onSuccess(String result) {
                    getUserFB(callback, uid);
                }

                @Override
                public void onError() {
                    callback.onError();
                }
            });
        }
    }

    /**
     * Same flow as getUserFB, but for the /me node and with the same id and square picture fields.
     * On success the graph object is passed to lst.
     */
    public void getMeFB(final SnApiFBListener lst){
        Session session = Session.getActiveSession();
        if (session != null) {
            Bundle params = new Bundle();
            params.putString("fields", "id,picture.type(square)");

            Request request = new Request(session, "/me", params, HttpMethod.GET, new Request.Callback() {
                public void onCompleted(final Response response) {
                    final FacebookRequestError error = response.getError();
                    if(error!=null) {
                        if (error.getErrorCode()==190 || error.getErrorCode()==-1 || error.getErrorCode()==200) {
                            Session.setActiveSession(null);
                            FaceBook(new SnApiListener() {
                                @Override
                                public void onSuccess(String result) {
                                    getMeFB(lst);
                                }

                                @Override
                                public void onError() {
                                    lst.onError();
                                }
                            });
                        } else {
                            lst.onError();
                        }
                    }else {
                        lst.onSuccess(response.getGraphObject());
                    }
                }
            });

            request.executeAsync();
        }else{
            Session.setActiveSession(null);
            FaceBook(new SnApiListener() {
                @Override
                public void onSuccess(String result) {
                    getMeFB(lst);
                }

                @Override
                public void onError() {
                    lst.onError();
                }
            });
        }
    }

    /**
     * Reads up to limit friends with name and square picture from /me/friends. It reopens and
     * retries on the same error codes as the other Facebook reads.
     */
    public void getFriendsFB(final SnApiFBListener lst){
        Session session = Session.getActiveSession();
        if (session != null) {
            Bundle params = new Bundle();
            params.putString("fields", "picture.type(square),name");
            params.putString("limit", limit);

            Request request = new Request(session, "/me/friends", params, HttpMethod.GET, new Request.Callback() {
                public void onCompleted(final Response response) {
                    final FacebookRequestError error = response.getError();
                    if(error!=null) {
                        if (error.getErrorCode()==190 || error.getErrorCode()==-1 || error.getErrorCode()==200) {
                            Session.setActiveSession(null);
                            FaceBook(new SnApiListener() {
                                @Override
                                public void onSuccess(String result) {
                                    getFriendsFB(lst);
                                }

                                @Override
                                public void onError() {
                                    lst.onError();
                                }
                            });
                        } else {
                            lst.onError();
                        }
                    }else {
                        lst.onSuccess(response.getGraphObject());
                    }
                }
            });

            request.executeAsync();
        }else{
            Session.setActiveSession(null);
            FaceBook(new SnApiListener() {
                @Override
                public void onSuccess(String result) {
                    getFriendsFB(lst);
                }

                @Override
                public void onError() {
                    lst.onError();
                }
            });
        }
    }

    /**
     * With a target in to, shows a feed dialog so the user confirms the post; msg goes in as name.
     * Without a target, it posts directly to /me/feed with msg as message. In both cases link and
     * picture are added only when non-null, and a missing session is handled by opening one and
     * retrying.
     */
    public void postToWallFB(final SnApiListener lst, final String msg, final String url, final String pic, final String to){
        Session session = Session.getActiveSession();
        if (session != null) {
            Bundle postParams = new Bundle();
            if(url!=null) postParams.putString("link", url);
            if(pic!=null) postParams.putString("picture", pic);

            if(to!=null) {
                if (msg != null) postParams.putString("name", msg);
                postParams.putString("to",to);
                com.facebook.widget.WebDialog feedDialog = (
                        new com.facebook.widget.WebDialog.FeedDialogBuilder(getActivity(), Session.getActiveSession(),postParams))
                        .setOnCompleteListener(new com.facebook.widget.WebDialog.OnCompleteListener() {

                            @Override
                            public void onComplete(Bundle values, FacebookException error) {
                                if(debug && error != null) Log.d(LOGTAG,error.getMessage()+"");
                                // Success needs both no error and a post_id in the result; a
                                // dialog closed without posting returns no id.
                                if (error == null) {
                                    // When the story is posted, report success.
                                    final String postId = values.getString("post_id");
                                    if (postId != null) {
                                        lst.onSuccess("");
                                    } else {
                                        // User clicked the Cancel button
                                        lst.onError();
                                    }
                                } else if (error instanceof FacebookOperationCanceledException) {
                                    lst.onError();
                                } else {
                                    // Generic, ex: network error
                                    lst.onError();
                                }
                            }

                        }).build();
                feedDialog.show();
            }else {
                if (msg != null) postParams.putString("message", msg);
                Request request = new Request(session, "/me/feed", postParams, HttpMethod.POST, new Request.Callback() {
                    public void onCompleted(final Response response) {
                        final FacebookRequestError error = response.getError();
                        if (error != null) {
                            if(debug) Log.d(LOGTAG,error.getErrorMessage()+"");
                            // The direct post also reopens the session on 458, unlike the Facebook
                            // reads, before retrying the whole post.
                            if (error.getErrorCode() == 190 || error.getErrorCode() == -1 || error.getErrorCode() == 200 || error.getErrorCode() == 458) {
                                Session.setActiveSession(null);
                                FaceBook(new SnApiListener() {
                                    @Override
                                    public void onSuccess(String result) {
                                        postToWallFB(lst, msg, url, pic, to);
                                    }

                                    @Override
                                    public void onError() {
                                        lst.onError();
                                    }
                                });
                            } else {
                                lst.onError();
                            }
                        } else {
                            lst.onSuccess("");
                        }
                    }
                });
                request.executeAsync();
            }
        }else{
            Session.setActiveSession(null);
            FaceBook(new SnApiListener() {
                @Override
                public void onSuccess(String result) {
                    postToWallFB(lst, msg, url, pic,to);
                }

                @Override
                public void onError() {
                    lst.onError();
                }
            });
        }
    }

    /**
     * Uploads pic as a photo with optional message and link. It uses the same reopen-and-retry
     * path as the direct feed post, including code 458.
     */
    public void postToWallFBBitmap(final SnApiListener lst, final String msg, final String url, final Bitmap pic){
        Session session = Session.getActiveSession();
        if(session!=null){
            Request request = Request.newUploadPhotoRequest(Session.getActiveSession(), pic, new Request.Callback() {
                @Override
                public void onCompleted(final Response response) {
                    final FacebookRequestError error = response.getError();
                    if (error != null) {
                        if(debug) Log.d(LOGTAG,error.getErrorMessage()+"");
                        if (error.getErrorCode()==190 || error.getErrorCode()==-1 || error.getErrorCode()==200 || error.getErrorCode()==458) {
                            Session.setActiveSession(null);
                            FaceBook(new SnApiListener() {
                                @Override
                                public void onSuccess(String result) {
                                    postToWallFBBitmap(lst,msg, url, pic);
                                }

                                @Override
                                public void onError() {
                                    lst.onError();
                                }
                            });
                        } else {
                            lst.onError();
                        }
                    }else {
                        // Success is reported only when the upload response has an id.
                        final String photoId = (String) response.getGraphObject().getProperty("id");
                        if(photoId!=null) {
                            lst.onSuccess("");
                        }
                    }
                }
            });
            // message and link are added to the bundle taken from the upload request and set back
            // before executing, so they are sent together with the photo.
            Bundle parameters = request.getParameters();

            if(msg!=null) parameters.putString("message", msg);
            if(url!=null) parameters.putString("link", url);

            request.setParameters(parameters);
            request.executeAsync();
        }else{
            Session.setActiveSession(null);
            FaceBook(new SnApiListener() {
                @Override
                public void onSuccess(String result) {
                    postToWallFBBitmap(lst, msg, url,pic);
                }

                @Override
                public void onError() {
                    lst.onError();
                }
            });
        }
    }

    /**
     * Shows the shared progress dialog on the UI thread, so it may be called from any thread. It
     * does nothing once the Activity is finishing.
     */
    public void showProgress(){
        if(!((Activity)context).isFinishing()) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    status.show();
                }
            });
        }
    }

    /**
     * Dismisses the shared progress dialog on the UI thread, with the same check that the Activity
     * is not finishing.
     */
    public void hideProgress(){
        if(!((Activity)context).isFinishing()) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    status.dismiss();
                }
            });
        }
    }

    public Context getContext(){
        return context;
    }

    /**
     * True only after this instance has received or accepted a VK token through sdkListener.
     */
    public boolean getVkAuth(){
        return VkAuth;
    }

    public String getTwAppConsumer(){
        return TW_APP_CONSUMER;
    }

    public String getTwAppSecret(){
        return TW_APP_SECRET;
    }

    public SnApiListener getTwCallback(){
        return TwCall;
    }

    /**
     * Casts the stored context, so it throws ClassCastException if the instance was built with a
     * non-Activity Context.
     */
    public Activity getActivity(){
        return (Activity) context;
    }

    public boolean isDebug(){
        return debug;
    }

    /**
     * Enables the Log.d output that every debug check in this class guards.
     */
    public void setDebug(boolean debug){
        this.debug = debug;
    }

    /**
     * Returns false at the first subset element the superset does not contain, and true otherwise,
     * including for an empty subset. For example, ["a"] against ["a","b"] gives true, while ["c"]
     * gives false.
     */
    public static boolean isSubsetOf(Collection<String> subset, Collection<String> superset){
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }
}
