// Stand-in for the device platform's net.xoaframework.idreader.event.IdReaderEvent, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.idreader.event;

public class IdReaderEvent {
    public static final IdReaderEvent IdReaderEventType = new IdReaderEvent();
    public static final IdReaderEvent IdReaderDataType = new IdReaderEvent();
    public static final IdReaderEvent IdReaderDataReceiveEv = new IdReaderEvent();
    public static final IdReaderEvent String = new IdReaderEvent();
    public static final IdReaderEvent ByteArray = new IdReaderEvent();

    public static class IdReaderDataType {
    }
}
