/*
 * Blocks the current thread for whole seconds, ending early with InterruptedException.
 */
package biz.brarorex.pcng.service.scan.ocr;

import java.util.concurrent.TimeUnit;

public class ThreadSleeper {

  void sleep(long numOfSec) throws InterruptedException {
    TimeUnit.SECONDS.sleep(numOfSec);
  }
}
