// Stand-in for the device platform's net.xoaframework.idreader.IdReaderManager, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.idreader;

public interface IdReaderManager {
    void setUseDefaultHIDCardReader(boolean use);

    void setUseRawKeyCodes(boolean use);
}
