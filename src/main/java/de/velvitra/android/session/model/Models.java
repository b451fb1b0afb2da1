/*
 * Registry of the models belonging to one session. The single-instance models are created up
 * front. Object and comment models are made on the first request for a UUID and then reused, so
 * every caller asking for that id shares one model and its subscribers. invalidate() marks the
 * user, tags, links, object list and each cached object and comment model for refetch.
 */
package de.velvitra.android.session.model;

import de.velvitra.android.session.Session;
import de.velvitra.android.util.Maps;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Models {
    private final Session session;
    private UserModel user;
    private PhoneNumberModel phoneNumbers;
    private TagsModel tags;
    private LinksModel links;
    private ObjectListModel objectList;
    private Map<UUID, ObjectModel> objectsMap = new HashMap<>();
    private Map<UUID, CommentsModel> commentsMap = new HashMap<>();

    public Models(Session session) {
        this.session = session;
        user = new UserModel(session);
        phoneNumbers = new PhoneNumberModel(session);
        tags = new TagsModel(session);
        links = new LinksModel(session);
        objectList = new ObjectListModel(session);
    }

    public UserModel getUser() {
        return user;
    }

    public PhoneNumberModel getPhoneNumbers() {
        return phoneNumbers;
    }

    public TagsModel getTags() {
        return tags;
    }

    public LinksModel getLinks() {
        return links;
    }

    public ObjectListModel getObjectList() {
        return objectList;
    }

    public Map<UUID, ObjectModel> getObjects() {
        return objectsMap;
    }

    public ObjectModel getObject(UUID id, String type) {
        // The type given on the first call for an id is kept; later calls return that model
        // whatever type they pass.
        return Maps.computeIfAbsent(objectsMap, id, k -> new ObjectModel(session, id, type));
    }

    /**
     * Unlike getObject, returns null instead of creating a model.
     */
    public ObjectModel getExistingObject(UUID id) {
        return objectsMap.get(id);
    }

    public CommentsModel getComments(UUID id) {
        return Maps.computeIfAbsent(commentsMap, id, k -> new CommentsModel(session, id));
    }

    public CommentsModel getExistingComments(UUID id) {
        return commentsMap.get(id);
    }

    public void invalidate() {
        user.invalidate();
        tags.invalidate();
        links.invalidate();
        objectList.invalidate();
        for(ObjectModel model : objectsMap.values()) model.invalidate();
        for(CommentsModel model : commentsMap.values()) model.invalidate();
    }
}
