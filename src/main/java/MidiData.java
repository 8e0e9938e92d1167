/*
 * Reads game data packed into classpath resources. "r0" opens with a table of 70 ints that open
 * loads once. An index with bit 31 clear names file "r" plus bits 16 to 30 and a table slot in the
 * low 15 bits that holds the entry's offset. With bit 31 set, it names a stand-alone resource by
 * its low 15 bits, and its slot holds the negated size. Text comes from locale files "l0", "l1"
 * and so on, each holding 129 string offsets after a header. One data stream and one string stream
 * stay open with position cursors, so forward reads skip instead of reopening.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MidiData {
    private static MidiData instance;
    /**
     * Negative slots hold stand-alone sizes; getSize treats slot 69 plus a file number as the end
     * of that file's last entry.
     */
    private static int[] offsets;
    private static int[] stringOffsets;
    /**
     * Byte position of currentStream within currentResource, or -2 when the stream may not be
     * reused.
     */
    private static int streamPos = -2;
    private static DataInputStream currentStream;
    private static String currentResource;
    /**
     * Index of the string that stringStream is positioned at, or -2 when the stream must be
     * reopened.
     */
    private static int lastStringIndex = -2;
    private static DataInputStream stringStream;
    private static String[] localeNames;
    private static String[] localeCodes;
    private static int currentLocale = 0;

    private MidiData() {
    }

    public static final void open() {
        if (instance == null) {
            instance = new MidiData();
        }
        
        try {
            currentResource = "r0";
            InputStream resStream = instance.getClass().getResourceAsStream(currentResource);
            currentStream = new DataInputStream(resStream);
            
            offsets = new int[70];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = currentStream.readInt();
            }
            
            // The stream is left just past the 280-byte table, so the next read from r0 can
            // continue from there.
            streamPos = offsets.length * 4;
            lastStringIndex = -2;
            
            stringOffsets = new int[129];
            // Strings start in the locale saved in int slot 2.
            selectLocale(SaveStore.getIntSlot(2));
        } catch (Exception e) {}
    }

    /**
     * Reuses the open stream when it is on the same file, the entry lies at or after the current
     * position, and the entry is not stand-alone. After reading up to byte 340, an entry at 400
     * costs a skip of 60, while one at 300 reopens the file. Returns null for -1 or on failure.
     */
    public static final byte[] readBytes(int index) {
        byte[] data = null;
        if (index != -1) {
            try {
                int resId = (index & Integer.MAX_VALUE) >> 16;
                DataInputStream stream;
                
                if (streamPos != -2 && offsets[index & 32767] >= streamPos && 
                    currentResource.equals("r" + resId) && (index & Integer.MIN_VALUE) == 0) {
                    currentStream.skipBytes(offsets[index & 32767] - streamPos);
                    stream = currentStream;
                } else {
                    if (currentStream != null) {
                        currentStream.close();
                        currentStream = null;
                    }
                    currentResource = "r" + resId;
                    stream = openStream(index);
                }
                
                data = new byte[getSize(index)];
                stream.readFully(data);
                
                if ((index & Integer.MIN_VALUE) == 0) {
                    streamPos = offsets[index & 32767] + data.length;
                    currentStream = stream;
                } else {
                    streamPos = -2;
                    stream.close();
                }
            } catch (Exception e) {}
        }
        return data;
    }

    /**
     * For packed entries, skips to the entry's offset; streamPos is cleared, so readBytes will not
     * reuse a stream handed out here.
     */
    public static final DataInputStream openStream(int index) {
        DataInputStream stream = null;
        if (index != -1) {
            try {
                String resPath;
                if ((index & Integer.MIN_VALUE) != 0) {
                    resPath = "" + (index & 32767);
                } else {
                    resPath = "r" + ((index & Integer.MAX_VALUE) >> 16);
                }
                
                InputStream resStream = instance.getClass().getResourceAsStream(resPath);
                stream = new DataInputStream(resStream);
                
                if ((index & Integer.MIN_VALUE) == 0) {
                    stream.skipBytes(offsets[index & 32767]);
                }
            } catch (Exception e) {}
        }
        streamPos = -2;
        return stream;
    }

    /**
     * When readBytes yields null, the failing createImage is caught and null is returned.
     */
    public static final Image loadImage(int index) {
        Image img = null;
        if (index != -1) {
            byte[] data = readBytes(index);
            try {
                img = Image.createImage(data, 0, data.length);
            } catch (Exception e) {}
        }
        return img;
    }

    /**
     * A packed entry's size is the gap to the next non-negative offset, or to the file's end slot
     * when that offset sits at slot 69 or beyond or is not larger. Offsets 100, -12, 340 in slots
     * 5 to 7 give entry 5 a size of 240; a stand-alone slot holding -512 gives 512.
     */
    public static final int getSize(int index) {
        int size = 0;
        if (index != -1) {
            int start = index & 32767;
            if ((index & Integer.MIN_VALUE) == 0) {
                int end = start + 1;
                while (offsets[end] < 0) {
                    end++;
                }
                
                if (end < 69 && offsets[end] > offsets[start]) {
                    size = offsets[end] - offsets[start];
                } else {
                    size = offsets[69 + ((index & Integer.MAX_VALUE) >> 16)] - offsets[start];
                }
            } else {
                size = -offsets[start];
            }
        }
        return size;
    }

    /**
     * Resetting both cursors makes the next read reopen its file.
     */
    public static final void close() {
        try {
            if (currentStream != null) {
                streamPos = -2;
                currentStream.close();
                currentStream = null;
            }
            if (stringStream != null) {
                lastStringIndex = -2;
                stringStream.close();
                stringStream = null;
            }
        } catch (Exception e) {}
    }

    /**
     * Built once and cached: walks l0, l1 and so on until a resource is missing, reading each
     * file's code and then its display name. A read failure ends the walk but keeps the locales
     * read so far; localeCodes keeps the first two characters of each code.
     */
    public static final String[] getLocaleNames() {
        if (localeNames == null) {
            Vector nameVec = new Vector();
            Vector localeVec = new Vector();
            
            try {
                if (stringStream != null) {
                    stringStream.close();
                }
                InputStream resStream;
                for (int i = 0; (resStream = instance.getClass()
                        .getResourceAsStream("l" + i)) != null; i++) {
                    stringStream = new DataInputStream(resStream);
                    localeVec.addElement(stringStream.readUTF());
                    nameVec.addElement(stringStream.readUTF());
                    stringStream.close();
                    stringStream = null;
                }
            } catch (IOException e) {}
            
            localeNames = new String[nameVec.size()];
            for (int i = 0; i < localeNames.length; i++) {
                localeNames[i] = (String) nameVec.elementAt(i);
            }
            
            localeCodes = new String[localeVec.size()];
            for (int i = 0; i < localeCodes.length; i++) {
                localeCodes[i] = ((String) localeVec.elementAt(i)).substring(0, 2);
            }
            // stringStream was replaced, so the string cursor is no longer valid.
            lastStringIndex = -2;
        }
        return localeNames;
    }

    /**
     * Compares the first two characters of microedition.locale with each file's code, so a device
     * locale starting "de" matches a code starting "de"; the result is -1 when nothing matches or
     * the property is absent.
     */
    public static final int findLocaleIndex() {
        int index = -1;
        try {
            int i = 0;
            String sysLocale;
            if ((sysLocale = System.getProperty("microedition.locale")) != null) {
                InputStream resStream;
                while ((resStream = instance.getClass().getResourceAsStream("l" + i)) != null) {
                    stringStream = new DataInputStream(resStream);
                    String locale = stringStream.readUTF();
                    stringStream.close();
                    stringStream = null;
                    if (locale.substring(0, 2).equals(sysLocale.substring(0, 2))) {
                        index = i;
                        break;
                    }
                    i++;
                }
            }
            lastStringIndex = -2;
        } catch (Exception e) {}
        return index;
    }

    public static final void selectLocale(int localeIndex) {
        try {
            InputStream resStream;
            // A missing file leaves the current locale and its offsets untouched.
            if ((resStream = instance.getClass().getResourceAsStream("l" + localeIndex)) == null) {
                return;
            }
            if (stringStream != null) {
                stringStream.close();
            }
            stringStream = new DataInputStream(resStream);
            
            stringStream.skipBytes(7);
            stringStream.readUTF();
            
            for (int i = 0; i < stringOffsets.length; i++) {
                stringOffsets[i] = stringStream.readInt();
            }
            
            lastStringIndex = -2;
            currentLocale = localeIndex;
        } catch (Exception e) {}
    }

    private static String replaceFirst(String s, String match, String repl) {
        int i = s.indexOf(match);
        if (i >= 0) {
            return s.substring(0, i) + repl + s.substring(i + match.length());
        }
        return s;
    }

    public static final synchronized String getString(int index) {
        return getFormattedString(index, null);
    }

    /**
     * Forward reads skip from the cursor, which assumes string i + 1 starts where string i ends; a
     * first or backward read reopens the locale file and skips from its start. After index 15 the
     * cursor is 16, so index 19 skips offsets[19] - offsets[16]; after index 128 the cursor
     * resets.
     */
    public static final synchronized String getFormattedString(int index, String[] params) {
        String str = null;
        if (index != -1) {
            try {
                if (lastStringIndex != -2 && index >= lastStringIndex) {
                    stringStream.skipBytes(stringOffsets[index] - stringOffsets[lastStringIndex]);
                } else {
                    if (stringStream != null) {
                        stringStream.close();
                        stringStream = null;
                    }
                    stringStream = new DataInputStream(
                        instance.getClass().getResourceAsStream("l" + currentLocale));
                    stringStream.skipBytes(stringOffsets[index]);
                }
                
                str = stringStream.readUTF();
                lastStringIndex = index < 128 ? index + 1 : -2;
                
                // One parameter replaces "%U", while several replace "%0U", "%1U" and so on; each
                // replaces only its first occurrence.
                if (params != null) {
                    if (params.length == 1) {
                        str = replaceFirst(str, "%U", params[0]);
                    } else {
                        for (int i = 0; i < params.length; i++) {
                            str = replaceFirst(str, "%" + i + "U", params[i]);
                        }
                    }
                }
            } catch (Exception e) {}
        }
        return str;
    }
}
