package biz.brarorex.ricohmfd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/** The device apps' status texts, as their panels show a connection error. */
class DeviceAppTextsTest {

    @Test
    void appsShowTheirTexts() {
        assertEquals("Error connecting to the server: Invalid vendor credentials.",
                Messages.getStringBase(Locale.ENGLISH, "StartupDialog.connect-error", new Object[] {"Invalid vendor credentials."}));
        assertEquals("Status: Unable to connect to the server srv1.", biz.brarorex.samsung.util.Message.getString(
                "Activator.statusMessage", biz.brarorex.samsung.util.Message.getString("Activator.failedToConnect", "srv1")));
    }
}
