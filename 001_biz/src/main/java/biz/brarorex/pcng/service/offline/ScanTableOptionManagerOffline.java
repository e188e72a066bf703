package biz.brarorex.pcng.service.offline;

import biz.brarorex.pcng.service.ScanTableOptionManager;

import com.papercut.server.lang.scan.template.Field;
import com.papercut.server.lang.scan.template.TableOptionRow;
import com.papercut.server.lang.service.ServiceException;

import java.util.List;

import org.springframework.context.annotation.Profile;

/**
 * Offline counterpart of {@link ScanTableOptionManager}.
 */
@Profile("siteServer")
public class ScanTableOptionManagerOffline implements ScanTableOptionManager
{
    /**
     * Not supported offline.
     *
     * {@inheritDoc}
     */
    @Override
    public List<TableOptionRow> getRows(String source, String data, String filter)
    {
        // Throws for any input, so no rows are ever returned offline.
        throw new ServiceException("Not supported in offline mode");
    }

    /**
     * Not supported offline.
     *
     * {@inheritDoc}
     */
    @Override
    public List<Field> processFieldsForTemplate(List<Field> templates)
    {
        // Throws for any input. Templates are not processed offline.
        throw new ServiceException("Not supported in offline mode");
    }
}
