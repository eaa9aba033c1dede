/*
 * Keeps the list of installed add-ons and sends each request for live channels, categories,
 * catalogue pages, search, metadata, related titles, streams and subtitles to the enabled ones
 * through one AddonClient, merging the per-add-on answers into a single AddonResult.
 * setInstalledAddons replaces the list whole, usually from an AddonStore listener, and each query
 * works on the snapshot returned by getEnabledAddons. The live channel, search, metadata and
 * stream aggregators keep the last error and report it only when nothing better was found, and
 * they check the CancellationToken between add-ons. Live channel and category requests first try a
 * curated catalogue cached by LiveCatalogStore when one is compatible with the enabled add-ons.
 * The async methods run the synchronous ones on a four-thread daemon pool and call the callback on
 * that worker thread.
 */
package com.priviria.streamtv.addons;

import android.content.Context;

import com.priviria.streamtv.live.CuratedLiveCatalog;
import com.priviria.streamtv.live.LiveCatalogStore;
import com.priviria.streamtv.model.ChannelNames;
import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.store.AddonStore;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * AddonRepository — Lógica central de negócios para add-ons.
 *
 * Coordena a lista de add-ons instalados, validação de manifestos, agregação
 * de catálogos, metadados e streams de múltiplas origens, com tratamento de
 * falhas individuais e suporte a interrupção (cancellation).
 */
public class AddonRepository {

    /**
     * The reference is replaced, never edited in place. volatile makes a new list visible to the
     * pool threads without locking, and each loop iterates the copy-on-write list it read at that
     * moment.
     */
    private volatile List<Models.AddonDescriptor> installedAddons = new CopyOnWriteArrayList<>();
    private final AddonClient client;
    /**
     * Only the Context constructor sets this. While it is null, live channel and category requests
     * skip the curated cache and go straight to raw aggregation.
     */
    private LiveCatalogStore liveCatalogStore;

    /**
     * Used only by the *Async methods. With four threads, at most four async requests run at once
     * and further ones wait in the pool's queue.
     */
    private final ExecutorService backgroundExecutor;

    public AddonRepository(AddonHttpClient httpClient) {
        this.client = new AddonClient(httpClient);
        // Limita concorrência de I/O para evitar abertura de muitas conexões simultâneas
        this.backgroundExecutor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            // Numbers the threads in creation order, giving names such as StreamTV-AddonRepo-1 and
            // StreamTV-AddonRepo-2.
            private int counter = 0;
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "StreamTV-AddonRepo-" + (++counter));
                // Daemon threads do not keep the process alive while a background request is still
                // running.
                t.setDaemon(true);
                return t;
            }
        });
    }

    /**
     * No store is bound here, so the add-on list stays empty until setInstalledAddons or bindStore
     * is called.
     */
    public AddonRepository() {
        this(new AddonHttpClient());
    }

    /**
     * Constrói repositório ligado ao armazenamento persistente de add-ons e ao cache
     * local do catálogo curado de TV ao vivo.
     */
    public AddonRepository(Context context) {
        // A null context gives neither a store nor a live cache. The chained constructor binds the
        // store first, and only then is the curated live cache attached.
        this(new AddonHttpClient(), context != null ? AddonStore.getInstance(context) : null);
        if (context != null) {
            this.liveCatalogStore = new LiveCatalogStore(context);
        }
    }

    public AddonRepository(AddonStore store) {
        this(new AddonHttpClient(), store);
    }

    /**
     * Every constructor ends up here. The one-argument constructor builds the client and the
     * executor before any store is bound.
     */
    public AddonRepository(AddonHttpClient httpClient, AddonStore store) {
        this(httpClient);
        if (store != null) {
            bindStore(store);
        }
    }

    /** Conecta o repositório à fonte persistente: carrega o cache atual e observa mudanças. */
    public void bindStore(AddonStore store) {
        if (store == null) return;
        // The current list is loaded before the listener is registered, so the repository starts
        // populated. Each later store notification passes the full new list, which replaces the
        // old one.
        setInstalledAddons(store.getAddons());
        store.addListener(this::setInstalledAddons);
    }

    public AddonClient getClient() {
        return client;
    }

    // ------------------------------------------------------------------------
    // Instalações de Add-ons
    // ------------------------------------------------------------------------

    public void setInstalledAddons(List<Models.AddonDescriptor> addons) {
        // A null list leaves no add-ons installed. The list is swapped whole, so a reader on
        // another thread never sees it emptied half way.
        this.installedAddons = addons != null
                ? new CopyOnWriteArrayList<>(addons) : new CopyOnWriteArrayList<>();
    }

    public List<Models.AddonDescriptor> getInstalledAddons() {
        // A copy wrapped read-only. Callers cannot change the repository's list, and a later swap
        // does not change what a caller already holds.
        return Collections.unmodifiableList(new ArrayList<>(installedAddons));
    }

    /**
     * Filtering happens at call time, so an add-on disabled in the store drops out of the next
     * query once the listener has delivered the new list.
     */
    public List<Models.AddonDescriptor> getEnabledAddons() {
        List<Models.AddonDescriptor> enabled = new ArrayList<>();
        for (Models.AddonDescriptor a : installedAddons) {
            if (a.isEnabled()) {
                enabled.add(a);
            }
        }
        return Collections.unmodifiableList(enabled);
    }

    /**
     * Carrega e valida um manifesto de uma URL de transporte.
     */
    public AddonResult<Models.AddonDescriptor> loadAndValidateManifest(String transportUrl, CancellationToken cancel) {
        // Only fetches and validates through the client. The installed list is not touched, so the
        // caller must save an accepted add-on to the store for it to take part in queries.
        return client.fetchManifest(transportUrl, cancel);
    }

    public AddonResult<Models.AddonDescriptor> loadAndValidateManifest(String transportUrl) {
        return loadAndValidateManifest(transportUrl, null);
    }

    // ------------------------------------------------------------------------
    // TV Ao Vivo (com Degradação Graciosa)
    // ------------------------------------------------------------------------

    public Models.AddonDescriptor getAddonForCatalog(Models.CatalogDescriptor catalog) {
        // Finds the owning add-on for a descriptor returned by getVodCatalogs, which does not keep
        // that link.
        if (catalog == null) return null;
        for (Models.AddonDescriptor addon : getEnabledAddons()) {
            for (Models.CatalogDescriptor cat : addon.getCatalogs()) {
                // Both id and type must match. When two enabled add-ons declare the same pair, the
                // earlier one in installation order is returned.
                if (cat.getId().equals(catalog.getId()) && cat.getType().equals(catalog.getType())) {
                    return addon;
                }
            }
        }
        return null;
    }

    /**
     * Carrega canais de TV ao vivo agregados de add-ons com tipo 'tv'.
     * Tolera falhas individuais para exibir catálogos de provedores ativos.
     */
    public AddonResult<List<Models.Channel>> getRawLiveChannels(String genreFilter, CancellationToken cancel) {
        // One snapshot is used for the whole loop, so a store update during the fetch does not
        // change which add-ons are queried.
        List<Models.AddonDescriptor> enabled = getEnabledAddons();
        if (enabled.isEmpty()) {
            // The "none" source id distinguishes having no providers from having providers that
            // returned nothing.
            return AddonResult.empty("none", "Nenhum provedor de TV instalado ou ativo");
        }

        List<Models.Channel> channels = new ArrayList<>();
        // Channel numbers are given in fetch order across all add-ons. For example, three items
        // from add-on A and then two from B get 1–3 and 4–5. The later sort by name keeps these
        // numbers, so numbers do not follow the displayed order.
        int num = 1;
        AddonException lastError = null;
        int successfulProviders = 0;

        for (Models.AddonDescriptor addon : enabled) {
            // Cancellation is checked only between add-ons, not between the catalogues of one
            // add-on. The failure names the add-on about to be queried and drops any channels
            // already gathered.
            if (cancel != null && cancel.isCancelled()) {
                return AddonResult.failure(addon.getManifestId(), new AddonException.CancelledException(addon.getManifestId()));
            }

            for (Models.CatalogDescriptor catalog : addon.getCatalogs()) {
                // Only catalogues typed "tv" or "channel", in any letter case, supply live
                // channels.
                if (!"tv".equalsIgnoreCase(catalog.getType()) && !"channel".equalsIgnoreCase(catalog.getType())) {
                    continue;
                }

                Map<String, String> extra = new HashMap<>();
                // The genre is sent only to catalogues that declare support for it. Other live
                // catalogues are fetched unfiltered, so their channels are included whatever the
                // filter.
                if (genreFilter != null && !genreFilter.trim().isEmpty() && catalog.supportsGenre()) {
                    extra.put("genre", genreFilter.trim());
                }

                AddonResult<List<Models.CatalogItem>> res = client.fetchCatalog(addon, catalog, extra, cancel);
                if (res.isSuccess() && res.getData() != null) {
                    // Counts successful catalogue fetches, not add-ons, so one add-on with three
                    // live catalogues can add three.
                    successfulProviders++;
                    for (Models.CatalogItem item : res.getData()) {
                        channels.add(new Models.Channel(item.getContentRef(), item.getName(), item.getPoster(), item.getGenres(), num++, null));
                    }
                } else if (res.isFailure()) {
                    lastError = res.getError();
                }
            }
        }

        // Any channel at all makes the whole call a success, even if other catalogues failed.
        if (!channels.isEmpty()) {
            sortLiveChannels(channels);
            return AddonResult.success("aggregated", Collections.unmodifiableList(channels));
        }

        // A failure is reported only when no catalogue succeeded. If one succeeded with no items
        // and another failed, the call ends with the empty result below.
        if (successfulProviders == 0 && lastError != null) {
            return AddonResult.failure(lastError.getAddonId(), lastError);
        }

        // The message shows the filter as passed, before trimming.
        return AddonResult.empty("aggregated", "Nenhum canal encontrado" + (genreFilter != null ? " para o filtro " + genreFilter : ""));
    }

    public AddonResult<List<Models.Channel>> getRawLiveChannels(String genreFilter) {
        return getRawLiveChannels(genreFilter, null);
    }

    public AddonResult<List<Models.Channel>> getRawLiveChannels() {
        return getRawLiveChannels(null, null);
    }

    private static void sortLiveChannels(List<Models.Channel> channels) {
        // At PRIMARY strength the pt-BR collator ignores accents and letter case, so "Esporte" and
        // "ésporte" compare equal. Collections.sort is stable, so equal names keep their fetch
        // order. Names are compared after ChannelNames.cleanName.
        Collator collator = Collator.getInstance(new Locale("pt", "BR"));
        collator.setStrength(Collator.PRIMARY);
        Collections.sort(channels, (left, right) -> collator.compare(
                ChannelNames.cleanName(left.getName()),
                ChannelNames.cleanName(right.getName())));
    }

    /**
     * Canais de TV ao vivo. Sem filtro, usa o catálogo curado em cache quando houver um
     * compatível com os add-ons atuais; caso contrário, recorre ao catálogo bruto. Com filtro,
     * filtra localmente a lista completa pelas categorias dos canais.
     */
    public AddonResult<List<Models.Channel>> getLiveChannels(String genreFilter, CancellationToken cancel) {
        // With a filter, the complete list is loaded through the null-filter path so the curated
        // cache can serve it, then filtered here. The add-ons never receive the genre on this
        // path.
        if (genreFilter != null && !genreFilter.trim().isEmpty()) {
            AddonResult<List<Models.Channel>> result = getLiveChannels(null, cancel);
            if (result.isSuccess() && result.getData() != null) {
                List<Models.Channel> filtered = new ArrayList<>();
                for (Models.Channel channel : result.getData()) {
                    // Exact, case-sensitive match against the trimmed filter. "esportes" does not
                    // match a channel whose category is "Esportes".
                    if (channel.getCategories().contains(genreFilter.trim())) {
                        filtered.add(channel);
                    }
                }
                return filtered.isEmpty()
                        ? AddonResult.empty("filtered", "Nenhum canal encontrado para o filtro " + genreFilter)
                        : AddonResult.success("filtered", Collections.unmodifiableList(filtered));
            }
            // A failure or empty result from the unfiltered load is passed on unchanged.
            return result;
        }

        if (liveCatalogStore != null) {
            // Compatibility with the current enabled add-ons is decided by LiveCatalogStore. An
            // incompatible or missing cache yields null here.
            CuratedLiveCatalog cached = liveCatalogStore.loadCompatible(getEnabledAddons());
            if (cached != null && cached.getChannels() != null && !cached.getChannels().isEmpty()) {
                // Cached channels are returned as loaded, without the name sort applied to raw
                // results.
                return AddonResult.success("cached-curated", cached.getChannels());
            }
        }
        // The raw path is taken without a genre, whether or not a cache store exists.
        return getRawLiveChannels(null, cancel);
    }

    public AddonResult<List<Models.Channel>> getLiveChannels(String genreFilter) {
        return getLiveChannels(genreFilter, null);
    }

    public AddonResult<List<Models.Channel>> getLiveChannels() {
        return getLiveChannels(null, null);
    }

    /**
     * Lista os grupos (categorias) do catálogo curado de TV, lidos do cache local.
     * Sem cache curado, recorre à derivação bruta.
     */
    public AddonResult<List<String>> getLiveCategories(CancellationToken cancel) {
        // Uses the same compatibility check as getLiveChannels, but needs a non-empty group list
        // rather than channels.
        if (liveCatalogStore != null) {
            CuratedLiveCatalog curated = liveCatalogStore.loadCompatible(getEnabledAddons());
            if (curated != null && !curated.getGroups().isEmpty()) {
                return AddonResult.success("curated", curated.getGroups());
            }
        }
        return getRawLiveCategories(cancel);
    }

    /**
     * Lista categorias derivando gêneros dos canais buscados ou opções disponíveis do catálogo.
     */
    public AddonResult<List<String>> getRawLiveCategories(CancellationToken cancel) {
        // Categories declared in manifests are preferred, because they need no network request.
        List<Models.AddonDescriptor> enabled = getEnabledAddons();
        if (enabled.isEmpty()) {
            return AddonResult.empty("none", "Nenhum provedor instalado");
        }

        Set<String> categories = new LinkedHashSet<>();

        for (Models.AddonDescriptor addon : enabled) {
            for (Models.CatalogDescriptor cat : addon.getCatalogs()) {
                if ("tv".equalsIgnoreCase(cat.getType()) || "channel".equalsIgnoreCase(cat.getType())) {
                    // Declared catalogue genres and the options of any "genre" extra are merged.
                    // The LinkedHashSet drops duplicates across add-ons.
                    categories.addAll(cat.getGenres());
                    for (Models.Extra e : cat.getExtra()) {
                        if ("genre".equalsIgnoreCase(e.getName())) {
                            categories.addAll(e.getOptions());
                        }
                    }
                }
            }
        }

        // Channels are fetched only when no manifest declared any category. This goes through
        // getLiveChannels, so a compatible curated cache can answer without network calls.
        if (categories.isEmpty()) {
            // Caso o catálogo não declare explicitamente gêneros no manifesto,
            // extraímos das categorias dos canais buscados
            AddonResult<List<Models.Channel>> liveRes = getLiveChannels(null, cancel);
            if (liveRes.isSuccess() && liveRes.getData() != null) {
                for (Models.Channel ch : liveRes.getData()) {
                    categories.addAll(ch.getCategories());
                }
            }
        }

        List<String> result = new ArrayList<>(categories);
        // Natural String order is case-sensitive and not locale-aware, so "Zona" sorts before
        // "abertos" and accented initials come after "z", unlike the collator used for channel
        // names.
        Collections.sort(result);
        // Returns success even with an empty list, for example when no manifest declares genres
        // and no channels could be loaded.
        return AddonResult.success("categories", Collections.unmodifiableList(result));
    }

    public AddonResult<List<String>> getLiveCategories() {
        return getLiveCategories(null);
    }

    // ------------------------------------------------------------------------
    // VOD / Séries (Navegar e Buscar)
    // ------------------------------------------------------------------------

    public List<Models.CatalogDescriptor> getVodCatalogs(String type) {
        // A null type gives an empty list that is not wrapped read-only. Catalogues keep enabled
        // add-on order, then declaration order within each add-on.
        List<Models.CatalogDescriptor> list = new ArrayList<>();
        if (type == null) return list;

        for (Models.AddonDescriptor addon : getEnabledAddons()) {
            for (Models.CatalogDescriptor cat : addon.getCatalogs()) {
                if (type.equalsIgnoreCase(cat.getType())) {
                    list.add(cat);
                }
            }
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Navega os itens de um catálogo específico.
     */
    public AddonResult<List<Models.CatalogItem>> getCatalogItems(Models.AddonDescriptor addon, Models.CatalogDescriptor catalog, String genre, String search, int skip, CancellationToken cancel) {
        // Missing arguments give an empty result, not a failure.
        if (addon == null || catalog == null) {
            return AddonResult.empty("unknown", "Addon ou catálogo inválido");
        }

        Map<String, String> extra = new HashMap<>();
        // Each extra is added only if the catalogue declares support for it. An unsupported genre
        // or search is dropped without notice, and a skip of zero or below is omitted.
        if (genre != null && !genre.trim().isEmpty() && catalog.supportsGenre()) {
            extra.put("genre", genre.trim());
        }
        if (search != null && !search.trim().isEmpty() && catalog.supportsSearch()) {
            extra.put("search", search.trim());
        }
        if (skip > 0 && catalog.supportsSkip()) {
            extra.put("skip", String.valueOf(skip));
        }

        return client.fetchCatalog(addon, catalog, extra, cancel);
    }

    public AddonResult<List<Models.CatalogItem>> getCatalogItems(Models.AddonDescriptor addon, Models.CatalogDescriptor catalog, String genre, String search, int skip) {
        return getCatalogItems(addon, catalog, genre, search, skip, null);
    }

    /**
     * Busca consultas em todos os add-ons instalados e ativos cuja rota de 'catalog' suporta busca.
     */
    public AddonResult<List<Models.CatalogItem>> searchAll(String query, String type, CancellationToken cancel) {
        // A blank query returns before any add-on is contacted.
        if (query == null || query.trim().isEmpty()) {
            return AddonResult.empty("search", "Termo de busca vazio");
        }

        List<Models.AddonDescriptor> enabled = getEnabledAddons();
        List<Models.CatalogItem> results = new ArrayList<>();
        int searchSupportedCatalogs = 0;
        AddonException lastError = null;

        for (Models.AddonDescriptor addon : enabled) {
            if (cancel != null && cancel.isCancelled()) {
                return AddonResult.failure(addon.getManifestId(), new AddonException.CancelledException(addon.getManifestId()));
            }

            for (Models.CatalogDescriptor catalog : addon.getCatalogs()) {
                // A null type searches catalogues of every type.
                if (type != null && !type.equalsIgnoreCase(catalog.getType())) {
                    continue;
                }

                if (catalog.supportsSearch()) {
                    // Counts the catalogues actually queried, so the "no search support" message
                    // can be told apart from "no results".
                    searchSupportedCatalogs++;
                    Map<String, String> extra = new HashMap<>();
                    extra.put("search", query.trim());

                    AddonResult<List<Models.CatalogItem>> res = client.fetchCatalog(addon, catalog, extra, cancel);
                    if (res.isSuccess() && res.getData() != null) {
                        results.addAll(res.getData());
                    } else if (res.isFailure()) {
                        lastError = res.getError();
                    }
                }
            }
        }

        // Checked before the results, so the message reflects that no provider offers search for
        // the type rather than that nothing matched.
        if (searchSupportedCatalogs == 0) {
            return AddonResult.empty("search", "Nenhum provedor instalado oferece busca para " + (type != null ? type : "conteúdo"));
        }

        if (!results.isEmpty()) {
            return AddonResult.success("search", Collections.unmodifiableList(results));
        }

        // Here any recorded error becomes a failure when no items were found, even if other
        // catalogues answered with empty lists. This differs from the live channel and stream
        // aggregators.
        if (lastError != null) {
            return AddonResult.failure(lastError.getAddonId(), lastError);
        }

        // The message quotes the query as typed, before trimming.
        return AddonResult.empty("search", "Nenhum resultado encontrado para \"" + query + "\"");
    }

    public AddonResult<List<Models.CatalogItem>> searchAll(String query, String type) {
        return searchAll(query, type, null);
    }

    // ------------------------------------------------------------------------
    // Detalhes e Reprodução de Streams (Resolução de Namespaces)
    // ------------------------------------------------------------------------

    /**
     * Recupera os metadados detalhados com base na referência de conteúdo.
     * IDs IMDb são resolvidos globalmente, combinando respostas de vários add-ons;
     * demais IDs são respondidos pelo add-on de origem.
     */
    public AddonResult<Models.MetaDetails> getMeta(Models.ContentRef contentRef, CancellationToken cancel) {
        if (contentRef == null) {
            return AddonResult.empty("unknown", "ContentRef é nulo");
        }

        // Candidates depend on the id kind: see findCandidateAddons.
        List<Models.AddonDescriptor> candidates = findCandidateAddons("meta", contentRef);
        if (candidates.isEmpty()) {
            return AddonResult.empty("none", "Nenhum provedor disponível para " + contentRef);
        }

        // IMDb ids can be answered by any supporting add-on, so their responses are merged. Other
        // ids belong to one add-on's namespace.
        boolean isGlobal = AddonParser.isImdbId(contentRef.getId());
        boolean isSeries = "series".equalsIgnoreCase(contentRef.getType());
        AddonException lastError = null;
        Models.MetaDetails accumulated = null;
        Models.MetaDetails preferredMeta = null;

        for (Models.AddonDescriptor addon : candidates) {
            if (cancel != null && cancel.isCancelled()) {
                return AddonResult.failure(addon.getManifestId(), new AddonException.CancelledException(addon.getManifestId()));
            }

            AddonResult<Models.MetaDetails> res = client.fetchMeta(addon, contentRef, cancel);
            if (res.isSuccess() && res.getData() != null) {
                // For non-IMDb ids, the first add-on with data wins and its response is returned
                // untouched, with source id and artwork as received.
                Models.MetaDetails data = res.getData();
                // Metadados fora do IMDb são respondidos pelo add-on de origem, sem combinação.
                if (!isGlobal) return res;

                // Combina respostas até reunir logo, episódios (para séries) e detalhes suficientes.
                accumulated = accumulated == null ? data : mergeMetaDetails(accumulated, data);
                // Keeps the latest response from a preferred-art add-on, whose artwork later
                // replaces the merged artwork.
                if (isPreferredArtAddon(addon)) {
                    preferredMeta = data;
                }

                // Stops querying once the merged result has a logo, videos if it is a series, and
                // a runtime with cast or director. For example, if the first add-on gives runtime
                // and cast but no logo and the second adds a logo, the loop ends after two
                // requests.
                boolean hasCompleteArtwork = hasText(accumulated.getLogo());
                boolean hasRequiredVideos = !isSeries || !accumulated.getVideos().isEmpty();
                boolean hasEnoughText = hasText(accumulated.getRuntime())
                        && (!accumulated.getCast().isEmpty() || !accumulated.getDirector().isEmpty());
                if (hasCompleteArtwork && hasRequiredVideos && hasEnoughText) {
                    break;
                }
            } else if (res.isFailure()) {
                // Failures are recorded and the loop goes on to the next candidate.
                lastError = res.getError();
            }
        }

        if (accumulated != null) {
            if (isGlobal) {
                // The preferred add-on may not have been reached because the loop stopped early,
                // or it may have failed or returned nothing. It is asked directly, which can
                // repeat a request that already failed in the loop.
                if (preferredMeta == null) {
                    AddonResult<Models.MetaDetails> preferredRes = getPreferredArtwork(contentRef, cancel);
                    if (preferredRes.isSuccess()) preferredMeta = preferredRes.getData();
                }
                if (preferredMeta != null) {
                    // Only artwork comes from the preferred response. All other fields stay as
                    // merged.
                    accumulated = accumulated.withArtwork(preferredMeta.getPoster(),
                            preferredMeta.getBackground(), preferredMeta.getLogo());
                }
            }
            // The "aggregated" source id is used even when a single add-on answered.
            return AddonResult.success("aggregated", accumulated);
        }

        // A failure is reported only when no response carried data.
        if (lastError != null) {
            return AddonResult.failure(lastError.getAddonId(), lastError);
        }

        return AddonResult.empty("meta", "Metadados não encontrados para " + contentRef.getId());
    }

    /** Fetch artwork directly from the preferred add-on. */
    public AddonResult<Models.MetaDetails> getPreferredArtwork(Models.ContentRef ref, CancellationToken cancel) {
        // Preferred artwork is looked up only by IMDb id.
        if (ref == null || !AddonParser.isImdbId(ref.getId())) {
            return AddonResult.empty("preferred-art", "Arte preferida disponível apenas para IDs IMDb");
        }
        // The first matching enabled add-on is used. See findPreferredArtAddon.
        Models.AddonDescriptor preferred = findPreferredArtAddon(ref);
        if (preferred == null) {
            return AddonResult.empty("preferred-art", "Add-on de arte preferida não instalado");
        }
        return client.fetchMeta(preferred, ref, cancel);
    }

    private Models.AddonDescriptor findPreferredArtAddon(Models.ContentRef ref) {
        for (Models.AddonDescriptor addon : getEnabledAddons()) {
            // Uses the same resource check as candidate selection, so only an add-on that serves
            // meta for this type and id qualifies.
            if (isPreferredArtAddon(addon) && addon.supportsResource("meta", ref.getType(), ref.getId())) {
                return addon;
            }
        }
        return null;
    }

    private static boolean isPreferredArtAddon(Models.AddonDescriptor addon) {
        String manifestId = addon.getManifestId();
        // Case-insensitive substring test on the manifest id. Locale.ROOT keeps lower-casing from
        // following device locale rules such as the Turkish dotless i. A null manifest id never
        // matches.
        return manifestId != null
                && manifestId.toLowerCase(Locale.ROOT).contains(PREFERRED_ART_MANIFEST_FRAGMENT);
    }

    /**
     * Limits for related titles: at most a few genre calls, then the random catalogue of the
     * preferred artwork add-on when too few items were collected.
     */
    private static final int RELATED_LIMIT = 12;
    /**
     * If fewer than 6 items are gathered from genre calls, the random catalogue fallback runs. For
     * example, two genre calls yielding 4 items lead to a fallback request that can fill the list
     * up to 12.
     */
    private static final int RELATED_MIN = 6;
    private static final int RELATED_GENRE_CALLS = 2;
    /**
     * The fragment includes the surrounding dots, so it must appear as a dot-delimited segment of
     * the lower-cased manifest id.
     */
    private static final String PREFERRED_ART_MANIFEST_FRAGMENT = ".topstreaming.";

    /**
     * Encontra itens de outros títulos semelhantes pelos gêneros canônicos informados.
     * Quando necessário, completa com o catálogo aleatório do add-on de arte preferida.
     * O título atual nunca é incluído.
     */
    public AddonResult<List<Models.CatalogItem>> getRelatedItems(Models.ContentRef ref,
                                                                 List<String> canonicalGenres,
                                                                 CancellationToken cancel) {
        // A null ref or missing type stops the call before any request.
        if (ref == null) return AddonResult.empty("related", "ContentRef é nulo");

        String type = ref.getType();
        if (type == null || type.isEmpty()) {
            return AddonResult.empty("related", "Tipo de conteúdo inválido");
        }

        // The order of the canonical genres decides which ones are tried within the two-call
        // budget.
        List<String> selectedGenres = GenreMatcher.canonicalizeAll(canonicalGenres);

        List<Models.CatalogItem> collected = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        // The current title's key is seeded so it is skipped. appendRelated also compares ids
        // directly, because an item with an empty type would build a different key.
        seen.add(type + "|" + ref.getId());
        // The candidate list is built once and reused for every genre.
        List<RelatedCandidate> candidates = relatedGenreCandidates(type);

        int genreCalls = 0;
        for (String genre : selectedGenres) {
            // Ends after two genre requests or 12 items. Genres for which no candidate is chosen
            // do not use up the budget.
            if (genreCalls >= RELATED_GENRE_CALLS || collected.size() >= RELATED_LIMIT) break;
            if (isCancelled(cancel)) return cancelledResult();

            // First candidate with a matching option, or one where the genre is optional.
            RelatedCandidate chosen = null;
            String option = null;
            // Walks candidates in priority order and stops at the first one with a matching option
            // or at the first that does not require a genre. With A requiring genre and offering
            // only "Drama", B genre-optional, and genre "Comedy", B is chosen and fetched with no
            // genre, so its results are unfiltered.
            for (RelatedCandidate candidate : candidates) {
                String match = GenreMatcher.findMatchingOption(
                        candidate.options, Collections.singletonList(genre));
                if (match != null) {
                    chosen = candidate;
                    option = match;
                    break;
                }
                if (!candidate.catalog.isRequired("genre")) {
                    chosen = candidate;
                    option = null;
                    break;
                }
            }
            // No candidate fits this genre, so the next one is tried.
            if (chosen == null) continue;

            // Counted before the request, so a failed call still uses up the budget.
            genreCalls++;
            AddonResult<List<Models.CatalogItem>> res = getCatalogItems(
                    chosen.addon, chosen.catalog, option, null, 0, cancel);
            // Cancellation is recognised by error type. Other failures are ignored and the next
            // genre is tried.
            if (res.isFailure() && res.getError() instanceof AddonException.CancelledException) {
                return cancelledResult();
            }
            if (res.isSuccess()) {
                // appendRelated applies the filters, deduplication and the 12-item cap.
                appendRelated(collected, seen, res.getData(), ref, type);
            }
        }

        // Cancellation is checked once more before the fallback request.
        if (collected.size() < RELATED_MIN) {
            if (isCancelled(cancel)) return cancelledResult();
            appendTopStreamingRandom(collected, seen, ref, type, cancel);
        }

        // An empty list becomes an empty result, not a success with no items.
        return collected.isEmpty()
                ? AddonResult.empty("related", "Nenhum título relacionado encontrado")
                : AddonResult.success("related", Collections.unmodifiableList(collected));
    }

    /**
     * Genre catalogues of the given type, excluding the random catalogues. Ordered: popular
     * catalogues of preferred artwork add-ons, other catalogues of those add-ons, then the rest.
     */
    private List<RelatedCandidate> relatedGenreCandidates(String type) {
        // Three buckets fix the priority while keeping enabled add-on and declaration order within
        // each bucket.
        List<RelatedCandidate> preferredPopular = new ArrayList<>();
        List<RelatedCandidate> preferredOther = new ArrayList<>();
        List<RelatedCandidate> others = new ArrayList<>();
        for (Models.AddonDescriptor addon : getEnabledAddons()) {
            boolean preferred = isPreferredArtAddon(addon);
            for (Models.CatalogDescriptor catalog : addon.getCatalogs()) {
                // Only catalogues of the requested type that accept a genre qualify.
                if (!type.equalsIgnoreCase(catalog.getType()) || !catalog.supportsGenre()) continue;
                String catalogId = catalog.getId() == null
                        ? "" : catalog.getId().toLowerCase(Locale.ROOT);
                // Random catalogues are kept out of genre candidates, since
                // appendTopStreamingRandom uses them as the fallback.
                if (catalogId.startsWith("top-streaming-random")) continue;

                List<String> options = genreOptions(catalog);
                // A catalogue without any listed option is skipped, even if its genre is optional.
                if (options.isEmpty()) continue;
                RelatedCandidate candidate = new RelatedCandidate(addon, catalog, options);
                if (preferred && catalogId.startsWith("popular-")) {
                    preferredPopular.add(candidate);
                } else if (preferred) {
                    preferredOther.add(candidate);
                } else {
                    others.add(candidate);
                }
            }
        }
        List<RelatedCandidate> ordered = new ArrayList<>();
        ordered.addAll(preferredPopular);
        ordered.addAll(preferredOther);
        ordered.addAll(others);
        return ordered;
    }

    private static List<String> genreOptions(Models.CatalogDescriptor catalog) {
        // Declared genres come first, then new options of "genre" extras, without duplicates. This
        // order is what GenreMatcher searches.
        List<String> options = new ArrayList<>(catalog.getGenres());
        for (Models.Extra extra : catalog.getExtra()) {
            if (!"genre".equalsIgnoreCase(extra.getName())) continue;
            for (String option : extra.getOptions()) {
                if (!options.contains(option)) options.add(option);
            }
        }
        return options;
    }

    private static void appendRelated(List<Models.CatalogItem> out, Set<String> seen,
                                      List<Models.CatalogItem> data, Models.ContentRef ref,
                                      String type) {
        // A failed or empty fetch can pass null data, which adds nothing.
        if (data == null) return;
        for (Models.CatalogItem item : data) {
            // Stops as soon as the shared list reaches the 12-item cap.
            if (out.size() >= RELATED_LIMIT) return;
            Models.ContentRef itemRef = item.getContentRef();
            // An item is kept only if it has an IMDb id, is not the current title, has an empty
            // type or the requested type, and has at least one of poster, logo or background.
            if (itemRef == null || !AddonParser.isImdbId(itemRef.getId())
                    || ref.getId().equals(itemRef.getId())
                    || !(itemRef.getType().isEmpty() || type.equalsIgnoreCase(itemRef.getType()))
                    || !(hasText(item.getPoster()) || hasText(item.getLogo())
                    || hasText(item.getBackground()))) {
                continue;
            }
            String key = itemRef.getType() + "|" + itemRef.getId();
            // Set.add returns false for a key already seen, which drops duplicates across calls,
            // including the seeded current title.
            if (!seen.add(key)) continue;

            Models.CatalogItem enriched = item;
            if (!hasText(item.getLogo())) {
                // A missing logo is filled from ArtworkUrls when it yields one. Null poster and
                // background are passed with the new logo.
                String logo = ArtworkUrls.metahubLogo(itemRef.getId());
                if (logo != null) enriched = item.withArtwork(null, null, logo);
            }
            out.add(enriched);
        }
    }

    private void appendTopStreamingRandom(List<Models.CatalogItem> out, Set<String> seen,
                                          Models.ContentRef ref, String type,
                                          CancellationToken cancel) {
        // Only the first enabled preferred-art add-on is examined. Every path below returns, so
        // later preferred add-ons are never asked.
        for (Models.AddonDescriptor addon : getEnabledAddons()) {
            if (!isPreferredArtAddon(addon)) continue;
            Models.CatalogDescriptor selected = null;
            Models.CatalogDescriptor compatible = null;
            for (Models.CatalogDescriptor catalog : addon.getCatalogs()) {
                if (!type.equalsIgnoreCase(catalog.getType())) continue;
                // The exact, case-sensitive id "top-streaming-random" wins immediately. Otherwise
                // the first id with that prefix is kept as the choice.
                if ("top-streaming-random".equals(catalog.getId())) {
                    selected = catalog;
                    break;
                }
                if (compatible == null && catalog.getId() != null
                        && catalog.getId().startsWith("top-streaming-random")) {
                    compatible = catalog;
                }
            }
            if (selected == null) selected = compatible;
            if (selected == null) return;

            String genre = firstRequiredGenre(selected);
            // A catalogue that requires a genre but lists no option cannot be queried, so the
            // fallback is abandoned.
            if (selected.isRequired("genre") && genre == null) return;

            AddonResult<List<Models.CatalogItem>> res =
                    getCatalogItems(addon, selected, genre, null, 0, cancel);
            // Fallback items go through the same filters and cap as the genre results.
            if (res.isSuccess()) appendRelated(out, seen, res.getData(), ref, type);
            return;
        }
    }

    private static String firstRequiredGenre(Models.CatalogDescriptor catalog) {
        // A genre is chosen only when one is required: the first option of a "genre" extra, else
        // the first declared genre, else null.
        if (!catalog.isRequired("genre")) return null;
        for (Models.Extra extra : catalog.getExtra()) {
            if ("genre".equalsIgnoreCase(extra.getName()) && !extra.getOptions().isEmpty()) {
                return extra.getOptions().get(0);
            }
        }
        return catalog.getGenres().isEmpty() ? null : catalog.getGenres().get(0);
    }

    /**
     * Pairs a catalogue with its owning add-on and the genre options computed once by
     * genreOptions.
     */
    private static final class RelatedCandidate {
        final Models.AddonDescriptor addon;
        final Models.CatalogDescriptor catalog;
        final List<String> options;
        RelatedCandidate(Models.AddonDescriptor addon, Models.CatalogDescriptor catalog, List<String> options) {
            this.addon = addon;
            this.catalog = catalog;
            this.options = options;
        }
    }

    /**
     * Uses "related" as the add-on id, since cancellation here is not tied to one add-on.
     */
    private static AddonResult<List<Models.CatalogItem>> cancelledResult() {
        return AddonResult.failure("related", new AddonException.CancelledException("related"));
    }

    private static boolean isCancelled(CancellationToken cancel) {
        return cancel != null && cancel.isCancelled();
    }

    /**
     * Whitespace-only strings count as empty.
     */
    private static boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Builds a new record field by field, taking the primary value when present and the secondary
     * otherwise. The content ref always comes from the primary. Most fields test only for null or
     * empty, so a name of " " is kept, while runtime, country and awards use hasText. Example:
     * primary with no logo plus secondary with a logo gives the primary's fields and the
     * secondary's logo.
     */
    static Models.MetaDetails mergeMetaDetails(Models.MetaDetails primary, Models.MetaDetails secondary) {
        if (primary == null) return secondary;
        if (secondary == null) return primary;
        return new Models.MetaDetails(primary.getContentRef(),
                primary.getName() != null && !primary.getName().isEmpty() ? primary.getName() : secondary.getName(),
                primary.getType() != null && !primary.getType().isEmpty() ? primary.getType() : secondary.getType(),
                primary.getPoster() != null && !primary.getPoster().isEmpty() ? primary.getPoster() : secondary.getPoster(),
                primary.getBackground() != null && !primary.getBackground().isEmpty() ? primary.getBackground() : secondary.getBackground(),
                primary.getLogo() != null && !primary.getLogo().isEmpty() ? primary.getLogo() : secondary.getLogo(),
                primary.getDescription() != null && !primary.getDescription().isEmpty() ? primary.getDescription() : secondary.getDescription(),
                primary.getReleaseInfo() != null && !primary.getReleaseInfo().isEmpty() ? primary.getReleaseInfo() : secondary.getReleaseInfo(),
                primary.getGenres() != null && !primary.getGenres().isEmpty() ? primary.getGenres() : secondary.getGenres(),
                primary.getImdbRating() != null && !primary.getImdbRating().isEmpty() ? primary.getImdbRating() : secondary.getImdbRating(),
                // Only use the secondary videos when the primary response omitted them.
                primary.getVideos() != null && !primary.getVideos().isEmpty() ? primary.getVideos()
                        : secondary.getVideos() != null && !secondary.getVideos().isEmpty() ? secondary.getVideos()
                        : Collections.<Models.VideoRef>emptyList(),
                hasText(primary.getRuntime()) ? primary.getRuntime() : secondary.getRuntime(),
                primary.getCast() != null && !primary.getCast().isEmpty() ? primary.getCast() : secondary.getCast(),
                primary.getDirector() != null && !primary.getDirector().isEmpty() ? primary.getDirector() : secondary.getDirector(),
                hasText(primary.getCountry()) ? primary.getCountry() : secondary.getCountry(),
                hasText(primary.getAwards()) ? primary.getAwards() : secondary.getAwards());
    }

    public AddonResult<Models.MetaDetails> getMeta(Models.ContentRef contentRef) {
        return getMeta(contentRef, null);
    }

    /**
     * Agrega fontes de reprodução de diferentes provedores.
     */
    public AddonResult<List<Models.StreamSource>> getStreams(Models.ContentRef contentRef, String videoId, CancellationToken cancel) {
        if (contentRef == null) {
            return AddonResult.empty("unknown", "ContentRef é nulo");
        }

        // An empty video id falls back to the content id. This lets a series episode id be passed
        // separately from the series id.
        String effectiveVideoId = (videoId != null && !videoId.isEmpty()) ? videoId : contentRef.getId();
        List<Models.AddonDescriptor> candidates = findCandidateAddons("stream", contentRef);

        if (candidates.isEmpty()) {
            return AddonResult.empty("none", "Nenhum provedor configurado para fontes de " + contentRef.getType());
        }

        List<Models.StreamSource> aggregated = new ArrayList<>();
        AddonException lastError = null;
        // Counts add-ons that answered with data or with an empty result, so "no sources" can be
        // told apart from "every provider failed".
        int respondingAddons = 0;

        for (Models.AddonDescriptor addon : candidates) {
            if (cancel != null && cancel.isCancelled()) {
                return AddonResult.failure(addon.getManifestId(), new AddonException.CancelledException(addon.getManifestId()));
            }

            AddonResult<List<Models.StreamSource>> res = client.fetchStreams(addon, contentRef, effectiveVideoId, cancel);
            if (res.isSuccess() && res.getData() != null) {
                respondingAddons++;
                aggregated.addAll(res.getData());
            } else if (res.isFailure()) {
                lastError = res.getError();
            } else if (res.isEmpty()) {
                // An empty answer counts as responding, so a mix of empty and failing add-ons
                // yields the empty result, not the failure.
                respondingAddons++;
            }
        }

        if (!aggregated.isEmpty()) {
            return AddonResult.success("aggregated", Collections.unmodifiableList(aggregated));
        }

        // A failure is returned only when no add-on answered at all.
        if (respondingAddons == 0 && lastError != null) {
            return AddonResult.failure(lastError.getAddonId(), lastError);
        }

        return AddonResult.empty("aggregated", "Nenhuma fonte de reprodução disponível");
    }

    public AddonResult<List<Models.StreamSource>> getStreams(Models.ContentRef contentRef, String videoId) {
        return getStreams(contentRef, videoId, null);
    }

    public AddonResult<List<Models.StreamSource>> getStreams(Models.ContentRef contentRef) {
        return getStreams(contentRef, null, null);
    }

    /**
     * Agrega legendas externas de todos os add-ons de legendas ativos para um conteúdo.
     * Falhas individuais são ignoradas, pois legendas externas são opcionais.
     */
    public AddonResult<List<Models.SubtitleSource>> getSubtitles(Models.ContentRef ref, String videoId, Map<String, String> extra, CancellationToken cancel) {
        if (ref == null) {
            return AddonResult.empty("unknown", "ContentRef é nulo");
        }

        // Unlike the other aggregators, this loop does not check cancellation itself. The token is
        // only passed on to the client.
        List<Models.AddonDescriptor> candidates = findCandidateAddons("subtitles", ref);

        if (candidates.isEmpty()) {
            return AddonResult.empty("none", "Nenhum provedor de legendas configurado");
        }

        List<Models.SubtitleSource> aggregated = new ArrayList<>();

        for (Models.AddonDescriptor addon : candidates) {
            // Failures and empty results are both skipped, and no error is reported.
            AddonResult<List<Models.SubtitleSource>> res = client.fetchSubtitles(addon, ref, videoId, extra, cancel);
            if (res.isSuccess() && res.getData() != null) {
                aggregated.addAll(res.getData());
            }
        }

        if (!aggregated.isEmpty()) {
            return AddonResult.success("subtitles", Collections.unmodifiableList(aggregated));
        }

        return AddonResult.empty("subtitles", "Nenhuma legenda externa disponível");
    }

    /**
     * No extra parameters and no cancellation token.
     */
    public AddonResult<List<Models.SubtitleSource>> getSubtitles(Models.ContentRef contentRef, String videoId) {
        return getSubtitles(contentRef, videoId, null, null);
    }

    // ------------------------------------------------------------------------
    // Métodos Assíncronos
    // ------------------------------------------------------------------------

    public void getStreamsAsync(final Models.ContentRef contentRef, final String videoId, final CancellationToken cancel, final AddonCallback<List<Models.StreamSource>> callback) {
        // The callback runs on the pool thread, so a caller that updates views must switch threads
        // itself. An exception thrown by getStreams ends the task without calling the callback.
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AddonResult<List<Models.StreamSource>> result = getStreams(contentRef, videoId, cancel);
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    public void getLiveChannelsAsync(final String genreFilter, final CancellationToken cancel, final AddonCallback<List<Models.Channel>> callback) {
        // Runs the curated-first live channel path, including local genre filtering.
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AddonResult<List<Models.Channel>> result = getLiveChannels(genreFilter, cancel);
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * Bypasses the curated cache and always aggregates raw channels with no genre.
     */
    public void getRawLiveChannelsAsync(final CancellationToken cancel, final AddonCallback<List<Models.Channel>> callback) {
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AddonResult<List<Models.Channel>> result = getRawLiveChannels(null, cancel);
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    public void getMetaAsync(final Models.ContentRef contentRef, final CancellationToken cancel, final AddonCallback<Models.MetaDetails> callback) {
        // Same pattern as the other async methods: synchronous work on a pool thread, then the
        // optional callback on that thread.
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AddonResult<Models.MetaDetails> result = getMeta(contentRef, cancel);
                if (callback != null) callback.onResult(result);
            }
        });
    }

    public void getRelatedItemsAsync(final Models.ContentRef ref, final List<String> canonicalGenres,
                                     final CancellationToken cancel,
                                     final AddonCallback<List<Models.CatalogItem>> callback) {
        // Uses the same pool, so a related-items request may wait behind up to four other running
        // requests.
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AddonResult<List<Models.CatalogItem>> result = getRelatedItems(ref, canonicalGenres, cancel);
                if (callback != null) callback.onResult(result);
            }
        });
    }

    // ------------------------------------------------------------------------
    // Auxiliares Internos
    // ------------------------------------------------------------------------

    private List<Models.AddonDescriptor> findCandidateAddons(String resource, Models.ContentRef ref) {
        // For an IMDb id, every enabled add-on that supports the resource for the type and id
        // qualifies. For any other id, only the add-on whose installation id equals the ref's
        // namespace does. Enabled order is kept.
        List<Models.AddonDescriptor> candidates = new ArrayList<>();
        String refNamespace = ref.getNamespace();
        boolean isGlobal = AddonParser.isImdbId(ref.getId());

        for (Models.AddonDescriptor addon : getEnabledAddons()) {
            if (!addon.supportsResource(resource, ref.getType(), ref.getId())) {
                continue;
            }

            if (isGlobal) {
                candidates.add(addon);
            } else if (addon.getInstallationId().equals(refNamespace)) {
                candidates.add(addon);
            }
        }
        return candidates;
    }
}
