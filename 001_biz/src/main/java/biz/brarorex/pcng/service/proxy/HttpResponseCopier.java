/*
 * Copies an OkHttp response onto a servlet response: status first, then every header with multiple
 * values joined by commas, then the body bytes. The try-with-resources closes the OkHttp response
 * afterwards, releasing it even when copying throws.
 */
package biz.brarorex.pcng.service.proxy;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class HttpResponseCopier {

  private static final Logger logger = LoggerFactory.getLogger(HttpResponseCopier.class);

  public void copy(Response proxyResponse, HttpServletResponse response) throws IOException {
    try (Response r = proxyResponse) {
      if (logger.isDebugEnabled()) {
        logger.debug("Proxy response {}, Code: {}, Headers:\n{}",
          proxyResponse.request().url(),
          proxyResponse.code(),
          proxyResponse.headers());
      }
      // Status and headers are set before any body bytes are written, because they must be in
      // place before the servlet response is committed.
      response.setStatus(proxyResponse.code());
      proxyResponse.headers().toMultimap().forEach((header, value) -> response.addHeader(header, String.join(",", value)));
      ResponseBody body = proxyResponse.body();
      if (body != null) IOUtils.copy(body.byteStream(), response.getOutputStream());
    }
  }
}
