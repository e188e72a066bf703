package biz.brarorex.pcng.persistence.tools.liquibase;

import java.net.URL;

import liquibase.resource.FileSystemResourceAccessor;

/**
 * Thin derivation of {@link FileSystemResourceAccessor} to ignore "versioned" JAR resources.
 */
public class FileSystemResourceAccessorForPCLiquibase extends FileSystemResourceAccessor {

    @Override
    protected void addRootPath(URL path) {
        // exclude multi-release jar paths
        if (!path.toString().contains("!/META-INF/versions")) {
            super.addRootPath(path);
        }
    }
}
