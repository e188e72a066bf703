package biz.brarorex.pcng.common.client.dialogrequest;

import biz.brarorex.pcng.common.ClientPrintJob;

import java.util.Hashtable;
import java.util.Vector;

import javax.annotation.Nullable;

/**
 * A dialog request together with the print job it is about. On the wire it is a two-element
 * Vector: the request's table, then the job's table.
 */
public class ClientDialogRequestWithJobInfo
{
    @Nullable
    private final ClientDialogRequest _request;
    private final ClientPrintJob _job;

    public ClientDialogRequestWithJobInfo(final ClientDialogRequest request, final ClientPrintJob job)
    {
        _request = request;
        _job = job;
    }

    /**
     * The request is null when its type is unknown to this side.
     */
    @SuppressWarnings("unchecked")
    public ClientDialogRequestWithJobInfo(final Vector<Object> data)
    {
        _request = ClientDialogRequest.createFromHashtable((Hashtable<String, Object>) data.get(0));
        _job = new ClientPrintJob((Hashtable<String, Object>) data.get(1));
    }

    public Vector<Hashtable<String, Object>> saveToVector()
    {
        Vector<Hashtable<String, Object>> v = new Vector<>(2);
        v.add(_request.saveToHashtable());
        v.add(_job.convertToHashtable());
        return v;
    }

    @Nullable
    public ClientDialogRequest getRequest()
    {
        return _request;
    }

    public ClientPrintJob getJob()
    {
        return _job;
    }
}
