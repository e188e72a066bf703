package biz.brarorex.pcng.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A secret kept as the only text of a file, such as the server's shared-secret file or an API key
 * file. The file is read on every getSecret and replaced on every setSecret.
 */
public class SharedSecret
{
    private final File _file;

    public SharedSecret(final File file)
    {
        _file = file;
    }

    /**
     * The file's text with surrounding white space removed.
     */
    public String getSecret() throws IOException
    {
        return Files.readString(_file.toPath(), StandardCharsets.UTF_8).trim();
    }

    public void setSecret(final String secret) throws IOException
    {
        Files.writeString(_file.toPath(), secret, StandardCharsets.UTF_8);
    }
}
