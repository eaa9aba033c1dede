package com.priviria.streamtv.epg;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Single-pass, streaming XMLTV parser using SAX.
 *
 * - Time strings are "YYYYMMDDhhmmss ±HHMM" (or with colon).
 * - UTC fallback: if offset is missing, assumes raw_time is UTC.
 */
public final class XmltvParser {

    /**
     * Seconds, the space before the offset, the colon inside the offset and the offset itself are
     * all optional, and "Z" is accepted in place of an offset. Minutes are required.
     */
    private static final Pattern XMLTV_TIME_PATTERN = Pattern.compile(
            "^(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})?\\s*([+-]\\d{2}:?\\d{2}|Z)?$");

    private XmltvParser() {
    }

    /**
     * Parses an XMLTV time string into epoch milliseconds.
     * Format: "YYYYMMDDhhmmss ±HHMM" (with optional seconds and timezone).
     *
     * @throws IllegalArgumentException if the string is malformed or lacks enough data.
     */
    public static long parseXmltvTime(String raw) throws IllegalArgumentException {
        if (raw == null) {
            throw new IllegalArgumentException("Time string cannot be null");
        }
        String s = raw.trim();
        Matcher m = XMLTV_TIME_PATTERN.matcher(s);
        if (!m.matches()) {
            throw new IllegalArgumentException("Invalid XMLTV time: " + raw);
        }

        int year;
        int month;
        int day;
        int hour;
        int minute;
        int second;
        int offsetSeconds;
        long utcMs;
        try {
            year = Integer.parseInt(m.group(1));
            month = Integer.parseInt(m.group(2));
            day = Integer.parseInt(m.group(3));
            hour = Integer.parseInt(m.group(4));
            minute = Integer.parseInt(m.group(5));

            second = 0;
            if (m.group(6) != null) {
                second = Integer.parseInt(m.group(6));
            }

            offsetSeconds = 0;
            String tzStr = m.group(7);
            // No offset or "Z" leaves offsetSeconds at 0, so the wall time is read as UTC.
            if (tzStr != null && !tzStr.isEmpty() && !tzStr.equalsIgnoreCase("Z")) {
                // Dropping the colon makes "+05:30" and "+0530" the same shape, so the sign is at
                // index 0, hours at 1-2 and minutes at 3-4. For example, "-0500" gives sign -1 and
                // offsetSeconds -18000.
                String cleanTz = tzStr.replace(":", "").trim();
                int sign = (cleanTz.charAt(0) == '-') ? -1 : 1;
                int tzHour = Integer.parseInt(cleanTz.substring(1, 3));
                int tzMin = Integer.parseInt(cleanTz.substring(3, 5));
                offsetSeconds = sign * (tzHour * 3600 + tzMin * 60);
            }

            // Strict calendar interpretation, then convert to UTC epoch
            GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            // Non-lenient mode makes out-of-range fields such as month 13 or minute 60 throw when
            // the time is computed, instead of rolling over into the next unit. The catch below
            // turns that into IllegalArgumentException.
            cal.setLenient(false);
            // Clearing resets milliseconds and every other field, so the result does not carry any
            // part of the current time.
            cal.clear();
            cal.set(Calendar.YEAR, year);
            // Calendar months are zero-based.
            cal.set(Calendar.MONTH, month - 1);
            cal.set(Calendar.DAY_OF_MONTH, day);
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.SECOND, second);

            utcMs = cal.getTimeInMillis();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid date/time components in XMLTV time: " + raw, e);
        }

        // Subtracting the offset converts local wall time to UTC. For example, 12:00 at +0200 has
        // an offset of 7200 s, so 7,200,000 ms is removed, giving 10:00 UTC. The long literal
        // keeps the multiplication out of int range.
        return utcMs - (offsetSeconds * 1000L);
    }

    /**
     * Stream XMLTV content and produce a map from normalized display-name -> sorted programs.
     *
     * @param inputStream XML input.
     * @param windowStartMs Start of the time window; programs ending before it are dropped.
     * @param windowEndMs End of the time window; programs starting after it are dropped.
     */
    public static Map<String, List<EpgProgram>> parse(
            InputStream inputStream,
            long windowStartMs,
            long windowEndMs) throws Exception {

        // A null stream yields an empty, immutable map.
        if (inputStream == null)
            return Collections.emptyMap();

        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setValidating(false);

        // XXE mitigation flags, each set on its own so a feature the parser lacks does not skip
        // the others.
        for (String feature : new String[] {
                "http://xml.org/sax/features/validation",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd",
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities"}) {
            try {
                factory.setFeature(feature, false);
            } catch (Exception ignored) {
                // Some parsers/devices lack some features; best effort is fine.
            }
        }

        SAXParser saxParser = factory.newSAXParser();
        XmltvHandler handler = new XmltvHandler(windowStartMs, windowEndMs);

        // Only SAXParseException is absorbed. Programmes completed before the error are still
        // returned. I/O and configuration errors propagate to the caller.
        try {
            saxParser.parse(new InputSource(inputStream), handler);
        } catch (SAXParseException e) {
            // If the XML is mostly valid, we still want to return partial results. We silently fail.
        }

        return handler.buildResult();
    }

    // SAX handler collecting channels and their programs within the time window
    private static final class XmltvHandler extends DefaultHandler {

        // channelId -> normalized display names
        private final Map<String, Set<String>> channelIdToNormNames = new HashMap<>();

        // channelId -> programs
        private final Map<String, List<EpgProgram>> channelIdToPrograms = new HashMap<>();

        private String currentChannelId = null;
        private final List<String> currentDisplayNames = new ArrayList<>();

        private String currentProgChannelId = null;
        private String currentProgStart = null;
        private String currentProgStop = null;
        private String currentProgTitle = null;

        private final StringBuilder textBuffer = new StringBuilder();
        private boolean capturingDisplayName = false;
        private boolean capturingTitle = false;

        private final long windowStartMs;
        private final long windowEndMs;

        XmltvHandler(long windowStartMs, long windowEndMs) {
            this.windowStartMs = windowStartMs;
            this.windowEndMs = windowEndMs;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // The factory is not namespace-aware, so localName may be empty and qName carries the
            // tag. Tags are matched case-insensitively.
            String tag = (localName != null && !localName.isEmpty()) ? localName : qName;

            if ("channel".equalsIgnoreCase(tag)) {
                currentChannelId = attributes.getValue("id");
                currentDisplayNames.clear();
            } else if ("display-name".equalsIgnoreCase(tag)) {
                // A display-name outside a channel element is ignored.
                if (currentChannelId != null) {
                    capturingDisplayName = true;
                    textBuffer.setLength(0);
                }
            } else if ("programme".equalsIgnoreCase(tag)) {
                currentProgChannelId = attributes.getValue("channel");
                currentProgStart = attributes.getValue("start");
                currentProgStop = attributes.getValue("stop");
                // An "end" attribute is accepted when "stop" is absent.
                if (currentProgStop == null) {
                    currentProgStop = attributes.getValue("end");
                }
                // The title is reset per programme, so only the first non-empty title inside this
                // programme is kept.
                currentProgTitle = null;
            } else if ("title".equalsIgnoreCase(tag)) {
                // Stop looking if we already have a Title for this program
                if (currentProgChannelId != null && currentProgTitle == null) {
                    capturingTitle = true;
                    textBuffer.setLength(0);
                }
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (capturingDisplayName || capturingTitle) {
                // SAX may deliver one element's text in several chunks, so the text is accumulated
                // until the end tag.
                textBuffer.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            String tag = (localName != null && !localName.isEmpty()) ? localName : qName;

            if ("display-name".equalsIgnoreCase(tag)) {
                if (capturingDisplayName && currentChannelId != null) {
                    String dName = textBuffer.toString().trim();
                    if (!dName.isEmpty()) {
                        currentDisplayNames.add(dName);
                    }
                }
                // The flag is cleared on every display-name end, even when nothing was captured.
                capturingDisplayName = false;

            } else if ("channel".equalsIgnoreCase(tag)) {
                // A channel without an id or without a non-blank display name is not registered,
                // and its programmes are later dropped. A repeated channel id replaces the earlier
                // name set.
                if (currentChannelId != null && !currentDisplayNames.isEmpty()) {
                    Set<String> normSet = new HashSet<>();
                    for (String dName : currentDisplayNames) {
                        String norm = EpgNameMatcher.normalize(dName);
                        if (!norm.isEmpty()) {
                            normSet.add(norm);
                        }
                    }
                    if (!normSet.isEmpty()) {
                        channelIdToNormNames.put(currentChannelId, normSet);
                    }
                }
                currentChannelId = null;

            } else if ("title".equalsIgnoreCase(tag)) {
                if (capturingTitle && currentProgChannelId != null && currentProgTitle == null) {
                    String t = textBuffer.toString().trim();
                    if (!t.isEmpty()) {
                        currentProgTitle = t;
                    }
                }
                capturingTitle = false;

            } else if ("programme".equalsIgnoreCase(tag)) {
                // Keep the program only if it has a channel and a title
                if (currentProgChannelId != null && currentProgTitle != null) {
                    // Only if the channel was declared with usable display names.
                    if (channelIdToNormNames.containsKey(currentProgChannelId)) {
                        // Channels are registered at their end tag, so a programme is kept only if
                        // its channel element appeared earlier in the document.
                        try {
                            if (currentProgStart != null && currentProgStop != null) {
                                long startMs = parseXmltvTime(currentProgStart);
                                // A bad start or stop string throws here and the programme is
                                // skipped by the catch below.
                                long endMs = parseXmltvTime(currentProgStop);

                                // Zero- or negative-length programmes are dropped. The remaining
                                // ones are kept if they overlap the window. A programme ending
                                // exactly at windowStartMs, or starting exactly at windowEndMs, is
                                // excluded.
                                if (endMs > startMs && endMs > windowStartMs && startMs < windowEndMs) {
                                    EpgProgram program = new EpgProgram(currentProgTitle, startMs, endMs);
                                    channelIdToPrograms.computeIfAbsent(
                                            currentProgChannelId, k -> new ArrayList<>()).add(program);
                                }
                            }
                        } catch (Exception ignored) {
                            // Invalid dates silently skipped.
                        }
                    }
                }
                // Reset
                currentProgChannelId = null;
                // The reset runs whether or not the programme was kept, so nothing carries over to
                // the next programme.
                currentProgStart = null;
                currentProgStop = null;
                currentProgTitle = null;
            }
        }

        /**
         * Channels with no programmes in the window are absent from the result. One sorted list is
         * shared by all of a channel's normalized names.
         */
        Map<String, List<EpgProgram>> buildResult() {
            Map<String, List<EpgProgram>> result = new HashMap<>();

            for (Map.Entry<String, Set<String>> entry : channelIdToNormNames.entrySet()) {
                String channelId = entry.getKey();
                Set<String> normNames = entry.getValue();
                List<EpgProgram> programs = channelIdToPrograms.get(channelId);

                if (programs == null || programs.isEmpty())
                    continue;

                // Sort each channel's programs by start time
                programs.sort((a, b) ->
                        Long.compare(a.startMs, b.startMs));

                // This is a read-only view over the handler's own list, not a copy.
                List<EpgProgram> unmodifiableList = Collections.unmodifiableList(programs);

                for (String normName : normNames) {
                    List<EpgProgram> existing = result.get(normName);
                    // Take the version that has more programs seen if multiple XML IDs push to the same normalized name
                    if (existing == null || unmodifiableList.size() > existing.size()) {
                        // On equal sizes the channel seen first keeps the name, and HashMap
                        // iteration order decides which one that is.
                        result.put(normName, unmodifiableList);
                    }
                }
            }

            return result;
        }
    }
}
