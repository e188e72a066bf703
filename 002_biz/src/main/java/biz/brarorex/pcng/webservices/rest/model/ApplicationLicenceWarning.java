/*
 * Immutable licence warning made of a required message, an optional link with text and url, and an
 * optional isSupport flag, each assembled through a nested builder. The outer builder's build
 * passes the builder itself to the constructor, which copies its fields. A missing message, link
 * text or link url makes Preconditions.checkNotNull throw NullPointerException at build time
 * rather than later.
 */
package biz.brarorex.pcng.webservices.rest.model;

import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

public class ApplicationLicenceWarning {

  private final String message;

  @Nullable
  final Link link;

  @Nullable
  final Boolean isSupport;

  /**
   * Fields are copied out of the builder, so changing the builder after build does not affect this
   * warning.
   */
  public ApplicationLicenceWarning(final Builder builder) {
    this.message = Preconditions.checkNotNull(builder.message);
    this.link = builder.link;
    this.isSupport = builder.isSupport;
  }

  public String getMessage() {
    return message;
  }

  @Nullable
  public Boolean getisSupport() {
    return isSupport;
  }

  @Nullable
  public Link getLink() {
    return link;
  }

  public static class Link {

    private final String text;
    private final String url;

    /**
     * Private, so a Link can only be created through Link.Builder.build.
     */
    private Link (final String text, final String url) {
      this.text = Preconditions.checkNotNull(text);
      this.url = Preconditions.checkNotNull(url);
    }

    public String getText() {
      return text;
    }

    public String getUrl() {
      return url;
    }

    public static Builder builder() {
      return new Builder();
    }

    public static class Builder {

      private String text;
      private String url;

      public Builder text(String text) {
        this.text = text;
        return this;
      }

      public Builder url(String url) {
        this.url = url;
        return this;
      }

      public Link build() {
        return new Link(text, url);
      }
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {

    private String message;
    @Nullable
    private Link link;
    @Nullable
    private Boolean isSupport;

    public Builder message(String message) {
      this.message = message;
      return this;
    }

    public Builder link(@Nullable Link link) {
      this.link = link;
      return this;
    }

    public Builder isSupport(@Nullable Boolean isSupport) {
      this.isSupport = isSupport;
      return this;
    }

    public ApplicationLicenceWarning build() {
      return new ApplicationLicenceWarning(this);
    }
  }
}
