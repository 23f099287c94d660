/*
 * Turns an .lrc file into a time-sorted map of sentences. parser reads the file line by line as
 * UTF-8 and keys each line's text by the times of its leading tags; getInfos returns that map,
 * which is null until parser has run.
 */
package com.zalnera.waiyutu.model;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a lyrics (.lrc) file: each "[mm:ss.xx]text" line gives one timed sentence. getInfos maps
 * the start time in milliseconds to the sentence text, in time order.
 */
public class LrcParser {

    /**
     * Matches minutes and seconds, then an optional fraction after a dot or colon; tags such as
     * [ti:...] have no digits and never match.
     */
    private static final Pattern TIME = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d+))?\\]");

    private Map<Long, String> infos;

    public LrcParser parser(String path) throws IOException {
        infos = new TreeMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher m = TIME.matcher(line);
                int end = 0;
                java.util.List<Long> times = new java.util.ArrayList<>();
                // Only tags that follow each other from the start of the line count, so
                // "[00:01.00][00:05.00]Hi" stores Hi at both 1000 and 5000.
                while (m.find() && m.start() == end) {
                    long ms = Long.parseLong(m.group(1)) * 60000 + Long.parseLong(m.group(2)) * 1000;
                    if (m.group(3) != null) {
                        // The fraction is read as decimal digits of a second: ".45" gives 450 ms,
                        // ".5" gives 500 and ".1234" gives 123, so [01:02.45] becomes 62450.
                        String frac = (m.group(3) + "00").substring(0, 3);
                        ms += Long.parseLong(frac);
                    }
                    times.add(ms);
                    end = m.end();
                }
                String text = line.substring(end).trim();
                // Lines with no leading tag or no text add nothing, and a repeated time keeps the
                // later line.
                if (!text.isEmpty()) {
                    for (Long t : times) {
                        infos.put(t, text);
                    }
                }
            }
        }
        return this;
    }

    public Map<Long, String> getInfos() {
        return infos;
    }
}
