/*
 * Site-server side of the table option service: calls go to the primary's "/primary/table-option"
 * resource, and Jackson decodes the JSON replies into typed lists. getRows sends source, data and
 * filter as separate form parameters, while processFieldsForTemplate sends the whole field list as
 * one JSON "args" parameter. Each reply is parsed by its own protected method, which tests can
 * call directly.
 */
package biz.brarorex.pcng.service.proxy;

import biz.brarorex.pcng.domain.DomainMarshaller;
import biz.brarorex.pcng.service.ScanTableOptionManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.papercut.server.lang.scan.template.Field;
import com.papercut.server.lang.scan.template.TableOptionRow;
import com.papercut.server.lang.service.ServiceException;

import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;

import java.util.List;

import org.springframework.context.annotation.Profile;

/**
 * Site server version of {@link ScanTableOptionManager} 
 */
@Profile("siteServer")
public class ScanTableOptionManagerProxy extends ProxyBase implements ScanTableOptionManager {
  
  public ScanTableOptionManagerProxy() {
    super("/primary/table-option");
  }

  @Override
  public List<TableOptionRow> getRows(String source, String data, String filter) {
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("source", source);
    params.putSingle("data", data);
    params.putSingle("filter", filter);

    // The body is read as raw JSON text and parsed locally, not by the client.
    String response = post("getRows", params, String.class);
    
    return processRowsFromResource(response);
  }

  @VisibleForTesting
  protected List<TableOptionRow> processRowsFromResource(String getRowsResultJson) {
    // The anonymous TypeReference keeps the generic element type, so Jackson builds TableOptionRow
    // objects rather than plain maps.
    TypeReference<List<TableOptionRow>> ref = new TypeReference<List<TableOptionRow>>() {};
    // A new ObjectMapper with default settings is made on each call.
    ObjectMapper om = new ObjectMapper();
    try {
      return om.readValue(getRowsResultJson, ref);
    } catch (JsonProcessingException e) {
      // A parse failure becomes a ServiceException whose message contains the Jackson exception's
      // text; it is not attached as the cause.
      throw new ServiceException("Unable to unmarshal TableOptionRow list for site server: " + e);
    }
  }

  @Override
  public List<Field> processFieldsForTemplate(List<Field> templates) {
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    // The fields are turned into JSON before sending, and the reply comes back as a JSON list of
    // fields.
    String args = DomainMarshaller.marshalAsJson(templates);
    params.putSingle("args", args);
    
    // The remote method name differs from this method's name.
    String response = post("getTableOptionForTemplate", params, String.class);
    return processFieldsFromResource(response);
  }

  @VisibleForTesting
  protected List<Field> processFieldsFromResource(String processedFieldsJson) {
    TypeReference<List<Field>> ref = new TypeReference<List<Field>>() {};
    ObjectMapper om = new ObjectMapper();
    try {
      return om.readValue(processedFieldsJson, ref);
    } catch (JsonProcessingException e) {
      throw new ServiceException("Unable to unmarshal Field list for site server: " + e);
    }
  }
  
}
