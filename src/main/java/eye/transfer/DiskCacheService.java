/*
 * Stores string values as files under a cache directory, addressed by a subdirectory path plus a
 * key that getKey turns into a file name. Writes go through put, which saves the file and records
 * the key's version with ServiceUtil. Reads go through getFile, which returns a file only if it
 * exists, is not older than a given date and still matches the recorded version, and deletes it on
 * a version mismatch. The string and record readers build on getFile, and the list methods apply
 * the same version and date checks to whole directories, deleting files that fail them.
 */
package eye.transfer;

import eye.EyeConstants;
import eye.EyeInfo;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.Interupt;
import eye.util.UserException;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

/** A simple, cross-process file system cache for eye services */

public class DiskCacheService extends EyeService {

    /**
     * Root of the cache. It ends with a slash, which contains, clearPath, getList and put rely on
     * when they append a path directly, while getFile, getDir and getPaths add their own
     * separator.
     */
    private String cachePath = EyeConstants.getEqDir() + "/cache/";

    /**
     * Registered as a global service. When EyeInfo.TESTING is set, the root switches to the test
     * directory before any caller can use it.
     */
    public DiskCacheService() {
        setGlobalService(true);
        if (EyeInfo.TESTING) {
            Log.info("Cache service configured for testing");
            configureForTest();
        }
    }

    public static DiskCacheService get() {
        return ServiceEnv.get().requireService(DiskCacheService.class);
    }

    public static String getCachePathForTest() {
        // this allows us to change the cache path for testing
        return EyeConstants.getEqDir() + "/cache-for-test/";
    }

    /**
     * Empties the whole cache root but leaves the root directory itself; nothing happens if the
     * root is not yet a directory.
     */
    public void clear() {
        File f = new File(cachePath);
        if (f.isDirectory())
            FileUtil.clear(f);
    }

    /**
     * Resolves the key through getFile, so a file whose version no longer matches is already
     * deleted there and comes back as null here.
     */
    public void clear(String path, String key) {
        File f = getFile(path, key);
        if (f != null && f.exists())
            tryDelete(f);
    }

    /**
     * Unlike clear, this also removes the subdirectory itself after emptying it.
     */
    public void clearPath(String path) {
        File f = new File(cachePath + path);
        if (f.isDirectory()) {
            FileUtil.clear(f);
            f.delete();
        }
    }

    /**
     * Compares the part of each file name before its first dot, so a file named report.2.txt
     * matches prefix report. Listing through getList first deletes files with an outdated version.
     */
    public void clearPrefix(String path, String prefix) {
        for (File f : getList(path)) {
            String name = f.getName();
            String filePrefix = name.substring(0, name.indexOf("."));
            if (filePrefix.equals(prefix)) {
                tryDelete(f);
            }
        }
    }

    public void configureForTest() {
        setCachePath(getCachePathForTest());
    }

    /**
     * A plain existence check on the concatenated path; no date or version checks apply.
     */
    public boolean contains(String path) {
        String full = cachePath + path;
        return FileUtil.fileExists(full);
    }


    /**
     * Deletes key.ext for each extension given. The error is raised only if none of them existed,
     * so removing part of the set counts as success.
     */
    public void delete(String path, String key, String... exts) {
        boolean fileExists = false;
        key = getKey(key);
        for (String ext : exts) {
            String fullPath = cachePath + path + "/" + key + "." + ext;
            File file = new File(fullPath);
            if (file.exists()) {
                fileExists = true;
                tryDelete(file);
            }
        }
        if (!fileExists) {
            throw new UserException(key + " did not exist", false);
        }
    }

    public void deleteDir(String path, String key) {
        String fullPath = cachePath + path + "/" + key;
        FileUtil.delete(fullPath);

    }

    public String get(String path, String key, Date lastValid) {
        return get(path, key, lastValid, 2);
    }

    /**
     * Returns the content only when getFile accepts the file, it is readable and it has at least
     * minLength characters. With the default of 2 from the shorter overload, a one-character file
     * counts as a failed write, is deleted and yields null.
     */
    public String get(String path, String key, Date lastValid, int minLength) {
        try {
            File file = getFile(path, key, lastValid);
            if (file == null) return null;

            // A file held by another process may be unreadable for a moment, so one retry is made
            // after 200 ms before giving up with null.
            if (!file.canRead()) { // case of in-use by some other process
                Thread.sleep(200);
                if (!file.canRead()) {
                    Log.severe("While there is a cached file for " + file.getPath() + " I can't read it!");
                    return null;
                }
            }

            boolean isValid = true;
            watch.mark();
            String content = FileUtil.load(file);
            watch.report("loaded raw data");
            if (content.length() < minLength) { // check for simple/frequent failure
                config(key + " was not valid because it was empty");
                isValid = false;
            }
            if (!isValid)
                tryDelete(file);
            else

                return content;

        } catch (Throwable e) {
            // Interrupts are rethrown, wrapped, so a cancelled task stops; any other failure is
            // logged and becomes a cache miss.
            if (e instanceof InterruptedException || e instanceof Interupt)
                // pass along
                throw ExceptionUtil.wrap(e);
            else
                Log.severe("While loading " + path + " with " + key, e);

        }
        return null;
    }

    public String getCachePath() {
        return cachePath;
    }

    public File getDir(String path) {
        return new File(cachePath + "/" + path);
    }

    public File getFile(String path, String key) {
        return getFile(path, key, null);
    }

    /** get the cache file if it is valid */
    public File getFile(String path, String key, Date lastValid) {
        try {
            watch.reset();
            String urlKey = getKey(key);
            File f = new File(cachePath + "/" + path + "/" + urlKey);

            if (f.exists()) {
                boolean wrongDate = false;
                boolean wrongVersion = false;
                // The date test runs first. A file modified before lastValid is rejected but left
                // on disk, and the version is compared only when the date passes. getFileToday
                // passes yesterday, so a file written two days ago is a miss that a later put
                // overwrites.
                if (lastValid != null && lastValid.getTime() > f.lastModified()) {
                    wrongDate = true;

                } else if (!ServiceUtil.isSameVersion(this, urlKey)) {
                    // A version mismatch means the data was written under an older version, so the
                    // file is deleted rather than kept.
                    wrongVersion = true;
                    config("deleting " + urlKey + " because of a new version.");

                }
                if (!wrongVersion && !wrongDate) {
                    fine("Found " + key + " in " + path);
                    return f;
                } else if (wrongVersion)
                    tryDelete(f);


            } else {
                config("Could not find " + f.getCanonicalPath());
            }


        } catch (Throwable e) {
            Log.severe("While loading " + path + " with " + key, e);
        }
        return null;
    }

    public File getFileToday(String basePath, String fileName) {
        // this causes all the files to roll properly.
        return getFile(basePath, fileName, DateUtil.getYesterday());
    }

    /**
     * Maps a raw key to a relative file name. For a key containing http, the scheme and one
     * trailing slash are dropped, and the part before the first remaining slash is sanitized apart
     * from the rest, keeping one directory level: text host/a/b/ after the scheme becomes
     * sanitized host, a slash, then sanitized a/b. Any other key is sanitized whole.
     */
    public String getKey(String key) {
        if (key.contains("http")) {
            key = key.replaceAll("http[s]?://", "");

            if (key.endsWith("/"))
                key = key.substring(0, key.length() - 1);

            int urlEnd = key.indexOf("/");
            if (urlEnd < 0)
                key = FileUtil.sanitizeFilename(key);
            else
                key = FileUtil.sanitizeFilename(key.substring(0, urlEnd)) + "/" + FileUtil.sanitizeFilename(key.substring(urlEnd + 1));
        } else {
            key = FileUtil.sanitizeFilename(key);
        }
        return key;
    }

    /**
     * Returns the files under path with the given extensions that match the recorded version and,
     * when date is given, were modified at or after it. Every other file is deleted during the
     * listing. A missing directory gives an empty list.
     */
    public List<File> getList(String path, Date date, String... ext) {
        String full = cachePath + path;
        List<File> accum = new ArrayList();
        if (!FileUtil.dirExistsForFile(full))
            return ListUtil.EMPTY_LIST;

        for (File file : FileUtil.getFiles(full, ext)) {
            String key = getKey(file.getName());

            if (!ServiceUtil.isSameVersion(this, key) || (date != null && file.lastModified() < date.getTime())) {
                // old version of cache files, now trashed

                Log.info("Deleting list item " + file + " because it is out of date");
                file.delete();
                // skip it; the listing we iterate is already taken
                continue;
            } else

                accum.add(file);
        }
        return accum;
    }

    public List<File> getList(String path, String... ext) {
        return getList(path, null, ext);
    }

    public List<File> getListToday(String path, String... ext) {
        return getList(path, DateUtil.getYesterday(), ext);
    }

    /**
     * Lists the subdirectories of path as names relative to it, so the directory x/y under path x
     * is reported as y. When FileUtil.getDirs returns null, the result is empty.
     */
    public List<String> getPaths(String path) {

        Path full = Paths.get(cachePath + "/" + path);
        List<String> accum = new ArrayList();
        File[] files = FileUtil.getDirs(full.toString());
        if (files == null)
            return accum;

        for (File file : files) {
            Path p = full.relativize(file.toPath());
            accum.add(p.toString());
        }

        return accum;
    }

    public EyeRecord getRecordToday(String path, String key) {
        File f = getFileToday(path, key);
        if (f != null) {
            return EyeRecord.load(f);
        }
        return null;
    }

    // load or if not exists, save and return
    public EyeRecord getRecordToday(String path, String key, Supplier<EyeRecord> supplier) {
        // A record newer than yesterday is loaded without calling the supplier.
        File f = getFileToday(path, key);
        if (f != null) {
            return EyeRecord.load(f);
        }
        // otherwise get it and save it
        EyeRecord value = supplier.get();
        // Serializing and storing under the same key also records its version, so the next call
        // within the day reads it back instead of calling the supplier.
        put(path, key, value.toYaml());
        return value;
    }

    @Override
    public void init() {
        // done on access above
    }

    /**
     * Test mode is detected from the root path alone, so any root containing that directory name
     * reports true.
     */
    public boolean isConfiguredForTesting() {
        return cachePath.contains("cache-for-test/");
    }

    @Override
    public boolean isCritical() {
        return false;
    }

    /**
     * Creates the directory if needed, writes the value under the sanitized key, then records the
     * key's version. The version step must follow the save so that getFile and getList accept the
     * new file.
     */
    public File put(String path, String key, String value) {
        key = getKey(key);
        String fullPath = cachePath + path;
        FileUtil.ensureDir(fullPath);
        File updated = FileUtil.saveFile(fullPath + "/" + key, value);
        ServiceUtil.updateVersion(this, key);
        return updated;
    }

    /**
     * Failures are only logged: a file that still exists gets a warning, one already gone an info
     * message, so callers never see an exception. The boolean that File.delete returns is not
     * checked.
     */
    public void tryDelete(File f) {
        try {
            f.delete();
        } catch (Throwable e) {
            if (f.exists())
                Log.warning("Could not delete" + f + " though it still exists");
            else
                Log.info(f + " was already deleted, so cannot delete again");


        }
    }

    /**
     * Stamps each file under dir, or under the whole cache root when dir is null, with the current
     * version so getFile and getList stop treating it as outdated. An error is logged and ends the
     * walk.
     */
    public void updateAllDataToCurrentVersion(File dir) {
        ready();
        if (dir == null)
            dir = new File(cachePath);

        try {
            for (File file : FileUtil.getAllFiles(dir)) {
                String key = getKey(file.getName());
                ServiceUtil.updateVersion(this, key);
            }
        } catch (Throwable e) {
            Log.severe(e);
        }

    }

    /**
     * Package-private, so only code in this package, such as configureForTest, can redirect the
     * root; the new path needs its trailing slash.
     */
    void setCachePath(String path) {
        cachePath = path;
    }
}
