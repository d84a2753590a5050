/*
 * Turns server JSON into model objects. parseStatus and parseResult take raw response text, read
 * the common success, errorMessage and errorCode envelope and, for parseResult, pass the result
 * object to a JsonDeserializer. The public deserializer fields chain together: configParser and
 * notificationSyncParser feed arrays through parseList into geofenceParser and beaconParser. Those
 * two call the timespan, cooldown-group, location and segmentation-property builders for each
 * nested element. No state is kept between calls; parseDate creates its SimpleDateFormat fresh on
 * every call.
 */
package com.calravik.retail.android.internal.json.encoding;

import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.model.CooldownGroup;
import com.calravik.retail.android.internal.model.Coordinate;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.model.SegmentationOperator;
import com.calravik.retail.android.internal.model.SegmentationProperty;
import com.calravik.retail.android.internal.model.TimeSpan;
import com.calravik.retail.android.internal.model.trigger.TriggerConditions;
import com.calravik.retail.android.internal.model.trigger.TypedFilter;
import com.calravik.retail.android.internal.model.trigger.ValueFilter;
import com.calravik.retail.android.internal.service.http.json.JsonParseException;
import com.calravik.retail.android.internal.model.sync.NotificationSync;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Present;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses server responses into model objects; malformed JSON and unparseable dates surface as the
 * unchecked JsonParseException, while the JsonDeserializer callbacks let JSONException propagate to
 * the caller.
 */
public final class JsonParser {

    /**
     * success is required: if it is missing or not a boolean, getBoolean throws and the caller
     * gets JsonParseException. The two error fields are optional and are passed on wrapped by
     * Optionals.ofNullable, alongside the success flag.
     */
    public static ValueFilter parseStatus(String input) {
        try {
            JSONObject jsonObject = new JSONObject(input);
            boolean success = jsonObject.getBoolean("success");
            Optional<String> errorMessage = Optionals.ofNullable(
                    jsonObject.optString("errorMessage", null));
            Optional<String> errorCode = Optionals.ofNullable(
                    jsonObject.optString("errorCode", null));
            return new ValueFilter(success, errorMessage, errorCode);
        } catch (JSONException e) {
            throw new JsonParseException(e);
        }
    }

    /**
     * U extends T lets a deserializer for a subtype fill an Optional of the wider type. Any
     * JSONException the deserializer throws is caught below along with envelope errors, so the
     * caller only ever sees JsonParseException.
     */
    public static <T, U extends T> TypedFilter<T> parseResult(String input, JsonDeserializer<U> deserializer) {
        try {
            JSONObject jsonObject = new JSONObject(input);
            boolean success = jsonObject.getBoolean("success");
            Optional<String> errorMessage = Optionals.ofNullable(
                    jsonObject.optString("errorMessage", null));
            Optional<String> errorCode = Optionals.ofNullable(
                    jsonObject.optString("errorCode", null));
            Optional<T> result;
            // A missing result key gives an absent value. A result key whose value is not an
            // object makes getJSONObject throw, which ends up as JsonParseException.
            if (jsonObject.has("result")) {
                result = new Present<>(
                        deserializer.deserialize(jsonObject.getJSONObject("result")));
            } else {
                result = Absent.instance();
            }
            return new TypedFilter<>(success, result, errorMessage, errorCode);
        } catch (JSONException e) {
            throw new JsonParseException(e);
        }
    }

    public static Coordinate parseLocation(JSONObject input) throws JSONException {
        return buildLocation(input);
    }

    public static TimeSpan parseTimespan(JSONObject input) {
        return buildTimespan(input);
    }

    /**
     * The pattern is chosen by the last character. A string ending in 'Z' is matched with a
     * literal Z, while one ending in a numeric offset such as +0200 uses the Z pattern letter,
     * which reads that offset. A new formatter is built on each call because SimpleDateFormat
     * holds mutable parse state.
     */
    private static Date parseDate(String input) {
        SimpleDateFormat format;
        format = input.endsWith("Z")
                ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)
                : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
        // A trailing literal 'Z' carries no offset, so the time is read as UTC
        if (input.endsWith("Z")) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        try {
            // A ParseException becomes the unchecked JsonParseException, which is why
            // buildTimespan and parseTimespan declare no checked exception.
            return format.parse(input);
        } catch (ParseException e) {
            throw new JsonParseException(e);
        }
    }

    public static <T> List<T> parseList(JSONArray jsonArray,
                                        JsonDeserializer<? extends T> jsonDeserializer)
            throws JSONException {
        return parseArray(jsonArray, jsonDeserializer);
    }

    /**
     * Elements are deserialized in array order, and an empty array gives an empty, modifiable
     * list. Every element must be a JSON object, or getJSONObject throws JSONException and no list
     * is returned.
     */
    private static <T> List<T> parseArray(JSONArray jsonArray,
                                          JsonDeserializer<? extends T> jsonDeserializer)
            throws JSONException {
        List<T> list = new ArrayList<T>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(jsonDeserializer.deserialize(jsonArray.getJSONObject(i)));
        }
        return list;
    }

    public static CooldownGroup parseCooldownGroup(JSONObject jsonObject) throws JSONException {
        return buildCooldownGroup(jsonObject);
    }

    /**
     * Matching is exact and case-sensitive through equals, so ">" never matches ">=". Any other
     * text, including surrounding spaces, raises JsonParseException rather than the declared
     * JSONException.
     */
    private static SegmentationOperator parseOperator(String op) throws JSONException {
        if (op.equals("=")) {
            return SegmentationOperator.EQ_SEGMENTATION_OPERATOR;
        } else if (op.equals("!=")) {
            return SegmentationOperator.NE_SEGMENTATION_OPERATOR;
        } else if (op.equals(">")) {
            return SegmentationOperator.GT_SEGMENTATION_OPERATOR;
        } else if (op.equals(">=")) {
            return SegmentationOperator.GE_SEGMENTATION_OPERATOR;
        } else if (op.equals("<")) {
            return SegmentationOperator.LT_SEGMENTATION_OPERATOR;
        } else if (op.equals("<=")) {
            return SegmentationOperator.LE_SEGMENTATION_OPERATOR;
        } else {
            throw new JsonParseException("Unknown segmentation operator: " + op);
        }
    }

    public static SegmentationProperty parseSegmentationProperty(JSONObject jsonObject)
            throws JSONException {
        return buildSegmentationProperty(jsonObject);
    }

    /**
     * Each bound is independent. A missing start or end becomes an absent Optional, so a timespan
     * can be open on either side. A present but badly formatted date throws through parseDate.
     */
    private static TimeSpan buildTimespan(JSONObject jsonObject) {
        String start = jsonObject.optString("start", null);
        Date startDate = start != null ? parseDate(start) : null;
        String end = jsonObject.optString("end", null);
        Date endDate = end != null ? parseDate(end) : null;
        return new TimeSpan(Optionals.ofNullable(startDate), Optionals.ofNullable(endDate));
    }

    private static CooldownGroup buildCooldownGroup(JSONObject jsonObject) throws JSONException {
        // Both keys are required; a missing key or a value that cannot convert makes getString or
        // getInt throw JSONException.
        String group = jsonObject.getString("group");
        int seconds = jsonObject.getInt("seconds");
        return new CooldownGroup(group, seconds);
    }

    private static Coordinate buildLocation(JSONObject jsonObject) throws JSONException {
        double latitude = jsonObject.getDouble("latitude");
        double longitude = jsonObject.getDouble("longitude");
        return new Coordinate(latitude, longitude);
    }

    private static SegmentationProperty buildSegmentationProperty(JSONObject jsonObject)
            throws JSONException {
        // All four keys are required. The operator text is mapped through parseOperator, so an
        // unknown symbol fails the whole property.
        String segmentationId = jsonObject.getString("segmentationId");
        int occurrences = jsonObject.getInt("occurrences");
        SegmentationOperator operator = parseOperator(jsonObject.getString("operator"));
        int intervalSeconds = jsonObject.getInt("intervalSeconds");
        return new SegmentationProperty(segmentationId, occurrences, operator, intervalSeconds);
    }

    /**
     * The deserialize body reads geofenceParser and beaconParser only when it runs, after class
     * initialization has set every static field. That is why it can use fields declared further
     * down. notifications is required and is parsed with geofenceParser.
     */
    public static final JsonDeserializer<TriggerConditions> configParser =
            new JsonDeserializer<TriggerConditions>() {
        @Override
        public TriggerConditions deserialize(JSONObject jsonObject) throws JSONException {
            List<Geofence> notifications =
                    parseList(jsonObject.getJSONArray("notifications"), geofenceParser);
            Optional<Integer> cooldownOverride;
            // Each optional scalar is treated as absent both when its key is missing and when it
            // holds JSON null. Otherwise getInt, getLong, getString or getBoolean must succeed, or
            // the whole object fails.
            if (jsonObject.has("cooldownOverride") && !jsonObject.isNull("cooldownOverride")) {
                cooldownOverride =
                        new Present<Integer>(jsonObject.getInt("cooldownOverride"));
            } else {
                cooldownOverride = Absent.instance();
            }
            Optional<List<Beacon>> beacons;
            // Unlike the scalars, beacons is tested only with has, so a present key must hold an
            // array. Its elements are parsed with beaconParser.
            if (jsonObject.has("beacons")) {
                List<Beacon> b = parseList(jsonObject.getJSONArray("beacons"), beaconParser);
                beacons = new Present<List<Beacon>>(b);
            } else {
                beacons = Absent.instance();
            }
            Optional<Long> beaconNotificationVersion;
            if (jsonObject.has("beaconNotificationVersion") &&
                    !jsonObject.isNull("beaconNotificationVersion")) {
                beaconNotificationVersion = new Present<Long>(
                        jsonObject.getLong("beaconNotificationVersion"));
            } else {
                beaconNotificationVersion = Absent.instance();
            }
            Optional<String> beaconUuid;
            if (jsonObject.has("beaconUuid") && !jsonObject.isNull("beaconUuid")) {
                beaconUuid = new Present<String>(jsonObject.getString("beaconUuid"));
            } else {
                beaconUuid = Absent.instance();
            }
            Optional<Integer> notificationSearchDistance;
            if (jsonObject.has("notificationSearchDistance") &&
                    !jsonObject.isNull("notificationSearchDistance")) {
                notificationSearchDistance = new Present<Integer>(
                        jsonObject.getInt("notificationSearchDistance"));
            } else {
                notificationSearchDistance = Absent.instance();
            }
            Optional<Integer> suspendInterval;
            if (jsonObject.has("suspendInterval") && !jsonObject.isNull("suspendInterval")) {
                suspendInterval = new Present<Integer>(jsonObject.getInt("suspendInterval"));
            } else {
                suspendInterval = Absent.instance();
            }
            Optional<Boolean> storeEvents;
            if (jsonObject.has("storeEvents") && !jsonObject.isNull("storeEvents")) {
                storeEvents = new Present<Boolean>(jsonObject.getBoolean("storeEvents"));
            } else {
                storeEvents = Absent.instance();
            }
            return new TriggerConditions(notifications, cooldownOverride, beacons,
                    beaconNotificationVersion, beaconUuid, notificationSearchDistance,
                    suspendInterval, storeEvents);
        }
    };

    /**
     * publicToken is required. Each of the four lists is optional, and the result separates an
     * absent list from an empty one: a present empty array gives a present empty list.
     */
    public static final JsonDeserializer<NotificationSync> notificationSyncParser =
            new JsonDeserializer<NotificationSync>() {
        @Override
        public NotificationSync deserialize(JSONObject notificationSync)
                throws JSONException {
            String publicToken = notificationSync.getString("publicToken");
            Optional<List<Geofence>> geofenceNotifications;
            // The key's presence alone selects the parse, so a present key must hold an array of
            // geofence objects.
            if (notificationSync.has("geofenceNotifications")) {
                List<Geofence> g =
                        parseList(notificationSync.getJSONArray("geofenceNotifications"),
                                geofenceParser);
                geofenceNotifications = new Present<List<Geofence>>(g);
            } else {
                geofenceNotifications = Absent.instance();
            }
            Optional<List<Beacon>> beaconNotifications;
            if (notificationSync.has("beaconNotifications")) {
                List<Beacon> b =
                        parseList(notificationSync.getJSONArray("beaconNotifications"),
                                beaconParser);
                beaconNotifications = new Present<List<Beacon>>(b);
            } else {
                beaconNotifications = Absent.instance();
            }
            Optional<List<String>> deletedGeofenceNotifications;
            List<String> list = new ArrayList<>();
            // optJSONArray returns null both for a missing key and for a non-array value, and both
            // cases give an absent list. Inside a present array, every element is read with
            // getString.
            JSONArray jsonArray = notificationSync.optJSONArray("deletedGeofenceNotifications");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    list.add(jsonArray.getString(i));
                }
                deletedGeofenceNotifications =
                        new Present<List<String>>(Collections.unmodifiableList(list));
            } else {
                deletedGeofenceNotifications = Absent.instance();
            }
            Optional<List<String>> deletedBeaconNotifications;
            // A new list is needed here because the geofence IDs were wrapped as an unmodifiable
            // view of the previous list. Refilling that same list would add beacon IDs to the
            // geofence deletions.
            list = new ArrayList<>();
            jsonArray = notificationSync.optJSONArray("deletedBeaconNotifications");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    list.add(jsonArray.getString(i));
                }
                deletedBeaconNotifications =
                        new Present<List<String>>(Collections.unmodifiableList(list));
            } else {
                deletedBeaconNotifications = Absent.instance();
            }
            return new NotificationSync(publicToken, geofenceNotifications, beaconNotifications,
                    deletedGeofenceNotifications, deletedBeaconNotifications);
        }
    };

    /**
     * id, location, message, data, matchRange and trigger are required. matchRange is stored as
     * the radius. The four array fields are optional; when one is missing the Geofence gets an
     * empty list, never null.
     */
    public static final JsonDeserializer<Geofence> geofenceParser =
            new JsonDeserializer<Geofence>() {
        @Override
        public Geofence deserialize(JSONObject geofence) throws JSONException {
            String id = geofence.getString("id");
            Coordinate location = parseLocation(geofence.getJSONObject("location"));
            String message = geofence.getString("message");
            String data = geofence.getString("data");
            int radius = geofence.getInt("matchRange");
            // trigger picks at most one mode. "exit" sets triggerOnExit, and "dwelling" also
            // requires dwellingMinutes. Any other value leaves triggerOnExit false with 0 dwelling
            // minutes; for example, "dwelling" with dwellingMinutes 15 gives false and 15.
            boolean triggerOnExit = "exit".equals(geofence.getString("trigger"));
            int dwellingMinutes = 0;
            if ("dwelling".equals(geofence.getString("trigger"))) {
                dwellingMinutes = geofence.getInt("dwellingMinutes");
            }
            // An empty default means a missing handlerType sets none of the three flags. Because
            // the comparisons are exact, at most one flag can be true.
            String handlerType = "";
            if (geofence.has("handlerType")) {
                handlerType = geofence.getString("handlerType");
            }
            boolean landingPage = "landingPage".equals(handlerType);
            boolean geotrigger = "geotrigger".equals(handlerType);
            boolean applink = "applink".equals(handlerType);
            List<TimeSpan> timespans = new ArrayList<TimeSpan>();
            // Each timespan element goes through parseTimespan, so one unreadable date in any
            // element fails the whole geofence with JsonParseException.
            JSONArray jsonTimespans = geofence.optJSONArray("timespans");
            if (jsonTimespans != null) {
                for (int i = 0; i < jsonTimespans.length(); i++) {
                    timespans.add(parseTimespan(jsonTimespans.getJSONObject(i)));
                }
            }
            List<CooldownGroup> cooldownGroups = new ArrayList<>();
            JSONArray cooldownGroupsJson = geofence.optJSONArray("cooldownGroups");
            if (cooldownGroupsJson != null) {
                for (int i = 0; i < cooldownGroupsJson.length(); i++) {
                    cooldownGroups.add(parseCooldownGroup(cooldownGroupsJson.getJSONObject(i)));
                }
            }
            List<String> segmentationIds =  new ArrayList<>();
            JSONArray segmentationIdsJSON = geofence.optJSONArray("segmentationIds");
            if (segmentationIdsJSON != null) {
                for (int i = 0; i < segmentationIdsJSON.length(); i++) {
                    segmentationIds.add(segmentationIdsJSON.getString(i));
                }
            }
            List<SegmentationProperty> segmentationProperties = new ArrayList<>();
            JSONArray segmentationPropertiesJson =
                    geofence.optJSONArray("segmentationProperties");
            if (segmentationPropertiesJson != null) {
                for (int i = 0; i < segmentationPropertiesJson.length(); i++) {
                    segmentationProperties.add(
                            parseSegmentationProperty(
                                    segmentationPropertiesJson.getJSONObject(i)));
                }
            }
            return new Geofence(id, location, message, timespans, data, radius,
                    triggerOnExit, dwellingMinutes, cooldownGroups, landingPage, geotrigger,
                    applink, segmentationIds, segmentationProperties);
        }
    };

    /**
     * The layout is the same as geofenceParser, except a beacon has majorId and an optional
     * minorId instead of a location. The required keys, trigger rules, handler flags and
     * empty-list defaults are identical.
     */
    public static final JsonDeserializer<Beacon> beaconParser = new JsonDeserializer<Beacon>() {
            @Override
            public Beacon deserialize(JSONObject beacon) throws JSONException {
            String id = beacon.getString("id");
            int majorId = beacon.getInt("majorId");
            Optional<Integer> minorId;
            // Catching the JSONException makes minorId absent in every case getInt fails: a
            // missing key, JSON null, or a value that cannot convert to an int. None of these
            // fails the beacon.
            try {
                minorId = new Present<Integer>(beacon.getInt("minorId"));
            } catch (JSONException e) {
                minorId = Absent.instance();
            }
            String message = beacon.getString("message");
            String data = beacon.getString("data");
            int radius = beacon.getInt("matchRange");
            boolean triggerOnExit = "exit".equals(beacon.getString("trigger"));
            int dwellingMinutes = 0;
            if ("dwelling".equals(beacon.getString("trigger"))) {
                dwellingMinutes = beacon.getInt("dwellingMinutes");
            }
            String handlerType = "";
            if (beacon.has("handlerType")) {
                handlerType = beacon.getString("handlerType");
            }
            boolean landingPage = "landingPage".equals(handlerType);
            boolean geotrigger = "geotrigger".equals(handlerType);
            boolean applink = "applink".equals(handlerType);
            List<TimeSpan> timespans = new ArrayList<TimeSpan>();
            JSONArray jsonTimespans = beacon.optJSONArray("timespans");
            if (jsonTimespans != null) {
                for (int i = 0; i < jsonTimespans.length(); i++) {
                    timespans.add(parseTimespan(jsonTimespans.getJSONObject(i)));
                }
            }
            List<CooldownGroup> cooldownGroups = new ArrayList<>();
            JSONArray cooldownGroupsJson = beacon.optJSONArray("cooldownGroups");
            if (cooldownGroupsJson != null) {
                for (int i = 0; i < cooldownGroupsJson.length(); i++) {
                    cooldownGroups.add(parseCooldownGroup(cooldownGroupsJson.getJSONObject(i)));
                }
            }
            List<String> segmentationIds = new ArrayList<>();
            JSONArray segmentationIdsJSON = beacon.optJSONArray("segmentationIds");
            if (segmentationIdsJSON != null) {
                for (int i = 0; i < segmentationIdsJSON.length(); i++) {
                    segmentationIds.add(segmentationIdsJSON.getString(i));
                }
            }
            List<SegmentationProperty> segmentationProperties = new ArrayList<>();
            JSONArray segmentationPropertiesJson = beacon.optJSONArray("segmentationProperties");
            if (segmentationPropertiesJson != null) {
                for (int i = 0; i < segmentationPropertiesJson.length(); i++) {
                    segmentationProperties.add(
                            parseSegmentationProperty(
                                    segmentationPropertiesJson.getJSONObject(i)));
                }
            }

            return new Beacon(id, majorId, minorId, message, timespans, data, radius,
                    triggerOnExit, dwellingMinutes, cooldownGroups, landingPage, geotrigger,
                    applink, segmentationIds, segmentationProperties);
        }
    };

    /**
     * Callback that turns one JSON object into a model value. Implementations may throw
     * JSONException; parseList passes it through, while parseResult converts it to
     * JsonParseException.
     */
    public interface JsonDeserializer<T> {
        T deserialize(JSONObject jsonObject) throws JSONException;
    }
}
