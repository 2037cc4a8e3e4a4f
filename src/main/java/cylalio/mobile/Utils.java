/*
 * Static helpers for random numbers, sorting and a small saved settings string. Settings are one
 * text of "[index]=value" entries, kept as a single record in the GAMEPROPS record store.
 * loadGameProps and saveGameProps move the whole text, while the get and set methods read or
 * rewrite one entry of a string the caller holds. Setters return a new string, so callers must
 * keep the result and save it themselves.
 */
package cylalio.mobile;

import java.util.Random;

import javax.microedition.rms.RecordStore;

public final class Utils {
    private static Random random = new Random();

    private Utils() {
    }

    /**
     * A zero maxDiff makes the remainder throw ArithmeticException.
     */
    public static int randomInt(int maxDiff) {
        return Math.abs(random.nextInt()) % maxDiff;
    }

    /**
     * In-place insertion sort, largest first: {3, 7, 5} becomes {7, 5, 3}. Equal values keep their
     * order.
     */
    public static void sortDescending(int[] numbers) {
        for (int i = 0; i < numbers.length; ++i) {
            // Each pass moves element i left past smaller neighbours; the strict < stops at equal
            // values, which keeps them in order.
            for (int j = i; j > 0 && numbers[j - 1] < numbers[j]; --j) {
                swap(numbers, j, j - 1);
            }
        }
    }

    private static void swap(int[] numbers, int first, int second) {
        int temp = numbers[first];
        numbers[first] = numbers[second];
        numbers[second] = temp;
    }

    /**
     * Each store holds one record. The first save adds it, and later saves overwrite record id 1.
     * Returns false on any failure, and an opened store is always closed.
     */
    private static boolean saveRecord(String rStoreName, byte[] rStoreRec) {

        // Starts true; any exception in open, add or set turns it false.
        boolean success = true;
        RecordStore rStore = null;
        try {

            rStore = RecordStore.openRecordStore(rStoreName, true);
            // RMS record ids start at 1, so the first added record is the one setRecord later
            // overwrites.
            if (rStore.getNumRecords() == 0) {
                rStore.addRecord(rStoreRec, 0, rStoreRec.length);
            } else {
                rStore.setRecord(1, rStoreRec, 0, rStoreRec.length);
            }

        } catch (Exception e) {
            success = false;
        } finally {
            try {
                if (rStore != null) {
                    // Close errors are ignored, so they cannot change the result.
                    rStore.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        return success;
    }

    private static byte[] loadRecord(String rStoreName) {

        byte[] recData = null;

        RecordStore rStore = null;

        try {
            // Opening with create true leaves a missing store empty, so getRecord throws and null
            // is returned.
            rStore = RecordStore.openRecordStore(rStoreName, true);
            recData = rStore.getRecord(1);
        } catch (Exception e) {
        } finally {
            try {
                if (rStore != null) {
                    rStore.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        return recData;
    }

    public static String loadGameProps() {

        byte[] bytes = loadRecord("GAMEPROPS");

        if (bytes != null) {
            // Saving and loading both use the platform default encoding.
            return new String(bytes);
        }
        return null;
    }

    public static void saveGameProps(String props) {

        // A null props is ignored, and the stored text stays as it was.
        if (props != null) saveRecord("GAMEPROPS", props.getBytes());
    }

    // Entries are stored as "[index]=value" and end at the next '['.
    private static String findValue(String list, int index, String missingValue) {

        // The brackets keep "[1]=" from matching inside "[11]=". A value must not contain '[',
        // since a '[' ends it.
        String pat = "[" + index + "]=";
        String result = missingValue;
        int pos;

        if (list != null && (pos = list.indexOf(pat)) != -1) {

            int end;

            // The search starts at pos+1 to pass this entry's own '['; the value runs to the next
            // entry or to the end. In "[1]=5[2]=9", index 2 gives "9".
            if ((end = list.indexOf("[", pos + 1)) == -1) {
                result = list.substring(pos + pat.length());
            } else {
                result = list.substring(pos + pat.length(), end);
            }
        }
        return result;
    }

    private static String setValue(String list, int index, String value) {

        String pat = "[" + index + "]=";
        String result;

        if (list == null) {
            // A null list starts empty, so setValue(null, 2, "4") gives "[2]=4".
            list = "";
        }

        int pos;

        // An existing entry is replaced in place, and a new one is appended.
        // setValue("[1]=5[2]=9", 1, "7") gives "[1]=7[2]=9".
        if ((pos = list.indexOf(pat)) == -1) {
            result = list + pat + value;
        } else {

            int end;

            if ((end = list.indexOf("[", pos + 1)) == -1) {
                result = list.substring(0, pos) + pat + value;
            } else {
                // The result is the text before the entry, the new entry, then everything from the
                // next '[' on.
                result = pat + value + list.substring(end);
                result = list.substring(0, pos) + result;
            }
        }
        return result;
    }

    public static int getInt(String list, int index, int missingValue) {

        String result = findValue(list, index, null);

        // A missing entry gives missingValue without any parsing.
        if (result == null) {
            return missingValue;
        }
        // A stored value that is not an integer throws NumberFormatException.
        return Integer.parseInt(result);
    }

    public static String setInt(String list, int index, int value) {

        // The value is stored as decimal text, so setInt(list, 3, -2) writes "[3]=-2".
        return setValue(list, index, "" + value);
    }

    public static boolean getBoolean(String list, int index, boolean missingValue) {

        String result = findValue(list, index, null);
        if (result == null) {
            return missingValue;

        } else {
            // Any nonzero stored integer reads as true.
            if (Integer.parseInt(result) != 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    public static String setBoolean(String list, int index, boolean value) {

        // Booleans are stored as 1 or 0, which getBoolean's nonzero test reads back.
        return setValue(list, index, value ? "1" : "0");
    }
}
