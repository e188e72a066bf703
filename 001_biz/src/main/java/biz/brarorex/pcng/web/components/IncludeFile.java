/*
 * Tapestry component that writes a file's contents, read as UTF-8, into the page output without
 * escaping; nothing is written on rewind or when no file is set.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.util.ApplicationException;

import com.google.common.base.Charsets;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.tapestry.AbstractComponent;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;

public abstract class IncludeFile extends AbstractComponent {

  private static final int BUFFER_SIZE = 10 * 1024;

  public abstract File getFile();

  protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {

    if (cycle.isRewinding()) {
      return; // Nothing to contribute in rewind pass
    }

    File file = getFile();

    if (file == null) {
      return; // no file to include
    }

    try (Reader reader = new InputStreamReader(new FileInputStream(file), Charsets.UTF_8)) {

      char[] buf = new char[BUFFER_SIZE];
      int nb;

      // read returns -1 only at end of input, so each chunk of up to 10 KB is written as read; an
      // IOException closes the reader and is rethrown as ApplicationException.
      while ((nb = reader.read(buf)) >= 0) {
        writer.printRaw(buf, 0, nb);
      }

    } catch (IOException e) {
      throw new ApplicationException("IO Error in IncludeFile: " + e.getMessage(), e);
    }
  }
}
