/*
 * Carries one pending print job between server and client as a flat Hashtable. convertToHashtable
 * writes every field under its prefixed key, and the Hashtable constructor reads them back through
 * the setters. The string setters turn null into "", so the table never receives a null value.
 * Boolean and integer fields are applied only when their key is present, so a round trip through
 * convertToHashtable and the constructor gives back the same values.
 */
package biz.brarorex.pcng.common;

import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * A print job waiting on the client's popup, as the server sends it. Keys carry the "job." prefix,
 * which the web client strips to get the bare field names.
 */
public class ClientPrintJob
{
    /**
     * Every key below is built from this prefix, so changing it renames all eight wire keys at
     * once.
     */
    private static final String FIELD_PREFIX = "job.";
    private static final String FIELD_JOB_ID = FIELD_PREFIX + "id";
    private static final String FIELD_DOCUMENT_NAME = FIELD_PREFIX + "document-name";
    private static final String FIELD_PRINTER_NAME = FIELD_PREFIX + "printer-name";
    private static final String FIELD_SERVER_NAME = FIELD_PREFIX + "server-name";
    private static final String FIELD_PRE_NOTIFICATION = FIELD_PREFIX + "pre-notification";
    private static final String FIELD_FORMATTED_COST = FIELD_PREFIX + "formatted-cost";
    private static final String FIELD_TOTAL_PAGES = FIELD_PREFIX + "total-pages";
    private static final String FIELD_COLOR_PAGES = FIELD_PREFIX + "color-pages";

    private String _jobId = "";
    private String _documentName = "";
    private String _printerName = "";
    private String _serverName = "";
    private boolean _preNotification;
    private String _formattedCost = "";
    /**
     * Defaults to 0 when the table has no total-pages key.
     */
    private int _totalPages;
    /**
     * Negative means not known (unset, or an estimate), which the client shows as the total only.
     */
    private int _colorPages = -1;

    public ClientPrintJob()
    {
    }

    /**
     * Missing keys keep the defaults.
     */
    public ClientPrintJob(final Hashtable<String, Object> data)
    {
        // Each value is cast directly, so a value of another type throws ClassCastException. A
        // missing key gives null, which the setter stores as "".
        setJobId((String) data.get(FIELD_JOB_ID));
        setDocumentName((String) data.get(FIELD_DOCUMENT_NAME));
        setPrinterName((String) data.get(FIELD_PRINTER_NAME));
        setServerName((String) data.get(FIELD_SERVER_NAME));
        setFormattedCost((String) data.get(FIELD_FORMATTED_COST));

        // A missing key leaves pre-notification false.
        Boolean boolVal = (Boolean) data.get(FIELD_PRE_NOTIFICATION);
        if (boolVal != null)
        {
            setPreNotification(boolVal);
        }

        // The value must be an Integer; a Long or a numeric string in the table would throw
        // ClassCastException here.
        Integer intVal = (Integer) data.get(FIELD_TOTAL_PAGES);
        if (intVal != null)
        {
            setTotalPages(intVal);
        }

        // If this key is missing, color pages stays at -1 (unknown).
        intVal = (Integer) data.get(FIELD_COLOR_PAGES);
        if (intVal != null)
        {
            setColorPages(intVal);
        }
    }

    public Hashtable<String, Object> convertToHashtable()
    {
        // A new table is built on each call. All eight keys are always present, because the
        // strings are never null and the primitives are autoboxed.
        Hashtable<String, Object> data = new Hashtable<>();
        data.put(FIELD_JOB_ID, getJobId());
        data.put(FIELD_DOCUMENT_NAME, getDocumentName());
        data.put(FIELD_PRINTER_NAME, getPrinterName());
        data.put(FIELD_SERVER_NAME, getServerName());
        data.put(FIELD_PRE_NOTIFICATION, isPreNotification());
        data.put(FIELD_FORMATTED_COST, getFormattedCost());
        data.put(FIELD_TOTAL_PAGES, getTotalPages());
        // A value of -1 is sent as is, so the receiving constructor keeps "unknown" instead of
        // reading zero color pages.
        data.put(FIELD_COLOR_PAGES, getColorPages());
        return data;
    }

    public String getJobId()
    {
        return _jobId;
    }

    /**
     * Null is stored as "", because a Hashtable cannot hold null values. The other string setters
     * do the same.
     */
    public void setJobId(String jobId)
    {
        _jobId = StringUtils.defaultString(jobId);
    }

    public String getDocumentName()
    {
        return _documentName;
    }

    public void setDocumentName(String documentName)
    {
        _documentName = StringUtils.defaultString(documentName);
    }

    public String getPrinterName()
    {
        return _printerName;
    }

    public void setPrinterName(String printerName)
    {
        _printerName = StringUtils.defaultString(printerName);
    }

    public String getServerName()
    {
        return _serverName;
    }

    public void setServerName(String serverName)
    {
        _serverName = StringUtils.defaultString(serverName);
    }

    public boolean isPreNotification()
    {
        return _preNotification;
    }

    public void setPreNotification(boolean preNotification)
    {
        _preNotification = preNotification;
    }

    public String getFormattedCost()
    {
        return _formattedCost;
    }

    public void setFormattedCost(String formattedCost)
    {
        _formattedCost = StringUtils.defaultString(formattedCost);
    }

    public int getTotalPages()
    {
        return _totalPages;
    }

    public void setTotalPages(int totalPages)
    {
        _totalPages = totalPages;
    }

    public int getColorPages()
    {
        return _colorPages;
    }

    public void setColorPages(int colorPages)
    {
        _colorPages = colorPages;
    }

    @Override
    public String toString()
    {
        // The output is built by reflection, so it lists every field, including any field added
        // later.
        return ReflectionToStringBuilder.reflectionToString(this, ObjectUtils.TO_STRING_STYLE);
    }
}
