/*
 * Holds the export settings for one job type, which IronbarkExporterTask reads: the file suffix,
 * the subfolder under the event root, the JSON root name and the Jackson view class.
 */
package biz.brarorex.pcng.service.ironbark;

import biz.brarorex.pcng.domain.ironbark.IronbarkModelType;

public class IronbarkConstant {
    String suffix;
    String eventFolder;
    String rootName;
    Class<? extends IronbarkModelType.BaseJob> ironbarkModelType;

    IronbarkConstant(String suffix, String eventFolder, String rootName, Class<? extends IronbarkModelType.BaseJob> ironbarkModelType) {
        this.suffix = suffix;
        this.eventFolder = eventFolder;
        this.rootName = rootName;
        this.ironbarkModelType = ironbarkModelType;
    }
}
