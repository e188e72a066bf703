/*
 * Spring wiring that lazily creates the notice client factory, the fetcher and the Markdown
 * renderer as beans. The fetcher receives the factory bean, so both use the same proxy and TLS
 * setting.
 */
package biz.brarorex.pcng.service.cloudnotice;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.network.NetworkSettings;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement
@Lazy
public class CloudNoticeConfig {

	@Bean
	public CloudNoticeClientFactory cloudNoticeClientFactory(NetworkSettings networkSettings) {
		// Use TLS only
		return new CloudNoticeClientFactory(networkSettings.getProxy(), true);
	}

	@Bean
	public CloudNoticeFetcher cloudNoticeFetcher(CloudNoticeClientFactory clientFactory, ConfigManager configManager) {
		// Because this is false, the fetcher's host check rejects any localhost notice URL taken
		// from the config.
		boolean allowLocalhostEndpoint = false;

		return new CloudNoticeFetcher(clientFactory, configManager, allowLocalhostEndpoint);
	}

	@Bean
	public MarkdownToHtmlRenderer markdownToHtmlRenderer() {
		return new MarkdownToHtmlRenderer();
	}
}
