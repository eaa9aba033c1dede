/*
 * Defines the value types for add-ons, catalogs, content, videos, streams, live channels, playback
 * requests and saved progress, plus the JSON round trip for the types that are stored or passed
 * on. Constructors turn null strings into "" wherever a field must hold text. They also snapshot
 * lists and maps through the copy helpers at the bottom, so getters hand out read-only
 * collections. Types nest: an AddonDescriptor holds ResourceDescriptors and CatalogDescriptors
 * with their Extras, a VideoRef holds StreamSources with SubtitleSources and BehaviorHints, and a
 * PlaybackRequest or TuneState bundles a ContentRef, a video and a source. Parsing goes through
 * the opt* helpers, so missing keys fall back to defaults instead of throwing.
 */
package com.priviria.streamtv.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable domain models shared by the add-on client, the stores, the UI and the player.
 * Objects are built through constructors, static factories and with*() copies; lists and maps
 * are copied on construction and never null. Types that travel in Intents are Serializable, and
 * each toJson() output is read back by the matching fromJson().
 */
public final class Models {

    /**
     * Private so the holder cannot be instantiated; it only groups the nested types and the shared
     * helpers.
     */
    private Models() {
    }

    /** Reference to a piece of content: the namespace is "imdb" or an add-on installation ID. */
    public static final class ContentRef implements Serializable {
        /**
         * A fixed value keeps serialized instances readable as long as the field layout stays the
         * same; the same holds for the other Serializable types here.
         */
        private static final long serialVersionUID = 1L;
        /**
         * All three parts are non-null after construction, which lets equals compare them directly
         * without null checks.
         */
        private final String namespace;
        private final String type;
        private final String id;

        /**
         * Private, so every instance is built through of() or fromJson and passes through nonNull.
         */
        private ContentRef(String namespace, String type, String id) {
            this.namespace = nonNull(namespace);
            this.type = nonNull(type);
            this.id = nonNull(id);
        }

        public static ContentRef of(String namespace, String type, String id) {
            return new ContentRef(namespace, type, id);
        }

        public String getNamespace() {
            return namespace;
        }

        public String getType() {
            return type;
        }

        public String getId() {
            return id;
        }

        /**
         * Stable key "namespace/type/id", for example "imdb/movie/tt0111161". Stores append
         * "::" to it, so it never contains "::" itself unless the parts do.
         */
        public String toPath() {
            // Parts are joined as given, without escaping, so a slash inside an id appears as one
            // more separator in the key.
            return namespace + "/" + type + "/" + id;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("namespace", namespace);
            o.put("type", type);
            o.put("id", id);
            return o;
        }

        /** Missing keys become empty parts; a null object gives null. */
        public static ContentRef fromJson(JSONObject o) {
            if (o == null) return null;
            // Absent keys fall back to "", so an empty object yields a reference with three empty
            // parts rather than null; callers that need an id, such as VodProgress.fromJson, check
            // for it themselves.
            return new ContentRef(o.optString("namespace", ""), o.optString("type", ""), o.optString("id", ""));
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof ContentRef)) return false;
            ContentRef r = (ContentRef) other;
            // Compares field by field; hashCode hashes the same three fields, so refs behave
            // consistently as map keys and set members.
            return namespace.equals(r.namespace) && type.equals(r.type) && id.equals(r.id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(namespace, type, id);
        }

        @Override
        public String toString() {
            return toPath();
        }
    }

    /** A live channel. A local number of 0 or less means the channel is not numbered. */
    public static final class Channel {
        /**
         * May be null through the constructor, but toJson dereferences it, so only channels that
         * have a reference can be written; fromJson never builds one without it.
         */
        private final ContentRef contentRef;
        private final String name;
        private final String logoUrl;
        /**
         * Read-only snapshot, never null, and empty when none were given.
         */
        private final List<String> categories;
        private final int localNumber;
        /**
         * Null when no source is preferred; withPreferredSourceId sets it on a copy.
         */
        private final String preferredSourceId;

        public Channel(ContentRef contentRef, String name, String logoUrl, List<String> categories,
                       int localNumber, String preferredSourceId) {
            this.contentRef = contentRef;
            this.name = nonNull(name);
            this.logoUrl = logoUrl;
            this.categories = copy(categories);
            this.localNumber = localNumber;
            this.preferredSourceId = preferredSourceId;
        }

        public ContentRef getContentRef() {
            return contentRef;
        }

        public String getName() {
            return name;
        }

        public String getLogoUrl() {
            return logoUrl;
        }

        public List<String> getCategories() {
            return categories;
        }

        public int getLocalNumber() {
            return localNumber;
        }

        public String getPreferredSourceId() {
            return preferredSourceId;
        }

        public Channel withLocalNumber(int number) {
            // Copies every other field unchanged; categories is already unmodifiable and is copied
            // again by the constructor, so the new channel shares no mutable state.
            return new Channel(contentRef, name, logoUrl, categories, number, preferredSourceId);
        }

        public Channel withPreferredSourceId(String sourceId) {
            return new Channel(contentRef, name, logoUrl, categories, localNumber, sourceId);
        }

        public JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("contentRef", contentRef.toJson());
            o.put("name", name);
            o.put("logoUrl", logoUrl);
            // An empty list is written as [] so fromJson gets an array back.
            o.put("categories", new JSONArray(categories));
            o.put("localNumber", localNumber);
            o.put("preferredSourceId", preferredSourceId);
            return o;
        }

        /** Null for a null object or one without a content reference. */
        public static Channel fromJson(JSONObject o) {
            if (o == null) return null;
            // ContentRef.fromJson returns null only when the nested object is missing or not an
            // object, so that is the one case that drops the channel.
            ContentRef ref = ContentRef.fromJson(o.optJSONObject("contentRef"));
            if (ref == null) return null;
            // logoUrl and preferredSourceId go through optText, so a missing or JSON null key
            // stays null instead of becoming text; localNumber defaults to 0, which counts as
            // unnumbered.
            return new Channel(ref, o.optString("name", ""), optText(o, "logoUrl"),
                    stringList(o.optJSONArray("categories")), o.optInt("localNumber", 0),
                    optText(o, "preferredSourceId"));
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Channel)) return false;
            Channel c = (Channel) other;
            // Every field takes part, with nullable ones compared through Objects.equals; two
            // channels that differ only in number or preferred source are unequal.
            return localNumber == c.localNumber && Objects.equals(contentRef, c.contentRef)
                    && name.equals(c.name) && Objects.equals(logoUrl, c.logoUrl)
                    && categories.equals(c.categories)
                    && Objects.equals(preferredSourceId, c.preferredSourceId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(contentRef, name, logoUrl, categories, localNumber, preferredSourceId);
        }
    }

    /** An installed add-on, as declared by its manifest. */
    public static final class AddonDescriptor {
        private final String installationId;
        private final String transportUrl;
        private final String manifestId;
        private final String name;
        private final String version;
        private final String description;
        private final List<String> types;
        /**
         * Per-resource limits that supportsResource consults, in their stored order.
         */
        private final List<ResourceDescriptor> resources;
        private final List<CatalogDescriptor> catalogs;
        private final List<String> idPrefixes;
        /**
         * Defaults to true when read from JSON without the key; withEnabled changes it only on a
         * copy.
         */
        private final boolean enabled;

        public AddonDescriptor(String installationId, String transportUrl, String manifestId, String name,
                               String version, String description, List<String> types,
                               List<ResourceDescriptor> resources, List<CatalogDescriptor> catalogs,
                               List<String> idPrefixes, boolean enabled) {
            this.installationId = nonNull(installationId);
            this.transportUrl = nonNull(transportUrl);
            this.manifestId = nonNull(manifestId);
            this.name = nonNull(name);
            this.version = nonNull(version);
            this.description = nonNull(description);
            this.types = copy(types);
            this.resources = copy(resources);
            this.catalogs = copy(catalogs);
            this.idPrefixes = copy(idPrefixes);
            this.enabled = enabled;
        }

        public String getInstallationId() {
            return installationId;
        }

        public String getTransportUrl() {
            return transportUrl;
        }

        public String getManifestId() {
            return manifestId;
        }

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }

        public String getDescription() {
            return description;
        }

        public List<CatalogDescriptor> getCatalogs() {
            return catalogs;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public AddonDescriptor withEnabled(boolean value) {
            return new AddonDescriptor(installationId, transportUrl, manifestId, name, version, description,
                    types, resources, catalogs, idPrefixes, value);
        }

        /**
         * True when a resource of that name lists the type and, except for "catalog" (whose id is
         * a catalog id), an id prefix the id starts with.
         */
        public boolean supportsResource(String resource, String type, String id) {
            // Resources are tried in order, and one match is enough; a same-named resource that
            // rejects the request does not end the search.
            for (ResourceDescriptor r : resources) {
                if (!r.name.equals(resource)) continue;
                // AddonParser gives a resource the manifest's lists where it names none; an
                // empty list sets no limit.
                if (!r.types.isEmpty() && !r.types.contains(type)) continue;
                // For catalog requests the id is a catalog id, not a content id, so prefixes are
                // not applied once the type check passes.
                if ("catalog".equals(resource)) return true;
                if (r.idPrefixes.isEmpty()) return true;
                // Example: prefixes ["tt", "abc:"] with id "tt0111161" match on "tt". A null id
                // matches no prefix, so the loop falls through to the next resource.
                for (String prefix : r.idPrefixes) {
                    if (id != null && id.startsWith(prefix)) return true;
                }
            }
            return false;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("installationId", installationId);
            o.put("transportUrl", transportUrl);
            o.put("manifestId", manifestId);
            o.put("name", name);
            o.put("version", version);
            o.put("description", description);
            o.put("types", new JSONArray(types));
            // ResourceDescriptor has no toJson of its own, so its three fields are written inline
            // here and read back inline in fromJson.
            JSONArray res = new JSONArray();
            for (ResourceDescriptor r : resources) {
                JSONObject ro = new JSONObject();
                ro.put("name", r.name);
                ro.put("types", new JSONArray(r.types));
                ro.put("idPrefixes", new JSONArray(r.idPrefixes));
                res.put(ro);
            }
            o.put("resources", res);
            JSONArray cats = new JSONArray();
            for (CatalogDescriptor c : catalogs) {
                cats.put(c.toJson());
            }
            o.put("catalogs", cats);
            o.put("idPrefixes", new JSONArray(idPrefixes));
            o.put("enabled", enabled);
            return o;
        }

        /**
         * Missing strings become "", missing lists become empty and enabled defaults to true;
         * array entries that are not objects are skipped rather than failing the whole descriptor.
         */
        public static AddonDescriptor fromJson(JSONObject o) {
            if (o == null) return null;
            List<ResourceDescriptor> res = new ArrayList<>();
            JSONArray ra = o.optJSONArray("resources");
            for (int i = 0; ra != null && i < ra.length(); i++) {
                JSONObject ro = ra.optJSONObject(i);
                if (ro != null) {
                    res.add(new ResourceDescriptor(ro.optString("name", ""),
                            stringList(ro.optJSONArray("types")), stringList(ro.optJSONArray("idPrefixes"))));
                }
            }
            List<CatalogDescriptor> cats = new ArrayList<>();
            JSONArray ca = o.optJSONArray("catalogs");
            for (int i = 0; ca != null && i < ca.length(); i++) {
                JSONObject co = ca.optJSONObject(i);
                // CatalogDescriptor.fromJson expects a non-null object, which the check on this
                // line guarantees.
                if (co != null) cats.add(CatalogDescriptor.fromJson(co));
            }
            return new AddonDescriptor(o.optString("installationId", ""), o.optString("transportUrl", ""),
                    o.optString("manifestId", ""), o.optString("name", ""), o.optString("version", ""),
                    o.optString("description", ""), stringList(o.optJSONArray("types")), res, cats,
                    stringList(o.optJSONArray("idPrefixes")), o.optBoolean("enabled", true));
        }
    }

    /** One entry of a manifest's "resources": its name and the types and id prefixes it serves. */
    public static final class ResourceDescriptor {
        private final String name;
        private final List<String> types;
        private final List<String> idPrefixes;

        public ResourceDescriptor(String name, List<String> types, List<String> idPrefixes) {
            this.name = nonNull(name);
            this.types = copy(types);
            this.idPrefixes = copy(idPrefixes);
        }
    }

    /** A catalog declared by an add-on. */
    public static final class CatalogDescriptor {
        private final String id;
        private final String type;
        private final String name;
        private final List<String> genres;
        private final List<Extra> extra;
        /**
         * Items per page as declared; 100 when the stored JSON has no pageSize.
         */
        private final int pageSize;

        public CatalogDescriptor(String id, String type, String name, List<String> genres, List<Extra> extra,
                                 int pageSize) {
            this.id = nonNull(id);
            this.type = nonNull(type);
            this.name = nonNull(name);
            this.genres = copy(genres);
            this.extra = copy(extra);
            this.pageSize = pageSize;
        }

        public String getId() {
            return id;
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public List<String> getGenres() {
            return genres;
        }

        public List<Extra> getExtra() {
            return extra;
        }

        public int getPageSize() {
            return pageSize;
        }

        /** True when an extra of that name (any letter case) is required. */
        public boolean isRequired(String extraName) {
            // Goes through findExtra, so isRequired("Search") finds an extra named "search"; an
            // undeclared extra counts as not required.
            Extra e = findExtra(extraName);
            return e != null && e.isRequired();
        }

        /**
         * The supports* checks only ask whether the extra is declared, not whether it is required
         * or what options it offers.
         */
        public boolean supportsGenre() {
            return findExtra("genre") != null;
        }

        public boolean supportsSearch() {
            return findExtra("search") != null;
        }

        public boolean supportsSkip() {
            return findExtra("skip") != null;
        }

        /**
         * Linear scan that returns the first case-insensitive match, so among duplicate names the
         * earlier entry wins.
         */
        private Extra findExtra(String extraName) {
            for (Extra e : extra) {
                if (e.getName().equalsIgnoreCase(extraName)) return e;
            }
            return null;
        }

        /**
         * Package-private because catalogs are only written as part of AddonDescriptor.toJson.
         */
        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("type", type);
            o.put("name", name);
            o.put("genres", new JSONArray(genres));
            JSONArray ea = new JSONArray();
            for (Extra e : extra) {
                JSONObject eo = new JSONObject();
                eo.put("name", e.name);
                eo.put("required", e.required);
                eo.put("options", new JSONArray(e.options));
                // A null optionsLimit passed to put removes the key in org.json, so the has()
                // check in fromJson reads it back as null.
                eo.put("optionsLimit", e.optionsLimit);
                ea.put(eo);
            }
            o.put("extra", ea);
            o.put("pageSize", pageSize);
            return o;
        }

        static CatalogDescriptor fromJson(JSONObject o) {
            List<Extra> extras = new ArrayList<>();
            JSONArray ea = o.optJSONArray("extra");
            for (int i = 0; ea != null && i < ea.length(); i++) {
                JSONObject eo = ea.optJSONObject(i);
                if (eo != null) {
                    // required defaults to false and options to an empty list when absent.
                    extras.add(new Extra(eo.optString("name", ""), eo.optBoolean("required", false),
                            stringList(eo.optJSONArray("options")),
                            eo.has("optionsLimit") ? eo.optInt("optionsLimit") : null));
                }
            }
            return new CatalogDescriptor(o.optString("id", ""), o.optString("type", ""), o.optString("name", ""),
                    stringList(o.optJSONArray("genres")), extras, o.optInt("pageSize", 100));
        }
    }

    /** A catalog query parameter such as "genre", "search" or "skip". */
    public static final class Extra {
        private final String name;
        private final boolean required;
        private final List<String> options;
        /**
         * Boxed so that an absent limit (null) stays distinct from 0.
         */
        private final Integer optionsLimit;

        public Extra(String name, boolean required, List<String> options, Integer optionsLimit) {
            this.name = nonNull(name);
            this.required = required;
            this.options = copy(options);
            this.optionsLimit = optionsLimit;
        }

        public String getName() {
            return name;
        }

        public boolean isRequired() {
            return required;
        }

        public List<String> getOptions() {
            return options;
        }

        public Integer getOptionsLimit() {
            return optionsLimit;
        }
    }

    /** One item of a catalog page. */
    public static final class CatalogItem {
        /**
         * Unlike in MetaDetails, name and type here are forced to non-null text by the
         * constructor.
         */
        private final ContentRef contentRef;
        private final String name;
        private final String type;
        private final String poster;
        private final String posterShape;
        private final String background;
        private final String description;
        private final List<String> genres;
        private final String releaseInfo;
        private final String imdbRating;
        private final String logo;

        public CatalogItem(ContentRef contentRef, String name, String type, String poster, String posterShape,
                           String background, String description, List<String> genres, String releaseInfo,
                           String imdbRating, String logo) {
            this.contentRef = contentRef;
            this.name = nonNull(name);
            this.type = nonNull(type);
            this.poster = poster;
            this.posterShape = posterShape;
            this.background = background;
            this.description = nonNull(description);
            this.genres = copy(genres);
            this.releaseInfo = releaseInfo;
            this.imdbRating = imdbRating;
            this.logo = logo;
        }

        public ContentRef getContentRef() {
            return contentRef;
        }

        public String getName() {
            return name;
        }

        public String getPoster() {
            return poster;
        }

        public String getBackground() {
            return background;
        }

        public String getDescription() {
            return description;
        }

        public List<String> getGenres() {
            return genres;
        }

        public String getReleaseInfo() {
            return releaseInfo;
        }

        public String getImdbRating() {
            return imdbRating;
        }

        public String getLogo() {
            return logo;
        }

        /** A null or empty argument keeps the current image. */
        public CatalogItem withArtwork(String newPoster, String newBackground, String newLogo) {
            // Example: withArtwork(null, "", "logo.png") keeps the poster and background and swaps
            // only the logo; posterShape is carried over unchanged.
            return new CatalogItem(contentRef, name, type, or(newPoster, poster), posterShape,
                    or(newBackground, background), description, genres, releaseInfo, imdbRating, or(newLogo, logo));
        }

        /** A null or empty rating keeps the current one. */
        public CatalogItem withImdbRating(String rating) {
            // Copies everything except the rating; the or helper treats "" like null.
            return new CatalogItem(contentRef, name, type, poster, posterShape, background, description, genres,
                    releaseInfo, or(rating, imdbRating), logo);
        }
    }

    /** Full details of a movie or series, with its episodes in {@link #getVideos()}. */
    public static final class MetaDetails {
        private final ContentRef contentRef;
        private final String name;
        private final String type;
        private final String poster;
        private final String background;
        private final String logo;
        private final String description;
        private final String releaseInfo;
        private final List<String> genres;
        private final String imdbRating;
        private final List<VideoRef> videos;
        private final String runtime;
        private final List<String> cast;
        private final List<String> director;
        private final String country;
        private final String awards;

        public MetaDetails(ContentRef contentRef, String name, String type, String poster, String background,
                           String logo, String description, String releaseInfo, List<String> genres,
                           String imdbRating, List<VideoRef> videos, String runtime, List<String> cast,
                           List<String> director, String country, String awards) {
            this.contentRef = contentRef;
            // name and type are stored as given and may be null; only description is forced to
            // text.
            this.name = name;
            this.type = type;
            this.poster = poster;
            this.background = background;
            this.logo = logo;
            this.description = nonNull(description);
            this.releaseInfo = releaseInfo;
            this.genres = copy(genres);
            this.imdbRating = imdbRating;
            // Episodes keep the order the caller passed in; copy only snapshots the list and does
            // not sort it.
            this.videos = copy(videos);
            this.runtime = runtime;
            this.cast = copy(cast);
            this.director = copy(director);
            this.country = country;
            this.awards = awards;
        }

        public ContentRef getContentRef() {
            return contentRef;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getPoster() {
            return poster;
        }

        public String getBackground() {
            return background;
        }

        public String getLogo() {
            return logo;
        }

        public String getDescription() {
            return description;
        }

        public String getReleaseInfo() {
            return releaseInfo;
        }

        public List<String> getGenres() {
            return genres;
        }

        public String getImdbRating() {
            return imdbRating;
        }

        public List<VideoRef> getVideos() {
            return videos;
        }

        public String getRuntime() {
            return runtime;
        }

        public List<String> getCast() {
            return cast;
        }

        public List<String> getDirector() {
            return director;
        }

        public String getCountry() {
            return country;
        }

        public String getAwards() {
            return awards;
        }

        /** A null or empty argument keeps the current image. */
        public MetaDetails withArtwork(String newPoster, String newBackground, String newLogo) {
            // Videos, cast and the other lists are reused as they are; they are already
            // unmodifiable, and the constructor copies them again.
            return new MetaDetails(contentRef, name, type, or(newPoster, poster), or(newBackground, background),
                    or(newLogo, logo), description, releaseInfo, genres, imdbRating, videos, runtime, cast,
                    director, country, awards);
        }
    }

    /** One video of a content item: an episode, or the movie itself. */
    public static final class VideoRef implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * May be null; toJson then leaves out the key, and fromJson gives null back.
         */
        private final ContentRef contentRef;
        private final String videoId;
        /**
         * Boxed so that a video without season or episode numbers keeps them null across a JSON
         * round trip.
         */
        private final Integer season;
        private final Integer episode;
        private final String title;
        private final String thumbnail;
        private final String released;
        private final List<StreamSource> streams;
        private final String description;

        public VideoRef(ContentRef contentRef, String videoId, Integer season, Integer episode, String title,
                        String thumbnail, String released, List<StreamSource> streams) {
            // Shorter form for callers without a description, which then stays null.
            this(contentRef, videoId, season, episode, title, thumbnail, released, streams, null);
        }

        public VideoRef(ContentRef contentRef, String videoId, Integer season, Integer episode, String title,
                        String thumbnail, String released, List<StreamSource> streams, String description) {
            this.contentRef = contentRef;
            this.videoId = nonNull(videoId);
            this.season = season;
            this.episode = episode;
            this.title = title;
            this.thumbnail = thumbnail;
            this.released = released;
            this.streams = copy(streams);
            this.description = description;
        }

        public String getVideoId() {
            return videoId;
        }

        public Integer getSeason() {
            return season;
        }

        public Integer getEpisode() {
            return episode;
        }

        public String getTitle() {
            return title;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public String getReleased() {
            return released;
        }

        public String getDescription() {
            return description;
        }

        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            if (contentRef != null) o.put("contentRef", contentRef.toJson());
            o.put("videoId", videoId);
            // A null season or episode passed to put removes the key in org.json, so optInteger
            // reads it back as null.
            o.put("season", season);
            o.put("episode", episode);
            o.put("title", title);
            o.put("thumbnail", thumbnail);
            o.put("released", released);
            JSONArray sa = new JSONArray();
            for (StreamSource s : streams) {
                sa.put(s.toJson());
            }
            o.put("streams", sa);
            o.put("description", description);
            return o;
        }

        /**
         * Stream entries that are missing or not objects come back null from StreamSource.fromJson
         * and are dropped; a null object gives null.
         */
        static VideoRef fromJson(JSONObject o) {
            if (o == null) return null;
            List<StreamSource> list = new ArrayList<>();
            JSONArray sa = o.optJSONArray("streams");
            for (int i = 0; sa != null && i < sa.length(); i++) {
                StreamSource s = StreamSource.fromJson(sa.optJSONObject(i));
                if (s != null) list.add(s);
            }
            return new VideoRef(ContentRef.fromJson(o.optJSONObject("contentRef")), o.optString("videoId", ""),
                    optInteger(o, "season"), optInteger(o, "episode"), optText(o, "title"),
                    optText(o, "thumbnail"), optText(o, "released"), list, optText(o, "description"));
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof VideoRef)) return false;
            VideoRef v = (VideoRef) other;
            // Identity is the content, videoId, season and episode; title, artwork, description
            // and streams are ignored, and hashCode uses the same four fields.
            return Objects.equals(contentRef, v.contentRef) && videoId.equals(v.videoId)
                    && Objects.equals(season, v.season) && Objects.equals(episode, v.episode);
        }

        @Override
        public int hashCode() {
            return Objects.hash(contentRef, videoId, season, episode);
        }
    }

    /** One playable (or not) stream offered by an add-on. */
    public static final class StreamSource implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Never null after construction, like name and title; it forms the first part of both keys
         * below.
         */
        private final String originInstallationId;
        private final String name;
        private final String title;
        private final StreamTransport transport;
        private final String url;
        private final String infoHash;
        /**
         * Boxed so it can be absent; it joins infoHash in the locator.
         */
        private final Integer fileIdx;
        private final Map<String, String> headers;
        private final List<SubtitleSource> subtitles;
        private final BehaviorHints behaviorHints;
        private final String externalUrl;

        public StreamSource(String originInstallationId, String name, String title, StreamTransport transport,
                            String url, String infoHash, Integer fileIdx, Map<String, String> headers,
                            List<SubtitleSource> subtitles, BehaviorHints behaviorHints, String externalUrl) {
            this.originInstallationId = nonNull(originInstallationId);
            this.name = nonNull(name);
            this.title = nonNull(title);
            // Null transport and hints are replaced, so getTransport and getBehaviorHints never
            // return null, and toJson can call name() and toJson() on them.
            this.transport = transport != null ? transport : StreamTransport.OTHER;
            this.url = url;
            this.infoHash = infoHash;
            this.fileIdx = fileIdx;
            this.headers = copy(headers);
            this.subtitles = copy(subtitles);
            this.behaviorHints = behaviorHints != null ? behaviorHints : BehaviorHints.empty();
            this.externalUrl = externalUrl;
        }

        public String getName() {
            return name;
        }

        /** The stream's "title" (or "description") text. */
        public String getDescription() {
            return title;
        }

        public StreamTransport getTransport() {
            return transport;
        }

        public String getUrl() {
            return url;
        }

        public String getInfoHash() {
            return infoHash;
        }

        public String getExternalUrl() {
            return externalUrl;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }

        public List<SubtitleSource> getSubtitles() {
            return subtitles;
        }

        public BehaviorHints getBehaviorHints() {
            return behaviorHints;
        }

        /** Only http(s) progressive, HLS and DASH streams with a url play in the native player. */
        public boolean isPlayable() {
            // TORRENT, EXTERNAL and OTHER are excluded whatever their fields hold.
            boolean nativeTransport = transport == StreamTransport.HTTPS || transport == StreamTransport.HLS
                    || transport == StreamTransport.DASH;
            // An empty url fails the same way as a missing one.
            return nativeTransport && url != null && !url.isEmpty();
        }

        /**
         * Persisted key of a source: add-on installation, name and title. The locator is added
         * only when both labels are empty, since live URLs often carry per-session tokens; two
         * sources may therefore share a key.
         */
        public String getPreferenceKey() {
            // Example: installation "a1", name "HD" and title "English" give "a1|HD|English",
            // whatever the url is.
            String key = originInstallationId + "|" + name + "|" + title;
            // With both labels empty, no url, infoHash "abc" and fileIdx 2, the key becomes
            // "a1|||abc:2".
            return name.isEmpty() && title.isEmpty() ? key + "|" + locator() : key;
        }

        /** The labels plus transport and locator, distinct within one stream list. */
        public String getSourceId() {
            // Example: the source above over HLS with url u gives "a1|HD|English|HLS|u"; unlike
            // the preference key, this changes whenever the url does.
            return originInstallationId + "|" + name + "|" + title + "|" + transport.name() + "|" + locator();
        }

        private String locator() {
            // Picks url first, then infoHash with its file index, then the external url, else "";
            // a null fileIdx is concatenated as "null", giving "abc:null".
            return url != null ? url
                    : infoHash != null ? infoHash + ":" + fileIdx
                    : externalUrl != null ? externalUrl : "";
        }

        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("originInstallationId", originInstallationId);
            o.put("name", name);
            o.put("title", title);
            o.put("transport", transport.name());
            o.put("url", url);
            o.put("infoHash", infoHash);
            o.put("fileIdx", fileIdx);
            // copy guarantees a non-null map, so headers are always written, possibly as {}.
            o.put("headers", new JSONObject(headers));
            JSONArray sa = new JSONArray();
            for (SubtitleSource s : subtitles) {
                JSONObject so = new JSONObject();
                so.put("id", s.id);
                so.put("url", s.url);
                so.put("lang", s.lang);
                sa.put(so);
            }
            o.put("subtitles", sa);
            o.put("behaviorHints", behaviorHints.toJson());
            o.put("externalUrl", externalUrl);
            return o;
        }

        static StreamSource fromJson(JSONObject o) {
            if (o == null) return null;
            StreamTransport transport;
            try {
                // toJson writes transport.name(), which valueOf reads back; a missing, misspelled
                // or differently cased value throws and becomes OTHER.
                transport = StreamTransport.valueOf(o.optString("transport", ""));
            } catch (IllegalArgumentException e) {
                transport = StreamTransport.OTHER;
            }
            List<SubtitleSource> subs = new ArrayList<>();
            JSONArray sa = o.optJSONArray("subtitles");
            for (int i = 0; sa != null && i < sa.length(); i++) {
                JSONObject so = sa.optJSONObject(i);
                if (so != null) {
                    // Each subtitle field stays null for a missing key through optText.
                    subs.add(new SubtitleSource(optText(so, "id"), optText(so, "url"), optText(so, "lang")));
                }
            }
            // A missing behaviorHints object reaches BehaviorHints.fromJson as null, which returns
            // empty().
            return new StreamSource(o.optString("originInstallationId", ""), o.optString("name", ""),
                    o.optString("title", ""), transport, optText(o, "url"), optText(o, "infoHash"),
                    optInteger(o, "fileIdx"), stringMap(o.optJSONObject("headers")), subs,
                    BehaviorHints.fromJson(o.optJSONObject("behaviorHints")), optText(o, "externalUrl"));
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof StreamSource)) return false;
            StreamSource s = (StreamSource) other;
            // subtitles and behaviorHints are not compared, so two streams with the same labels,
            // transport, locator fields and headers are equal.
            return originInstallationId.equals(s.originInstallationId) && name.equals(s.name)
                    && title.equals(s.title) && transport == s.transport && Objects.equals(url, s.url)
                    && Objects.equals(infoHash, s.infoHash) && Objects.equals(fileIdx, s.fileIdx)
                    && headers.equals(s.headers) && Objects.equals(externalUrl, s.externalUrl);
        }

        @Override
        public int hashCode() {
            // headers is left out of the hash but compared in equals; equal objects still hash
            // alike, because the hash uses only a subset of the compared fields.
            return Objects.hash(originInstallationId, name, title, transport, url, infoHash, fileIdx, externalUrl);
        }
    }

    /** An external subtitle track. */
    public static final class SubtitleSource implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String id;
        private final String url;
        private final String lang;

        public SubtitleSource(String id, String url, String lang) {
            // All three may be null; no defaults are applied.
            this.id = id;
            this.url = url;
            this.lang = lang;
        }

        public String getId() {
            return id;
        }

        public String getUrl() {
            return url;
        }

        public String getLang() {
            return lang;
        }
    }

    /** A stream's "behaviorHints": headers to send and playback flags. */
    public static final class BehaviorHints implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Both header maps are read-only snapshots, empty when none were given.
         */
        private final Map<String, String> proxyHeaders;
        private final Map<String, String> requestHeaders;
        private final boolean notWebReady;
        private final String bingeGroup;
        private final boolean isLive;

        public BehaviorHints(Map<String, String> proxyHeaders, Map<String, String> requestHeaders,
                             boolean notWebReady, String bingeGroup, boolean isLive) {
            this.proxyHeaders = copy(proxyHeaders);
            this.requestHeaders = copy(requestHeaders);
            this.notWebReady = notWebReady;
            // Holds "" rather than null when absent.
            this.bingeGroup = nonNull(bingeGroup);
            this.isLive = isLive;
        }

        public static BehaviorHints empty() {
            // Builds a new instance on each call, with no headers and every flag off; it is the
            // default for a null hints argument or JSON object.
            return new BehaviorHints(null, null, false, "", false);
        }

        public Map<String, String> getProxyHeaders() {
            return proxyHeaders;
        }

        public Map<String, String> getRequestHeaders() {
            return requestHeaders;
        }

        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            // The maps are never null, so both keys are always written, possibly as {}.
            o.put("proxyHeaders", new JSONObject(proxyHeaders));
            o.put("requestHeaders", new JSONObject(requestHeaders));
            o.put("notWebReady", notWebReady);
            o.put("bingeGroup", bingeGroup);
            o.put("isLive", isLive);
            return o;
        }

        static BehaviorHints fromJson(JSONObject o) {
            if (o == null) return empty();
            // Missing flags read as false and a missing bingeGroup as ""; stringMap coerces header
            // values to text.
            return new BehaviorHints(stringMap(o.optJSONObject("proxyHeaders")),
                    stringMap(o.optJSONObject("requestHeaders")), o.optBoolean("notWebReady", false),
                    o.optString("bingeGroup", ""), o.optBoolean("isLive", false));
        }
    }

    /** What the player is asked to play; the video ref and the source may be null. */
    public static final class PlaybackRequest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final ContentRef contentRef;
        private final VideoRef videoRef;
        private final StreamSource source;
        /**
         * May be null, in which case toJson omits it.
         */
        private final PlaybackMode mode;
        /**
         * Milliseconds into the video; 0 when the JSON has none.
         */
        private final long startPositionMs;

        public PlaybackRequest(ContentRef contentRef, VideoRef videoRef, StreamSource source, PlaybackMode mode,
                               long startPositionMs) {
            this.contentRef = contentRef;
            this.videoRef = videoRef;
            this.source = source;
            this.mode = mode;
            this.startPositionMs = startPositionMs;
        }

        public ContentRef getContentRef() {
            return contentRef;
        }

        public VideoRef getVideoRef() {
            return videoRef;
        }

        public StreamSource getSource() {
            return source;
        }

        public PlaybackMode getMode() {
            return mode;
        }

        public long getStartPositionMs() {
            return startPositionMs;
        }

        /**
         * Copies the request with a different source; every other field, including the start
         * position, carries over.
         */
        public PlaybackRequest withSource(StreamSource newSource) {
            return new PlaybackRequest(contentRef, videoRef, newSource, mode, startPositionMs);
        }

        public JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            // Optional parts are left out instead of written as null, and the matching fromJson
            // calls receive null objects and return null for them.
            if (contentRef != null) o.put("contentRef", contentRef.toJson());
            if (videoRef != null) o.put("videoRef", videoRef.toJson());
            if (source != null) o.put("source", source.toJson());
            if (mode != null) o.put("mode", mode.name());
            o.put("startPositionMs", startPositionMs);
            return o;
        }

        /** Null for malformed JSON or an unknown mode. */
        public static PlaybackRequest fromJson(String json) {
            try {
                // new JSONObject throws JSONException on malformed text; the catch below handles
                // it together with the IllegalArgumentException from valueOf.
                JSONObject o = new JSONObject(json);
                // A missing mode reads as "", which valueOf rejects, so the whole request becomes
                // null rather than one with a null mode.
                return new PlaybackRequest(ContentRef.fromJson(o.optJSONObject("contentRef")),
                        VideoRef.fromJson(o.optJSONObject("videoRef")),
                        StreamSource.fromJson(o.optJSONObject("source")),
                        PlaybackMode.valueOf(o.optString("mode", "")), o.optLong("startPositionMs", 0L));
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof PlaybackRequest)) return false;
            PlaybackRequest r = (PlaybackRequest) other;
            // Compares every field; ContentRef, VideoRef and StreamSource use their own equals, so
            // a source that differs only in subtitles still counts as the same request.
            return startPositionMs == r.startPositionMs && mode == r.mode
                    && Objects.equals(contentRef, r.contentRef) && Objects.equals(videoRef, r.videoRef)
                    && Objects.equals(source, r.source);
        }

        @Override
        public int hashCode() {
            return Objects.hash(contentRef, videoRef, source, mode, startPositionMs);
        }
    }

    /** Progress of a live tune; the generation tells stale updates apart. */
    public static final class TuneState {
        private final TuneStatus status;
        /**
         * Taken as given from the caller; this class neither increments nor compares it.
         */
        private final long generation;
        private final Channel channel;
        private final PlaybackRequest request;
        /**
         * Null in idle(); nothing in this class ties it to a particular status.
         */
        private final String errorMessage;

        public TuneState(TuneStatus status, long generation, Channel channel, PlaybackRequest request,
                         String errorMessage) {
            this.status = status;
            this.generation = generation;
            this.channel = channel;
            this.request = request;
            this.errorMessage = errorMessage;
        }

        public static TuneState idle() {
            // Starts at generation 0 with no channel, request or error.
            return new TuneState(TuneStatus.IDLE, 0L, null, null, null);
        }

        public TuneStatus getStatus() {
            return status;
        }

        public long getGeneration() {
            return generation;
        }

        public Channel getChannel() {
            return channel;
        }

        public PlaybackRequest getRequest() {
            return request;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

    public enum TuneStatus {
        IDLE, RESOLVING, BUFFERING, PLAYING, ERROR
    }

    public enum PlaybackMode {
        LIVE, VOD
    }

    /** How a stream is delivered. HTTPS means progressive http(s). */
    public enum StreamTransport {
        /**
         * StreamSource.fromJson maps unknown names to OTHER, so renaming a constant turns stored
         * streams of that kind into OTHER.
         */
        HTTPS, HLS, DASH, TORRENT, EXTERNAL, OTHER;

        /**
         * HLS for ".m3u8" and DASH for ".mpd" urls (or such a MIME type), HTTPS otherwise. Torrent
         * and external streams are recognised by the parser from their own fields.
         */
        public static StreamTransport detect(String url, String mimeType) {
            // Both inputs are lower-cased with Locale.ROOT, so matching ignores case regardless of
            // the device locale; null becomes "".
            String lower = url != null ? url.toLowerCase(Locale.ROOT) : "";
            String mime = mimeType != null ? mimeType.toLowerCase(Locale.ROOT) : "";
            // Checked before DASH, so a url containing both ".m3u8" and ".mpd" counts as HLS;
            // "mpegurl" covers types such as application/vnd.apple.mpegurl and audio/x-mpegurl.
            if (lower.contains(".m3u8") || mime.contains("mpegurl")) return HLS;
            // Substring tests, so ".mpd" anywhere in the url, including the query, picks DASH, as
            // does a MIME type such as application/dash+xml.
            if (lower.contains(".mpd") || mime.contains("dash")) return DASH;
            // Anything unmatched, a null url included, is treated as progressive http(s).
            return HTTPS;
        }
    }

    /** Saved resume point of one video, with the text and images shown for it. */
    public static final class VodProgress {
        /** Watched share from which a video counts as finished. */
        private static final double COMPLETED_FRACTION = 0.95;
        /**
         * Must be non-null for toJson to succeed.
         */
        private final ContentRef contentRef;
        private final String videoId;
        private final long positionMs;
        /**
         * A value of 0 or less means unknown, which keeps isCompleted false.
         */
        private final long durationMs;
        /**
         * Stored and returned as given; nothing in this class compares it.
         */
        private final long updatedAtMs;
        private final String title;
        private final String subtitle;
        private final String thumbnailUrl;
        private final String posterUrl;

        public VodProgress(ContentRef contentRef, String videoId, long positionMs, long durationMs,
                           long updatedAtMs, String title, String subtitle, String thumbnailUrl, String posterUrl) {
            this.contentRef = contentRef;
            this.videoId = nonNull(videoId);
            this.positionMs = positionMs;
            this.durationMs = durationMs;
            this.updatedAtMs = updatedAtMs;
            this.title = title;
            this.subtitle = subtitle;
            this.thumbnailUrl = thumbnailUrl;
            this.posterUrl = posterUrl;
        }

        public ContentRef getContentRef() {
            return contentRef;
        }

        public String getVideoId() {
            return videoId;
        }

        public long getPositionMs() {
            return positionMs;
        }

        public long getDurationMs() {
            return durationMs;
        }

        public long getUpdatedAtMs() {
            return updatedAtMs;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }

        public String getPosterUrl() {
            return posterUrl;
        }

        /** Watched to 95% of a known duration; an unknown duration never completes. */
        public boolean isCompleted() {
            // Example: a duration of 3,600,000 ms needs a position of at least 3,420,000 ms.
            return durationMs > 0 && positionMs >= durationMs * COMPLETED_FRACTION;
        }

        /** True when there is a non-blank title to show. */
        public boolean hasDisplayMetadata() {
            // A title made only of whitespace counts as missing.
            return title != null && !title.trim().isEmpty();
        }

        public JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            // Dereferences contentRef, so a progress entry without a reference cannot be written.
            o.put("contentRef", contentRef.toJson());
            o.put("videoId", videoId);
            o.put("positionMs", positionMs);
            o.put("durationMs", durationMs);
            o.put("updatedAtMs", updatedAtMs);
            o.put("title", title);
            o.put("subtitle", subtitle);
            o.put("thumbnailUrl", thumbnailUrl);
            o.put("posterUrl", posterUrl);
            return o;
        }

        /** Null without a content reference that has an id. */
        public static VodProgress fromJson(JSONObject o) {
            if (o == null) return null;
            ContentRef ref = ContentRef.fromJson(o.optJSONObject("contentRef"));
            // Stricter than Channel.fromJson: a reference with an empty id is rejected too, since
            // ContentRef.fromJson fills missing parts with "".
            if (ref == null || ref.getId().isEmpty()) return null;
            return new VodProgress(ref, o.optString("videoId", ""), o.optLong("positionMs", 0L),
                    o.optLong("durationMs", 0L), o.optLong("updatedAtMs", 0L), optText(o, "title"),
                    optText(o, "subtitle"), optText(o, "thumbnailUrl"), optText(o, "posterUrl"));
        }
    }

    // --- Helpers ---

    private static String nonNull(String s) {
        // Used wherever a field must hold text; "" stands for absent.
        return s != null ? s : "";
    }

    /** The replacement when it has text, otherwise the current value. */
    private static String or(String replacement, String current) {
        // Example: or("", "a") and or(null, "a") give "a", while or("b", "a") gives "b".
        return replacement != null && !replacement.isEmpty() ? replacement : current;
    }

    private static <T> List<T> copy(List<T> list) {
        // Null and empty both map to the shared immutable empty list. Otherwise the contents are
        // snapshotted into a new ArrayList and wrapped read-only, so later changes to the caller's
        // list never reach the model, and nobody can mutate it through a getter. Both results are
        // Serializable, which the Serializable types need.
        return list == null || list.isEmpty()
                ? Collections.<T>emptyList() : Collections.unmodifiableList(new ArrayList<>(list));
    }

    private static Map<String, String> copy(Map<String, String> map) {
        // Same rule for maps; the snapshot is a HashMap, so header order is not kept.
        return map == null || map.isEmpty()
                ? Collections.<String, String>emptyMap() : Collections.unmodifiableMap(new HashMap<>(map));
    }

    /** The value as text, or null when the key is missing or JSON null. */
    private static String optText(JSONObject o, String key) {
        // isNull is true for both a missing key and JSON null, so both give null; a present empty
        // string stays "".
        return o.isNull(key) ? null : o.optString(key);
    }

    private static Integer optInteger(JSONObject o, String key) {
        // Same null rule; a present value that is not numeric makes optInt return 0.
        return o.isNull(key) ? null : o.optInt(key);
    }

    /**
     * A null array gives an empty, mutable list, which the constructors then copy.
     */
    private static List<String> stringList(JSONArray a) {
        List<String> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            list.add(a.optString(i, ""));
        }
        return list;
    }

    private static Map<String, String> stringMap(JSONObject o) {
        // A null object gives an empty map, which the constructors replace with the shared empty
        // map.
        Map<String, String> map = new HashMap<>();
        if (o != null) {
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                // Values are read with optString, so numbers or booleans in the JSON become their
                // text form.
                map.put(k, o.optString(k));
            }
        }
        return map;
    }
}
