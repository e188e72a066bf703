/*
 * Holds an immutable licence warning made of a required message, an optional link and an optional
 * support flag. Callers set values on a mutable Builder and call build, which passes the builder
 * to the constructor. The constructor copies the builder's fields and throws NullPointerException
 * if no message was set. Link is built the same way through its own Builder.
 */
package biz.brarorex.pcng.webservices.rest.model;

import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

public class ApplicationLicenceWarning {

  private final String message;

  public static class Link {
    private final String text;
    private final String url;

    /**
     * Private, so a Link comes only from its Builder; build throws NullPointerException if text or
     * url was never set.
     */
    private Link(String text, String url) {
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

  @Nullable
  final Link link;

  @Nullable
  final Boolean isSupport;

  /**
   * Reads the builder once, so later setter calls on that builder do not change this warning.
   */
  public ApplicationLicenceWarning(Builder builder) {
    message = Preconditions.checkNotNull(builder.message);
    link = builder.link;
    isSupport = builder.isSupport;
  }

  public String getMessage() {
    return message;
  }

  @Nullable
  public Link getLink() {
    return link;
  }

  /**
   * Null means the flag was never set, which is different from false.
   */
  @Nullable
  public Boolean getisSupport() {
    return isSupport;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    /**
     * Has no default, so build fails unless message was called with a non-null value.
     */
    private String message;
    @Nullable private Link link;
    @Nullable private Boolean isSupport;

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
