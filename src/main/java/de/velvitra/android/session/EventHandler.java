/*
 * Applies server events passed on by EventManager to the in-memory models. Small changes such as
 * tags, comments and removals are patched in place. Some events invalidate a model so it reloads,
 * and some fetch the object again through the session's service. Nothing happens until setModels
 * has been called. The shared object list gains entries only when it is not dirty, has no search,
 * and the object matches its tag and type filters, so the list holds only what a full reload would
 * also show.
 */
package de.velvitra.android.session;

import android.util.Log;

import de.velvitra.android.api.ApiError;
import de.velvitra.android.api.model.Comment;
import de.velvitra.android.api.model.GenericObject;
import de.velvitra.android.api.model.events.CommentDeleteEvent;
import de.velvitra.android.api.model.events.CommentModifyEvent;
import de.velvitra.android.api.model.events.CommentNewEvent;
import de.velvitra.android.api.model.events.Event;
import de.velvitra.android.api.model.events.FaxConvertEvent;
import de.velvitra.android.api.model.events.FaxReportEvent;
import de.velvitra.android.api.model.events.ObjectDeleteEvent;
import de.velvitra.android.api.model.events.ObjectModifyEvent;
import de.velvitra.android.api.model.events.ObjectNewEvent;
import de.velvitra.android.api.model.events.ObjectShareEvent;
import de.velvitra.android.api.model.events.ObjectTagEvent;
import de.velvitra.android.api.model.events.ObjectUnshareEvent;
import de.velvitra.android.api.model.events.TagDeleteEvent;
import de.velvitra.android.api.model.events.TagModifyEvent;
import de.velvitra.android.api.model.events.TagNewEvent;
import de.velvitra.android.api.model.events.TrashPurgeEvent;
import de.velvitra.android.api.model.events.UserLinkDeleteEvent;
import de.velvitra.android.api.model.events.UserLinkNewEvent;
import de.velvitra.android.api.model.events.UserModifyEvent;
import de.velvitra.android.session.model.CommentsModel;
import de.velvitra.android.session.model.Models;
import de.velvitra.android.session.model.ObjectListModel;
import de.velvitra.android.session.model.ObjectModel;
import de.velvitra.android.session.model.UserModel;

import java.util.Date;
import java.util.UUID;

public class EventHandler implements EventManager.Listener {
    private static final String TAG = EventHandler.class.getName();

    private Session session;
    private Models models;

    public void setSession(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    public void setModels(Models models) {
        this.models = models;
    }

    public Models getModels() {
        return models;
    }

    /**
     * Each cast assumes the event object's class matches its name; a mismatch throws
     * ClassCastException. Unknown names are logged and ignored.
     */
    @Override
    public void onEvent(EventManager manager, Event rawEvent) {
        if (models == null)
            return;

        switch (rawEvent.event) {
        case "user_link_new":
            handle((UserLinkNewEvent)rawEvent);
            break;
        case "user_link_delete":
            handle((UserLinkDeleteEvent)rawEvent);
            break;
        case "user_modify":
            handle((UserModifyEvent)rawEvent);
            break;
        case "tag_new":
            handle((TagNewEvent)rawEvent);
            break;
        case "tag_modify":
            handle((TagModifyEvent)rawEvent);
            break;
        case "tag_delete":
            handle((TagDeleteEvent)rawEvent);
            break;
        case "trash_purge":
            handle((TrashPurgeEvent)rawEvent);
            break;
        case "object_modify":
            handle((ObjectModifyEvent)rawEvent);
            break;
        case "object_delete":
            handle((ObjectDeleteEvent)rawEvent);
            break;
        case "object_new":
            handle((ObjectNewEvent)rawEvent);
            break;
        case "object_tag":
            handle((ObjectTagEvent)rawEvent);
            break;
        case "object_share":
            handle((ObjectShareEvent)rawEvent);
            break;
        case "object_unshare":
            handle((ObjectUnshareEvent)rawEvent);
            break;
        case "comment_modify":
            handle((CommentModifyEvent)rawEvent);
            break;
        case "comment_delete":
            handle((CommentDeleteEvent)rawEvent);
            break;
        case "comment_new":
            handle((CommentNewEvent)rawEvent);
            break;
        case "fax_convert":
            handle((FaxConvertEvent)rawEvent);
            break;
        case "fax_report":
            handle((FaxReportEvent)rawEvent);
            break;
        default:
            Log.d(TAG, "Unhandled event: " + rawEvent.event);
            break;
        }
    }

    /**
     * A gap in event ids means patches were missed, so every model is invalidated and reloads from
     * the server.
     */
    @Override
    public void onEventsOutOfSync(EventManager manager) {
        if (models != null) {
            models.invalidate();
        }
    }

    @Override
    public void onError(EventManager manager, Throwable error) {
        Log.e(TAG, "onError() ", error);

        // Errors other than session errors are only logged, and EventManager keeps retrying with
        // its backoff.
        if (error instanceof ApiError && ((ApiError)error).isSessionError()) {
            // disable event manager, the session is no longer valid
            manager.disable();
            session.error();
        }
    }

    /**
     * Link, user and tag events carry nothing applied locally; the matching model is invalidated
     * and reloads.
     */
    private void handle(UserLinkNewEvent rawEvent) {
        models.getLinks().invalidate();
    }

    private void handle(UserLinkDeleteEvent rawEvent) {
        models.getLinks().invalidate();
    }

    private void handle(UserModifyEvent rawEvent) {
        models.getUser().invalidate();
    }

    private void handle(TagNewEvent rawEvent) {
        models.getTags().invalidate();
    }

    private void handle(TagModifyEvent rawEvent) {
        models.getTags().invalidate();
    }

    private void handle(TagDeleteEvent rawEvent) {
        models.getTags().invalidate();
    }

    /**
     * Relevant only while the list shows the trash. Each listed object's cached model is cleared
     * before the list itself is emptied, because the keys are read from the list first.
     */
    private void handle(TrashPurgeEvent rawEvent) {
        if (!trashListActive())
            return;

        ObjectListModel list = models.getObjectList();
        for (UUID uuid: list.getData().keySet()) {
            ObjectModel model = models.getObjects().get(uuid);
            if (model != null)
                model.setData(null);
        }
        list.clearData();
    }

    private void handle(ObjectModifyEvent rawEvent) {
        handleModifyObject(rawEvent.object, rawEvent.type);
    }

    /**
     * An object deleted from the current view leaves the list. If the trash view is showing
     * instead, a non-purged object is fetched and added there. The cached model is then dropped on
     * purge, or else invalidated.
     */
    private void handle(ObjectDeleteEvent rawEvent) {
        ObjectListModel list = models.getObjectList();

        if (list.contains(rawEvent.object)) {
            Log.d(TAG, "Removing " + rawEvent.type + " " + rawEvent.object + " from object list");
            list.getData().remove(rawEvent.object);
            list.notifyDataChanged();
        } else if (trashListActive() && !rawEvent.purge && !list.isDirty()
                && list.matchesTypeFilter(rawEvent.type)) {
            Log.d(TAG, "Adding " + rawEvent.type + " " + rawEvent.object + " to trash list");
            addObject(rawEvent.object, rawEvent.type);
        }

        ObjectModel model = models.getObjects().get(rawEvent.object);
        if (model == null)
            return;

        if (rawEvent.purge) {
            Log.d(TAG, "Removing " + rawEvent.type + " " + rawEvent.object);
            model.setData(null);
        } else {
            Log.d(TAG, "Invalidating " + rawEvent.type + " " + rawEvent.object);
            model.invalidate();
        }
    }

    /**
     * A search result cannot be judged locally, so new objects are added only to unsearched lists;
     * updateObject checks dirtiness again when the response arrives.
     */
    private void handle(ObjectNewEvent rawEvent) {
        ObjectListModel list = models.getObjectList();

        if (list.matchesTagFilter(rawEvent.tags) && list.matchesTypeFilter(rawEvent.type)
                && !list.hasSearch()) {
            addObject(rawEvent.object, rawEvent.type);
        }
    }

    /**
     * The cached model's tags are patched first, then list membership is decided from the removed
     * and current tags.
     */
    private void handle(ObjectTagEvent rawEvent) {
        ObjectModel model = models.getObjects().get(rawEvent.object);
        if (model != null && model.getData() != null) {
            Log.d(TAG, "Updating tags of " + rawEvent.type + " " + rawEvent.object);
            model.getData().tags = rawEvent.tags;
            model.notifyDataChanged();
        }

        ObjectListModel list = models.getObjectList();

        // When the removed tags match the list's tag filter, the object no longer belongs in this
        // view.
        if (list.matchesTagFilter(rawEvent.deletedTags)) {
            Log.d(TAG, "Removing " + rawEvent.type + " " + rawEvent.object + " from object list");
            if (list.getData().remove(rawEvent.object) != null)
                list.notifyDataChanged();
        } else {
            if (list.matchesTagFilter(rawEvent.tags) && !list.hasSearch()
                    && list.matchesTypeFilter(rawEvent.type) && !list.isDirty()) {
                // A listed object only needs its tags patched; an unlisted one that now matches is
                // fetched and added.
                if (list.contains(rawEvent.object)) {
                    Log.d(TAG, "Updating tags of " + rawEvent.type + " " + rawEvent.object + " in object list");
                    list.getData().get(rawEvent.object).tags = rawEvent.tags;
                    list.notifyDataChanged();
                } else {
                    updateObject(rawEvent.object, rawEvent.type);
                }
            }
        }
    }

    /**
     * An object newly shared with the user is treated like a new object under the same filters.
     */
    private void handle(ObjectShareEvent rawEvent) {
        ObjectListModel list = models.getObjectList();

        if (list.matchesTagFilter(rawEvent.tags) && !list.hasSearch()
                && list.matchesTypeFilter(rawEvent.type) && !list.isDirty()) {
            addObject(rawEvent.object, rawEvent.type);
        }
    }

    /**
     * Once unshared the object is no longer reachable, so it leaves the list and its cached data
     * is cleared.
     */
    private void handle(ObjectUnshareEvent rawEvent) {
        ObjectListModel list = models.getObjectList();

        if (list.contains(rawEvent.object)) {
            Log.d(TAG, "Removing " + rawEvent.type + " " + rawEvent.object + " from object list");
            list.getData().remove(rawEvent.object);
            list.notifyDataChanged();
        }

        ObjectModel model = models.getObjects().get(rawEvent.object);
        if (model != null) {
            Log.d(TAG, "Removing " + rawEvent.type + " " + rawEvent.object);
            model.setData(null);
        }
    }

    /**
     * The comment events patch only comment lists already loaded; when none is loaded, the next
     * load fetches the current state anyway.
     */
    private void handle(CommentModifyEvent rawEvent) {
        CommentsModel comments = models.getExistingComments(rawEvent.object.object);
        if (comments == null || comments.getData() == null)
            return;

        Comment comment = comments.getData().get(rawEvent.comment);
        if (comment == null)
            return;

        comment.text = rawEvent.text;
        comments.notifyDataChanged();
    }

    private void handle(CommentDeleteEvent rawEvent) {
        CommentsModel comments = models.getExistingComments(rawEvent.object.object);
        if (comments == null || comments.getData() == null)
            return;

        if (comments.getData().remove(rawEvent.comment) != null) {
            comments.notifyDataChanged();
        }
    }

    private void handle(CommentNewEvent rawEvent) {
        CommentsModel comments = models.getExistingComments(rawEvent.object.object);
        if (comments == null || comments.getData() == null)
            return;

        Comment comment = new Comment();
        comment.owner = rawEvent.owner;
        // The event supplies no time used here, so the local clock stands in, in whole seconds:
        // 12,345 ms becomes 12.
        comment.time = new Date().getTime() / 1000;
        comment.text = rawEvent.text;

        comments.getData().put(rawEvent.comment, comment);
        comments.notifyDataChanged();
    }

    /**
     * Conversion and report events change a fax's state, so they are handled like an object
     * modification.
     */
    private void handle(FaxConvertEvent rawEvent) {
        handleModifyObject(rawEvent.fax, "fax");
    }

    private void handle(FaxReportEvent rawEvent) {
        handleModifyObject(rawEvent.fax, "fax");
    }

    /**
     * An object visible in a clean list is fetched again so the list entry and the model both
     * update; otherwise only an existing cached model is invalidated.
     */
    private void handleModifyObject(UUID uuid, String type) {
        ObjectListModel list = models.getObjectList();
        if (!list.isDirty() && list.contains(uuid)) {
            updateObject(uuid, type);
        } else {
            ObjectModel model = models.getObjects().get(uuid);
            if (model != null)
                model.invalidate();
        }
    }

    private void addObject(UUID uuid, String type) {
        updateObject(uuid, type);
    }

    /**
     * Fetches asynchronously. On success the object model is replaced, and the list filters are
     * checked again, because the list may have changed while the request was out. Any failure,
     * including an unknown type rejected by getObject, invalidates the whole list so it reloads.
     */
    private void updateObject(UUID uuid, String type) {
        ObjectListModel list = models.getObjectList();

        try {
            Log.d(TAG, "Requesting " + type + " " + uuid);
            session.getService().getObject(uuid, type)
                    .subscribe(obj -> {
                        Log.d(TAG, "Updating " + type + " " + uuid);
                        models.getObject(uuid, type).setData(obj);

                        if (!list.isDirty() && !list.hasSearch() && list.matchesTypeFilter(type)
                                && list.matchesTagFilter(obj.tags)) {
                            list.getData().put(uuid, GenericObject.fromObject(obj));
                            list.notifyDataChanged();
                        }
                    }, error -> {
                        Log.d(TAG, "Error receiving " + type + " " + uuid);
                        list.invalidate();
                    });
        } catch (UnsupportedOperationException e) {
            Log.d(TAG, "Unknown object type " + type);
            list.invalidate();
        }
    }

    /**
     * True only when the user is loaded, the list is clean and the user's trash tag matches the
     * list's tag filter.
     */
    private boolean trashListActive() {
        UserModel user = models.getUser();
        ObjectListModel list = models.getObjectList();

        if (user.hasData() && !list.isDirty()) {
            UUID tagTrash = user.getData().tagTrash;
            return (tagTrash != null && list.matchesTagFilter(tagTrash));
        }
        return false;
    }
}
