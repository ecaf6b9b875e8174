/*
 * Sends and fetches ranking records and their ghost runs as tab-separated UTF-8 text lines over
 * HTTP. Each public method reads or writes GameState statics for the current slot or ghost record,
 * makes one request, and returns false when request gives null or parsing throws. sendKeys must
 * succeed before sendFrames, since the id it keeps names the ghost upload. fetchKeys and
 * fetchFrames each GET the whole ghost and keep only their own line.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The online ranking: records and their ghosts, over HTTP to the address in the JAD
 * property RANKING_URL (ending in '/'). The stand-in stubs/RankingServer.java speaks it.
 *
 * Protocol: UTF-8 text, each line ends with '\n', fields of a line are separated by a
 * tab (no phone key types one). Any answer but 200 is a refusal.
 * <pre>
 * GET  top?c=CIRCUIT   answer: a line with how many records the server holds for CIRCUIT,
 *                      then the best ten of them (fewer if it holds fewer), fastest first,
 *                      one a line: ID  NAME  TIME  TYRES  GEARBOX
 * POST record          body: one line CIRCUIT  NAME  PHONE  TIME  TYRES  GEARBOX
 *                      answer: a line with the new record's ID (a number)
 * POST ghost?id=ID     body: a line with the 500 move types, a line with their 500 ticks;
 *                      a record is listed and counted once its ghost has arrived
 * GET  ghost?id=ID     answer: the same two lines
 * </pre>
 * CIRCUIT is 0..14, TIME is in ticks, TYRES and GEARBOX the numbers the game keeps.
 */
public final class HttpClient {
    /** The id the server gave the record sent last: sendFrames sends its ghost. */
    private String recordId;

    public HttpClient(ScreenRenderer view, KeyQueue keys) {
    }

    /** The best records of circuit GameState.slot into rankings, rowCounts, attempts. */
    public boolean fetchTop10() {
        // A null from request covers connection errors and non-200 answers alike.
        String[] lines = request("top?c=".concat(String.valueOf(GameState.slot)), null);
        if (lines == null) {
            return false;
        }
        try {
            // The first line is the server's total for the circuit, which can be larger than the
            // rows listed; a non-number goes to the catch before anything is written.
            int held = Integer.parseInt(lines[0]);
            int rows = 0;
            // Rows stop at the end of the answer or at the first empty line, which includes the
            // empty piece split leaves after the final '\n': "2\nA\nB\n" gives {"2","A","B",""}
            // and so two rows.
            while (rows + 1 < lines.length && lines[rows + 1].length() > 0) {
                String[] fields = split(lines[rows + 1], '\t');
                String[] row = GameState.rankings[GameState.slot][rows];
                for (int i = 0; i < row.length; ++i) {
                    // Missing fields become empty strings, so no value from an earlier fetch
                    // survives in a shorter row; extra fields are dropped.
                    row[i] = i < fields.length ? fields[i] : "";
                }
                ++rows;
            }
            // The row count and held total are stored only after every row was parsed.
            GameState.rowCounts[GameState.slot] = rows;
            GameState.attempts[GameState.slot] = held;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The move types of the ghost of record GameState.ghostRecordId into GameState.ghostMoves. */
    public boolean fetchKeys() {
        String[] fields = ghostLine(0);
        if (fields == null) {
            return false;
        }
        try {
            // The new array takes its size from the current ghost and is swapped in whole, so a
            // short or non-numeric line (an index or parse exception) leaves the old ghost
            // untouched.
            byte[] types = new byte[GameState.ghostMoves.length];
            for (int i = 0; i < types.length; ++i) {
                types[i] = Byte.parseByte(fields[i]);
            }
            GameState.ghostMoves = types;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The ticks of the ghost of record GameState.ghostRecordId into GameState.ghostTicks. */
    public boolean fetchFrames() {
        String[] fields = ghostLine(1);
        if (fields == null) {
            return false;
        }
        try {
            // Same all-or-nothing swap as fetchKeys, parsed as shorts.
            short[] ticks = new short[GameState.ghostTicks.length];
            for (int i = 0; i < ticks.length; ++i) {
                ticks[i] = Short.parseShort(fields[i]);
            }
            GameState.ghostTicks = ticks;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** A new record for circuit GameState.slot: the player's name, phone, time, tyres, gearbox. */
    public boolean sendKeys() {
        int slot = GameState.slot;
        // One tab-separated line: circuit, name, phone, time, tyres, gearbox; a tab inside the
        // name or phone would shift every later field.
        String[] lines = request("record", new StringBuffer().append(slot)
                .append('\t').append(ScreenRenderer.playerName)
                .append('\t').append(ScreenRenderer.playerPhone)
                .append('\t').append(GameState.bestTimes[slot])
                .append('\t').append(GameState.slotLevel[slot])
                .append('\t').append(GameState.selectedVariant).append('\n').toString());
        if (lines == null) {
            return false;
        }
        // The first answer line is kept as text and only concatenated into the ghost path later.
        recordId = lines[0];
        return true;
    }

    /** The ghost (GameState.ghostMoves, GameState.ghostTicks) of the record sendKeys sent. */
    public boolean sendFrames() {
        StringBuffer body = new StringBuffer();
        for (int i = 0; i < GameState.ghostMoves.length; ++i) {
            // The first value gets an empty prefix and every later one a tab, so there is no
            // leading or trailing tab.
            body.append(i == 0 ? "" : "\t").append(GameState.ghostMoves[i]);
        }
        body.append('\n');
        for (int i = 0; i < GameState.ghostTicks.length; ++i) {
            body.append(i == 0 ? "" : "\t").append(GameState.ghostTicks[i]);
        }
        body.append('\n');
        // With no successful sendKeys before, recordId is null and no request is made.
        return recordId != null && request("ghost?id=".concat(recordId), body.toString()) != null;
    }

    /** Line n (0: move types, 1: ticks) of the ghost of record GameState.ghostRecordId, split into fields. */
    private static String[] ghostLine(int n) {
        String[] lines = request("ghost?id=".concat(String.valueOf(GameState.ghostRecordId)), null);
        // An answer with fewer than n+1 lines gives null, which both callers report as failure.
        return lines == null || lines.length <= n ? null : split(lines[n], '\t');
    }

    /** GETs (body null) or POSTs path at RANKING_URL; the answer's lines, or null on any failure. */
    private static String[] request(String path, String body) {
        HttpConnection c = null;
        InputStream in = null;
        try {
            // The JAD property is concatenated as is, so it must already end with '/'.
            c = (HttpConnection)Connector.open(GameState.midlet.getAppProperty("RANKING_URL").concat(path));
            // A body makes the request a POST; the body is written and its stream closed before
            // the response code is read.
            if (body != null) {
                c.setRequestMethod(HttpConnection.POST);
                c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                OutputStream out = c.openOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // Any status but 200 returns null before the body is read.
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            in = c.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // read gives -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
            // Decoding only after all bytes are in keeps a multi-byte UTF-8 char split across two
            // reads intact.
            return split(new String(bytes.toByteArray(), "UTF-8"), '\n');
        } catch (Exception e) {
            return null;
        } finally {
            // Close failures are swallowed so they never replace the result already returned.
            try {
                if (in != null) {
                    in.close();
                }
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /** The pieces of s between separators; a text ending in sep ends with an empty piece. */
    private static String[] split(String s, char sep) {
        // The first pass counts separators to size the array, pieces = separators + 1, so an empty
        // string gives one empty piece.
        int count = 1;
        for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, i + 1)) {
            ++count;
        }
        String[] pieces = new String[count];
        int start = 0;
        for (int k = 0; k < count - 1; ++k) {
            int end = s.indexOf(sep, start);
            pieces[k] = s.substring(start, end);
            start = end + 1;
        }
        // Everything after the last separator, which is empty when s ends with sep: "a\tb\t" gives
        // {"a","b",""}.
        pieces[count - 1] = s.substring(start);
        return pieces;
    }
}
