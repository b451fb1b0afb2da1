/*
 * Lists the objects under one tag in pages of ten, newest first, optionally narrowed by a type and
 * a search string. Changing any filter cancels the running chunk request and invalidates; when
 * someone is subscribed, that clears the data and reloads from the first page. Without a tag
 * nothing is requested, and the list is empty and complete.
 */
package de.velvitra.android.session.model;

import android.text.TextUtils;

import de.velvitra.android.api.model.GenericObject;
import de.velvitra.android.session.Session;
import de.velvitra.android.util.UUIDMap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ObjectListModel extends ChunkedListModel<UUIDMap<GenericObject>, LinkedHashMap<UUID, GenericObject>> {
    private UUID tag;
    private String type;
    private String search;

    public ObjectListModel(Session session) {
        super(session);

    }

    public UUID getTagFilter() {
        return tag;
    }

    public boolean hasTagFilter() {
        return getTagFilter() != null;
    }

    public void setTagFilter(UUID tag) {
        // Null-safe comparison: null against null, or the same UUID again, changes nothing.
        if(this.tag == null ? tag != null : !this.tag.equals(tag)) {
            this.tag = tag;
            // Cancelling first keeps a reply for the old filter from being appended to the new
            // list.
            cancelRequest();
            invalidate();
        }
    }

    public boolean matchesTagFilter(UUID tag) {
        // Two null tags match; a null argument never matches a set filter.
        return (tag == null && this.tag == null) || (this.tag != null && this.tag.equals(tag));
    }

    public boolean matchesTagFilter(List<UUID> tags) {
        return tags.contains(getTagFilter());
    }

    public String getTypeFilter() {
        return type;
    }

    public void setTypeFilter(String type) {
        if(!TextUtils.equals(this.type, type)) {
            this.type = type;
            cancelRequest();
            invalidate();
        }
    }

    public boolean matchesTypeFilter(String type) {
        // A null or empty filter matches every type.
        return TextUtils.isEmpty(this.type) || this.type.equals(type);
    }

    public boolean hasSearch() {
        return !TextUtils.isEmpty(search);
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        if(!TextUtils.equals(this.search, search)) {
            this.search = search;
            cancelRequest();
            invalidate();
        }
    }

    public boolean contains(UUID uuid) {
        return getData() != null && getData().containsKey(uuid);
    }

    private static Map<String, String> getRequestOptions() {
        Map<String, String> options = new HashMap<>();
        options.put("order", "desc");
        options.put("count", String.valueOf(CHUNK_SIZE));
        return options;
    }

    @Override
    public void requestChunk() {
        // With no tag the list is emptied and marked complete, and no chunkCallback is created, so
        // hasRunningRequest stays false.
        if(tag == null) {
            complete = true;
            clearData();
            return;
        }

        super.requestChunk();

        Map<String, String> options = getRequestOptions();
        // Options are rebuilt on each call so the current filters are sent, with filter and search
        // left out when empty; for example, type "note" with no search after ten loaded items
        // sends order, count=10, start and filter=note.
        if(getData() != null && getData().size() != 0) options.put("start", getData().lastKey().toString());
        if(!TextUtils.isEmpty(type)) options.put("filter", type);
        if(!TextUtils.isEmpty(search)) options.put("search", search);

        getSession().getService().getObjectList(tag, options).subscribe(
                chunkCallback::onSuccess,
                chunkCallback::onError
        );
    }

    public void clearData() {
        setData(new UUIDMap<>());
    }

    @Override
    public void onSuccess(LinkedHashMap<UUID, GenericObject> data) {
        super.onSuccess(data);
        // A full page of 10 means more may follow; a shorter page ends the list.
        complete = data.size() != CHUNK_SIZE;
        getData().putAll(data);
        notifyDataChanged();
    }
}
