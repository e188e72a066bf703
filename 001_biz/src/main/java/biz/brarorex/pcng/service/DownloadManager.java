/*
 * Fetches several URIs asynchronously, given accepted types and request headers. It then passes
 * the callback a map from each URI to a future of its downloaded file.
 */
package biz.brarorex.pcng.service;

import java.io.File;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.function.Consumer;

public interface DownloadManager
{
  public abstract void downloadAsync(Collection<URI> uris, List<String> acceptedTypes, Map<String, String> headers, Consumer<Map<URI, Future<File>>> onComplete);
}
