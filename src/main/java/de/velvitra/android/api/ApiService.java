/*
 * Declares the REST endpoints as a Retrofit interface and wraps each call in an Observable chain.
 * Each chain runs the request on the IO scheduler, validates the response there and delivers
 * results on the Android main thread. Most wrappers also narrow the response to the one field
 * callers need. Validation happens in doOnNext, so an exception thrown by the check reaches
 * subscribers as onError instead of as a value. Login also retries once against another server
 * when the first attempt reports an unknown user.
 */
package de.velvitra.android.api;

import android.util.Log;

import de.velvitra.android.api.model.BaseObject;
import de.velvitra.android.api.model.Comment;
import de.velvitra.android.api.model.Credentials;
import de.velvitra.android.api.model.Fax;
import de.velvitra.android.api.model.GenericObject;
import de.velvitra.android.api.model.PhoneNumberDetails;
import de.velvitra.android.api.model.SessionInfo;
import de.velvitra.android.api.model.Tag;
import de.velvitra.android.api.model.User;
import de.velvitra.android.api.model.requests.CreateFaxRequest;
import de.velvitra.android.api.model.requests.ModifyFaxRequest;
import de.velvitra.android.api.model.requests.ModifyPushConfigRequest;
import de.velvitra.android.api.model.requests.ModifyTagsRequest;
import de.velvitra.android.api.model.requests.ModifyUserRequest;
import de.velvitra.android.api.model.requests.SendFaxRequest;
import de.velvitra.android.api.model.responses.CommentsResponse;
import de.velvitra.android.api.model.responses.CreateFaxResponse;
import de.velvitra.android.api.model.responses.EventsResponse;
import de.velvitra.android.api.model.responses.FaxResponse;
import de.velvitra.android.api.model.responses.FaxSendResponse;
import de.velvitra.android.api.model.responses.LinksResponse;
import de.velvitra.android.api.model.responses.ObjectsResponse;
import de.velvitra.android.api.model.responses.PhoneNumbersResponse;
import de.velvitra.android.api.model.responses.PushConfigResponse;
import de.velvitra.android.api.model.responses.Response;
import de.velvitra.android.api.model.responses.TagsResponse;
import de.velvitra.android.api.model.responses.UserResponse;
import de.velvitra.android.session.ServiceManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import retrofit.Retrofit;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Service class that contains the REST-API stubs and methods for a fluent
 * API controller, based on Retrofit.
 */
public class ApiService {

    private static final String TAG = ApiService.class.getName();

    /**
     * Retrofit builds the implementation from these annotations. Raw calls through it get no
     * scheduling and no response checks.
     */
    public interface Api {
        /**
         * The events timeout is baked into the path's query string, because annotation values must
         * be compile-time constants.
         */
        int EVENTS_TIMEOUT = 50;

        @POST("/api/session")
        Observable<SessionInfo> authSession(@Body Credentials credentials);

        @GET("/api/session")
        Observable<SessionInfo> getSession();

        @DELETE("/api/session")
        Observable<Response> deleteSession();

        @GET("/api/user")
        Observable<UserResponse> getUser();

        @POST("/api/user")
        Observable<Response> changeUser(@Body ModifyUserRequest body);

        @GET("/api/push")
        Observable<PushConfigResponse> getPushConfig();

        @POST("/api/push")
        Observable<Response> changePushConfig(@Body ModifyPushConfigRequest body);

        @GET("/api/user/link")
        Observable<LinksResponse> getLinks();

        @GET("/api/phone")
        Observable<PhoneNumbersResponse> getPhoneNumbers();

        @GET("/api/tag")
        Observable<TagsResponse> getTags();

        @GET("/api/tag/{uuid}/object")
        Observable<ObjectsResponse> getObjectList(@Path("uuid") UUID uuid, @QueryMap Map<String, String> filterParams);

        @POST("/api/object/{uuid}/tag")
        Observable<Response> modifyTags(@Path("uuid") UUID objectUuid, @Body ModifyTagsRequest body);

        @GET("/api/object/{uuid}/comment")
        Observable<CommentsResponse> getComments(@Path("uuid") UUID objectUuid, @QueryMap Map<String, String> queryParams);

        @POST("/api/fax")
        Observable<CreateFaxResponse> createFax(@Body CreateFaxRequest body);

        @GET("/api/fax/{uuid}")
        Observable<FaxResponse> getFax(@Path("uuid") UUID uuid);

        @POST("/api/fax/{uuid}")
        Observable<Response> modifyFax(@Path("uuid") UUID uuid, @Body ModifyFaxRequest body);

        /**
         * Retrofit leaves out a null query value, so the purge parameter appears only when it is
         * non-null.
         */
        @DELETE("/api/fax/{uuid}")
        Observable<Response> deleteFax(@Path("uuid") UUID uuid, @Query("purge") Boolean purge);

        @POST("/api/fax/{uuid}/upload.pdf")
        Observable<Response> uploadFaxPDF(@Path("uuid") UUID uuid, @Body InputStream data);

        @POST("/api/fax/{uuid}/send")
        Observable<FaxSendResponse> sendFax(@Path("uuid") UUID uuid, @Body SendFaxRequest body);

        /**
         * Every events request already carries timeout=50, and the next checkpoint is appended
         * after it.
         */
        @GET("/api/event?timeout=" + EVENTS_TIMEOUT)
        Observable<EventsResponse> getEvents(@Query("next") Integer checkpoint);
    }

    /**
     * Created once from the supplied Retrofit instance; every wrapper below calls through it.
     */
    private final Api api;

    public ApiService(Retrofit retrofit) {
        api = retrofit.create(Api.class);
    }

    /**
     * Exposes the bare interface for calls that need no checking or thread switching.
     */
    public Api getApi() {
        return api;
    }

    /**
     * Sends the credentials. Only the first answer can trigger the server switch, and the final
     * answer, first or retried, is what gets checked.
     */
    public Observable<SessionInfo> authSession(Credentials credentials, ServiceManager serviceManager) {
        // This subscribeOn applies to the first request; the retry below sets its own scheduler.
        return api.authSession(credentials)
                .subscribeOn(Schedulers.io())
                .flatMap(sessionInfo -> {
                    Log.d(TAG, "login failed");
                    // Both fields must match exactly. Any other wrong-credentials answer passes
                    // through to the check unchanged.
                    if ("wrong-credentials".equals(sessionInfo.status)
                            && "user not found".equals(sessionInfo.message)) {
                        Log.d(TAG, "switch to old server");
                        serviceManager.setServer("https://api.legacy.example");
                        // Runs the same credentials once more on the IO scheduler, with no further
                        // retry, so at most two requests are made.
                        return api.authSession(credentials).subscribeOn(Schedulers.io());
                    }
                    return Observable.just(sessionInfo);
                })
                .doOnNext(Response::check)
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Response> deleteSession() {
        return api.deleteSession()
                .subscribeOn(Schedulers.io())
                .doOnNext(Response::check)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Emits only the user object once the check has passed.
     */
    public Observable<User> getUser() {
        return api.getUser()
                .subscribeOn(Schedulers.io())
                .doOnNext(Response::check)
                .map(response -> response.user)
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Response> changeUser(ModifyUserRequest body) {
        return api.changeUser(body)
                .subscribeOn(Schedulers.io())
                .doOnNext(Response::check)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Emits the full links response after the check, unlike the narrowing wrappers.
     */
    public Observable<LinksResponse> getLinks() {
        return api.getLinks()
                .subscribeOn(Schedulers.io())
                .doOnNext(Response::check)
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<? extends Map<String, PhoneNumberDetails>> getPhoneNumbers() {
        return api.getPhoneNumbers()
                .subscribeOn(Schedulers.io())
                .doOnNext(Response::check)
                .map(response -> response.phoneNumbers)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Emits the tag map keyed by tag UUID.
     */
    public Observable<HashMap<UUID, Tag>> getTags() {
        return api.getTags()
                .subscribeOn(Schedulers.io())
                .doOnNext(Response::check)
                .map(response -> response.tags)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Emits the objects of one tag as an insertion-ordered map keyed by object UUID; filterParams
     * are sent as query parameters.
     */
    public Observable<LinkedHashMap<UUID, GenericObject>> getObjectList(UUID uuid, Map<String, String> filterParams) {
        return api.getObjectList(uuid, filterParams)
                .subscribeOn(Schedulers.io())
                .doOnNext(Response::check)
                .map(response -> response.objects)
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Response> modifyTags(UUID uuid, ModifyTagsRequest request) {
        return api.modifyTags(uuid, request)
                .subscribeOn(Schedulers.io())
                .doOnNext(Response::check)
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<LinkedHashMap<UUID, Comment>> getComments(UUID uuid, Map<String, String> queryParams) {
        // Only the comments map of the response is emitted.
        return api.getComments(uuid, queryParams)
                .subscribeOn(Schedulers.io())
                .doOnNext(Response::check)
                .map(response -> response.comments)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Dispatches by object type, and only fax is supported. Any other type throws
     * UnsupportedOperationException at call time rather than through the observable, and a null
     * type throws NullPointerException from the string switch.
     */
    public Observable<? extends BaseObject> getObject(UUID uuid, String type) {
        switch (type) {
            case "fax":
                return getFax(uuid);
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Wraps the description in a create request and emits the new fax's UUID. Unlike the other
     * wrappers, this one validates with checkStatus rather than check.
     */
    public Observable<UUID> createFax(String description) {
        return api.createFax(CreateFaxRequest.withDescription(description))
                .subscribeOn(Schedulers.io())
                .doOnNext(Response::checkStatus)
                .map(response -> response.uuid)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Emits only the fax object of the response; getObject routes fax requests here.
     */
    public Observable<Fax> getFax(UUID uuid) {
        return api.getFax(uuid)
                .subscribeOn(Schedulers.io())
                .doOnNext(Response::check)
                .map(response -> response.fax)
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Response> modifyFax(UUID uuid, ModifyFaxRequest request) {
        return api.modifyFax(uuid, request)
                .subscribeOn(Schedulers.io())
                .doOnNext(Response::check)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Maps false to null, so a false purge leaves the parameter out entirely and only true sends
     * purge=true.
     */
    public Observable<Response> deleteFax(UUID uuid, boolean purge) {
        return api.deleteFax(uuid, purge ? true : null)
                .subscribeOn(Schedulers.io())
                .doOnNext(Response::check)
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Response> uploadFaxPDF(UUID uuid, InputStream data) {
        return api.uploadFaxPDF(uuid, data)
                .subscribeOn(Schedulers.io())
                .doOnNext(Response::check)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Builds the send request from the sender and recipient numbers and emits the UUID carried in
     * the send response.
     */
    public Observable<UUID> sendFax(UUID uuid, String senderPhoneNumber, String faxNumber) {
        return api.sendFax(uuid, new SendFaxRequest(senderPhoneNumber, faxNumber))
                .subscribeOn(Schedulers.io())
                .doOnNext(Response::check)
                .map(response -> response.uuid)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Emits the whole events response after the check. A null checkpoint leaves out the next
     * parameter.
     */
    public Observable<EventsResponse> getEvents(Integer checkpoint) {
        return api.getEvents(checkpoint)
                .subscribeOn(Schedulers.io())
                .doOnNext(Response::check)
                .observeOn(AndroidSchedulers.mainThread());
    }
}
