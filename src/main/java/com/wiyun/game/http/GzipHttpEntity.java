/*
 * Wraps an HTTP entity so its body is read through gzip decompression; each getContent call opens
 * a new GZIPInputStream over the wrapped stream.
 */
package com.wiyun.game.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

public final class GzipHttpEntity extends HttpEntityWrapper {
  public GzipHttpEntity(HttpEntity wrapped) {
    super(wrapped);
  }

  @Override
  public InputStream getContent() throws IOException {
    return new GZIPInputStream(wrappedEntity.getContent());
  }

  @Override
  public long getContentLength() {
    // The decompressed size is not known in advance, so -1 (unknown) is reported.
    return -1;
  }
}
