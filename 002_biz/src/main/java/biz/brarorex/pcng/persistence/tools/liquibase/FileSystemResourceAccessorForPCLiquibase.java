package biz.brarorex.pcng.persistence.tools.liquibase;

import java.io.File;

import liquibase.resource.FileSystemResourceAccessor;

/**
 * Thin derivation of {@link FileSystemResourceAccessor} for a changelog list file at
 * "&lt;base&gt;/changelogs/db.changelog-list.yaml": paths relative to the base directory (e.g.
 * "changelogs/db.changelog-40.yaml") and absolute paths are both found.
 */
public class FileSystemResourceAccessorForPCLiquibase extends FileSystemResourceAccessor {

    public FileSystemResourceAccessorForPCLiquibase(File changeLog) {
        super(changeLog.getAbsoluteFile().getParentFile().getParentFile(),
                changeLog.getAbsoluteFile().toPath().getRoot().toFile());
    }
}
