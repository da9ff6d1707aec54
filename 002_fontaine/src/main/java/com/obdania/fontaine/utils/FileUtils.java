/*
 * Static file helpers: recursive move, copy, delete and emptiness check; building paths under the
 * working directory, a temp subfolder or a per-user data directory; picking a free file name; and
 * reading a file as UTF-8 text. TEMP_DIR and USER_PATH are shared static state, and USER_PATH is
 * worked out on first use from the OS and the session's app directory, then cached. copyTo depends
 * on makeSureFileExist, which creates or truncates the target file before bytes are copied into
 * it.
 */
package com.obdania.fontaine.utils;

import com.obdania.fontaine.service.CurrentSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class FileUtils {

    private final static Logger log = LoggerFactory.getLogger(FileUtils.class);
    /**
     * Volatile so that a new value from setTempDir is seen by other threads; it is a folder name
     * joined under the working directory by createCurrentTempFile.
     */
    private static volatile String TEMP_DIR = "temp";
    /**
     * The working directory captured once at class load; later changes are not seen.
     */
    private static final String CURRENT_PATH = new File("").getAbsolutePath();
    private static volatile String USER_PATH = null;

    public static String getTempDir() {
        return TEMP_DIR;
    }

    public static void setTempDir(String tempDir) {
        TEMP_DIR = tempDir;
    }

    /**
     * 文件移动，子文件递归移动
     *
     * @param fileOp   文件
     * @param targetTo 输出文件
     * @param force    覆盖输出文件
     */
    public static boolean moveTo(File fileOp, File targetTo, boolean force) {
        // Directories are moved child by child into the matching target path, stopping at the
        // first child that fails; children moved before that stay moved.
        if (fileOp.exists()) {
            boolean canMove = false;
            if (fileOp.isDirectory()) {
                for (File file : Optional.ofNullable(fileOp.listFiles()).orElse(new File[]{})) {
                    if (!moveTo(file, targetTo.toPath().resolve(file.getName()).toFile(), force)) {
                        return false;
                    }
                }
                canMove = true;
            } else if (fileOp.isFile()) {
                canMove = true;
            }
            // Operator precedence makes this !exists OR force OR (both are directories). An
            // existing target file without force makes the method return false.
            if (canMove && (!targetTo.exists() || force || fileOp.isDirectory() && targetTo.isDirectory())) {
                // Here the children are already moved into the existing target, so the emptied
                // source directory is deleted rather than moved.
                if (fileOp.isDirectory() && targetTo.exists()) {
                    fileOp.delete();
                    return true;
                }
                try {
                    if (!targetTo.getParentFile().exists()) {
                        targetTo.getParentFile().mkdirs();
                    }
                    if (force) {
                        // Tries an atomic move first. Only AtomicMoveNotSupportedException falls
                        // back to a plain move with the same force behaviour; any other
                        // IOException fails the move.
                        Files.move(fileOp.toPath(), targetTo.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                    } else {
                        Files.move(fileOp.toPath(), targetTo.toPath(), StandardCopyOption.ATOMIC_MOVE);
                    }
                    return true;
                } catch (IOException e) {
                    if (e instanceof AtomicMoveNotSupportedException) {
                        try {
                            if (force) {
                                Files.move(fileOp.toPath(), targetTo.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            } else {
                                Files.move(fileOp.toPath(), targetTo.toPath());
                            }
                            return true;
                        } catch (IOException ie) {
                            log.error("Error move file " + fileOp.getAbsolutePath() + " to " + targetTo.getAbsolutePath(), ie);
                            return false;
                        }
                    }
                    log.error("Error move file " + fileOp.getAbsolutePath() + " to " + targetTo.getAbsolutePath(), e);
                    return false;
                }
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("File move skipped. source file {} not exist.", fileOp.getAbsolutePath());
            }
        }
        // Reached when the source is missing, is neither a file nor a directory, or the target
        // blocks the move.
        return false;
    }

    /**
     * 文件复制
     *
     * @param fileOp   文件
     * @param targetTo 输出文件
     */
    public static boolean copyTo(File fileOp, File targetTo) {
        if (!fileOp.exists() || !fileOp.isFile()) {
            return false;
        }
        // With override true, an existing writable target is reused and emptied; otherwise a name
        // such as target(1) is chosen. So the copy may land under a different name than targetTo,
        // and the caller is not told.
        targetTo = makeSureFileExist(targetTo.getAbsolutePath(), true);
        if (targetTo != null) {
            try (RandomAccessFile sf = new RandomAccessFile(fileOp, "r");
                 RandomAccessFile tf = new RandomAccessFile(targetTo, "rw")) {
                long sourceSize = sf.length();
                // Sets the target length to the source size before any bytes are written.
                tf.setLength(sourceSize);
                FileChannel sfChannel = sf.getChannel().position(0L);
                FileChannel tfChannel = tf.getChannel().position(0L);
                // continue from where the previous partial transfer stopped
                for (long remains = sourceSize, bytesWrite; (bytesWrite = sfChannel.transferTo(sourceSize - remains, remains, tfChannel)) > 0L; ) {
                    // transferTo may move fewer bytes than asked, so the next position is
                    // sourceSize - remains. For a 10 MB source, a first call writing 8 MB leaves 2
                    // MB to copy from offset 8 MB; at remains 0 the call returns 0 and the loop
                    // ends.
                    remains -= bytesWrite;
                }
                return true;
            } catch (IOException e) {
                log.error("Error copy file " + fileOp.getAbsolutePath() + " to " + targetTo.getAbsolutePath(), e);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * 删除文件
     *
     * @param file 文件
     */
    public static void delete(File file) {
        // Depth-first, so a directory is emptied before it is deleted itself. A failed delete is
        // logged and left to deleteOnExit, and the method still returns normally.
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    delete(f);
                }
            }
        }
        boolean ok = file.delete();
        if (!ok) {
            log.warn("Unable to delete file: {}.", file);
            file.deleteOnExit();
        }
    }

    /**
     * 判断文件夹是否为空，子文件夹递归判断
     *
     * @param fileOp 文件
     */
    public static boolean dirIsEmpty(File fileOp) {
        // A directory holding only empty directories, at any depth, counts as empty; any regular
        // file makes it false. A non-directory or missing path gives false, and a listing that
        // returns null is treated as empty.
        if (fileOp.isDirectory()) {
            File[] files = fileOp.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!dirIsEmpty(file)) {
                        return false;
                    }
                }
            }
            return true;
        }
        // not a directory
        return false;
    }

    /**
     * parents[0] is the first path segment, and the remaining parents plus fileName follow it. For
     * example, ("a.txt", "data", "x") gives data/x/a.txt. With null or no parents, fileName is
     * used alone.
     */
    private static File ofFile(String fileName, String... parents) {
        File file;
        if (parents != null && parents.length > 0) {
            String[] subs = new String[parents.length];
            System.arraycopy(parents, 1, subs, 0, parents.length - 1);
            subs[parents.length - 1] = fileName;
            file = Paths.get(parents[0], subs).toFile();
        } else {
            file = new File(fileName);
        }
        return file;
    }

    /**
     * Creates only the parent directories, not the file itself; if that fails, the error is logged
     * and the File is still returned.
     */
    public static File createFile(String fileName, String... parents) {
        File file = ofFile(fileName, parents);
        File parent = file.getAbsoluteFile().getParentFile();
        if (!parent.exists() && !parent.mkdirs()) {
            log.error("Unable to create file dir: " + parent.getAbsolutePath());
        }
        return file;
    }

    /**
     * 获取或创建用户数据目录
     *
     * @param fileName 文件名
     * @return 文件
     */
    public static File createUserFile(String fileName) {
        // fileName may hold subfolders; the parent of the combined path is created, not just the
        // user directory.
        String userPath = getUserDataPath();
        String filePath = userPath + File.separator + fileName;
        File parent = new File(filePath).getParentFile();
        if (!parent.exists() && !parent.mkdirs()) {
            log.error("Unable to create user data dir: " + userPath);
        }
        return new File(filePath);
    }

    public static File createCurrentTempFile(String fileName) {
        return createCurrentFile(fileName, TEMP_DIR);
    }

    public static File createCurrentFile(String fileName, String... parentPathNames) {
        // Each parent name is appended as a segment under the working directory, so
        // createCurrentTempFile("x.bin") yields <cwd>/temp/x.bin. The directories are created; the
        // file is not.
        StringBuilder filePath = new StringBuilder(getCurrentPath());
        if (parentPathNames != null) {
            for (String name : parentPathNames) {
                filePath.append(File.separator).append(name);
            }
        }
        File parent = new File(filePath.toString());
        if (!parent.exists() && !parent.mkdirs()) {
            log.error("Unable to create current local data dir: " + filePath);
        }
        filePath.append(File.separator).append(fileName);
        return new File(filePath.toString());
    }

    /**
     * 当前路径
     *
     * @return 当前路径
     */
    public static String getCurrentPath() {
        return CURRENT_PATH;
    }

    /**
     * 获取用户的所在目录
     *
     * @return 用户目录地址
     */
    public static String getUserDataPath() {
        // On Windows it uses APPDATA, and elsewhere the user.home property, with the app directory
        // appended, and caches the result. If that value is blank, it returns a default on the
        // working directory's drive or under /tmp without caching it, so the next call tries
        // again.
        if (USER_PATH == null || USER_PATH.isEmpty()) {
            final String os = System.getProperty("os.name", "Windows").toLowerCase();
            final String appDir = CurrentSession.getAppDir();
            String path;
            String def;
            if (os.contains("windows")) {
                path = System.getenv("APPDATA");
                String diskNo = CURRENT_PATH.substring(0, CURRENT_PATH.indexOf(":"));
                def = diskNo + ":" + File.separator + appDir;
            } else {
                path = System.getProperty("user.home");
                def = "/tmp/" + appDir;
            }
            if (!StringUtils.hasText(path)) {
                log.warn("Failed to read user directory, use default: {}", def);
                return def;
            }
            path += File.separator + appDir;
            USER_PATH = path;
        }
        return USER_PATH;
    }

    /**
     * Matches names ending in a bracketed number: "report(3)" gives base "report" and index 3.
     */
    private static final Pattern NAME_DUP_PATTERN = Pattern.compile("^(.+)\\((\\d+)\\)$");

    /**
     * 生成不重复文件夹
     *
     * @param localPath 文件夹
     * @param override  是否覆盖文件
     * @return 不重复的文件路径
     * @throws IllegalStateException 无法打开文件
     */
    public static File makeSureFileExist(String localPath, boolean override) {
        // Splits the name at its last dot and strips any existing (n) counter, then counts up from
        // it until a free name is found. For example, with "report(3).pdf" taken and override
        // false, the result is "report(4).pdf". A blank path returns null.
        if (StringUtils.hasText(localPath)) {
            File target = new File(localPath).getAbsoluteFile();
            int duplicateIndex = 0;
            String suffix = "";
            String originName = target.getName();
            String parentPath = target.getParent();
            // With no dot the suffix stays empty. With a leading dot, as in ".env", the base is
            // empty and the next candidate is "(1).env".
            int suffixSp = originName.lastIndexOf(".");
            if (suffixSp > -1) {
                suffix = originName.substring(suffixSp);
                originName = originName.substring(0, suffixSp);
            }
            if (!target.getParentFile().exists()) {
                boolean mkdirs = target.getParentFile().mkdirs();
                if (!mkdirs) {
                    log.error("Error create file path: {}, write access not allow.", target.getParentFile().toString());
                }
            }
            Matcher matcher = NAME_DUP_PATTERN.matcher(originName);
            if (matcher.find()) {
                originName = matcher.group(1);
                duplicateIndex = Integer.parseInt(matcher.group(2));
            }
            while (target.exists()) {
                // With override, an existing file is reused only if it is writable; otherwise a
                // numbered name is tried next.
                if (override) {
                    long length = target.length();
                    boolean canWrite = target.canWrite();
                    if (canWrite) {
                        break;
                    } else {
                        log.warn("File {} cannot certain used. size={}, writeNotAllow", target.getAbsolutePath(), length);
                    }
                }
                target = new File(parentPath + File.separator + originName + "(" + (++duplicateIndex) + ")" + suffix);
            }
            // create new file
            try (RandomAccessFile r = new RandomAccessFile(target, "rw")) {
                r.setLength(0);
            } catch (IOException e) {
                throw new IllegalStateException("unable to create file: " + target, e);
            }
            return target;
        }
        return null;
    }

    /**
     * 读取文件返回文本信息
     *
     * @param file 文件
     * @return 文本
     * @throws IllegalStateException 无法读取文本
     */
    public static String getText(File file) {
        // Reads the whole file into memory and decodes it as UTF-8. It returns null for a null,
        // missing or non-regular file, and wraps read errors in IllegalStateException.
        if (file != null && file.isFile()) {
            try (InputStream stream = new FileInputStream(file);
                 ByteArrayOutputStream content = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                int l;
                while ((l = stream.read(buffer)) > 0) {
                    content.write(buffer, 0, l);
                }
                return content.toString("UTF-8");
            } catch (IOException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        } else {
            return null;
        }
    }

}
