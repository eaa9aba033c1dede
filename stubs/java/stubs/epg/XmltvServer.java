package stubs.epg;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import stubs.addons.AddonServer;
import stubs.net.LocalHttps;

/**
 * Local stand-in for the XMLTV guide hosts that epg/EpgRepository downloads (its EPG_SOURCES),
 * which can't be reached here. JDK classes only.
 * <p>
 * Every source of stubs/data/epg.tsv is served over https under its own host name and path
 * through {@link LocalHttps}, as a gzip file (as the URLs say) of XMLTV built at request time:
 * one {@code <channel>} per display name, then that channel's shows one after another, repeated
 * from 3 h before the hour of the request to 12 h after the request, in Brasília time (-0300).
 * Anything else answers 404.
 * </p>
 */
public final class XmltvServer {
    private static final ZoneOffset BRASILIA = ZoneOffset.ofHours(-3);
    private static final DateTimeFormatter XMLTV_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss xx");

    private static XmltvServer instance;

    /** Source ("host/path") to channel display name to its shows, each {title, minutes}. */
    private final Map<String, Map<String, List<String[]>>> guides = new LinkedHashMap<>();

    private XmltvServer(Path data) throws IOException {
        for (Map<String, String> row : AddonServer.read(data)) {
            guides.computeIfAbsent(row.get("source"), k -> new LinkedHashMap<>())
                    .computeIfAbsent(row.get("channel"), k -> new ArrayList<>())
                    .add(new String[] {row.get("title"), row.get("minutes")});
        }
    }

    /** Serves the guides on this machine; once per process. */
    public static synchronized void start() {
        if (instance != null) {
            return;
        }
        try {
            instance = new XmltvServer(AddonServer.findRoot().resolve("data/epg.tsv"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String source : instance.guides.keySet()) {
            int slash = source.indexOf('/');
            LocalHttps.serve(source.substring(slash), instance::handle, source.substring(0, slash));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host != null && host.indexOf(':') >= 0) {
                host = host.substring(0, host.indexOf(':'));
            }
            Map<String, List<String[]>> guide = guides.get(host + ex.getRequestURI().getPath());
            if (guide == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(xmltv(guide, Instant.now()).getBytes(StandardCharsets.UTF_8));
            }
            byte[] body = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Type", "application/gzip");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        } finally {
            ex.close();
        }
    }

    private static String xmltv(Map<String, List<String[]>> guide, Instant now) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        for (String name : guide.keySet()) {
            xml.append("  <channel id=\"").append(id(name)).append("\"><display-name>")
                    .append(escape(name)).append("</display-name></channel>\n");
        }
        Instant end = now.plus(Duration.ofHours(12));
        for (Map.Entry<String, List<String[]>> channel : guide.entrySet()) {
            Instant start = now.truncatedTo(ChronoUnit.HOURS).minus(Duration.ofHours(3));
            for (int i = 0; start.isBefore(end); i++) {
                String[] show = channel.getValue().get(i % channel.getValue().size());
                Instant stop = start.plus(Duration.ofMinutes(Long.parseLong(show[1])));
                xml.append("  <programme start=\"").append(XMLTV_TIME.format(start.atOffset(BRASILIA)))
                        .append("\" stop=\"").append(XMLTV_TIME.format(stop.atOffset(BRASILIA)))
                        .append("\" channel=\"").append(id(channel.getKey())).append("\"><title lang=\"pt\">")
                        .append(escape(show[0])).append("</title></programme>\n");
                start = stop;
            }
        }
        return xml.append("</tv>\n").toString();
    }

    /** A channel id as the guides write them: "Canal Notícias 24" becomes "CanalNoticias24.br". */
    private static String id(String name) {
        return Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("[^A-Za-z0-9]", "") + ".br";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
