/*
 * Attaches a log4j appender to an appender holder when the resource is obtained, and detaches and
 * closes it when released. Subclasses supply the appender and may add their own cleanup.
 */
package biz.brarorex.samsung.util;

import org.apache.log4j.Appender;
import org.apache.log4j.spi.AppenderAttachable;

public abstract class LogAppenderResource extends Resource<Appender> {

    final AppenderAttachable _appenderAttachable;

    public LogAppenderResource(AppenderAttachable appenderAttachable, String name) {
        super(name);
        _appenderAttachable = appenderAttachable;
    }

    @Override
    protected Appender obtainImpl() throws Exception {
        Appender appender = obtainAppender();
        _appenderAttachable.addAppender(appender);
        return appender;
    }

    /**
     * Subclasses build the appender here. obtainImpl attaches the result before returning it.
     */
    protected abstract <Ex extends Exception> Appender obtainAppender() throws Ex;

    protected void releaseAppender() {
    }

    /**
     * releaseAppender runs first, so subclass cleanup happens while the appender is still
     * attached. Only then is the stored appender removed and closed.
     */
    @Override
    public final void releaseImpl() {
        releaseAppender();
        _appenderAttachable.removeAppender(_value);
        _value.close();
    }

}
