/*
 * Collects candidate external storage mount points into a map keyed by path. Entries come first
 * from matching vold.fstab lines, then from environment variables whose names fit a keyword table,
 * and the default external storage directory is always added. /proc/mounts is read last: each
 * listed candidate is marked mounted and gets its filesystem type and sizes from StatFs.
 * Optionally, direct non-hidden children of the default path that appear there are added too. All
 * of this runs in the constructor, and the query methods then filter the map by option bits or
 * find the entry that holds a given path.
 */
package jp.co.welletro;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExternalStorageChecker {
    /**
     * Option bits. OMIT_DEFAULT_STORAGE leaves out the default storage entry, and
     * OMIT_UNMOUNT_STORAGE leaves out entries not seen in /proc/mounts; 0 keeps everything.
     */
    public static final int GET_ALL_STORAGE = 0;
    public static final int OMIT_DEFAULT_STORAGE = 1;
    public static final int OMIT_UNMOUNT_STORAGE = 1 << 1;

    private static final String pathOfFstab = "/system/etc/vold.fstab";
    /**
     * Group 2 is taken as the volume label and group 3 as the mount point.
     */
    private static final String fstabMatchingPatt = "^(dev|fuse)_mount\\s+(\\S+)\\s+(\\S+)";
    /**
     * Pairs of entries: a variable-name pattern and either a separator regex for a list of paths
     * or null for a single path.
     */
    private static final String[] EnvValKeywords = {
        "^EXTERNAL_STORAGE_ALL$", "\\s*:\\s*",
        "^SECONDARY_STORAGE$", "\\s*:\\s*",
        "^SECOND_VOLUME_STORAGE$", null,
        "^THIRD_VOLUME_STORAGE$", null,
        "^INTERNAL_STORAGE\\d*$", null,
        "^EXTERNAL_STORAGE\\d*$", null,
        "^EXTERNAL_[A-Z0-9]+_STORAGE\\d*$", null,
        "^EXTERNAL_STORAGE_[A-Z0-9]+$", null,
        "^EXTERNAL_REMOVABLE_SDCARD\\d*$", null,
    };

    private File defaultExternalStorage;
    private String defaultExternalStorageState;
    /**
     * Mount point to info. Keys come from fstab, the environment, the default path and,
     * optionally, /proc/mounts.
     */
    private HashMap<String, FsInfo> storagePaths;

    private boolean fstabExistStatus = false;
    private boolean searchUnregisteredMountPointFlag = false;

    public static class FsInfo {
        public String mountPoint = null;
        public String labelForVolume = null;
        public boolean isMounted = false;
        public String fileSystem = null;
        /**
         * -1 means unknown or not mounted.
         */
        public long totalSzie = -1;
        public long availableSize = -1;

        public FsInfo() {
            super();
        }

        public FsInfo(String label) {
            super();
            setLabel(label);
        }

        public void setFileSystem(String fileSystem) {
            this.fileSystem = fileSystem;
        }

        public void setMountStatus(boolean status) {
            isMounted = status;
        }

        public void setSize(int blockSize, int blockCnt, int availableBlocks) {
            if (isMounted) {
                // The cast to long comes before the multiply. For example, 4096 × 1,000,000 blocks
                // is 4,096,000,000, which would overflow an int.
                totalSzie = (long)blockSize * blockCnt;
                availableSize = (long)blockSize * availableBlocks;
            } else {
                totalSzie = -1;
                availableSize = -1;
            }
        }
        public void setSizeLong(long blockSize, long blockCnt, long availableBlocks) {
            if (isMounted) {
                totalSzie = blockSize * blockCnt;
                availableSize = blockSize * availableBlocks;
            } else {
                totalSzie = -1;
                availableSize = -1;
            }
        }

        public void setLabel(String label) {
            labelForVolume = label;
        }

        /**
         * Returns a new object, so a caller's changes do not reach the map.
         */
        protected FsInfo clone(String mountPoint) {
            FsInfo ret = new FsInfo();
            ret.mountPoint = mountPoint;
            ret.isMounted = isMounted;
            ret.totalSzie = totalSzie;
            ret.availableSize = availableSize;
            ret.labelForVolume = labelForVolume;
            ret.fileSystem = fileSystem;
            return ret;
        }
    }

    public ExternalStorageChecker() {
        initialize(false);
    }

    public ExternalStorageChecker(boolean searchUnregisteredMountPointFlag) {
        initialize(searchUnregisteredMountPointFlag);
    }

    /**
     * Order matters. Fstab entries go in first with their labels, environment entries are added
     * only for paths not yet present, and the mounts scan then fills existing objects in place,
     * which keeps the fstab labels.
     */
    private void initialize(boolean searchUnregisteredMountPointFlag) {
        this.searchUnregisteredMountPointFlag = searchUnregisteredMountPointFlag;
        defaultExternalStorage = Environment.getExternalStorageDirectory();
        defaultExternalStorageState = Environment.getExternalStorageState();
        storagePaths = new HashMap<String, FsInfo>();
        getPathFromFstab();
        getPathFromEnvVal();
        checkMountedStorage();
    }

    public boolean isExistFstabFile() {
        return fstabExistStatus;
    }

    public String getDefaultStoragePath() {
        return defaultExternalStorage.toString();
    }

    public String getDefaultStorageStatus() {
        return defaultExternalStorageState;
    }

    public int count() {
        return storagePaths.size();
    }

    public int count(int option) {
        boolean omitDefaultStorage, getUmountedStorage;
        int ret = 0;
        // Each local is true when its bit is clear. For example, option 3 sets both bits, so only
        // mounted entries other than the default are counted.
        omitDefaultStorage = (option & OMIT_DEFAULT_STORAGE) == 0;
        getUmountedStorage = (option & OMIT_UNMOUNT_STORAGE) == 0;
        String defaultStoragePath = getDefaultStoragePath();
        for (String key: storagePaths.keySet()) {
            FsInfo value = storagePaths.get(key);
            if (key.equals(defaultStoragePath)) {
                if (omitDefaultStorage) {
                    if (value.isMounted || getUmountedStorage) {
                        ret++;
                    }
                }
                continue;
            }
            if (value.isMounted || getUmountedStorage) {
                ret++;
            }
        }
        return ret;
    }

    public String[] getStoragePaths() {
        return getStoragePaths(GET_ALL_STORAGE);
    }

    public String[] getStoragePaths(int option) {
        boolean omitDefaultStorage, getUmountedStorage;
        ArrayList<String> paths = new ArrayList<String>();
        // Uses the same bit rules as count(int). Order follows HashMap iteration and is
        // unspecified.
        omitDefaultStorage = (option & OMIT_DEFAULT_STORAGE) == 0;
        getUmountedStorage = (option & OMIT_UNMOUNT_STORAGE) == 0;
        String defaultStoragePath = getDefaultStoragePath();
        for (String key: storagePaths.keySet()) {
            FsInfo value = storagePaths.get(key);
            if (key.equals(defaultStoragePath)) {
                if (omitDefaultStorage) {
                    if (value.isMounted) {
                        paths.add(key);
                    } else if (getUmountedStorage) {
                        paths.add(key);
                    }
                }
                continue;
            }
            if (value.isMounted) {
                paths.add(key);
            } else if (getUmountedStorage) {
                paths.add(key);
            }
        }
        return paths.toArray(new String[paths.size()]);
    }

    // return status
    //   -1:not match
    //    1:match
    //    0:matched(only start with "wordMayInclude" is matched)
    private int comparePath(String word, String wordMayInclude) {
        // For example, with "/mnt/sdcard" as the mount point: "/mnt/sdcard/DCIM" gives 0,
        // "/mnt/sdcard/" gives 1, and "/mnt/sdcard2" gives -1 because the prefix test with the
        // slash fails.
        if (word.indexOf(wordMayInclude) != 0) {
           return -1;
        }

        if (word.length() == wordMayInclude.length()) {
            return 1;
        }

        String wordWithSeperator = wordMayInclude + "/";
        if (word.indexOf(wordWithSeperator) != 0) {
            return -1;
        }

        if (word.length() == wordWithSeperator.length()) {
            return 1;
        }

        return 0;
    }

    public FsInfo getExStorageInfo(String path) {
        ArrayList<String> matchPathList = new ArrayList<String>();
        int matchStatus = 0;
        for (String mountPoint : storagePaths.keySet()) {
            matchStatus = comparePath(path, mountPoint);
            // Case 1 deliberately falls through: an exact match clears earlier partial matches, is
            // added alone, and ends the search.
            switch (matchStatus) {
                case -1:
                    break;
                case 1:
                    matchPathList.clear();
                case 0:
                    matchPathList.add(mountPoint);
                    break;
            }
            if (matchStatus == 1) {
                break;
            }
        }

        int len = -1;
        int i = 0;
        FsInfo maxMatchFsinfo = null;
        // Several prefix matches mean nested mount points, so the longest, most specific one wins.
        switch (matchPathList.size()) {
            case 0:
                return maxMatchFsinfo;

            case 1:
                FsInfo matchInfo = storagePaths.get(matchPathList.get(0));
                return matchInfo.clone(matchPathList.get(0));

            default:
                String m_path = null;
                // On equal lengths the first one found is kept, and which one that is depends on
                // HashMap order.
                for (i = 0; i < matchPathList.size(); i++) {
                    int lenCandidate = matchPathList.get(i).length();
                    if (lenCandidate > len) {
                        m_path = matchPathList.get(i);
                        len = lenCandidate;
                    }
                }
                matchInfo = storagePaths.get(m_path);
                return matchInfo.clone(m_path);
        }
    }

    private boolean isUnregisteredMountPoint(String target, String uncoveredDirPath) {
        // target must be uncoveredDirPath itself or below it
        if (target.indexOf(uncoveredDirPath) != 0) {
           return false;
        }

        // target == uncoveredDirPath, or a sibling that only shares its name's start
        if (uncoveredDirPath.length() == target.length() || target.charAt(uncoveredDirPath.length()) != '/') {
            return false;
        }

        // only direct children count
        String subDir = target.substring(uncoveredDirPath.length() + 1);
        // For example, with default "/storage/emulated/0": "/storage/emulated/0/usb" passes, while
        // ".../0/a/b" and ".../0/.x" are rejected.
        if (subDir.indexOf("/") > 0) {
            return false;
        }

        // is subDir hidden?
        if (subDir.indexOf(".") == 0) {
            return false;
        }
        return true;
    }

    private FsInfo getFilledFsInfo(FsInfo priorInfo, String mountPoint, String fsType) {
        // A prior object is filled in place, so a label from fstab survives.
        StatFs stat = new StatFs(mountPoint);
        FsInfo filledInfo = priorInfo;
        if (filledInfo == null) {
            filledInfo = new FsInfo();
        }
        filledInfo.setMountStatus(true);
        // From JELLY_BEAN_MR2 the long getters are used; older releases fall back to the int
        // getters, which setSize widens to long before multiplying.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            filledInfo.setSizeLong(stat.getBlockSizeLong(), stat.getBlockCountLong(), stat.getAvailableBlocksLong());
        } else {
            filledInfo.setSize(stat.getBlockSize(), stat.getBlockCount(), stat.getAvailableBlocks());
        }
        filledInfo.setFileSystem(fsType);
        return filledInfo;
    }

    private void checkMountedStorage() {
        BufferedReader mounts = null;
        try {
            String defaultStoragePath = defaultExternalStorage.toString();
            try {
                mounts = new BufferedReader(new FileReader("/proc/mounts"));
                for (String line; (line = mounts.readLine()) != null;) {
                    // /proc/mounts fields are device, mount point and filesystem type, so indexes
                    // 1 and 2 are used.
                    final String[] mountInfo = line.split("\\s+");
                    if (storagePaths.containsKey(mountInfo[1])) {
                        FsInfo priorInfo = storagePaths.get(mountInfo[1]);
                        FsInfo filledInfo = getFilledFsInfo(priorInfo, mountInfo[1], mountInfo[2]);
                        storagePaths.put(mountInfo[1], filledInfo);
                        continue;
                    }
                    // Only paths not already in the map reach this check.
                    if (searchUnregisteredMountPointFlag) {
                        if (isUnregisteredMountPoint(mountInfo[1], defaultStoragePath)) {
                            FsInfo filledInfo = getFilledFsInfo(null, mountInfo[1], mountInfo[2]);
                            storagePaths.put(mountInfo[1], filledInfo);
                            continue;
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // A read failure becomes an unchecked exception and escapes the constructor.
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } finally {
            if (mounts != null) {
                try {
                    mounts.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
     }

    private void getPathFromEnvVal() {
        Map<String, String> envList = System.getenv();
        for (Iterator<String> ite = envList.keySet().iterator(); ite.hasNext();) {
            String key = ite.next();
            // Steps by 2 through the name/separator pairs; only the first pattern that matches a
            // variable is used.
            for (int i = 0; i < EnvValKeywords.length; i += 2) {
                if (key.matches(EnvValKeywords[i])) {
                    if (EnvValKeywords[i + 1] != null) {
                        // For example, "/mnt/sdcard : /mnt/usb" splits into two entries; empty
                        // pieces and paths already present are skipped.
                        String storageStrings[] = envList.get(key).split(EnvValKeywords[i + 1]);
                        for (String value : storageStrings) {
                            if (value.length() <= 0) {
                                continue;
                            }
                            if (storagePaths.containsKey(value)) {
                                continue;
                            }
                            storagePaths.put(value, new FsInfo());
                        }
                    } else {
                        String storageStrings = envList.get(key);
                        if (storageStrings.length() <= 0) {
                            // break, not continue: an empty or known value ends the keyword search
                            // for this variable.
                            break;
                        }
                        if (storagePaths.containsKey(storageStrings)) {
                            break;
                        }
                        storagePaths.put(storageStrings, new FsInfo());
                    }
                    break;
                }
            }
        }
        String defaultPath = defaultExternalStorage.toString();
        // The default path is always present, even when no source listed it.
        if (!storagePaths.containsKey(defaultPath)) {
            storagePaths.put(defaultPath, new FsInfo());
        }
    }

    /**
     * Being public, a later call replaces matching entries with fresh, unmounted FsInfo objects
     * and loses their sizes.
     */
    public void getPathFromFstab() {
        FileReader fstab;
        try {
            fstab = new FileReader(pathOfFstab);
        } catch (FileNotFoundException e) {
            // A missing file is not an error; the flag reports it through isExistFstabFile.
            fstabExistStatus = false;
            return;
        }
        try {
            BufferedReader reader = new BufferedReader(fstab);
            Matcher match;
            String line = null;
            Pattern matchPatt = Pattern.compile(fstabMatchingPatt);
            while ((line = reader.readLine()) != null) {
                match = matchPatt.matcher(line);
                if (match.find()) {
                    // For example, "dev_mount sdcard /mnt/sdcard auto ..." adds "/mnt/sdcard"
                    // labelled "sdcard". A later line with the same mount point replaces the
                    // earlier one.
                    storagePaths.put(match.group(3), new FsInfo(match.group(2)));
                }
            }
            reader.close();
            fstabExistStatus = true;
        } catch (IOException e) {
            fstabExistStatus = false;
            return;
        }
    }
}
