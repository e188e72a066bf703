// Stand-in for the device platform's net.xoaframework.idreader.event.IdReaderEvent, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.idreader.event;

public class IdReaderEvent {
    public enum IdReaderEventType {
        IdReaderDataReceiveEv
    }

    public enum IdReaderDataType {
        String, ByteArray
    }
}
