/*
 * Turns server event JSON into typed Event objects in two passes. convert first parses the element
 * as a plain Event through simpleConvert to read its event name. It then looks that name up in a
 * static table of eighteen names and parses the same element again into the mapped subclass. Names
 * not in the table fall back to the plain Event and are logged at debug level. The table is filled
 * once when the class loads and is only read afterwards, while each converter owns its own Gson
 * instance.
 */
package de.velvitra.android.api;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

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

import java.util.HashMap;
import java.util.Map;

public class EventConverter {
    private static final String TAG = EventConverter.class.getName();

    /**
     * Keys are the exact event strings from the JSON. A new event kind needs an entry here,
     * otherwise it comes back as a base Event. Putting an existing key again would replace its
     * class.
     */
    private static final Map<String, Class<? extends Event>> EVENT_TYPE_MAPPING = new HashMap<>();

    static {
        EVENT_TYPE_MAPPING.put("user_link_new", UserLinkNewEvent.class);
        EVENT_TYPE_MAPPING.put("user_link_delete", UserLinkDeleteEvent.class);
        EVENT_TYPE_MAPPING.put("user_modify", UserModifyEvent.class);
        EVENT_TYPE_MAPPING.put("tag_new", TagNewEvent.class);
        EVENT_TYPE_MAPPING.put("tag_modify", TagModifyEvent.class);
        EVENT_TYPE_MAPPING.put("tag_delete", TagDeleteEvent.class);
        EVENT_TYPE_MAPPING.put("trash_purge", TrashPurgeEvent.class);
        EVENT_TYPE_MAPPING.put("object_new", ObjectNewEvent.class);
        EVENT_TYPE_MAPPING.put("object_modify", ObjectModifyEvent.class);
        EVENT_TYPE_MAPPING.put("object_delete", ObjectDeleteEvent.class);
        EVENT_TYPE_MAPPING.put("object_tag", ObjectTagEvent.class);
        EVENT_TYPE_MAPPING.put("object_share", ObjectShareEvent.class);
        EVENT_TYPE_MAPPING.put("object_unshare", ObjectUnshareEvent.class);
        EVENT_TYPE_MAPPING.put("comment_new", CommentNewEvent.class);
        EVENT_TYPE_MAPPING.put("comment_modify", CommentModifyEvent.class);
        EVENT_TYPE_MAPPING.put("comment_delete", CommentDeleteEvent.class);
        EVENT_TYPE_MAPPING.put("fax_report", FaxReportEvent.class);
        EVENT_TYPE_MAPPING.put("fax_convert", FaxConvertEvent.class);
    }

    private Gson gson;

    public EventConverter() {
        gson = new Gson();
    }

    /**
     * When the name is known, the element is parsed twice. For example, an element whose event is
     * "tag_new" is read once as Event, then read again as TagNewEvent, and that second object is
     * returned. An element with event "foo" yields the first Event unchanged after a debug log.
     */
    public Event convert(JsonElement serialized) {
        Event simpleEvent = simpleConvert(serialized);

        Class<? extends Event> eventClass = EVENT_TYPE_MAPPING.get(simpleEvent.event);
        if (eventClass != null) {
            return gson.fromJson(serialized, eventClass);
        } else {
            Log.d(TAG, "Unknown event type \"" + simpleEvent.event + "\"");
            return simpleEvent;
        }
    }

    /**
     * Reads only the fields Event declares and ignores subtype fields; convert uses it just to
     * find the event name.
     */
    public Event simpleConvert(JsonElement serialized) {
        return gson.fromJson(serialized, Event.class);
    }
}
