package biz.brarorex.hp;

import java.io.File;

/**
 * The application's context on the device: where its data files live.
 */
interface Context {

    File getDataFile(String name);
}
