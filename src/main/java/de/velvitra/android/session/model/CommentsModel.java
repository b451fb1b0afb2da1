/*
 * Pages through the comments of one item, newest first and ten at a time, appending each page to a
 * UUIDMap.
 */
package de.velvitra.android.session.model;

import de.velvitra.android.api.model.Comment;
import de.velvitra.android.session.Session;
import de.velvitra.android.util.UUIDMap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class CommentsModel extends ChunkedListModel<UUIDMap<Comment>, LinkedHashMap<UUID, Comment>> {
    private UUID uuid;

    public CommentsModel(Session session, UUID id) {
        super(session);
        this.uuid = id;
    }

    private static Map<String, String> getRequestOptions() {
        Map<String, String> options = new HashMap<>();
        options.put("order", "desc");
        options.put("count", String.valueOf(CHUNK_SIZE));
        return options;
    }

    @Override
    public void requestChunk() {
        super.requestChunk();

        Map<String, String> options = getRequestOptions();
        // Passing the last loaded key as start continues after the oldest comment already loaded;
        // the first page is sent without start.
        if(getData() != null && getData().size() != 0) options.put("start", getData().lastKey().toString());

        getSession().getService().getComments(uuid, options).subscribe(
                chunkCallback::onSuccess,
                chunkCallback::onError
        );
    }

    public void clearData() {
        setData(new UUIDMap<>());
    }

    @Override
    public void onSuccess(LinkedHashMap<UUID, Comment> data) {
        super.onSuccess(data);
        // A page of exactly 10 may be followed by more; a page of 7 or 0 marks the end.
        complete = data.size() != CHUNK_SIZE;
        if(getData() == null) setData(new UUIDMap<>(data));
        else getData().putAll(data);
        // putAll changes the map in place without setData, so subscribers must be told explicitly.
        notifyDataChanged();
    }
}
