/*
 * Exercises EpgRepository's cache against real files in a folder under the app cache, with
 * Robolectric supplying the Context. Each test writes guide bodies and .meta property files named
 * by the SHA-256 hex of the source URL. It then builds a repository on a single-thread executor,
 * calls refreshIfStale, waits for the executor to finish and looks channels up by name. The
 * fetched_at value decides freshness: under twelve hours the bytes are parsed in place, and older
 * ones are fetched again and get a new timestamp.
 */
package com.priviria.streamtv.epg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.priviria.streamtv.model.Models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

/** The guide's cache: fresh files are read as they are, stale ones are downloaded again (https stand-in). */
@RunWith(RobolectricTestRunner.class)
public class EpgRepositoryTest {

    /**
     * The order of the two sources matters: when both guides name the same channel, the first
     * one's programmes are used.
     */
    private static final String FIRST = "https://epg.pw/xmltv/epg_BR.xml.gz";
    private static final String SECOND = "https://www.open-epg.com/files/brazil1.xml.gz";
    /**
     * One hour in milliseconds, used both for cache ages and for the programme window around now.
     */
    private static final long HOUR = 3_600_000L;

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The test and the repository share this folder, so the names written by cache must equal
     * those the repository derives.
     */
    private final File dir = new File(app.getCacheDir(), "epg-test");

    @Test
    public void freshCachesAreReadWithoutDownloadingGzipOrPlainAndTheFirstSourceWins() throws Exception {
        long now = System.currentTimeMillis();
        byte[] first = gzip(guide("Canal Notícias 24", "Do cache gzip", now));
        // One hour old, well inside the twelve-hour limit, so the file must be read without a
        // download.
        cache(FIRST, first, now - HOUR);
        // A plain file of the second source with a channel only it has.
        cache(SECOND, (guide("Canal Notícias 24", "Do segundo", now).replace("</tv>", "")
                + "<channel id=\"m\"><display-name>Música Brasil</display-name></channel>"
                + programme("m", "Do cache simples", now) + "</tv>").getBytes(StandardCharsets.UTF_8), now);

        EpgRepository repository = refreshed();
        // The lookup name carries a quality suffix and still finds the channel, and the first
        // source's title wins over the second's.
        assertEquals("Do cache gzip", repository.lookup(channel("Canal Notícias 24 HD"), now).current.title);
        assertEquals("Do cache simples", repository.lookup(channel("Música Brasil"), now).current.title);
        // A channel that is in neither guide gives null, not an empty result.
        assertNull(repository.lookup(channel("Rede Litoral"), now));
        // The cached bytes are unchanged, which shows no download replaced the file.
        assertArrayEquals(first, Files.readAllBytes(cacheFile(FIRST).toPath()));
    }

    @Test
    public void aCacheOlderThanTwelveHoursIsDownloadedAgainOverHttps() throws Exception {
        long now = System.currentTimeMillis();
        // Thirteen hours old makes this one stale, while eleven hours is still fresh; the two
        // bracket the twelve-hour limit.
        cache(FIRST, gzip(guide("Canal Notícias 24", "Antigo", now)), now - 13 * HOUR);
        cache(SECOND, gzip(guide("Mundo Infantil", "Antigo", now)), now - 11 * HOUR);

        EpgRepository repository = refreshed();
        String news = repository.lookup(channel("Canal Notícias 24"), now).current.title;
        // The fetched guide's title is checked against a set of accepted titles instead of one
        // value, and the message shows the actual title on failure.
        assertTrue(news, Arrays.asList("Jornal da Manhã", "Giro de Notícias").contains(news));
        assertEquals("Antigo", repository.lookup(channel("Mundo Infantil"), now).current.title);
        // A refetch rewrites fetched_at with a time no earlier than the test's now, while the
        // fresh source keeps its old timestamp.
        assertTrue(fetchedAt(FIRST) >= now);
        assertEquals(now - 11 * HOUR, fetchedAt(SECOND));
    }

    /**
     * The repository is given this executor. Shutting it down and awaiting termination lets any
     * work it queued finish before lookups run, and the 30-second timeout fails the test instead
     * of hanging.
     */
    private EpgRepository refreshed() throws InterruptedException {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        EpgRepository repository = new EpgRepository(app, dir, worker);
        repository.refreshIfStale();
        worker.shutdown();
        assertTrue(worker.awaitTermination(30, TimeUnit.SECONDS));
        return repository;
    }

    /**
     * Builds a channel whose display name is the only thing the guide lookup can match on.
     */
    private static Models.Channel channel(String name) {
        return new Models.Channel(Models.ContentRef.of("addon", "tv", name), name, null,
                Collections.emptyList(), 1, null);
    }

    /**
     * Minimal XMLTV: one channel with id c and one programme for it that is airing at now.
     */
    private static String guide(String channel, String title, long now) {
        return "<tv><channel id=\"c\"><display-name>" + channel + "</display-name></channel>"
                + programme("c", title, now) + "</tv>";
    }

    private static String programme(String channel, String title, long now) {
        // Times are written in a minus-three-hours zone with the offset appended, so the parser
        // has to apply it. The programme runs from one hour before now to one hour after.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("GMT-03:00"));
        return "<programme channel=\"" + channel + "\" start=\"" + format.format(new Date(now - HOUR))
                + "\" stop=\"" + format.format(new Date(now + HOUR)) + "\"><title>" + title + "</title></programme>";
    }

    /**
     * Writes a body and its meta file the way the repository stores them. The body always gets the
     * .xml.gz name even when it is plain text, so the repository must tell gzip from plain by
     * content.
     */
    private void cache(String url, byte[] body, long fetchedAt) throws Exception {
        dir.mkdirs();
        Files.write(cacheFile(url).toPath(), body);
        Properties meta = new Properties();
        meta.setProperty("fetched_at", String.valueOf(fetchedAt));
        try (FileOutputStream out = new FileOutputStream(new File(dir, hash(url) + ".meta"))) {
            meta.store(out, null);
        }
    }

    private long fetchedAt(String url) throws Exception {
        Properties meta = new Properties();
        try (FileInputStream in = new FileInputStream(new File(dir, hash(url) + ".meta"))) {
            meta.load(in);
        }
        return Long.parseLong(meta.getProperty("fetched_at"));
    }

    private File cacheFile(String url) throws Exception {
        return new File(dir, hash(url) + ".xml.gz");
    }

    /**
     * Lower-case hex of SHA-256 over the URL's UTF-8 bytes, two digits per byte, 64 characters in
     * all.
     */
    private static String hash(String url) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format(Locale.ROOT, "%02x", b));
        }
        return hex.toString();
    }

    private static byte[] gzip(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }
}
