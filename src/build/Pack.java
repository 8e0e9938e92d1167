import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Build step: turns the readable files of src/data into the MIDlet's binary resources.
 * Usage: java Pack.java DATA_DIR OUT_DIR
 *
 * images.txt   one placeholder a line: file name, width, height, colour (rrggbb)
 * l0.txt ...   a locale: its code, its display name, then "id text" lines
 * m.txt, r0.txt  typed values: on each line numbers are bytes until "s" (short) or "i" (int) is
 *              met; "text" gives one byte a character; # starts a comment. m.txt has "screens N"
 *              and "screen K" blocks; r0.txt has "entry K" blocks, "own K" for a file of its
 *              own, "tiles CHARS" ... "end" (a character a tile, its place in CHARS the value) and
 *              "midi NOTE ..." (a track of quarter notes).
 */
public class Pack {
    /**
     * Each locale file holds 129 string positions; ids in its text lines must lie in 0..128.
     */
    static final int STRINGS = 129;
    /**
     * The r0 header holds 70 ints; entries 0..68 can carry data and slot 69 holds the end offset.
     */
    static final int ENTRIES = 70;

    static File out;
    static final Map<Integer, Integer> ownSizes = new TreeMap<>();

    public static void main(String[] args) throws IOException {
        File data = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        // Images are written first because pack() reads their sizes from ownSizes for "own"
        // entries.
        for (String line : lines(new File(data, "images.txt"))) {
            String[] f = line.split("\\s+");
            BufferedImage image = new BufferedImage(Integer.parseInt(f[1]), Integer.parseInt(f[2]), BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = image.getGraphics();
            g.setColor(new Color(Integer.parseInt(f[3], 16)));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            File file = new File(out, f[0]);
            ImageIO.write(image, "png", file);
            // The file name must be a plain number, which is the r0 entry that "own K" names.
            ownSizes.put(Integer.valueOf(f[0]), (int) file.length());
        }
        // Locales are numbered from 0 without gaps; the first missing number ends the list.
        for (int n = 0; new File(data, "l" + n + ".txt").exists(); n++) {
            locale(new File(data, "l" + n + ".txt"), "l" + n);
        }
        menu(new File(data, "m.txt"));
        pack(new File(data, "r0.txt"));
    }

    /** The lines of a file without comments and blank lines. */
    static List<String> lines(File file) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            // A "#" inside quoted text also starts a comment here.
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            if (!line.trim().isEmpty()) {
                result.add(line.trim());
            }
        }
        return result;
    }

    /** Code, name, 129 string positions, then the 129 strings, all as UTF. */
    static void locale(File file, String name) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        String[] strings = new String[STRINGS];
        // Ids that no line names still get an empty string, so all 129 positions exist.
        java.util.Arrays.fill(strings, "");
        // The first two lines are the code and the name; only whole lines starting with "#" are
        // comments here.
        for (String line : lines.subList(2, lines.size())) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                int space = line.indexOf(' ');
                // A later line with the same id replaces the earlier one.
                strings[Integer.parseInt(line.substring(0, space))] = line.substring(space + 1);
            }
        }
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(head);
        h.writeUTF(lines.get(0).trim());
        h.writeUTF(lines.get(1).trim());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        // Offsets count from the start of the file. For example, code "en" (4 bytes as UTF) and
        // name "English" (9) give 13 + 516 = 529 for string 0.
        int start = head.size() + STRINGS * 4;
        for (String s : strings) {
            h.writeInt(start + body.size());
            b.writeUTF(s);
        }
        write(name, head.toByteArray(), body.toByteArray());
    }

    /** Screen count, a short per screen (its offset from just after that short), then the rest. */
    static void menu(File file) throws IOException {
        int count = 0;
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        TreeMap<Integer, ByteArrayOutputStream> screens = new TreeMap<>();
        // Values before the first "screen" line go to the head.
        ByteArrayOutputStream current = head;
        for (String line : lines(file)) {
            String[] f = line.split("\\s+");
            if (f[0].equals("screens")) {
                count = Integer.parseInt(f[1]);
            } else if (f[0].equals("screen")) {
                current = new ByteArrayOutputStream();
                screens.put(Integer.valueOf(f[1]), current);
            } else {
                values(line, current);
            }
        }
        // This is where screen data starts: 1 count byte, 2 bytes per screen, then the head.
        int at = 1 + count * 2 + head.size();
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(table);
        t.writeByte(count);
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        // Screens are numbered 1..count; any other number is dropped, and a missing screen gets
        // offset 0.
        for (int k = 1; k <= count; k++) {
            ByteArrayOutputStream screen = screens.get(k);
            // The short for screen k ends at byte 1 + 2k. With 3 screens and a 5-byte head, screen
            // 1 at rest offset 0 gets 12 - 3 = 9.
            t.writeShort(screen == null ? 0 : at + rest.size() - (2 * k + 1));
            if (screen != null) {
                screen.writeTo(rest);
            }
        }
        write("m", table.toByteArray(), head.toByteArray(), rest.toByteArray());
    }

    /** 70 ints (an entry's offset, or minus the size of a file of its own; 69 the pack's end), then the data. */
    static void pack(File file) throws IOException {
        TreeMap<Integer, ByteArrayOutputStream> entries = new TreeMap<>();
        ByteArrayOutputStream current = null;
        String chars = null;
        for (String line : lines(file)) {
            String[] f = line.split("\\s+");
            // Inside a tiles block, every line is tile characters until a line that is exactly
            // "end".
            if (chars != null) {
                if (line.equals("end")) {
                    chars = null;
                } else {
                    for (char c : line.toCharArray()) {
                        // Only the low byte is written, so a character missing from CHARS becomes
                        // 0xFF.
                        current.write(chars.indexOf(c));
                    }
                }
            } else if (f[0].equals("entry")) {
                current = new ByteArrayOutputStream();
                entries.put(Integer.valueOf(f[1]), current);
            } else if (f[0].equals("own")) {
                // A null entry marks a file of its own, whose size was taken from the image of the
                // same number.
                entries.put(Integer.valueOf(f[1]), null);
            } else if (f[0].equals("tiles")) {
                chars = f[1];
            } else if (f[0].equals("midi")) {
                midi(f, current);
            } else {
                values(line, current);
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int n = 0; n < ENTRIES - 1; n++) {
            if (entries.containsKey(n) && entries.get(n) == null) {
                // A negative int tells the reader the entry is a separate file of that many bytes.
                h.writeInt(-ownSizes.get(n));
            } else {
                // Offsets count from the file start, past the 280-byte header; an absent entry
                // gets the next one's offset, so its length is 0.
                h.writeInt(ENTRIES * 4 + body.size());
                if (entries.containsKey(n)) {
                    entries.get(n).writeTo(body);
                }
            }
        }
        // The end offset lets entry 68 be sized like the others, as the next offset minus its own.
        h.writeInt(ENTRIES * 4 + body.size());
        write("r0", header.toByteArray(), body.toByteArray());
    }

    /** Emits a line of typed values. */
    static void values(String line, ByteArrayOutputStream to) throws IOException {
        DataOutputStream d = new DataOutputStream(to);
        // Every line starts with byte-sized values.
        int size = 1;
        // This splits only on whitespace followed by an even number of quotes, so quoted text
        // keeps its spaces.
        for (String token : line.split("\\s+(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
            if (token.equals("b")) {
                size = 1;
            } else if (token.equals("s")) {
                size = 2;
            } else if (token.equals("i")) {
                size = 4;
            } else if (token.startsWith("\"")) {
                // Characters outside Latin-1 become "?".
                d.write(token.substring(1, token.length() - 1).getBytes(StandardCharsets.ISO_8859_1));
            } else {
                // Long.decode reads "0x" as hex and a leading 0 as octal, so "010" is 8.
                long v = Long.decode(token);
                if (size == 1) {
                    // Values are cut to the chosen width: 300 as a byte becomes 44.
                    d.writeByte((int) v);
                } else if (size == 2) {
                    d.writeShort((int) v);
                } else {
                    d.writeInt((int) v);
                }
            }
        }
    }

    /** A one-track MIDI file playing the notes as quarter notes. */
    static void midi(String[] f, ByteArrayOutputStream to) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        for (int i = 1; i < f.length; i++) {
            int note = Integer.parseInt(f[i]);
            // Per note: note-on at delta 0 with velocity 100, then note-off after 0x60 = 96 ticks.
            // That is one quarter at this division and fits one length byte. Notes must be 0..127.
            track.write(new byte[] { 0, (byte) 0x90, (byte) note, 100, 0x60, (byte) 0x80, (byte) note, 0 });
        }
        // The end-of-track meta event is required to close the track.
        track.write(new byte[] { 0, (byte) 0xff, 0x2f, 0 });
        DataOutputStream d = new DataOutputStream(to);
        d.writeBytes("MThd");
        d.writeInt(6);
        // Format 0, one track, 96 ticks per quarter note.
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(track.size());
        track.writeTo(d);
    }

    static void write(String name, byte[]... parts) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            all.write(part);
        }
        Files.write(new File(out, name).toPath(), all.toByteArray());
    }
}
