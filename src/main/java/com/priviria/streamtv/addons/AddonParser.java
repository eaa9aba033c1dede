/*
 * Turns the JSON bodies returned by addon endpoints (manifest, catalog, meta, streams and
 * subtitles) into model objects, filling in defaults for missing fields and skipping entries that
 * lack a required value. Every method is static and stateless, and the only shared state is the
 * precompiled IMDb pattern, so calls can come in any order and from any thread. Catalog and meta
 * parsing decide each item's stream namespace through isImdbId. Meta parsing reuses parseStreams
 * for streams embedded in videos. The helpers treat an absent key, a JSON null and a blank string
 * alike as "no value".
 */
package com.priviria.streamtv.addons;

import com.priviria.streamtv.model.Models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pure parser for Stremio addon protocol responses.
 * <p>
 * This class handles the translation of raw JSON payloads from Stremio addons into
 * the normalized domain models defined in {@link com.priviria.streamtv.model.Models}.
 * It ensures that even if an addon omits optional fields, we provide safe defaults
 * so the UI does not crash.
 * </p>
 */
public final class AddonParser {

    /**
     * Matched against the whole base string, so it needs a lowercase "tt" followed by at least one
     * digit: "tt0111161" matches, while "tt", "TT123" and "tt12a" do not.
     */
    private static final Pattern IMDB_ID_PATTERN = Pattern.compile("^tt[0-9]+$");

    /**
     * Prevents instantiation, since every member is static.
     */
    private AddonParser() {}

    /**
     * Determines whether a content ID is an IMDb identifier (e.g. "tt1234567",
     * "tt1234567:1:6" for series episodes, or "tt1234567:5" for movie video IDs).
     * Used to route IMDb content to the "imdb" namespace so it is shared across addons.
     */
    public static boolean isImdbId(String id) {
        if (id == null || id.isEmpty()) return false;
        // Only the text before the first colon is tested, so any season, episode or video suffix
        // is ignored: "tt123:1:6" checks "tt123" and returns true, while "abc:tt123" checks "abc"
        // and returns false.
        int colon = id.indexOf(':');
        String base = colon >= 0 ? id.substring(0, colon) : id;
        return IMDB_ID_PATTERN.matcher(base).matches();
    }

    /**
     * Parses a {@code manifest.json} response into an {@link Models.AddonDescriptor}.
     *
     * @param transportUrl the base URL hosting this addon
     * @param json the parsed JSON object from /manifest.json
     * @return a safely populated AddonDescriptor
     * @throws AddonException.ParseException if the manifest is fundamentally broken (missing id)
     */
    public static Models.AddonDescriptor parseManifest(String transportUrl, JSONObject json) throws AddonException.ParseException {
        // A manifest that is null or has no id is rejected outright, while every other field gets
        // a default.
        if (json == null) {
            throw new AddonException.ParseException("manifest", "Null manifest JSON");
        }
        // The id is trimmed, so a whitespace-only id counts as missing, and the trimmed form is
        // what goes into the installation ID below.
        String id = json.optString("id", "").trim();
        if (id.isEmpty()) {
            throw new AddonException.ParseException("manifest", "Manifest missing required 'id' property");
        }
        String name = json.optString("name", id);
        String version = json.optString("version", "1.0.0");
        String description = json.optString("description", "");

        // Blank entries are dropped and values are trimmed. These manifest-level lists are also
        // the defaults inherited by resources that don't declare their own.
        List<String> types = parseStringList(json.optJSONArray("types"));
        List<String> idPrefixes = parseStringList(json.optJSONArray("idPrefixes"));

        // Parse ResourceDescriptors (can be String or Object)
        List<Models.ResourceDescriptor> resources = new ArrayList<>();
        JSONArray resArray = json.optJSONArray("resources");
        if (resArray != null) {
            for (int i = 0; i < resArray.length(); i++) {
                Object item = resArray.opt(i);
                // A bare string resource inherits the manifest's types and prefixes. An object
                // resource with a missing or empty name is dropped, and elements of any other JSON
                // kind are ignored.
                if (item instanceof String) {
                    resources.add(new Models.ResourceDescriptor((String) item, types, idPrefixes));
                } else if (item instanceof JSONObject) {
                    JSONObject obj = (JSONObject) item;
                    String resName = obj.optString("name", "");
                    if (!resName.isEmpty()) {
                        // The test is for key presence rather than for an array, so a resource
                        // whose "types" or "idPrefixes" is JSON null or a non-array gets an empty
                        // list, not the manifest defaults.
                        List<String> rTypes = obj.has("types") ? parseStringList(obj.optJSONArray("types")) : types;
                        List<String> rPrefixes = obj.has("idPrefixes") ? parseStringList(obj.optJSONArray("idPrefixes")) : idPrefixes;
                        resources.add(new Models.ResourceDescriptor(resName, rTypes, rPrefixes));
                    }
                }
            }
        }

        // Parse Catalogs
        List<Models.CatalogDescriptor> catalogs = new ArrayList<>();
        JSONArray catArray = json.optJSONArray("catalogs");
        if (catArray != null) {
            for (int i = 0; i < catArray.length(); i++) {
                // Non-object catalog entries are skipped. A catalog with an empty id or type is
                // still kept, and its name falls back to the id, which may itself be empty.
                JSONObject catObj = catArray.optJSONObject(i);
                if (catObj != null) {
                    String catId = catObj.optString("id", "");
                    String catType = catObj.optString("type", "");
                    String catName = catObj.optString("name", catId);
                    
                    List<String> catGenres = parseStringList(catObj.optJSONArray("genres"));
                    
                    List<Models.Extra> extraList = new ArrayList<>();
                    JSONArray extraArray = catObj.optJSONArray("extra");
                    if (extraArray != null) {
                        for (int j = 0; j < extraArray.length(); j++) {
                            Object extraItem = extraArray.opt(j);
                            if (extraItem instanceof JSONObject) {
                                JSONObject extObj = (JSONObject) extraItem;
                                String extName = extObj.optString("name", "");
                                // "isRequired" wins when present, and the older "required" key is
                                // read only as its fallback.
                                boolean extRequired = extObj.optBoolean("isRequired", extObj.optBoolean("required", false));
                                List<String> options = parseStringList(extObj.optJSONArray("options"));
                                // Null when the key is absent. If the key is present but not
                                // numeric, optInt yields 0.
                                Integer optionsLimit = extObj.has("optionsLimit") ? extObj.optInt("optionsLimit") : null;
                                // The name is checked only after the other fields are read, and
                                // unnamed extras are discarded.
                                if (!extName.isEmpty()) {
                                    extraList.add(new Models.Extra(extName, extRequired, options, optionsLimit));
                                }
                            } else if (extraItem instanceof String) {
                                // The string shorthand gives an optional extra with no options and
                                // no limit.
                                String extName = (String) extraItem;
                                if (!extName.isEmpty()) {
                                    extraList.add(new Models.Extra(extName, false, Collections.emptyList(), null));
                                }
                            }
                        }
                    }

                    // Map legacy extraSupported and extraRequired to consolidated list if not explicitly present
                    JSONArray extraSupported = catObj.optJSONArray("extraSupported");
                    if (extraSupported != null) {
                        for (int j = 0; j < extraSupported.length(); j++) {
                            String extName = extraSupported.optString(j, "");
                            // Only names not already present (compared case-insensitively) are
                            // added, so an explicit "extra" definition keeps its options and
                            // limit.
                            if (!extName.isEmpty() && !hasExtraNamed(extraList, extName)) {
                                extraList.add(new Models.Extra(extName, false, Collections.emptyList(), null));
                            }
                        }
                    }

                    // Each name either upgrades the first matching extra, in place and
                    // case-insensitively, to required, keeping its options and limit, or is
                    // appended as a new required extra. For example, extra [{"name":"search"}]
                    // with extraRequired ["Search","skip"] leaves "search" required at its
                    // original position and appends "skip". A repeated name just matches the
                    // already-upgraded entry again, so no duplicates appear.
                    JSONArray extraRequired = catObj.optJSONArray("extraRequired");
                    if (extraRequired != null) {
                        for (int j = 0; j < extraRequired.length(); j++) {
                            String extName = extraRequired.optString(j, "");
                            if (!extName.isEmpty()) {
                                boolean found = false;
                                for (int k = 0; k < extraList.size(); k++) {
                                    if (extraList.get(k).getName().equalsIgnoreCase(extName)) {
                                        Models.Extra ex = extraList.get(k);
                                        Models.Extra updated = new Models.Extra(ex.getName(), true, ex.getOptions(), ex.getOptionsLimit());
                                        extraList.set(k, updated);
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    extraList.add(new Models.Extra(extName, true, Collections.emptyList(), null));
                                }
                            }
                        }
                    }

                    // If legacy genres is present, add it into extra list as the "genre" filter option
                    if (!catGenres.isEmpty() && !hasExtraNamed(extraList, "genre")) {
                        // The synthesized genre extra is optional, with the catalog's genres as
                        // options and a limit of 1. It is skipped when any extra already named
                        // "genre" in any case exists, and the genres are still passed to the
                        // descriptor separately.
                        extraList.add(new Models.Extra("genre", false, catGenres, 1));
                    }

                    // Defaults to 100 when the key is absent or not numeric.
                    int pageSize = catObj.optInt("pageSize", 100);
                    catalogs.add(new Models.CatalogDescriptor(catId, catType, catName, catGenres, extraList, pageSize));
                }
            }
        }

        // Use URL hash as installation ID seed
        String installationId = id + "_" + Integer.toHexString(transportUrl.hashCode());

        // The installation ID is the trimmed addon id, an underscore and the hex of
        // transportUrl.hashCode(), so the same addon served from two URLs gets two IDs.
        // transportUrl must be non-null or this throws. A negative hash prints as eight hex digits
        // in two's complement, as in Integer.toHexString(-1) giving "ffffffff".
        return new Models.AddonDescriptor(
                installationId,
                transportUrl,
                id,
                name,
                version,
                description,
                types,
                resources,
                catalogs,
                idPrefixes,
                true
        );
    }

    /**
     * A case-insensitive linear scan, used to keep extra names unique whatever their case.
     */
    private static boolean hasExtraNamed(List<Models.Extra> extras, String name) {
        for (Models.Extra e : extras) {
            if (e.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses a {@code catalog} response ({@code {"metas":[...]}}) into a list of {@link Models.CatalogItem}s.
     */
    public static List<Models.CatalogItem> parseCatalog(String originInstallationId, JSONObject json) {
        // Unlike parseMeta, a null body or a missing or non-array "metas" yields an empty list
        // rather than an exception.
        if (json == null) {
            return Collections.emptyList();
        }
        JSONArray metasArray = json.optJSONArray("metas");
        if (metasArray == null) {
            return Collections.emptyList();
        }

        List<Models.CatalogItem> items = new ArrayList<>(metasArray.length());
        for (int i = 0; i < metasArray.length(); i++) {
            JSONObject obj = metasArray.optJSONObject(i);
            // Non-object elements and items with a blank id are skipped silently, so the result
            // can be shorter than the array.
            if (obj == null) continue;

            String id = obj.optString("id", "").trim();
            if (id.isEmpty()) continue;

            String type = obj.optString("type", "");
            // The display name falls back to the id, and posterShape defaults to "poster".
            String name = obj.optString("name", id);
            String poster = ArtworkUrls.normalize(optStringOrNull(obj, "poster"));
            String posterShape = obj.optString("posterShape", "poster");
            String background = optStringOrNull(obj, "background");
            // "banner" is consulted only when "background" is absent, null or blank, and whichever
            // value is chosen is then normalized.
            if (background == null) {
                background = optStringOrNull(obj, "banner");
            }
            background = ArtworkUrls.normalize(background);
            String logo = ArtworkUrls.normalizeLogo(optStringOrNull(obj, "logo"));
            String description = obj.optString("description", "");
            List<String> genres = parseStringList(obj.optJSONArray("genres"));
            String releaseInfo = optStringOrNull(obj, "releaseInfo");
            // "year" is the fallback. optString converts a numeric year such as 2010 to "2010".
            if (releaseInfo == null) {
                releaseInfo = optStringOrNull(obj, "year");
            }
            String imdbRating = optStringOrNull(obj, "imdbRating");

            // IMDb-compatible catalog items belong to the universal "imdb" namespace
            String streamNamespace = isImdbId(id) ? "imdb" : originInstallationId;
            // The namespace comes from the full id, so "tt0111161" goes to "imdb" while "abc:1"
            // keeps the origin installation ID.
            Models.ContentRef ref = Models.ContentRef.of(streamNamespace, type, id);

            items.add(new Models.CatalogItem(
                    ref, name, type, poster, posterShape, background, description, genres, releaseInfo, imdbRating, logo
            ));
        }
        // The returned list cannot be modified by callers.
        return Collections.unmodifiableList(items);
    }

    /**
     * Parses a {@code meta} detail response ({@code {"meta":{...}}}) into {@link Models.MetaDetails}.
     */
    public static Models.MetaDetails parseMeta(String originInstallationId, JSONObject json) throws AddonException.ParseException {
        // Unlike the catalog and stream parsers, a missing meta is an error, reported under the
        // origin installation ID.
        if (json == null) {
            throw new AddonException.ParseException(originInstallationId, "Null meta JSON response");
        }
        JSONObject metaObj = json.optJSONObject("meta");
        // This is also reached when "meta" exists but is not an object. The unwrapped fallback is
        // accepted only when both "id" and "type" keys sit at the top level.
        if (metaObj == null) {
            // Some addons return the meta object directly at the top level instead of wrapped in "meta"
            if (json.has("id") && json.has("type")) {
                metaObj = json;
            } else {
                throw new AddonException.ParseException(originInstallationId, "Response missing 'meta' object");
            }
        }

        String id = metaObj.optString("id", "").trim();
        if (id.isEmpty()) {
            throw new AddonException.ParseException(originInstallationId, "Meta item missing 'id'");
        }

        String type = metaObj.optString("type", "");
        String name = metaObj.optString("name", id);
        String poster = ArtworkUrls.normalize(optStringOrNull(metaObj, "poster"));
        // Unlike parseCatalog, there is no "banner" fallback for the background here.
        String background = ArtworkUrls.normalize(optStringOrNull(metaObj, "background"));
        String logo = ArtworkUrls.normalizeLogo(optStringOrNull(metaObj, "logo"));
        String description = metaObj.optString("description", "");
        String releaseInfo = optStringOrNull(metaObj, "releaseInfo");
        if (releaseInfo == null) {
            releaseInfo = optStringOrNull(metaObj, "year");
        }
        List<String> genres = parseStringList(metaObj.optJSONArray("genres"));
        String imdbRating = optStringOrNull(metaObj, "imdbRating");
        String runtime = optStringOrNull(metaObj, "runtime");
        // Cast and director accept either an array or a single string, and country is flattened
        // into one comma-separated string.
        List<String> cast = parseNameList(metaObj, "cast");
        List<String> director = parseNameList(metaObj, "director");
        String country = parseJoinedString(metaObj, "country");
        String awards = optStringOrNull(metaObj, "awards");

        // Stream namespace for linking ContentRef
        String streamNamespace = isImdbId(id) ? "imdb" : originInstallationId;
        Models.ContentRef contentRef = Models.ContentRef.of(streamNamespace, type, id);

        // Parse videos array for series
        List<Models.VideoRef> videos = new ArrayList<>();
        JSONArray videosArray = metaObj.optJSONArray("videos");
        if (videosArray != null) {
            for (int i = 0; i < videosArray.length(); i++) {
                JSONObject vidObj = videosArray.optJSONObject(i);
                // Non-object videos and videos with a blank id are skipped.
                if (vidObj != null) {
                    String vId = vidObj.optString("id", "").trim();
                    if (vId.isEmpty()) continue;

                    // Season is null when absent. Episode comes from "episode", otherwise from
                    // "number", otherwise null, so {"number":3} gives episode 3. A present but
                    // non-numeric value becomes 0.
                    Integer season = vidObj.has("season") ? vidObj.optInt("season") : null;
                    Integer episode = vidObj.has("episode") ? Integer.valueOf(vidObj.optInt("episode")) :
                            (vidObj.has("number") ? Integer.valueOf(vidObj.optInt("number")) : null);
                    // "title" is preferred, then "name", then the empty string.
                    String vName = vidObj.optString("title", vidObj.optString("name", ""));
                    String vThumbnail = optStringOrNull(vidObj, "thumbnail");
                    String vReleased = optStringOrNull(vidObj, "released");

                    List<Models.StreamSource> inlineStreams = Collections.emptyList();
                    JSONArray videoStreamArray = vidObj.optJSONArray("streams");
                    if (videoStreamArray != null) {
                        // Inline streams are parsed by wrapping the array as {"streams":[...]} so
                        // that parseStreams can be reused, and they are attributed to the origin
                        // installation ID. If put throws, the video keeps the empty list.
                        JSONObject streamsWrapper = new JSONObject();
                        try {
                            streamsWrapper.put("streams", videoStreamArray);
                            inlineStreams = parseStreams(originInstallationId, streamsWrapper);
                        } catch (JSONException ignored) {}
                    }

                    // The video description prefers "overview" and falls back to "description".
                    videos.add(new Models.VideoRef(
                            contentRef, vId, season, episode, vName, vThumbnail, vReleased, inlineStreams,
                            optStringOrNull(vidObj, "overview") != null ? optStringOrNull(vidObj, "overview") : optStringOrNull(vidObj, "description")
                    ));
                }
            }
        }

        return new Models.MetaDetails(
                contentRef, name, type, poster, background, logo, description, releaseInfo, genres, imdbRating,
                videos, runtime, cast, director, country, awards
        );
    }

    /**
     * Parses a {@code stream} response ({@code {"streams":[...]}}) into a list of {@link Models.StreamSource}s.
     */
    public static List<Models.StreamSource> parseStreams(String originInstallationId, JSONObject json) {
        // A null body or a missing or non-array "streams" gives an empty list.
        if (json == null) {
            return Collections.emptyList();
        }
        JSONArray streamArray = json.optJSONArray("streams");
        if (streamArray == null) {
            return Collections.emptyList();
        }

        List<Models.StreamSource> sources = new ArrayList<>(streamArray.length());
        for (int i = 0; i < streamArray.length(); i++) {
            JSONObject obj = streamArray.optJSONObject(i);
            // Only non-object entries are skipped. An entry with no usable address is still kept
            // and classified as OTHER below.
            if (obj == null) continue;

            String name = obj.optString("name", "");
            // "title" falls back to "description", then to the empty string.
            String title = obj.optString("title", obj.optString("description", ""));
            String url = optStringOrNull(obj, "url");
            String infoHash = optStringOrNull(obj, "infoHash");
            // Null when absent, and 0 when present but non-numeric.
            Integer fileIdx = obj.has("fileIdx") ? obj.optInt("fileIdx") : null;
            String externalUrl = optStringOrNull(obj, "externalUrl");
            String ytId = optStringOrNull(obj, "ytId");

            JSONObject hintsObj = obj.optJSONObject("behaviorHints");
            Models.BehaviorHints behaviorHints = parseBehaviorHints(hintsObj);

            List<Models.SubtitleSource> subtitles = parseSubtitlesList(obj.optJSONArray("subtitles"));

            // Merge headers from behaviorHints
            Map<String, String> headers = new HashMap<>();
            // Only the hints' request headers are copied, into a fresh map owned by this source.
            // Proxy headers stay only in the hints.
            if (behaviorHints != null && !behaviorHints.getRequestHeaders().isEmpty()) {
                headers.putAll(behaviorHints.getRequestHeaders());
            }

            // Detect transport
            Models.StreamTransport transport;
            // The transport is chosen in a fixed priority: externalUrl, then ytId, then infoHash,
            // then url, else OTHER. An entry with both infoHash and url is therefore TORRENT, and
            // its url is still stored.
            if (externalUrl != null && !externalUrl.isEmpty()) {
                transport = Models.StreamTransport.EXTERNAL;
            } else if (ytId != null && !ytId.isEmpty()) {
                transport = Models.StreamTransport.EXTERNAL;
                // The YouTube ID is turned into a watch-page URL and stored as the external URL,
                // since this branch runs only when externalUrl was empty.
                externalUrl = "https://www.youtube.com/watch?v=" + ytId;
            } else if (infoHash != null && !infoHash.isEmpty()) {
                transport = Models.StreamTransport.TORRENT;
            } else if (url != null && !url.isEmpty()) {
                transport = Models.StreamTransport.detect(url, null);
            } else {
                transport = Models.StreamTransport.OTHER;
            }

            sources.add(new Models.StreamSource(
                    originInstallationId,
                    name,
                    title,
                    transport,
                    url,
                    infoHash,
                    fileIdx,
                    headers,
                    subtitles,
                    behaviorHints,
                    externalUrl
            ));
        }
        // The returned list cannot be modified by callers.
        return Collections.unmodifiableList(sources);
    }

    /**
     * Parses a {@code subtitles} response ({@code {"subtitles":[...]}}) into a list of {@link Models.SubtitleSource}s.
     */
    public static List<Models.SubtitleSource> parseSubtitles(JSONObject json) {
        if (json == null) {
            return Collections.emptyList();
        }
        // A null body or a missing "subtitles" array gives an empty list.
        return parseSubtitlesList(json.optJSONArray("subtitles"));
    }

    private static List<Models.SubtitleSource> parseSubtitlesList(JSONArray subArray) {
        if (subArray == null) {
            return Collections.emptyList();
        }
        List<Models.SubtitleSource> list = new ArrayList<>(subArray.length());
        for (int i = 0; i < subArray.length(); i++) {
            JSONObject obj = subArray.optJSONObject(i);
            if (obj != null) {
                // A missing id defaults to the element's array index, counted over the raw array
                // including skipped entries, so the third element gets "2". The language defaults
                // to "unknown".
                String id = obj.optString("id", String.valueOf(i));
                String url = obj.optString("url", "");
                String lang = obj.optString("lang", "unknown");
                // Subtitles without a URL are dropped.
                if (!url.isEmpty()) {
                    list.add(new Models.SubtitleSource(id, url, lang));
                }
            }
        }
        return Collections.unmodifiableList(list);
    }

    private static Models.BehaviorHints parseBehaviorHints(JSONObject obj) {
        if (obj == null) {
            return Models.BehaviorHints.empty();
        }
        Map<String, String> proxyHeaders = new HashMap<>();
        JSONObject pHeaders = obj.optJSONObject("proxyHeaders");
        if (pHeaders != null) {
            // A nested "request" object supplies the proxy headers. Without one, every key of
            // "proxyHeaders" is read as a header. In either case optString turns a non-string
            // value, such as a nested object, into its JSON text.
            JSONObject reqObj = pHeaders.optJSONObject("request");
            if (reqObj != null) {
                Iterator<String> keys = reqObj.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    proxyHeaders.put(k, reqObj.optString(k));
                }
            } else {
                Iterator<String> keys = pHeaders.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    proxyHeaders.put(k, pHeaders.optString(k));
                }
            }
        }

        Map<String, String> reqHeaders = new HashMap<>();
        // "requestHeaders" is read only when "headers" is absent or not an object, and the two are
        // never merged.
        JSONObject rHeaders = obj.optJSONObject("headers");
        if (rHeaders == null) {
            rHeaders = obj.optJSONObject("requestHeaders");
        }
        if (rHeaders != null) {
            Iterator<String> keys = rHeaders.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                reqHeaders.put(k, rHeaders.optString(k));
            }
        }

        // A missing or non-boolean flag is false, and a missing bingeGroup is the empty string.
        boolean notWebReady = obj.optBoolean("notWebReady", false);
        String bingeGroup = obj.optString("bingeGroup", "");
        boolean isLive = obj.optBoolean("isLive", false);

        return new Models.BehaviorHints(proxyHeaders, reqHeaders, notWebReady, bingeGroup, isLive);
    }

    private static List<String> parseStringList(JSONArray array) {
        if (array == null) {
            return Collections.emptyList();
        }
        List<String> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // Elements are trimmed. JSON null and whitespace-only elements become empty and are
            // dropped, while numbers are kept as text, so [2020, null, " "] gives ["2020"].
            String val = array.optString(i, "").trim();
            if (!val.isEmpty()) {
                list.add(val);
            }
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Parses a field that addons populate inconsistently, either as a JSON array
     * of names or a single string. Always returns a non-null list.
     */
    private static List<String> parseNameList(JSONObject obj, String key) {
        // An absent key or JSON null gives an empty list. An array goes through parseStringList,
        // and any other value becomes a one-element list of its trimmed text, so "cast":"A" gives
        // ["A"].
        if (obj == null || !obj.has(key) || obj.isNull(key)) {
            return Collections.emptyList();
        }
        JSONArray array = obj.optJSONArray(key);
        if (array != null) {
            return parseStringList(array);
        }
        String single = optStringOrNull(obj, key);
        return single != null ? Collections.singletonList(single) : Collections.emptyList();
    }

    /**
     * Parses a field that addons populate inconsistently, either as a JSON array
     * of values or a plain string, joining array elements with ", ".
     */
    private static String parseJoinedString(JSONObject obj, String key) {
        // An absent key or JSON null gives null, and a non-array value is returned as trimmed
        // text.
        if (obj == null || !obj.has(key) || obj.isNull(key)) {
            return null;
        }
        JSONArray array = obj.optJSONArray(key);
        if (array == null) {
            return optStringOrNull(obj, key);
        }
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            // Blank elements are skipped before the separator is added, so ["US"," ","UK"] gives
            // "US, UK" and an all-blank array gives null.
            String v = array.optString(i, "").trim();
            if (v.isEmpty()) continue;
            if (joined.length() > 0) {
                joined.append(", ");
            }
            joined.append(v);
        }
        return joined.length() > 0 ? joined.toString() : null;
    }

    private static String optStringOrNull(JSONObject obj, String key) {
        // An absent key, JSON null or blank value all give null. Other values are trimmed, and
        // non-strings are converted, so a numeric imdbRating of 7.5 becomes "7.5".
        if (!obj.has(key) || obj.isNull(key)) {
            return null;
        }
        String val = obj.optString(key, "").trim();
        return val.isEmpty() ? null : val;
    }
}
