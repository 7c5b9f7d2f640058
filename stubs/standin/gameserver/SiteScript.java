// Stand-in game server (test/demo tool, not the product's server): the site script parser. Format: see GameServer.java.
package standin.gameserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A parsed site script: answers per trigger, plus silent and absent rooms. */
final class SiteScript {

    /** One step of an answer: send xml, or (xml == null) wait delayMs. */
    static final class Step {
        final String xml;
        final long delayMs;

        Step(String xml, long delayMs) {
            this.xml = xml;
            this.delayMs = delayMs;
        }
    }

    /** trigger ("games", "play 1", "key 49", "key *", "form") → answers in order. */
    final Map<String, List<List<Step>>> answers = new HashMap<String, List<List<Step>>>();
    final Set<String> silentRooms = new HashSet<String>();
    final Set<String> absentRooms = new HashSet<String>();

    static SiteScript load(File file) throws IOException {
        if (file == null) return new SiteScript();
        return parse(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8), file.getName());
    }

    static SiteScript parse(List<String> lines, String source) {
        SiteScript s = new SiteScript();
        List<Step> current = null;
        int n = 0;
        for (String raw : lines) {
            n++;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] words = line.split("\\s+");
            if (words[0].equals("room") && words.length == 3
                    && (words[2].equals("silent") || words[2].equals("absent"))) {
                (words[2].equals("silent") ? s.silentRooms : s.absentRooms).add(words[1]);
                continue;
            }
            if (words[0].equals("delay") && words.length == 2) {
                if (current == null) throw error(source, n, "delay before any answer");
                current.add(new Step(null, Long.parseLong(words[1])));
                continue;
            }
            int colon = line.indexOf(':');
            if (colon < 0) throw error(source, n, "expected 'trigger: xml'");
            String trigger = line.substring(0, colon).trim().replaceAll("\\s+", " ").toLowerCase();
            String xml = line.substring(colon + 1).trim();
            if (trigger.equals("then")) {
                if (current == null) throw error(source, n, "then: before any answer");
            } else if (trigger.matches("games|form|play \\d+|key (\\d+|\\*)")) {
                current = new ArrayList<Step>();
                List<List<Step>> list = s.answers.get(trigger);
                if (list == null) s.answers.put(trigger, list = new ArrayList<List<Step>>());
                list.add(current);
            } else {
                throw error(source, n, "unknown trigger '" + trigger + "'");
            }
            if (!xml.isEmpty()) current.add(new Step(xml, 0));
        }
        return s;
    }

    /** The answers for a trigger, or an empty list. */
    List<List<Step>> answersFor(String trigger) {
        List<List<Step>> list = answers.get(trigger);
        return list != null ? list : Collections.<List<Step>>emptyList();
    }

    private static IllegalArgumentException error(String source, int line, String what) {
        return new IllegalArgumentException(source + ":" + line + ": " + what);
    }
}
