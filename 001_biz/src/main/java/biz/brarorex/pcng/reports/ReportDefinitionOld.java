/*
 * Holds the parts of one report definition: an ID, a Jasper template name, parameter definitions,
 * a DataProvider, default ReportParams, a CSV converter and a central-reports flag. The
 * parameters, provider and default params can be swapped after construction, and the provider and
 * params setters return this so they can be chained.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * Contains basic information about a report type, including its name and the list
 * of its parameters.
 */
public class ReportDefinitionOld implements ReportDefinition {

  private final ReportID _reportID;

  private final String _jasperTemplateName;

  /**
   * The getter returns the stored array itself, so changes made to it through the caller affect
   * this definition.
   */
  private ParamDefinition[] _paramDefinitions;

  private DataProvider _dataProvider;

  private ReportParams _defaultReportParams;

  private final CSVDataConverter _csvDataConverter;

  /**
   * Fixed at construction; nothing here checks that the provider overrides combineData.
   */
  private final boolean _centralReportsCapable;

  public ReportDefinitionOld(ReportID reportID,
                             String templateName,
                             ParamDefinition[] params,
                             DataProvider dataProvider,
                             ReportParams reportParams,
                             CSVDataConverter csvDataConverter,
                             boolean centralReportsCapable) {
    _reportID = reportID;
    _jasperTemplateName = templateName;
    _paramDefinitions = params;
    _dataProvider = dataProvider;
    _defaultReportParams = reportParams;
    _csvDataConverter = csvDataConverter;
    _centralReportsCapable = centralReportsCapable;
  }


  /**
   * The title comes from ReportUtils, looked up by report ID and locale, not from the template.
   */
  public String getDefaultTitle(Locale locale) {
    return ReportUtils.getDefaultReportTitle(getReportID(), locale);
  }

  public ParamDefinition[] getParamDefinitions() {
    return _paramDefinitions;
  }

  public void setParamDefinitions(ParamDefinition[] params) {
    _paramDefinitions = params;
  }

  public ReportID getReportID() {
    return _reportID;
  }

  public String getJasperTemplateName() {
    return _jasperTemplateName;
  }

  public DataProvider getDataProvider() {
    return _dataProvider;
  }

  public ReportDefinitionOld setDataProvider(DataProvider dataProvider) {
    _dataProvider = dataProvider;
    return this;
  }

  public ReportParams getDefaultReportParams() {
    return _defaultReportParams;
  }

  public ReportDefinitionOld setReportParams(ReportParams reportParams) {
    _defaultReportParams = reportParams;
    return this;
  }
  
  public CSVDataConverter getCsvDataConverter() {
    return _csvDataConverter;
  }

  /**
   * No subreports are included; the empty map returned is immutable.
   */
  public Map<String, String> getSubreportsToInclude() {
    return Collections.emptyMap();
  }

  public boolean isCentralReportsCapable() {
    return _centralReportsCapable;
  }

  /**
   * @see java.lang.Object#toString()
   */
  public String toString() {
    // Prints only the id, template and parameters, and needs a non-null report ID.
    return ObjectUtils.createToStringBuilder(this).
      append("id", _reportID.getName()).
      append("template", _jasperTemplateName).
      append("params", Arrays.toString(_paramDefinitions)).toString();
  }
}
