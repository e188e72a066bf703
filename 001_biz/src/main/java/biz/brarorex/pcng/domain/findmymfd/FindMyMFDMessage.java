/*
 * Wraps one or more DeviceInfoModel objects in a message whose messages list holds one event per
 * device, each exposing its device under a data field. The constructors are private, so the two
 * static factories are the only entry points. One factory builds a single-element list from one
 * device, and the other maps each device of a list in order.
 */
package biz.brarorex.pcng.domain.findmymfd;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.base.MoreObjects;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class FindMyMFDMessage
{
    private final List<FindMyMFDEventModel> messages;
    
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    private static class FindMyMFDEventModel
    {
        /**
         * The device is written by DeviceInfoModelSerializer instead of through Jackson's default
         * field-based handling of DeviceInfoModel.
         */
        @JsonSerialize(using= DeviceInfoModelSerializer.class)
        private final DeviceInfoModel data;
        
        private FindMyMFDEventModel(DeviceInfoModel data)
        {
            this.data = data;
        }
        
        @Override
        public String toString()
        {
            return MoreObjects.toStringHelper(this)
                    .add("data", data)
                    .toString();
        }
    }
    
    private FindMyMFDMessage(final DeviceInfoModel deviceInfoModel)
    {
        // Collections.singletonList yields an immutable one-element list.
        this.messages = Collections.singletonList(new FindMyMFDEventModel(deviceInfoModel));
    }
    
    private FindMyMFDMessage(final List<DeviceInfoModel> deviceInfoModels)
    {
        // Keeps input order. An empty list gives an empty messages list, and a null list fails
        // with NullPointerException.
        this.messages = deviceInfoModels.stream().map(FindMyMFDEventModel::new).collect(Collectors.toList());
    }
    
    public static FindMyMFDMessage createFindMyMfdMessage(final DeviceInfoModel deviceInfoModel)
    {
        return new FindMyMFDMessage(deviceInfoModel);
    }
    
    public static FindMyMFDMessage createFindMyMfdMessage(final List<DeviceInfoModel> deviceInfoModels)
    {
        return new FindMyMFDMessage(deviceInfoModels);
    }
    
    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
            .add("messages", messages)
            .toString();
    }
}
