/*
 * Tests how ExtDeviceHandler runs a device's configuration work, using an anonymous ExtDevice and
 * two dynamic proxies. getService on the API proxy returns a transaction proxy that runs its
 * Runnable argument at once. The first test holds the device thread's first configuration read on
 * a latch while a change runs on another thread. It then checks that the two reads never overlap.
 * The second test makes a change throw while the device thread waits, and expects the handler to
 * stop and keep that exception as its run error.
 */
package biz.brarorex.pcng.ext.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.papercut.server.lang.ext.device.ExtDevice;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.service.TransactionHelper;

/**
 * A device's first configuration read, on its own thread, and a configuration change write the same missing defaults.
 * Their transactions must not overlap, or both insert the same new entry and the loser stops the device.
 */
class ExtDeviceHandlerTest {

    @Test
    void configurationChangeWaitsForTheDeviceThreadsConfigurationRead() throws Exception {
        CountDownLatch firstReadEntered = new CountDownLatch(1);
        CountDownLatch releaseFirstRead = new CountDownLatch(1);
        // reading counts reads in progress, mostReadingAtOnce keeps its peak and reads counts
        // every read.
        AtomicInteger reading = new AtomicInteger();
        AtomicInteger mostReadingAtOnce = new AtomicInteger();
        AtomicInteger reads = new AtomicInteger();
        // Any method of this proxy runs its first argument as a Runnable on the calling thread and
        // returns null, so a transaction is a plain call.
        TransactionHelper inTransaction = (TransactionHelper) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {TransactionHelper.class}, (proxy, method, args) -> {
                    ((Runnable) args[0]).run();
                    return null;
                });
        ExtDevice device = new ExtDevice() {
            @Override
            public void readAndVerifyConfiguration() {
                // Keeps the peak of reads in progress: a read entering while another holds gives
                // 2.
                mostReadingAtOnce.accumulateAndGet(reading.incrementAndGet(), Math::max);
                // Only the first read blocks, for up to 30 seconds, until the test releases it.
                if (reads.incrementAndGet() == 1) {
                    firstReadEntered.countDown();
                    try {
                        releaseFirstRead.await(30, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that await cleared.
                        Thread.currentThread().interrupt();
                    }
                }
                reading.decrementAndGet();
            }

            @Override
            public void execute() {
            }

            @Override
            public void deviceConfigurationChanged() {
                // A change repeats the read, so overlapping with the first read would show in the
                // counters.
                readAndVerifyConfiguration();
            }

            @Override
            public void requestStop(boolean isBeingDeleted) {
            }
        };
        // getService returns the transaction proxy; every other method returns null.
        device.setDeviceAPI((ExtDeviceAPI) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ExtDeviceAPI.class}, (proxy, method, args) -> "getService".equals(method.getName()) ? inTransaction : null));
        device.setDeviceName("dev1");
        ExtDeviceHandler handler = new ExtDeviceHandler(device);

        handler.startDevice(1);
        // From here the first read holds until released.
        firstReadEntered.await(30, TimeUnit.SECONDS);
        // The change needs its own thread, since this thread must release the first read.
        Thread change = new Thread(handler::deviceConfigurationChanged);
        change.start();
        // the change either waits for the handler or has started its own read beside the first
        while (change.getState() != Thread.State.BLOCKED && reads.get() < 2) {
            Thread.onSpinWait();
        }
        releaseFirstRead.countDown();
        // Waits up to 30 seconds, so a stuck change does not hang the test.
        change.join(30_000);

        assertEquals(2, reads.get());
        // A peak of 1 means the change's read began only after the first one ended; an overlap
        // would give 2.
        assertEquals(1, mostReadingAtOnce.get());
    }

    @Test
    void configurationChangeFailingWhileTheDeviceStartsIsKeptAsItsRunError() throws Exception {
        RuntimeException failure = new RuntimeException("bad configuration");
        TransactionHelper inTransaction = (TransactionHelper) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {TransactionHelper.class}, (proxy, method, args) -> {
                    ((Runnable) args[0]).run();
                    return null;
                });
        ExtDevice device = new ExtDevice() {
            @Override
            public void readAndVerifyConfiguration() {
            }

            @Override
            public void execute() {
                // Keeps the device thread running, so the handler stays started until the failure
                // stops it.
                sleep(30_000);
            }

            @Override
            public void deviceConfigurationChanged() {
                throw failure;
            }

            @Override
            public void requestStop(boolean isBeingDeleted) {
            }
        };
        device.setDeviceAPI((ExtDeviceAPI) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ExtDeviceAPI.class}, (proxy, method, args) -> "getService".equals(method.getName()) ? inTransaction : null));
        device.setDeviceName("dev2");
        ExtDeviceHandler handler = new ExtDeviceHandler(device);

        handler.startDevice(1);
        // the device thread is in its start-up delay
        while (Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> "dev\\dev2".equals(t.getName()) && t.getState() == Thread.State.TIMED_WAITING)) {
            Thread.onSpinWait();
        }
        // The change throws on this thread; the test only continues if the handler does not pass
        // the exception on.
        handler.deviceConfigurationChanged();
        long until = System.currentTimeMillis() + 30_000;
        // Polls up to 30 seconds for the handler to stop after the failure.
        while (handler.isStarted() && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }

        // The run error must be the very exception thrown, not a wrapper.
        assertSame(failure, handler.getRunError());
    }
}
