/*
 * Resolves table-option rows and fields through TableOptionFactory. getRows builds a template from
 * a source name, refuses sources that site servers can serve themselves, and asks the resulting
 * TableOption for the rows matching a filter; processFieldsForTemplate turns CSV-sourced templates
 * into populated fields.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.service.ScanTableOptionManager;
import biz.brarorex.pcng.service.scan.TableOption;
import biz.brarorex.pcng.service.scan.TableOptionFactory;
import biz.brarorex.pcng.service.scan.configuration.ScanActionFieldFormatter;

import com.papercut.server.lang.scan.template.Field;
import com.papercut.server.lang.scan.template.TableOptionField;
import com.papercut.server.lang.scan.template.TableOptionRow;
import com.papercut.server.lang.scan.template.TableOptionSource;
import com.papercut.server.lang.scan.template.TableOptionTemplate;
import com.papercut.server.lang.service.ServiceException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScanTableOptionManagerImpl implements ScanTableOptionManager {

  private static final Logger logger = LoggerFactory.getLogger(ScanTableOptionManagerImpl.class);

  private final TableOptionFactory tableOptionFactory;

  @Autowired
  public ScanTableOptionManagerImpl(final TableOptionFactory tableOptionFactory) {
    this.tableOptionFactory = tableOptionFactory;
  }

  @Override
  public List<TableOptionRow> getRows(final String source, final String data, final String filter) {

    // The site-server check runs on a template that carries only the source; the data is attached
    // afterwards.
    TableOptionTemplate template = new TableOptionTemplate(TableOptionSource.getEnum(source));

    //this method is proxying to something unavailable on the site server so it is never expected that these types be encountered
    if (ScanTableOptionManager.isTemplateSiteServerFriendly(template))
      throw new ServiceException("Get table option rows via proxy should only apply to types unavailable on site servers.");

    template.setData(data);

    TableOption tableOption = tableOptionFactory.get(template);
    // Filtering is left entirely to the TableOption chosen by the factory.
    return tableOption.getRows(filter);
  }

  @Override
  public List<Field> processFieldsForTemplate(final List<Field> templates) {
    List<Field> processedFields = new ArrayList<>();
    // Every element is cast to TableOptionTemplate, so a list holding any other Field type fails
    // with ClassCastException.
    for (Field template : templates) {
      String source = ((TableOptionTemplate) template).getSource();
      // Only CSV sources are processed; other templates are logged and dropped, so the result can
      // be shorter than the input, and an empty input gives an empty list.
      if (TableOptionSource.CSV.getName().equals(source)) {
        TableOption tableOption = tableOptionFactory.get((TableOptionTemplate) template);
        TableOptionField toAdd = ScanActionFieldFormatter.processTableOption((TableOptionTemplate) template, tableOption);
        processedFields.add(toAdd);
      } else
        logger.warn("Unexpected TableOptionTemplate source type: {}. Not processed.", source);
    }
    return processedFields;
  }
}
