/*
 * Loads a comma-separated list of cell stations from a file in the app directory, sorts it, and
 * looks up coordinates by the key (mcc, mnc, lac, cid). BaseStationLocator.setupStations starts
 * the load. readBaseStations reads the file twice through readBaseStationFile: the first pass only
 * counts entries so the array can be sized, and the second fills it. scanBaseStationLine parses
 * each line and may turn one line into several entries. The filled array is handed to
 * StationIndex, which quickSorts it into key order so that find can binary-search it.
 * findCoordinates returns (0, 0) until setupStations has loaded a non-empty list.
 */
package com.example.myandroid;

import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * One list entry: four integer key fields, with latitude and longitude as the payload; the key
 * fields alone decide order and equality.
 */
class BaseStation {
    /**
     * Both flags gate only the Log calls; as set here, the verbose messages are not logged.
     */
    private static boolean verboseFind = false;
    private static boolean verboseRead = false;

    private int mcc;
    private int mnc;
    private int lac;
    private int cid;
    private double lat;
    private double  lon;

    /**
     * Wraps the loaded array and sorts its first count entries in place, so the array the locator
     * holds is reordered as well.
     */
    private static class StationIndex {
        private BaseStation[] stations = null;
        /**
         * Only indices 0 to count-1 are sorted or searched; any slots after them are ignored.
         */
        private int count;

        StationIndex(BaseStation[] stationArray) {
            stations = stationArray;
            count = 0;
        }

        int getCount() {
            return count;
        }

        /**
         * Sorting happens here, so setCount must run before any find; a zero count or a null array
         * skips the sort.
         */
        void setCount(int c) {
            count = c;
            if(stations != null && count != 0) {
                quickSort(0, count - 1);
            }
        }

        /*
            Search an ordered array for a match
         */
        int find(BaseStation station) {
            if(stations != null && count != 0) {
                int lo = 0;
                int hi = count - 1;
                int m;

                // Standard binary search over the sorted prefix; it relies on quickSort having
                // used the same compare order.
                while (lo <= hi) {
                    m = (lo + hi) / 2;

                    if (compare(station, stations[m]) > 0) lo = m + 1;
                    else if (compare(station, stations[m]) < 0) hi = m - 1;
                    else return m;
                }
            }
            // Returned both for a miss and when nothing is loaded.
            return -1;
        }

        Pair<Double, Double> getCoordinates(int index) {
            // The caller must pass an index from a successful find; -1 would throw.
            return Pair.create(stations[index].lat, stations[index].lon);
        }

        /**
         * Lexicographic order on mcc, then mnc, then lac, then cid; for example (1,2,3,4) against
         * (1,2,5,0) ties on mcc and mnc, then lac 3 < 5 gives -1.
         */
        private int compare(BaseStation p, BaseStation q) {
            if (p.mcc >= q.mcc) {
                if (p.mcc > q.mcc) {
                    return 1;
                }
                if (p.mnc >= q.mnc) {
                    if (p.mnc > q.mnc) {
                        return 1;
                    }
                    if (p.lac >= q.lac) {
                        if (p.lac > q.lac) {
                            return 1;
                        }
                        if (p.cid >= q.cid) {
                            if (p.cid > q.cid) {
                                return 1;
                            }
                            return 0;
                        }
                    }
                }
            }

            return -1;
        }

        private void swap(int i, int j) {
            BaseStation temp = stations[i];
            stations[i] = stations[j];
            stations[j] = temp;
        }

        void quickSort(int lo, int hi) {
            int i = lo, j = hi;
            // The middle element is the pivot; for lo = 0 and hi = 9 it is index 4.
            BaseStation pivot = stations[(j - i) / 2 + i];

            while (i < j) {
                while (compare(stations[i], pivot) < 0) i++;
                while (compare(stations[j], pivot) > 0) j--;
                // Pairs that sit on the wrong side of the pivot are exchanged, and both scans then
                // move past them.
                if (i <= j) {
                    /* Exchange elements */
                    swap(i, j);

                    i++;
                    j--;
                }
            }
            // Each side left by the crossed scans is sorted recursively; ranges of one element
            // stop the recursion.
            if (lo < j) quickSort(lo, j);
            if (i < hi) quickSort(i, hi);
        }
    }

    /**
     * Loads a station list once from a file in CellTracker.appDir and looks up coordinates by
     * mcc, mnc, lac and cid. stationCount is -1 before loading, -2 when no file name was given, 0
     * when nothing was read, otherwise the number of sorted entries.
     */
    static class BaseStationLocator {
        private BaseStation[] stations = null;
        private StationIndex index = null;
        private int stationCount = -1;      // Number of entries in list
        private String fileName;            // Name of file to read

        BaseStationLocator(String fn) {
            fileName = fn;
            stationCount = -1;
        }

        int getStationCount() {
            return stationCount;
        }

        /**
         * Returns (0, 0) for an unloaded list, a zero mnc, lac or cid, or a key that is not found.
         */
        Pair<Double, Double> findCoordinates(int mcc, int mnc, int lac, int cid) {

            if(stationCount <= 0) {
                return Pair.create(0.0, 0.0);
            }

            // With mcc 0 the key is logged without it, matching the CDMA form described below.
            if (verboseFind) {
                if (mcc == 0) {
                    Log.i("findCoordinates", mnc + ":" + lac + ":" + cid);
                } else {
                    Log.i("findCoordinates", mcc + ":" + mnc + " " + lac + ":" + cid);
                }
            }

            if (verboseFind) {
                Log.i("findCoordinates", " nBaseStations " + stationCount + " baseFileName " + fileName);
            }
            // A zero MNC, LAC or CID is treated as unknown and never searched; a zero MCC is the
            // CDMA key (0, SID, NID, BID). The result is the same (0, 0) as for a station that is
            // not listed, so callers cannot tell a miss from a station located at 0, 0.
            if (mnc == 0 || lac == 0 || cid == 0) {
                return Pair.create(0.0, 0.0);
            }

            // The probe's coordinates are placeholders, because compare reads only the four key
            // fields.
            BaseStation station = new BaseStation(mcc, mnc, lac, cid, 0.0, 0.0);

            // index is non-null here, since stationCount becomes positive only after the index is
            // built.
            int found = index.find(station);
            if (verboseFind) Log.i("findCoordinates", "Search returns index " + found);

            if (found < 0) {
                return Pair.create(0.0, 0.0);
            }

            return index.getCoordinates(found);
        }

        /*
            Establish base station count
         */
        void setupStations(String baseFileName) {
            /*
                Have we read this base station list yet?  
             */
            if(stationCount == -1)
            {
                /*
                    Pretend not, and if not find a base station file to read, it won't be tried again
                 */
                stationCount = -2;
                // A null name leaves stationCount at -2, so later calls neither retry nor search.
                if (baseFileName != null) {
                    int n = readBaseStations(baseFileName);
                    // A missing, unreadable or empty file gives 0, which findCoordinates treats as
                    // no stations.
                    if (n == 0) {
                        stationCount = 0;
                    } else {
                        if (verboseFind)
                            Log.i("setupBaseStations", "Read " + n + " known base stations");
                        if(n > 0) {
                            index = new BaseStation.StationIndex(stations);
                            index.setCount(n);
                            if (verboseFind)
                                Log.i("setupBaseStations", "Sorted " + index.getCount() + " known base stations");
                        }
                        // The count reported by the fill pass is used even when it differs from
                        // the counting pass, which readBaseStations logs as an error.
                        stationCount = n;
                    }
                }
            }
        }

        private int readBaseStations(String baseFileName) {
            int nBaseStations = 0;

            if (verboseRead) Log.v("readBaseStations", "Trying to read base stations in file " + baseFileName);

            /*
                Find out how many entries are in it
             */
            int n = readBaseStationFile(false);

            // Sizing from the counting pass lets the fill pass store by offset: each line's
            // entries go at the running total nRead.
            if(n != 0) {
                if(verboseRead) Log.v("readBaseStations", "Allocation for " + n + " base stations");

                /*
                    Now get them all in memory
                 */
                stations = new BaseStation[n];
                nBaseStations = readBaseStationFile(true);

                // A mismatch means the file gave a different count between the two passes.
                if(nBaseStations != n)
                {
                    Log.e("readBaseStations", "Bad file read of " + baseFileName + " " + n + " " + nBaseStations);
                }
                if (verboseRead) Log.v("readBaseStations", "Managed to read " + nBaseStations + " base station entries");
            }

            return(nBaseStations);
        }

        /*
            Read base stations from file, or just count them
         */
        private int readBaseStationFile(boolean readFile) {
            int nRead = 0;

            // Counting needs no array; filling runs only after stations has been allocated.
            if(readFile == false || stations != null) {
                // The app directory is created lazily by the first read that needs it.
                if (CellTracker.appDir == null) {
                    CellTracker.appDir = CellTracker.makeAppDir();
                }

                if (verboseRead)
                    Log.i("readBaseStationFile", "fAppDir " + CellTracker.appDir + " baseFileName " + fileName);

                // The name used is the one given to the constructor, not the baseFileName passed
                // to setupStations.
                File knownBaseFile = new File(CellTracker.appDir, fileName);

                try (InputStream instream = new FileInputStream(knownBaseFile)) {
                    try (InputStreamReader inputreader = new InputStreamReader(instream);
                         BufferedReader buffreader = new BufferedReader(inputreader)) {

                        String line;
                        int lineCount = 0;

                        // The first line is skipped
                        line = buffreader.readLine();

                        // The header line has already been consumed, so each pass of the loop
                        // reads the next data line.
                        while (line != null) {
                            line = buffreader.readLine();
                            if (line == null) break;

                            // Blank lines are skipped and do not advance lineCount, which serves
                            // only in log messages.
                            if (line.length() >= 1) {
                                nRead += scanBaseStationLine(line, nRead, lineCount, readFile);

                                lineCount++;
                            }
                        }
                    } catch (IOException err) {
                        // A read error partway through keeps the entries counted so far and
                        // returns that partial total.
                        Log.e("readBaseStationFile", "File " + fileName + " I/O exception " + err);
                    }
                } catch (FileNotFoundException e) {
                    if (verboseRead) Log.v("readBaseStationFile", "File " + fileName + " not found ");
                    // A missing file counts as zero entries.
                    return 0;
                } catch (IOException err) {
                    if (verboseRead)
                        Log.w("readBaseStationFile", "File " + fileName + " I/O exception " + err);

                    return 0;
                }
            }
            return(nRead);
        }


        private int scanBaseStationLine(String line, int n, int lineCount, boolean readFile) {
            int nStations = 0;

            if(line.length() < 1) return(0);

            char c = line.charAt(0);

            // Lines starting with one of these four characters are comments and add no entries.
            if(c == ';' || c == '#' || c == '%' || c == '/') return(0);

            // Commas with surrounding spaces are separators; "234 , 15,100" splits into "234",
            // "15" and "100".
            String[] linePieces = line.split("\\s*,\\s*");
            // A line needs six fields to produce an entry; one with exactly five reaches the
            // out-of-bounds catch below and adds nothing.
            if (linePieces.length < 5) {
                Log.e("scanBaseStationLine", "ERROR: fewer than 5 parameters (" + linePieces.length + ") in line " + lineCount + ": " + line);
            } else {
                try {
                    int mcc = Integer.parseInt(linePieces[0]);
                    int mnc = Integer.parseInt(linePieces[1]);
                    int lac = Integer.parseInt(linePieces[2]);
                    int cid = Integer.parseInt(linePieces[3]);
                    double dLat = Double.parseDouble(linePieces[4]);
                    double dLong = Double.parseDouble(linePieces[5]);
                    int skip = 0;
                    int count = 0;

                    // Field 7 is an optional cid step, and field 8 an optional repeat count that
                    // defaults to 1.
                    if (linePieces.length > 6) {
                        try {
                            skip = Integer.parseInt(linePieces[6]);
                        } catch (NumberFormatException err) {
                            skip = 0;
                            Log.e("scanBaseStationLine", "bad argument " + linePieces[6] + " line " + lineCount + " " + err);
                        }
                    }

                    if (linePieces.length > 7) {
                        try {
                            count = Integer.parseInt(linePieces[7]);
                        } catch (NumberFormatException err) {
                            count = 1;
                            Log.e("scanBaseStationLine", "bad argument " + linePieces[7] + " line " + lineCount + " " + err);
                        }
                    } else count = 1;

                    /*
                        Special case for base station definitions... most of them only define one.
                        When we do find a base station, actually put in count station definitions
                        Nominally positioned skip units apart

                     */
                    if (skip == 0) count = 1;

                    // For example "234,15,100,5000,51.5,-0.1,10,3" gives cids 5000, 5010 and 5020,
                    // all at the same position, and the line counts as 3 in both passes.
                    if(readFile) {
                        //Now put these base_stations into the object
                        for (int repeat = 0; repeat < count; repeat++) {
                            // The array was sized by the counting pass, which ran these same rules
                            // line by line, so n + repeat stays within bounds.
                            stations[n + repeat] = new BaseStation(mcc, mnc, lac, cid + repeat * skip, dLat, dLong);
                        }
                    }

                    // The count is returned in both passes so that the offsets agree between them.
                    nStations = count;

                } catch (NumberFormatException err) {
                    // An unparsable key or position adds no entries, so the line is skipped in
                    // both passes alike.
                    Log.e("scanBaseStationLine", "Unable to parse " + line + " " + lineCount + " " + err);
                } catch (ArrayIndexOutOfBoundsException err) {
                    Log.e("scanBaseStationLine", "ArrayIndexOutOfBounds " + line + " " + lineCount + " " + err);
                }
            }

            return(nStations);
        }
    }
/*
    Constructor
 */
    private BaseStation(int Mcc, int Mnc, int Lac, int Cid, double Lat, double Lon) {
        // Parameters are stored as given; the key fields are compared later, not checked here.
        mcc = Mcc;
        mnc = Mnc;
        lac = Lac;
        cid = Cid;
        lat = Lat;
        lon = Lon;
    }
}
