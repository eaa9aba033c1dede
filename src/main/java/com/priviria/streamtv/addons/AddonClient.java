package com.priviria.streamtv.addons;

import com.priviria.streamtv.model.Models;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/*
 * Addon protocol client for manifest, catalog, meta, stream, and subtitle operations.
 * All methods return an AddonResult; errors are wrapped as failure results.
 * Respects cancellation tokens.
 */
public class AddonClient {
    
    private final AddonHttpClient httpClient;
    
    // Cache TTLs
    private static final long MANIFEST_CACHE_TTL_MS = 60 * 60 * 1000; // 1 hour
    private static final long CATALOG_CACHE_TTL_MS = 3 * 60 * 1000; // 3 minutes
    private static final long META_CACHE_TTL_MS = 10 * 60 * 1000; // 10 minutes
    private static final long STREAM_CACHE_TTL_MS = 0; // streams are not cached
    private static final long SUBTITLE_CACHE_TTL_MS = 10 * 60 * 1000; // 10 minutes
    
    /**
     * Create a client with default HTTP client settings.
     */
    public AddonClient() {
        this(new AddonHttpClient());
    }
    
    /**
     * Create a client with an injected HTTP client.
     */
    public AddonClient(AddonHttpClient httpClient) {
        // A null client falls back to a default one, so httpClient is never null.
        this.httpClient = httpClient != null ? httpClient : new AddonHttpClient();
    }
    
    /**
     * Get the underlying HTTP client.
     */
    public AddonHttpClient getHttpClient() {
        return httpClient;
    }
    
    /**
     * Fetch and parse manifest from transport URL.
     * 
     * @param transportUrl provider endpoint URL
     * @param cancel cancellation token
     * @return parsed manifest descriptor or failure result
     */
    public AddonResult<Models.AddonDescriptor> fetchManifest(String transportUrl, CancellationToken cancel) {
        String cleanUrl = AddonUrlHelper.normalizeManifestUrl(transportUrl);
        // An empty result means the URL was rejected. The 400 status is set here without any
        // request being sent.
        if (cleanUrl.isEmpty()) {
            return AddonResult.failure("unknown", new AddonException.NetworkException("unknown", 400, "Invalid URL scheme or missing host"));
        }
        // The manifest id is unknown until the manifest is parsed, so failures are keyed by the
        // URL origin while success is keyed by the parsed manifest id. One source can therefore
        // appear under two ids.
        String addonId = UrlSanitizer.extractOrigin(cleanUrl);
        
        try {
            JSONObject json = httpClient.getJson(addonId, cleanUrl, cancel, MANIFEST_CACHE_TTL_MS);
            Models.AddonDescriptor descriptor = AddonParser.parseManifest(cleanUrl, json);
            return AddonResult.success(descriptor.getManifestId(), descriptor);
        } catch (AddonException ae) {
            return AddonResult.failure(addonId, ae);
        } catch (Throwable t) {
            return AddonResult.failure(addonId, new AddonException(addonId, "Unexpected failure fetching manifest", t));
        }
    }
    
    /**
     * Fetch a catalog and parse items.
     * 
     * @param addon target provider descriptor
     * @param catalog target catalog descriptor
     * @param extra declared or optional query filters
     * @param cancel cancellation token
     * @return parsed catalog items or failure result
     */
    public AddonResult<List<Models.CatalogItem>> fetchCatalog(Models.AddonDescriptor addon, Models.CatalogDescriptor catalog, Map<String, String> extra, CancellationToken cancel) {
        // Null inputs give an empty result rather than a failure, and no request is made.
        if (addon == null || catalog == null) {
            return AddonResult.empty("unknown", "Addon or catalog is null");
        }
        
        String addonId = addon.getManifestId();
        
        // Verify resource support
        if (!addon.supportsResource("catalog", catalog.getType(), catalog.getId())) {
            return AddonResult.empty(addonId, "Catalog resource not supported by provider for type " + catalog.getType());
        }
        
        // Check required extra parameters
        for (Models.Extra e : catalog.getExtra()) {
            if (e.isRequired()) {
                String val = extra != null ? extra.get(e.getName()) : null;
                if (val == null || val.trim().isEmpty()) {
                    return AddonResult.empty(addonId, "Required catalog parameter '" + e.getName() + "' missing");
                }
            }
        }
        
        // Filter out undeclared extra parameters, but allow 'genre' if the catalog exposes a genre list
        Map<String, String> filteredExtra = new HashMap<>();
        // Null or blank values are skipped, and kept keys retain the caller's casing rather than
        // the declared name.
        if (extra != null) {
            for (Map.Entry<String, String> entry : extra.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (value == null || value.trim().isEmpty()) {
                    continue;
                }
                
                // Verify declared or special parameters
                boolean declared = false;
                for (Models.Extra e : catalog.getExtra()) {
                    if (e.getName().equalsIgnoreCase(key)) {
                        declared = true;
                        break;
                    }
                }
                
                // Also accept 'genre' as long as the catalog declares a genre options list
                if (!declared && "genre".equalsIgnoreCase(key) && !catalog.getGenres().isEmpty()) {
                    declared = true;
                }
                
                if (declared) {
                    filteredExtra.put(key, value);
                }
            }
        }
        
        // Verify search support
        if (extra != null && extra.containsKey("search") && !catalog.supportsSearch()) {
            return AddonResult.empty(addonId, "Catalog '" + catalog.getName() + "' does not support search");
        }
        
        // Only the filtered parameters reach the URL. An empty string means the transport URL was
        // rejected.
        String url = AddonUrlHelper.buildResourceUrl(addon.getTransportUrl(), "catalog", catalog.getType(), catalog.getId(), filteredExtra);
        if (url.isEmpty()) {
            return AddonResult.empty(addonId, "Invalid transport URL scheme or host");
        }
        
        try {
            JSONObject json = httpClient.getJson(addonId, url, cancel, CATALOG_CACHE_TTL_MS);
            // Items are tagged with the installation id, whereas the result is keyed by the
            // manifest id.
            List<Models.CatalogItem> items = AddonParser.parseCatalog(addon.getInstallationId(), json);
            // Zero parsed items is reported as empty, not success, so callers never receive a
            // successful empty catalog.
            if (items.isEmpty()) {
                return AddonResult.empty(addonId, "Catalog returned 0 items");
            }
            return AddonResult.success(addonId, items);
        } catch (AddonException ae) {
            return AddonResult.failure(addonId, ae);
        } catch (Throwable t) {
            return AddonResult.failure(addonId, new AddonException(addonId, "Failed to load catalog", t));
        }
    }
    
    /**
     * Fetch metadata for a content item.
     * 
     * @param addon target provider descriptor
     * @param contentRef content type and video id
     * @param cancel cancellation token
     * @return parsed metadata or failure result
     */
    public AddonResult<Models.MetaDetails> fetchMeta(Models.AddonDescriptor addon, Models.ContentRef contentRef, CancellationToken cancel) {
        if (addon == null || contentRef == null) {
            return AddonResult.empty("unknown", "Addon or contentRef is null");
        }
        
        String addonId = addon.getManifestId();
        
        // Verify resource support
        if (!addon.supportsResource("meta", contentRef.getType(), contentRef.getId())) {
            return AddonResult.empty(addonId, "Meta resource not supported by provider for " + contentRef);
        }
        
        String url = AddonUrlHelper.buildResourceUrl(addon.getTransportUrl(), "meta", contentRef.getType(), contentRef.getId(), null);
        if (url.isEmpty()) {
            return AddonResult.empty(addonId, "Invalid transport URL scheme or host");
        }
        
        try {
            JSONObject json = httpClient.getJson(addonId, url, cancel, META_CACHE_TTL_MS);
            Models.MetaDetails details = AddonParser.parseMeta(addon.getInstallationId(), json);
            // Meta has no empty check, so whatever the parser returns is reported as success.
            return AddonResult.success(addonId, details);
        } catch (AddonException ae) {
            return AddonResult.failure(addonId, ae);
        } catch (Throwable t) {
            return AddonResult.failure(addonId, new AddonException(addonId, "Failed to load meta", t));
        }
    }
    
    /**
     * Fetch stream sources for a content item.
     * 
     * @param addon target provider descriptor
     * @param contentRef content type
     * @param videoId target video id for the stream request
     * @param cancel cancellation token
     * @return parsed stream sources or failure result
     */
    public AddonResult<List<Models.StreamSource>> fetchStreams(Models.AddonDescriptor addon, Models.ContentRef contentRef, String videoId, CancellationToken cancel) {
        if (addon == null || contentRef == null) {
            return AddonResult.empty("unknown", "Addon or contentRef is null");
        }

        String addonId = addon.getManifestId();

        // Prefer the specific videoId (e.g. an episode) over the content id
        String effectiveVideoId = (videoId != null && !videoId.isEmpty()) ? videoId : contentRef.getId();

        if (!addon.supportsResource("stream", contentRef.getType(), effectiveVideoId)) {
            return AddonResult.empty(addonId, "Stream resource not supported by provider for " + effectiveVideoId);
        }

        String url = AddonUrlHelper.buildResourceUrl(addon.getTransportUrl(), "stream", contentRef.getType(), effectiveVideoId, null);
        if (url.isEmpty()) {
            return AddonResult.empty(addonId, "Invalid transport URL scheme or host");
        }

        try {
            JSONObject json = httpClient.getJson(addonId, url, cancel, STREAM_CACHE_TTL_MS);
            List<Models.StreamSource> streams = AddonParser.parseStreams(addon.getInstallationId(), json);
            if (streams.isEmpty()) {
                return AddonResult.empty(addonId, "Provider returned 0 stream sources");
            }
            return AddonResult.success(addonId, streams);
        } catch (AddonException ae) {
            return AddonResult.failure(addonId, ae);
        } catch (Throwable t) {
            return AddonResult.failure(addonId, new AddonException(addonId, "Failed to load streams", t));
        }
    }
    
    /**
     * Fetch subtitle sources for a content item.
     * 
     * @param addon target provider descriptor
     * @param contentRef content type and video id
     * @param videoId target video id for the subtitle request
     * @param extra optional query filters
     * @param cancel cancellation token
     * @return parsed subtitle sources or failure result
     */
    public AddonResult<List<Models.SubtitleSource>> fetchSubtitles(Models.AddonDescriptor addon, Models.ContentRef contentRef, String videoId, Map<String, String> extra, CancellationToken cancel) {
        if (addon == null || contentRef == null) {
            return AddonResult.empty("unknown", "Addon or contentRef is null");
        }

        String addonId = addon.getManifestId();

        // Prefer the specific videoId (e.g. an episode) over the content id
        String effectiveVideoId = (videoId != null && !videoId.isEmpty()) ? videoId : contentRef.getId();

        if (!addon.supportsResource("subtitles", contentRef.getType(), effectiveVideoId)) {
            return AddonResult.empty(addonId, "Subtitles resource not supported by provider");
        }

        // Unlike catalogs, subtitle extras go into the URL unfiltered and without a search or
        // required-parameter check.
        String url = AddonUrlHelper.buildResourceUrl(addon.getTransportUrl(), "subtitles", contentRef.getType(), effectiveVideoId, extra);
        if (url.isEmpty()) {
            return AddonResult.empty(addonId, "Invalid transport URL scheme or host");
        }

        try {
            JSONObject json = httpClient.getJson(addonId, url, cancel, SUBTITLE_CACHE_TTL_MS);
            // The subtitle parser takes no installation id, unlike the catalog, meta and stream
            // parsers.
            List<Models.SubtitleSource> subs = AddonParser.parseSubtitles(json);
            if (subs.isEmpty()) {
                return AddonResult.empty(addonId, "No subtitles found");
            }
            return AddonResult.success(addonId, subs);
        } catch (AddonException ae) {
            return AddonResult.failure(addonId, ae);
        } catch (Throwable t) {
            return AddonResult.failure(addonId, new AddonException(addonId, "Failed to load subtitles", t));
        }
    }
}
