/*
 * Describes one local file to register for cloud upload. It records the file's name, its size, the
 * cloud directory derived from its local location, and an outUid drawn from a counter that all
 * instances share. of builds it in one step. target holds the local File and is transient, so Java
 * serialization skips it.
 */
package com.obdania.fontaine.service.entity;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

public class SampleCloudFile {
    /**
     * Atomic and shared, so concurrent calls to of each get a distinct number, counting up from 0
     * for each run of the program.
     */
    private static final AtomicInteger fileOutIdAdder = new AtomicInteger(0);
    private String name;
    private String path;
    private Long size;
    private String outUid;
    /**
     * 用来存储实际要上传到云端的文件
     */
    private transient File target;

    public static SampleCloudFile of(File localFile, String localParentDir, String cloudRootDir) {
        // path holds the cloud directory, not the file name, which is kept separately in name.
        // size comes from File.length, which is 0 for a missing file.
        return new SampleCloudFile()
                .setTarget(localFile)
                .setSize(localFile.length())
                .setName(localFile.getName())
                .setPath(getRelativePath(localFile.getPath(), localParentDir, cloudRootDir))
                .setOutUid(String.valueOf(fileOutIdAdder.getAndIncrement()));
    }

    public String getName() {
        return name;
    }

    public SampleCloudFile setName(String name) {
        this.name = name;
        return this;
    }

    public String getPath() {
        return path;
    }

    public SampleCloudFile setPath(String path) {
        this.path = path;
        return this;
    }

    public Long getSize() {
        return size;
    }

    public SampleCloudFile setSize(Long size) {
        this.size = size;
        return this;
    }

    public File getTarget() {
        return target;
    }

    public SampleCloudFile setTarget(File target) {
        this.target = target;
        return this;
    }

    public String getOutUid() {
        return outUid;
    }

    public SampleCloudFile setOutUid(String outUid) {
        this.outUid = outUid;
        return this;
    }

    /**
     * 相对第一个参数，获取相对第二个参数，并加上第三个参数作为云端的路径
     */
    private static String getRelativePath(String target, String root, String finalRoot) {
        Path rootPath = Paths.get(root);
        Path targetPath = Paths.get(target);
        Path rootDir = Paths.get(finalRoot);
        Path path;
        if (targetPath.equals(rootPath)) {
            path = rootDir;
        } else {
            // The file's own directory is made relative to the local root and placed under the
            // cloud root. For example, target /home/u/data/sub/a.txt with root /home/u/data and
            // cloud root /proj gives /proj/sub, and a file sitting directly in the root gives
            // /proj.
            targetPath = targetPath.getParent();
            path = rootDir.resolve(rootPath.relativize(targetPath));
        }
        // Backslashes become forward slashes, so a Windows result such as proj\sub comes out as
        // proj/sub.
        return path.toString().replace("\\", "/");
    }
}
