package biz.brarorex.pcng.service.scan;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * A storage provider that scans can be delivered to, as listed by the scan cloud service (or made
 * locally for a scan-to-binary tool). Unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudStorageProvider {

	/**
	 * Ids of the providers that take a metadata file beside the scanned document, and whose users'
	 * stored authorisations are removed together.
	 */
	public static final Set<String> SUPPORTED_META_FILES = ImmutableSet.of("onedrive", "sharepoint");

	private final String id;
	private final String name;
	private final String description;
	private final String storagePath;
	private final String iconUrl;

	@JsonCreator
	public CloudStorageProvider(@JsonProperty("id") String id,
			@JsonProperty("name") String name,
			@JsonProperty("description") String description,
			@JsonProperty("storagePath") String storagePath,
			@JsonProperty("iconUrl") String iconUrl) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.storagePath = storagePath;
		this.iconUrl = iconUrl;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getStoragePath() {
		return storagePath;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	@Override
	public String toString() {
		return "CloudStorageProvider(id=" + id + ", name=" + name + ")";
	}
}
